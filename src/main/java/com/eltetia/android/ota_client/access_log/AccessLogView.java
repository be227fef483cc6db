/*
 * Screen callbacks: append one parsed entry, or offer loading more.
 */
package com.eltetia.android.ota_client.access_log;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface AccessLogView extends MvpView {
    void addEntry(LogEntry entry);
    void showLoadMoreButton();
}
