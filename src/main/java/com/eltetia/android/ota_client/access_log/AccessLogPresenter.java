/*
 * Fetches log records for one lock over the app's BLE connector and turns each raw record into a
 * LogEntry for the attached view. Attaching a view starts the first fetch. Each progress callback
 * saves the new latest entry index, so the next loadEntries continues from it, and offers the
 * load-more button.
 */
package com.eltetia.android.ota_client.access_log;

import android.content.Context;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaApp;
import com.eltetia.android.ota_client.firmware_update.LogReader;

public class AccessLogPresenter extends MvpBasePresenter<AccessLogView> implements LogReader.LogListener {

    private Context context;
    private Lock lock;
    private int latestEntry;

    public AccessLogPresenter(Context context, Lock lock, int latestEntry) {
        this.context = context;
        this.lock = lock;
        this.latestEntry = latestEntry;
    }

    @Override
    public void attachView(AccessLogView _view) {
        super.attachView(_view);
        loadEntries();
    }

    @Override
    public void onEntry(byte[] byteArray)
    {
        // Records arriving after the view detaches are dropped.
        if (isViewAttached())
        {
            getView().addEntry(LogEntry.parse(byteArray));
        }
    }

    @Override
    public void onProgress(int latestEntry) {
        this.latestEntry = latestEntry;
        if (isViewAttached()) {
            getView().showLoadMoreButton();
        }
    }

    public void loadEntries() {
        OtaApp.getBleConnector(context).sendLicense(lock, latestEntry, 8, this);
    }

}
