/*
 * Reads successive byte chunks from a ByteSource, advancing its position by the number of bytes
 * returned.
 */
package com.eltetia.android.ota_client.clock;

import java.util.Arrays;

public class ChunkReader {

    /**
     * Example: 10 bytes at position 8 with chunkSize 4 return the last 2 and move to 10; the next
     * call triggers onExhausted(true) and returns null. Copy failures are printed and also yield
     * null.
     */
    public static byte[] readChunk(ByteSource byteSource, int chunkSize)
    {
        byte[] originalDataArray = byteSource.getData();
        long remaining = originalDataArray.length - byteSource.getPosition();
        byte[] buffer = null;
        try {
            if (remaining < chunkSize && remaining >0) {
                buffer = Arrays.copyOfRange(originalDataArray, (int) byteSource.getPosition(),
                        (int) byteSource.getPosition() + (int) remaining);
                byteSource.setPosition((int)byteSource.getPosition() + (int) remaining);
            } else if (remaining == 0){
                byteSource.onExhausted(true);
            }else {

                buffer = Arrays.copyOfRange(originalDataArray, (int) byteSource.getPosition(),
                        (int) byteSource.getPosition() + chunkSize);
                byteSource.setPosition((int)byteSource.getPosition() + buffer.length);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return buffer;
    }
}
