package com.eltetia.android.ota_client.clock;

/**
 * Defines a FIFO buffer of strings (no worries about elements concurrency)
 */
public class FifoBuffer {
    private StringBuilder buffer;

    public FifoBuffer() {
        buffer = new StringBuilder();
    }

    /**
     * It reads whatever it finds, it's a destructive operation from the FIFO buffer point of view
     */
    public int readUpTo(StringBuilder readBuffer, int charsToRead) {
        // Moves at most charsToRead chars into readBuffer. The return value is readBuffer's full
        // length, so it also counts anything readBuffer held before.
        if (buffer.length() <= charsToRead) {
            readBuffer.append(buffer.substring(0, buffer.length()));
            buffer.delete(0, buffer.length());
        } else if (buffer.length() > charsToRead) {
            readBuffer.append(buffer.substring(0, charsToRead));
            buffer.delete(0, charsToRead);
        } else
            return 0;

        return readBuffer.length();
    }

    /**
     * It reads until untilChars is found, it's a destructive operation from the FIFO buffer point of view
     */
    public int readUntil(StringBuilder readBuffer, String untilChars) {
        String stringToBeDisplayed = "reading from the FIFO queue until the character '" + untilChars + "' is found";

        // Copies and removes only through the first character of the match: "ab\r\ncd" with "\r\n"
        // yields "ab\r" and leaves "\ncd". If there is no match, it returns 0 and leaves the
        // buffer unchanged.
        int endIndex = buffer.indexOf(untilChars);
        if (endIndex != -1) {
            readBuffer.append(buffer.substring(0, endIndex + 1));
            buffer.delete(0, endIndex + 1);
        } else // didn't find the characters to stop on
            return 0;

        return readBuffer.length();
    }

    public void clear() {
        buffer.delete(0, buffer.length());
    }

    public void write(String writeBuffer) {
        buffer.append(writeBuffer);
    }

    public int length()
    {
        return buffer.length();
    }
}
