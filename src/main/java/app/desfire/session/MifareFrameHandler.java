package app.desfire.session;

import app.desfire.NfcContext;

/**
 * Frame handler for MIFARE Identity cards: remaps some command bytes
 * and wraps commands with the MAC flag switched off.
 */
final class MifareFrameHandler extends DesfireEv2Session {
	// macEnabled value saved while wrapping a command
	private boolean savedFlag = false;
	

	MifareFrameHandler(NfcContext nfc) {
		super(nfc);
		setFrameSize(FrameSize.PICC_FRAME_SIZE_128);
	}

    @Override
    final byte asByte(byte b) {
        switch (b){
            case (byte)0xbd:
                return (byte)0xad;
            case (byte)0x3d:
                return (byte)0x8d;
            default:
                return super.asByte(b);
        }
    }

	@Override
	public final byte[] wrapCommand(boolean handleCommMode, byte comm,
	                                boolean handleAdditionalFrame,
	                                byte[] params) {
		savedFlag = macEnabled;
		macEnabled = false;
		byte[] rawData = super.wrapCommand(handleCommMode, comm, handleAdditionalFrame, params);
        macEnabled = savedFlag;
		return rawData;
	}
}
