/*
 * Keeps app-wide state on the single Application object, reached through static helpers that cast
 * any Context's application context to OtaApp. The BLE connector, phone and project list are plain
 * fields that callers set and read. The HTTP client and object cache are built on first request
 * and reused afterwards. Registering itself for activity lifecycle callbacks in onCreate lets it
 * track the resumed activity, which getCurrentActivity returns without needing a Context.
 */
package com.eltetia.android.ota_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import com.iainconnor.objectcache.CacheManager;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The application: holds the BLE connector, the phone number in use, the activity in front, the
 * HTTP client, the object cache and the firmware project list.
 */
public class OtaApp extends Application implements Application.ActivityLifecycleCallbacks {
    private BleConnector bleConnector;
    private String phone;
    private Activity currentActivity;
    private OkHttpClient httpClient;
    private CacheManager cache;
    private HardwareList projectList;
    /**
     * Set in onCreate so getCurrentActivity works without a Context; it is null until then.
     */
    private static OtaApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Throws ClassCastException if the application class in use is not OtaApp.
     */
    private static OtaApp app(Context context) {
        return (OtaApp) context.getApplicationContext();
    }

    public static BleConnector getBleConnector(Context context) {
        return app(context).bleConnector;
    }

    public static void setBleConnector(Context context, BleConnector connector) {
        app(context).bleConnector = connector;
    }

    public static String getPhone(Context context) {
        return app(context).phone;
    }

    public static void setPhone(Context context, String phone) {
        app(context).phone = phone;
    }

    /**
     * The system property firmware.server (a base URL such as http://127.0.0.1:8080) sends every
     * request to that server instead of the one the URL names.
     */
    public static synchronized OkHttpClient getHttpClient(Context context) {
        OtaApp app = app(context);
        // The static synchronized method locks the class, so two threads can't each build a
        // client. The first call fixes the client, so setting firmware.server afterwards has no
        // effect.
        if (app.httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            String server = System.getProperty("firmware.server");
            if (server != null) {
                HttpUrl base = HttpUrl.get(server);
                builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build())
                        .build()));
            }
            app.httpClient = builder.build();
        }
        return app.httpClient;
    }

    public static synchronized CacheManager getCache(Context context) {
        // Shares the class lock with getHttpClient; the cache lives in an objects folder under the
        // app's cache directory.
        OtaApp app = app(context);
        if (app.cache == null) {
            app.cache = new CacheManager(new File(context.getCacheDir(), "objects"));
        }
        return app.cache;
    }

    public static HardwareList getProjectList(Context context) {
        // Null until setProjectList has been called.
        return app(context).projectList;
    }

    public static void setProjectList(Context context, List<HardwareItem> items) {
        app(context).projectList = new HardwareList(items);
    }

    static Activity getCurrentActivity() {
        // Null before onCreate has run or while no activity is resumed.
        return instance == null ? null : instance.currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the one recorded, so a pause arriving after
        // another activity resumed leaves that one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
