/*
 * Accepts only 1 to 5 ASCII digits worth at most 65535, so "65535" and "007" pass while "65536",
 * "" and "-1" fail; null throws NullPointerException.
 */
package com.eltetia.android.ota_client;

/**
 * A room number as the lock stores it: a whole number that fits its 16 bits.
 */
public class RoomValidator {
    public static boolean isValidRoom(String room) {
        if (!room.matches("\\d{1,5}")) {
            return false;
        }
        return Integer.parseInt(room) <= 0xFFFF;
    }
}
