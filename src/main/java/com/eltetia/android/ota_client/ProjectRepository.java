/*
 * Loads the project list and firmware images over HTTP, with a two-day object cache in front of
 * both. Firmware bytes are cached under their MCU URL and emitted wrapped in a ByteSource.
 * cacheProjects stores the project list XML under the list URL, and loadCachedProjects reads it
 * back. fetchProjects only enqueues the network request and leaves parsing to the callback it is
 * given.
 */
package com.eltetia.android.ota_client;

import android.content.Context;

import com.iainconnor.objectcache.CacheManager;
import com.iainconnor.objectcache.PutCallback;

import com.google.gson.reflect.TypeToken;
import com.eltetia.android.ota_client.clock.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ProjectRepository {
    private static final String TAG = "com.eltetia.android.ota_client.t0";


    /**
     * Two days in seconds, used as the expiry for both firmware and project list entries.
     */
    private final static int CACHE_DURATION = 2 * CacheManager.ExpiryTimes.ONE_DAY.asSeconds();

    /**
     * Cache wrapper for a byte array; setData stores a copy, so later changes to the caller's
     * array do not reach the cache.
     */
    public static class CachedBytes {
        byte[] data;

        public void setData(byte[] bytes) {
            if (bytes == null) {
                this.data = null;
            } else {
                this.data = Arrays.copyOfRange(bytes, 0, bytes.length);
            }
        }

        public byte[] getData() {
            return data;
        }

    }

    /**
     * If cache.exists(url) is true and yields a non-null entry, that entry is emitted without any
     * request. Otherwise the download is deferred to the io scheduler and starts only on
     * subscription. Both paths use the name "$autorun$".
     */
    public static Observable<ByteSource> loadProjectFirmware(Context context, ProjectInfo project) {
        CacheManager cache = OtaApp.getCache(context);
        if (cache.exists(project.getMcuCodeUrl())) {
            Type type = new TypeToken<CachedBytes>() {
            }.getType();
            // The lookup uses CachedBytes with a type token, matching the type the download path
            // stores.
            Object data = cache.get(project.getMcuCodeUrl(), CachedBytes.class, type);

            if (data != null) {
                return Observable.just(new ByteSource(((CachedBytes) data).getData(), "$autorun$"));
            }
        }
        return Observable.defer(() -> {
            Request.Builder builder = new Request.Builder().url(project.getMcuCodeUrl());
            try {
                // execute blocks the calling thread, so the whole request is deferred and run on
                // the io scheduler.
                Response response = OtaApp.getHttpClient(context).newCall(builder.build()).execute();
                if (response.isSuccessful()) {
                    CachedBytes cachedBytes = new CachedBytes();
                    cachedBytes.setData(response.body().bytes());
                    // The cache write runs asynchronously, and the bytes are emitted without
                    // waiting for it; its callbacks take no action.
                    cache.putAsync(project.getMcuCodeUrl(), cachedBytes, CACHE_DURATION, true, new PutCallback() {
                        @Override
                        public void onSuccess() {
                            String tag = TAG;
                        }

                        @Override
                        public void onFailure(Exception e) {
                            String tag = TAG;
                        }
                    });

                    return Observable.just(new ByteSource(cachedBytes.getData(), "$autorun$"));
                } else {
                    response.close();
                    // A non-success response is closed and turned into an error carrying the HTTP
                    // code, for example "Request failed (404)".
                    return Observable.error(new RuntimeException("Request failed (" + response.code() + ")"));
                }

            } catch (IOException e) {
                return Observable.error(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    public static void cacheProjects(Context context, String projectsXml) {
        CacheManager cache = OtaApp.getCache(context);
        // Stores the raw XML under the same key that loadCachedProjects reads, with the same
        // two-day expiry.
        cache.putAsync("https://tools.vendor.example/svn-dist/repos/embedded/projects.xml", projectsXml, CACHE_DURATION, true, new PutCallback() {
            @Override
            public void onSuccess() {
                String tag = TAG;
            }

            @Override
            public void onFailure(Exception e) {
                String tag = TAG;
            }
        });
    }


    public static void fetchProjects(Context context, Callback callback) {
        Request.Builder builder = new Request.Builder()
                .url("https://tools.vendor.example/svn-dist/repos/embedded/projects.xml");
        // Asynchronous: the callback, for example a ProjectListFetcher, receives the response on
        // an OkHttp thread.
        OtaApp.getHttpClient(context).newCall(builder.build()).enqueue(callback);
    }

    /**
     * Returns true only when a cached entry parses into a non-empty list, which is then handed to
     * OtaApp.setProjectList. A missing entry, an empty list or a parse error gives false.
     */
    public static boolean loadCachedProjects(Context context) {
        CacheManager cache = OtaApp.getCache(context);
        if (cache.exists("https://tools.vendor.example/svn-dist/repos/embedded/projects.xml")) {
            Type type = new TypeToken<String>() {
            }.getType();
            Object cached = cache.get("https://tools.vendor.example/svn-dist/repos/embedded/projects.xml", String.class, type);
            if (cached == null) {
                return false;
            }
            try {
                // Uses the same parser as a fresh download, so a cached entry must meet the same
                // format.
                List<HardwareItem> items = ProjectListFetcher.parseProjectList(new ByteArrayInputStream(((String) cached).getBytes()));
                if (items != null && !items.isEmpty()) {
                    OtaApp.setProjectList(context, items);
                    return true;
                }
            } catch (XmlPullParserException | IOException e) {
                return false;
            }
        }
        return false;

    }

}
