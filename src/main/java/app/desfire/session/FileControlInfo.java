/*
 * Keeps a private copy of raw FCI bytes, rejects them unless the third byte is 0xC1, and derives
 * the type name that CardFactory.detectCard searches for.
 */
package app.desfire.session;

import exceptions.ApduException;

public class FileControlInfo
{
	private byte []data = null;
	
	private String typeName = "";
	
	public FileControlInfo(byte []data)
	{
		this.data = new byte[data.length];
		
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		if((data[2]&0xFF) != 0xC1)
		{
			throw new ApduException("Wrong FCI data.");
		}
		
		// Bytes up to index 8 are read, so shorter input throws an index exception after the copy.
		int addResp = data[4] ;
		int freeBytes = data[5] ;
		int anticolResp = data[6] ;
		boolean ultralight = (data[8] & 0x01) == 1; 
		boolean hasISO14443_3_UID = (data[8] & 0x02) == 2;  
		boolean hasISO14443_3_ATS = (data[8] & 0x10) == 0x10;
		boolean hasISO14443_4_Support = (data[8] & 0x20) == 0x20;
		boolean NFC_DEP = (data[7] & 0x01) == 1;//DEP
		boolean NFC_TAG = (data[7] & 0x02) == 2;//TAG
		// A name is set only when bits 2 to 5 of byte 7 are all clear, otherwise typeName stays
		// empty; e.g. 0x03 gives EV0 but 0x04 does not.
		if((data[7]&0x3C) == 0) 
		{
			typeName = "MIFARE IDentity EV0";
		}
		boolean QuirkSpec = (data[7] & 0x80) == 0x80;
	}

	public String getTypeName()
	{
		return typeName;
	}
}
