package com.eltetia.android.ota_client.clock;

import android.content.Context;
import android.provider.Settings;

import com.instacart.library.truetime.e;
import com.instacart.library.truetime.f;
import com.eltetia.secure.otaclient.R;

import java.util.Date;

import network.ConnectivityUtil;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NetworkTimeProvider implements TimeSettings
{

    private static long maxDriftMillis = 5000;
    private Context context;

    public NetworkTimeProvider(Context context) {
        this.context = context;
    }

    private Observable<Date> fetchNetworkTime() {
        f.b()
                .a_6(context);
        Observable<Date> retValue = null;
        // Emits e.d() at once only when e.c() holds and e.d() is within 5000 ms of the phone
        // clock; otherwise it queries the NTP pool.
        if (e.c() && isPhoneClockAccurate())
        {
            retValue = Observable.just(e.d());
        }
        else
        {
            f trueTime = f.b();
            trueTime.a_6(context);
            trueTime.a_5(2000);
            trueTime.b(3);
            // Work runs on the io scheduler; the Date is delivered on the Android main thread.
            retValue = trueTime.c("fi.pool.ntp.org")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());
        }
        return retValue;
    }

    private boolean isPhoneClockAccurate()
    {
        Date dateTime = new Date();

        long diff = Math.abs(dateTime.getTime() - e.d().getTime());
        if (diff < maxDriftMillis)
        {
            return true;
        }
        return false;
    }


    private boolean isPhoneTimePreferred()
    {
        String timePreferenceFromResources = context.getString(R.string.time_preference);

        return timePreferenceFromResources.equalsIgnoreCase("phone");
    }

    @Override
    public boolean isAutoTimeEnabled() {
        // A missing setting reads as 0, so it counts as disabled.
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AUTO_TIME, 0) == 1;
    }

    @Override
    public boolean isNetworkAvailable() {
        return ConnectivityUtil.isNetworkAvailable(context);
    }


    public Observable<Date> getTime2()
    {
        // The phone clock is used when the preference is "phone" (any case) and automatic time is
        // on, or whenever no network is available.
        if ((isPhoneTimePreferred() && isAutoTimeEnabled()) || !isNetworkAvailable()) {
            return Observable.just(new Date());
        }
        return fetchNetworkTime();
    }



}
