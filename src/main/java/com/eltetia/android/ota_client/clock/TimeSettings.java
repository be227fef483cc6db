/*
 * Two device-state queries that NetworkTimeProvider checks before choosing its time source.
 */
package com.eltetia.android.ota_client.clock;

public interface TimeSettings {
    boolean isAutoTimeEnabled();

    boolean isNetworkAvailable();
}
