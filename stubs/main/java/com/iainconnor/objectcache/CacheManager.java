package com.iainconnor.objectcache;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the ObjectCache library's CacheManager (not served), with the members the app
 * calls: each entry is a JSON file in the given directory with its expiry time, so entries
 * outlive the screen that stored them.
 */
public class CacheManager {
    private final File directory;
    private final Gson gson = new Gson();

    public CacheManager(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    /** Expiry durations. */
    public enum ExpiryTimes {
        ONE_DAY(24 * 60 * 60);

        private final int seconds;

        ExpiryTimes(int seconds) {
            this.seconds = seconds;
        }

        public int asSeconds() {
            return seconds;
        }
    }

    private static class Entry {
        long expiresAtMillis;
        String json;
    }

    private File file(String key) {
        return new File(directory, Integer.toHexString(key.hashCode()) + "-" + key.length() + ".json");
    }

    private Entry entry(String key) {
        try {
            File file = file(key);
            if (!file.exists()) {
                return null;
            }
            Entry entry = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Entry.class);
            return entry != null && entry.expiresAtMillis > System.currentTimeMillis() ? entry : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether a fresh entry is held under key. */
    public boolean exists(String key) {
        return entry(key) != null;
    }

    /** The fresh entry under key, or null. */
    public Object get(String key, Class<?> clazz, Type type) {
        Entry entry = entry(key);
        return entry == null ? null : gson.fromJson(entry.json, type);
    }

    /** Stores value under key for the given seconds and tells the callback. */
    public void putAsync(String key, Object value, int seconds, boolean persist, PutCallback callback) {
        Entry entry = new Entry();
        entry.expiresAtMillis = System.currentTimeMillis() + seconds * 1000L;
        entry.json = gson.toJson(value);
        try {
            Files.write(file(key).toPath(), gson.toJson(entry).getBytes(StandardCharsets.UTF_8));
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
