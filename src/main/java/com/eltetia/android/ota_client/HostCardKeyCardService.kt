/*
 * Emulates an NFC card that answers a select command with OK and answers a command carrying the
 * key marker with the stored key and padded alias, adding the current phone and a time value when
 * one is set. The apduSelected and dataSent flags hold state across one reader session, and
 * onDeactivated reads them to decide on a local broadcast, then clears them.
 */
package com.eltetia.android.ota_client

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.eltetia.android.ota_client.clock.DeviceClock
import ble.hex.HexUtil
import java.nio.ByteBuffer

class HostCardKeyCardService : HostApduService() {

    private var dataSent = false
    private var apduSelected = false

    companion object {
        private val TAG: String? = HostCardKeyCardService::class.java.canonicalName
        private val STATUS_OK: String = "9000"
        private val STATUS_FAILED: String = "6F00"
        private val KEY_MARKER_HEX: String = "FC4C554B4F544F4E4B4559"

        private val ACTION_NFC_DATA_SENT: String = "NFC_DATA_SENT"

        @JvmStatic
        fun getAction(): String {
            return ACTION_NFC_DATA_SENT
        }
    }

    override fun onDeactivated(reason: Int) {
        // The broadcast fires only when both a select and a phone-bearing key response happened
        // before the reader left; both flags are reset either way.
        if (apduSelected && dataSent) {
            apduSelected = false
            val intent = Intent()
            intent.action = ACTION_NFC_DATA_SENT
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        apduSelected = false
        dataSent = false
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {

            if (commandApdu == null) {
                return HexUtil.fromHex(STATUS_FAILED)
            }

            val hexCommandApdu : String = HexUtil.toHex(commandApdu)
            val offset = 7
            val filler = "FFFFFFFFFFFFFF"

            // The select sequence may appear anywhere in the command, and setting apduSelected
            // stops the key branch from answering until deactivation.
            if (hexCommandApdu.indexOf("00AC000002900000") > -1) {
                apduSelected = true
                return HexUtil.fromHex(STATUS_OK)
            }
            // the key marker was received and no selection is pending
            else if (hexCommandApdu.indexOf(KEY_MARKER_HEX) > 0 && !apduSelected) {
                val fullKey = OtaPrefs.getKey(this)
                if (fullKey != null) {

                    val alias: String? = OtaPrefs.getPhone(this)
                    val filledAlias = alias + filler
                    // The alias is padded with F characters and cut to 14 characters, so "1234"
                    // becomes "1234FFFFFFFFFF".
                    val aliasHex: String = filledAlias.substring(0, offset + 7)

                    val preloadedPhone = OtaPrefs.currentPhone

                    if(preloadedPhone != null) {
                        dataSent = true
                        // Seconds since the epoch, less a fixed offset, are written as four
                        // big-endian bytes, giving eight hex characters.
                        val currentTime = (DeviceClock(this).getTimeMillis()/1000).toInt()
                        val apptime = (currentTime - 1410000000)

                        val hex = HexUtil.toHex(ByteBuffer.allocate(4).putInt(apptime).array())
                        return HexUtil.fromHex("494E53" + fullKey + preloadedPhone + hex + aliasHex + STATUS_OK)
                    } else {
                        // This reply leaves dataSent false, so no broadcast follows it.
                        return HexUtil.fromHex("4B4559" + fullKey + aliasHex + STATUS_OK)
                    }
                } else {
                    return HexUtil.fromHex(STATUS_FAILED)
                }
            } else {
                // otherwise answer with the failure status
                return HexUtil.fromHex(STATUS_FAILED)
            }
    }
}
