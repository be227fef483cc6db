package com.eltetia.android.ota_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application: holds the BLE connector, the phone number in use and the activity in front.
 */
public class OtaApp extends Application implements Application.ActivityLifecycleCallbacks {
    private BleConnector bleConnector;
    private String phone;
    private Activity currentActivity;
    private static OtaApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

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

    static Activity getCurrentActivity() {
        return instance == null ? null : instance.currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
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
