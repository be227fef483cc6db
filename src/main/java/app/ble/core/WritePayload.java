/*
 * Builds a characteristic write as one command byte followed by the payload. toBytes rejects a
 * commandId of -1 or a null payload. The id is cast to a byte, so only its low 8 bits are kept.
 */
package app.ble.core;

import ble.hex.HexUtil;

public class WritePayload {
    private int commandId = -1;
    private byte[] payload;

    public WritePayload(int commandId, byte[] payload) {
        this.commandId = commandId;
        this.payload = payload;
    }

    public byte[] toBytes() {
        if (commandId == -1) {
            throw new IllegalStateException("Write payload needs id, was -1");
        }
        if (payload == null) {
            throw new NullPointerException("Write payload is null");
        }
        return HexUtil.concat(new byte[]{(byte) commandId}, payload);
    }
}
