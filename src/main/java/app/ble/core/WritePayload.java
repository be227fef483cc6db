package app.ble.core;

import ble.hex.HexUtil;

import rx.subjects.PublishSubject;

public class WritePayload {
    private int commandId = -1;
    private byte[] payload;

    public WritePayload(int commandId, byte[] payload) {
        PublishSubject.create();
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
        byte[] idb = new byte[]{(byte) commandId};
        byte[] concat = HexUtil.concat(idb, payload);
        return concat;
    }
}
