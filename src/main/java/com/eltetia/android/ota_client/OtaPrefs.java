/*
 * Reads and writes app settings in one private SharedPreferences file named after the package:
 * terms acceptance, the phone number, a primary and a secondary key with their hotel chain and id,
 * and a saved license. The match checks treat an unset int, which reads as -1, as matching any
 * value. getPrimaryKey and getSecondaryKey combine a stored hex key with the phone from OtaApp
 * into a LicenseKey. Writes use apply, so they are committed asynchronously.
 */
package com.eltetia.android.ota_client;

import android.content.Context;
import android.content.SharedPreferences;

import ble.hex.HexUtil;

public class OtaPrefs {
    public static String currentPhone;

    public static boolean isTermsAccepted(Context context) {
        return getPrefs(context).getBoolean("TERMS_ACCEPTED", false);
    }

    public static boolean isHotelIdMatch(Context context, int hotelId) {
        // -1 is the default for an unset id, so when no hotel is saved any hotelId matches.
        final int id = getPrefs(context).getInt("HOTEL_ID", -1);
        return id == -1 || hotelId == id;
    }

    public static boolean isHotelChainMatch(Context context, int id) {
        int hotelId = getPrefs(context).getInt("HOTEL_CHAIN", -1);
        return hotelId == -1 || id == hotelId;
    }

    public static void clearPrefs(Context context) {
        getPrefs(context)
                .edit()
                .clear()
                .apply();
    }

    public static void storePhone(Context context, String phone) {
        OtaApp.setPhone(context, phone);
    }

    /**
     * Writes PHONE directly, which hasPhone and getPhone read; storePhone and isPhoneSet go
     * through OtaApp instead.
     */
    public static void savePhone(Context context, String phone) {
        getPrefs(context).edit().putString("PHONE", phone).apply();
    }

    public static void acceptTerms(Context context) {
        getPrefs(context).edit().putBoolean("TERMS_ACCEPTED", true).apply();
    }

    public static boolean isLicenseIdMatch(Context context, int i) {
        final int id = getPrefs(context).getInt("LICENSE_HOTEL_ID", -1);
        return id == -1 || id == i;
    }



    public static boolean isLicenseChainMatch(Context context, int id) {
        final int chain = getPrefs(context).getInt("LICENSE_HOTEL_CHAIN", -1);
        return chain == -1 || chain == id;
    }

    /**
     * Once either value is stored, both must match. Example: a stored chain of 3 with no id gives
     * id -1, so (3, 7) fails and only (3, -1) passes; with neither stored, every pair passes.
     */
    public static boolean isLicenseMatch(Context context, int hotelChain, int hotelId) {
        final int chain = getPrefs(context).getInt("LICENSE_HOTEL_CHAIN", -1);
        final int id = getPrefs(context).getInt("LICENSE_HOTEL_ID", -1);
        if (chain == -1 && id == -1) {
            return true;
        }
        return chain == hotelChain && id == hotelId;
    }

    public static boolean hasKey(Context context) {
        return getPrefs(context).getString("KEY", null) != null;
    }

    public static boolean hasPhone(Context context) {
        return getPrefs(context).getString("PHONE", null) != null;
    }

    /**
     * Stores the second key as hex under separate names, so it never overwrites the primary key;
     * getSecondaryKey reads these names back.
     */
    public static void saveSecondKey(Context context, int hotelChain, int hotelId, byte[] secondKey) {
        getPrefs(context).edit()
                .putString("KEY2", HexUtil.toHex(secondKey))
                .putInt("HOTEL_CHAIN2", hotelChain)
                .putInt("HOTEL_ID2", hotelId)
                .apply();
    }

    public static boolean isPhoneSet(Context context) {
        return OtaApp.getPhone(context) != null;
    }

    /**
     * The saved chain and id are the values that isLicenseMatch, isLicenseIdMatch and
     * isLicenseChainMatch compare against.
     */
    public static void saveLicense(Context context, int hotelChain, int hotelId) {
        getPrefs(context)
                .edit()
                .putInt("LICENSE_HOTEL_CHAIN", hotelChain)
                .putInt("LICENSE_HOTEL_ID", hotelId)
                .apply();
    }

    public static void saveKey(Context context, int hotelChain, int hotelId, byte[] key) {
        getPrefs(context).edit()
                .putString("KEY", HexUtil.toHex(key))
                .putInt("HOTEL_CHAIN", hotelChain)
                .putInt("HOTEL_ID", hotelId)
                .apply();
    }

    public static String getKey(Context context) {
        // Drops the first 14 hex characters, which are the 7 bytes LicenseKey places ahead of the
        // payload, so the result is the payload in hex.
        return getPrefs(context).getString("KEY", "").substring(14);
    }

    public static String getPhone(Context context) {
        return getPrefs(context).getString("PHONE", "");
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null when OtaApp has no phone or no KEY is stored; a stored key without a chain or
     * id gets -1 for each.
     */
    public static LicenseKey getPrimaryKey(Context context) {
        String phone = OtaApp.getPhone(context);
        if (phone == null) {
            return null;
        }
        String key = getPrefs(context).getString("KEY", null);
        int chain = getPrefs(context).getInt("HOTEL_CHAIN", -1);
        int hotelId = getPrefs(context).getInt("HOTEL_ID", -1);
        if (key == null) {
            return null;
        }
        return new LicenseKey(key, phone, chain, hotelId);
    }

    /**
     * Same as getPrimaryKey, but reads the KEY2, HOTEL_CHAIN2 and HOTEL_ID2 entries written by
     * saveSecondKey.
     */
    public static LicenseKey getSecondaryKey(Context context) {
        String phone = OtaApp.getPhone(context);
        if (phone == null) {
            return null;
        }
        String key = getPrefs(context).getString("KEY2", null);
        int chain = getPrefs(context).getInt("HOTEL_CHAIN2", -1);
        int hotelId = getPrefs(context).getInt("HOTEL_ID2", -1);
        if (key == null) {
            return null;
        }
        return new LicenseKey(key, phone, chain, hotelId);
    }
}
