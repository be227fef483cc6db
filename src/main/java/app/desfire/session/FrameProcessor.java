/*
 * Gathers a multi-frame card response: each received frame goes to processResponse, which appends
 * its data to responseData and records the status words; buildRequest then forms the next-frame
 * request from those status words while hasMoreFrames holds, and complete hands the result to
 * DesfireCardImpl.checkResponse.
 */
package app.desfire.session;

import app.desfire.NfcContext;
import api.CipherEngine;

import java.util.Arrays;

final class FrameProcessor
{
	byte statusWord1 = 0;
	byte statusWord2 = 0;
	byte[] responseData = null;
	int pendingLength = -1;
	boolean hasMoreFrames = true;
	private byte keyNumber = 10;
	CipherEngine.CipherAlgorithm cipherMode = CipherEngine.CipherAlgorithm.METHOD1;
	final DesfireCard.CommSetting commSetting;
	private DesfireCard.CommMode commMode;

	public FrameProcessor(DesfireCard.CommSetting commSetting, DesfireCard.CommMode mode)
	{
		this.commSetting = commSetting;
		this.commMode = mode;
	}

	/**
	 * Native frames need at least one byte and ISO frames at least two, since the status is read
	 * from those positions.
	 */
	public final void processResponse(final byte[] frame)
	{
		if (frame == null)
			throw new NullPointerException("frame cannot be null");
		switch (commMode)
		{
		case Native:
			statusWord1 = (byte) 0x91;
			statusWord2 = frame[0];

			responseData = NfcContext.getFactory().concatAll(new byte[][]
					{ responseData,
					Arrays.copyOfRange(frame, 1, frame.length) });
			hasMoreFrames = frame[0] == (byte) 0xAF ? true : false;

			break;
		case ISO:
			if ((frame[frame.length - 2] & 0xFF) == 0x91)
			{
				statusWord1 = frame[frame.length - 2];
				statusWord2 = frame[frame.length - 1];

				responseData = NfcContext.getFactory().concatAll(new byte[][]
						{ responseData,
						Arrays.copyOfRange(frame, 0, frame.length - 2) });

				// For 91 AF hasMoreFrames is left untouched, so it keeps its initial true or its
				// earlier value.
				if (statusWord2 != (byte) 0xAF)
				{
					hasMoreFrames = false;
					break;
				}
			}
			else
			{
				statusWord1 = frame[frame.length - 2];
				statusWord2 = frame[frame.length - 1];

				responseData = NfcContext.getFactory().concatAll(new byte[][]
						{ responseData,
						Arrays.copyOfRange(frame, 0, frame.length - 2) });
				hasMoreFrames = false;
			}

		}
	}

	public final byte[] buildRequest()
	{
		byte[] cmdHeader = null;
		switch (commMode)
		{
		case Native:
			return new byte[]
					{ (byte) 0xAF };
		case ISO:
			// After 91 AF the request is the ISO-wrapped additional-frame command, class 0x90, INS
			// 0xAF, with an empty body.
			if ((statusWord1 & 0xFF) == 0x91 && statusWord2 == (byte) 0xAF)
				return new byte[]
						{
								(byte) 0x90, (byte) 0xAF, (byte) 0x00, (byte) 0x00,
								(byte) 0x00 };

			// With the default keyNumber 10, 10 | 0xA0 = 0xAA, so this header is AA 01.
			cmdHeader = new byte[]
					{ (byte) (keyNumber | 0xA0), (byte) 0x01 };
		}
		return cmdHeader;
	}

	public final void complete()
	{
		switch (commMode)
		{
		case Native:
			DesfireCardImpl.checkResponse(this);
		case ISO:
			DesfireCardImpl.checkResponse(this);
		}
	}
}
