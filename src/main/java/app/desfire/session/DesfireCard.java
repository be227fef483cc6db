/*
 * Card-level contract a DESFire session offers: key authentication, a choice of ISO or native
 * framing, file reads and writes under a CommSetting, and raw command wrapping over its
 * Connection.
 */
package app.desfire.session;

import app.desfire.KeyType;
import api.CardInfo;
import api.Connection;
import api.CryptoKey;
import markers.LicenseMarker;
import app.desfire.markers.ReaderMarker;

public interface DesfireCard extends CardInfo,LicenseMarker,ReaderMarker
{
	enum CommSetting
	{
		Plain    ((byte)0),
		MACed    ((byte)1),
		Enciphered((byte)3);
		
		CommSetting(byte b)
		{}
	}
	
	/**
	 * CommMode decides how FrameProcessor splits status from data: Native takes it from the first
	 * byte, ISO from the last two.
	 */
	enum CommMode
	{
		ISO,
		Native
	}
	
	enum AuthType
	{
		Native,
		ISO,
		AES
	}

	void setKeyNumber(int num);
	
	void setCommMode(CommMode mode);

	Connection getChannel();

	byte[] readFile(int fileNumber, int offset, int length, CommSetting secSetting, int frameSize);

	void writeFile(int fileNumber, int offset, byte[] data, CommSetting secSetting);

	byte[] getVersion();

	byte[] wrapCommand(boolean useAllFrames, byte commandByte, boolean hasData, byte[] data);

	void disconnect();

	void authenticate(int keyNum, DesfireCard.AuthType authType, KeyType keyType, CryptoKey key);
}
