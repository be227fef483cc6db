package app.ble.core;

import java.util.UUID;

public class BleUuids {
    public static final UUID serviceUuid = UUID.fromString("");
    public static final UUID characteristicUuid = UUID.fromString("");
}
