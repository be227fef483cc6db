/*
 * Fixed lookup of nine integers, filled once at class load, that maps positions 0 to 8 to values
 * and back.
 */
package com.eltetia.android.ota_client.lock_details;

import java.util.ArrayList;
import java.util.List;

public class ValueTable {

    private static final List<Integer> values = new ArrayList<>();

    static {
        values.add(-55);
        values.add(-30);
        values.add(-20);
        values.add(-16);
        values.add(-12);
        values.add(-8);
        values.add(-4);
        values.add(0);
        values.add(4);
    }

    public static int indexOfValue(int value) {
        return values.indexOf(value);
    }

    /**
     * Indexes outside 0 to 8 throw IndexOutOfBoundsException, and indexOfValue returns -1 for a
     * value not in the table.
     */
    public static int valueAt(int index) {
        return values.get(index);
    }
}
