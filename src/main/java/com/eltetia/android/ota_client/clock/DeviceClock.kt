/*
 * Gives the current system time as a Date or in milliseconds, and always reports network and
 * automatic time as available.
 */
package com.eltetia.android.ota_client.clock

import android.content.Context
import java.util.Date

class DeviceClock(context: Context) : TimeSettings {
    fun getCurrentDate() : Date = Date()

    fun getTimeMillis() : Long {
        return getCurrentDate().time
    }

    override fun isNetworkAvailable(): Boolean {
        return true
    }

    override fun isAutoTimeEnabled(): Boolean {
        return true
    }
}
