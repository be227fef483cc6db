/*
 * Maps a door type index to one of two kinds and loads the door type names from the door_types
 * string array resource.
 */
package com.eltetia.android.ota_client;

import android.content.Context;

import com.eltetia.secure.otaclient.R;

import java.util.Arrays;
import java.util.List;

/**
 * Door types: index 0 of the door_types array is the plain hotel room door, which takes no type
 * bits; any other index is a typed door.
 */
public enum DoorTypeCatalog {
    HOTEL_ROOM_DOOR, TYPED_DOOR;

    public static DoorTypeCatalog fromValue(int value) {
        // Any nonzero value, negative ones included, counts as TYPED_DOOR.
        return value == 0 ? HOTEL_ROOM_DOOR : TYPED_DOOR;
    }

    public static List<String> getDoorTypes(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.door_types));
    }
}
