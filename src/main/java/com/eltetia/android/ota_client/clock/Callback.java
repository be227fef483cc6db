package com.eltetia.android.ota_client.clock;

/**
 * Given a reference to a function, this interface wraps this reference
 */
public interface Callback {
    /**
     * No-argument completion hook; any result or error must travel elsewhere.
     */
    void onComplete();
}
