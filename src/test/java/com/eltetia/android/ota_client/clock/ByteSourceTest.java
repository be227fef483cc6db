/*
 * Checks that ByteSource hands out data as uppercase hex in chunks and shortens the last chunk.
 * Once the data is used up it returns null and calls onExhausted(true), and after rewind it starts
 * over.
 */
package com.eltetia.android.ota_client.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteSourceTest {

    @Test
    public void readsHexChunksUntilExhausted() {
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            // Values from 0x100 up wrap in the byte cast, so the bytes run F0 to FF and then 00 to
            // 03.
            data[i] = (byte) (i + 0xF0);
        }
        boolean[] exhausted = {false};
        ByteSource source = new ByteSource(data, "firmware.bin") {
            @Override
            protected void onExhausted(boolean lastChunk) {
                exhausted[0] = lastChunk;
            }
        };

        assertEquals("F0F1F2F3F4F5F6F7", source.readString(8));
        assertEquals("F8F9FAFBFCFDFEFF", source.readString(8));
        // Only 4 of the 20 bytes are left, so this chunk is 8 hex characters long.
        assertEquals("00010203", source.readString(8));
        assertEquals(20, source.getPosition());
        assertNull(source.readString(8));
        assertTrue(exhausted[0]);

        source.rewind();
        assertEquals("F0F1", source.readString(2));
    }
}
