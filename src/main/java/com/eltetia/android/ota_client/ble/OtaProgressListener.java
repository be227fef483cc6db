/*
 * Receives upload start, one callback per acknowledged chunk, completion and stop.
 */
package com.eltetia.android.ota_client.ble;

/**
 * Upload progress: one response per chunk written.
 */
public interface OtaProgressListener {
    void onStart();

    void onUploadResponse(String result);

    void onUploadComplete();

    void onStop();
}
