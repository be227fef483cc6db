/*
 * Checks CommandBuffer's ISO framing. A command without data gives a five-byte frame. A 7-byte
 * header plus a 60-byte body, read in 32-byte chunks through either read method, must reassemble
 * to exactly header and body. The first frame must carry the command byte and every later one AF.
 */
package app.desfire.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ble.hex.HexUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class CommandBufferTest {
    /**
     * Seven header bytes sent ahead of the body.
     */
    private static final byte[] HEADER = {0x01, 0x00, 0x00, 0x00, 0x3C, 0x00, 0x00};

    private static byte[] body() {
        // Holds bytes 1 to 60, so none is zero and any misplaced or dropped data changes the
        // result.
        byte[] body = new byte[60];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i + 1);
        }
        return body;
    }

    private static CommandBuffer longWrite() {
        return new CommandBuffer((byte) 0x3D, HEADER, body(), DesfireCard.CommSetting.Plain, DesfireCard.CommMode.ISO);
    }

    /** Sends the command in 32-byte ISO frames and returns the data they carry. */
    private static byte[] chain(CommandBuffer cmd, boolean plain) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean first = true;
        // hasMore is read directly, so the loop ends only when the read methods clear it after the
        // last chunk.
        while (cmd.hasMore) {
            byte[] chunk = plain ? cmd.readPlainChunk(32) : cmd.readChunk(32);
            assertEquals((byte) 0x90, chunk[0]);
            assertEquals(first ? (byte) 0x3D : (byte) 0xAF, chunk[1]);
            // Index 4 must equal the frame length minus six, with five header bytes before the
            // data and one trailing zero byte after it.
            assertEquals(chunk.length - 6, chunk[4]);
            assertEquals(0, chunk[chunk.length - 1]);
            // Only the data between the header and the trailing zero is kept for comparison.
            data.write(chunk, 5, chunk.length - 6);
            first = false;
        }
        return data.toByteArray();
    }

    @Test
    public void isoFramesCarryTheirHeaderAndLongOnesChainWithAF() {
        CommandBuffer bare = new CommandBuffer((byte) 0x60, DesfireCard.CommSetting.Plain, DesfireCard.CommMode.ISO);
        // A bare command yields just 90 60 00 00 00, even with room for 64 bytes.
        assertArrayEquals(HexUtil.fromHex("9060000000"), bare.readPlainChunk(64));
        assertEquals(0x60, bare.getCommandByte());

        byte[] expected = HexUtil.concat(HEADER, body());
        assertArrayEquals(expected, chain(longWrite(), true));
        // With Plain communication the plain and general read paths must yield the same bytes.
        assertArrayEquals(expected, chain(longWrite(), false));
    }
}
