/*
 * Holds the fixed BLE UUIDs: LockOperation uses the service UUID and LockAuthOperation writes to
 * the characteristic UUID.
 */
package app.ble.core;

import java.util.UUID;

public class BleUuids {
    public static final UUID serviceUuid = UUID.fromString("6e6c0001-4c6f-636b-5365-727669636531");
    public static final UUID characteristicUuid = UUID.fromString("6e6c0002-4c6f-636b-5365-727669636531");
}
