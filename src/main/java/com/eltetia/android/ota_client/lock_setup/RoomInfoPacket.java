/*
 * Packs a SetupState into the room-info bytes sent to the lock. Those bytes are one byte each for
 * the two ids, building and floor, then a two-byte door number, then five zeroed two-byte fields.
 */
package com.eltetia.android.ota_client.lock_setup;

import ble.hex.HexUtil;

import java.nio.ByteBuffer;

public class RoomInfoPacket {

    private byte[] doorNumber;
    private byte[] roomInfo = new byte[4];
    private byte[] reserved1;
    private byte[] reserved2;
    private byte[] reserved3;
    private byte[] reserved4;
    private byte[] reserved5;

    public static RoomInfoPacket fromState(LockSetupPresenter.SetupState state) {

        RoomInfoPacket p = new RoomInfoPacket();
        
        int doorNumber = state.doorNumber;
        // A nonzero door type goes into the high byte: type 2 with door 15 gives 15 + 0x200 =
        // 0x020F, then 0x820F.
        if (state.doorTypeIndex != 0) {
            doorNumber += state.doorTypeIndex * 0x100;
            doorNumber = doorNumber | 0x8000; // high bit marks a number combined with a door type
        }

        // Each cast keeps only the low 8 bits, so building 300 would be sent as 44.
        p.roomInfo[0] = (byte) state.idHigh;
        p.roomInfo[1] = (byte) state.idLow;
        p.roomInfo[2] = (byte) state.building;
        p.roomInfo[3] = (byte) state.floor;

        // ByteBuffer writes big-endian, so 0x820F becomes 0x82, 0x0F. The short cast keeps the low
        // 16 bits.
        p.doorNumber = ByteBuffer.allocate(2).putShort((short) doorNumber).array();
        p.reserved1 = new byte[] {0, 0};
        p.reserved2 = new byte[] {0, 0};
        p.reserved3 = new byte[] {0, 0};
        p.reserved4 = new byte[] {0, 0};
        p.reserved5 = new byte[] {0, 0};

        return p;
    }

    public byte[] toBytes() {
        // Fields go to HexUtil.concat in this order: room info, door number, then the five zero
        // pairs.
        return HexUtil.concat(roomInfo, doorNumber, reserved1, reserved2, reserved3, reserved4, reserved5);
    }

}
