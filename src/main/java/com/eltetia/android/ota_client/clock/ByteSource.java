package com.eltetia.android.ota_client.clock;

import ble.hex.HexUtil;

/**
 * A wrapper to hold an array of bytes and a name
 */
public class ByteSource {

    private byte[] data;
    private long length = 0;
    private String name;
    private int position = 0;


    /**
     * data must be non-null; length is fixed here from data.length.
     */
    public ByteSource(byte[] data, String name) {
        this.data = data;
        this.length = this.data.length;
        this.name = name;
    }

    public long getLength() {
        return length;
    }

    /****
     * Reads the next chunk of at most chunkSize bytes from the current position of the wrapped array of bytes
     * @param chunkSize the given number of bytes to read
     * @return the bytes read, converted to a hex String
     */
    public String readString(int chunkSize) {

        // Advances position by the bytes read; at the end readBuffer is null and onExhausted runs.
        byte[] readBuffer = ChunkReader.readChunk(this,chunkSize);
        String stringToReturn = null;
        int hexStringLength=0;
        if (readBuffer!=null)
        {
            hexStringLength = readBuffer.length;
        }

        stringToReturn = HexUtil.toHex(readBuffer);


        return stringToReturn;
    }

    /**
     * No-op hook for subclasses, called by ChunkReader when no bytes remain.
     */
    protected void onExhausted(boolean lastChunk)
    {

    }



    public long getPosition()
    {
        return position;
    }

    protected void setPosition(int _position)
    {
        position = _position;
    }


    public String getName() {
        return name;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * Resets position so the same data can be read again.
     */
    public void rewind() { position = 0;}

}
