/*
 * Supplies the current time as an Observable, using either the device clock or an NTP-synchronized
 * TrueTime value. getTime takes the device clock when the phone source is configured and automatic
 * time is on, or when there is no network. Otherwise fetchNetworkTime reuses TrueTime while it
 * agrees with the device clock, and queries an NTP pool when it does not.
 */
package com.eltetia.android.ota_client.clock;

import android.content.Context;
import android.provider.Settings;

import com.instacart.library.truetime.TrueTime;
import com.instacart.library.truetime.TrueTimeRx;
import com.eltetia.secure.otaclient.R;

import java.util.Date;

import network.ConnectivityUtil;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NetworkTimeProvider implements TimeSettings
{

    /**
     * Strict bound: a drift of 4999 ms counts as accurate, but 5000 ms does not.
     */
    private static long maxDriftMillis = 5000;
    private Context context;

    public NetworkTimeProvider(Context context) {
        this.context = context;
    }

    private Observable<Date> fetchNetworkTime() {
        TrueTimeRx.build()
                .withSharedPreferencesCache(context);
        Observable<Date> retValue = null;
        // Emits TrueTime.now() at once only when TrueTime is initialized and its time is within
        // 5000 ms of the phone clock; otherwise it queries the NTP pool.
        if (TrueTime.isInitialized() && isPhoneClockAccurate())
        {
            retValue = Observable.just(TrueTime.now());
        }
        else
        {
            TrueTimeRx trueTime = TrueTimeRx.build();
            trueTime.withSharedPreferencesCache(context);
            // A 2000 ms timeout with 3 retries; the query runs on the I/O scheduler and its result
            // is delivered on the main thread.
            trueTime.withConnectionTimeout(2000);
            trueTime.withRetryCount(3);
            retValue = trueTime.initializeRx("fi.pool.ntp.org")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());
        }
        return retValue;
    }

    private boolean isPhoneClockAccurate()
    {
        Date dateTime = new Date();

        long diff = Math.abs(dateTime.getTime() - TrueTime.now().getTime());
        if (diff < maxDriftMillis)
        {
            return true;
        }
        return false;
    }


    private boolean isPhoneTimePreferred()
    {
        // Any resource value other than phone, in any letter case, means network time is
        // preferred.
        String timePreferenceFromResources = context.getString(R.string.time_preference);

        return timePreferenceFromResources.equalsIgnoreCase("phone");
    }

    @Override
    public boolean isAutoTimeEnabled() {
        // A missing setting reads as 0, meaning automatic time is off.
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AUTO_TIME, 0) == 1;
    }

    @Override
    public boolean isNetworkAvailable() {
        return ConnectivityUtil.isNetworkAvailable(context);
    }


    public Observable<Date> getTime()
    {
        if ((isPhoneTimePreferred() && isAutoTimeEnabled()) || !isNetworkAvailable()) {
            return Observable.just(new Date());
        }
        return fetchNetworkTime();
    }



}
