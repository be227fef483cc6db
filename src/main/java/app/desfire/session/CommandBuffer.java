/*
 * Assembles a card command into one byte frame and hands it out in pieces no longer than a
 * caller-given size. The constructors fix the head of the frame (prefix) for Native or ISO
 * framing; data and trailer can be added before the first read. The first call to readChunk or
 * readPlainChunk builds the frame once and writes the ISO length fields. Each later call advances
 * offset through the frame and clears hasMore when it produces the last piece. readPlainChunk
 * differs only in never using the extended length form.
 */
package app.desfire.session;

import app.desfire.NfcContext;
import api.CipherEngine.CipherAlgorithm;
import java.util.Arrays;

/**
* Builds the frame of a command sent to a card and splits it into chunks
* for transmission in native or ISO mode.
*/
final class CommandBuffer {
	/**
	 * Head of the frame. In ISO mode it is an ISO 7816-4 header (class 0x90, the command as
	 * instruction, zero P1 and P2, an Lc placeholder) followed by any header bytes.
	 */
	byte[] prefix = null; 
	byte[] data = null;
	/**
	 * Bytes appended after data when the frame is built; they only count if set before the first
	 * read.
	 */
	byte[] trailer = null;

	/**
	 * The frame is built once, on the first read; frameLength of -1 marks it as not yet built, so
	 * later changes to prefix, data or trailer have no effect.
	 */
	private byte[] frame = null;
	private int frameLength = -1;
	/**
	 * Only readChunk reads this; a value above 0xff forces the extended length form even for a
	 * short frame.
	 */
	int maxLength = -1;
	CipherAlgorithm commMode = CipherAlgorithm.METHOD1;
	/**
	 * Index in frame of the next byte to send; it equals frameLength once everything has gone out.
	 */
	private int offset = 0;
	/**
	 * Cleared when the last chunk of the frame is produced.
	 */
	boolean hasMore = true;

	public boolean chained = false;
	
	final byte command;
	private byte trailerByte; // byte appended to ISO frames
	private boolean isIso; // whether the trailer byte is appended
	
	final DesfireCard.CommMode mode;
	final DesfireCard.CommSetting commSetting ;

	/**
	 * Creates a command without header or data.
	 * @param comm command byte
	 * @param commSetting communication setting
	 * @param mode native or ISO framing
	 */
	public CommandBuffer(byte comm, DesfireCard.CommSetting commSetting, DesfireCard.CommMode mode){
		command = comm;
		switch (mode){
			case Native:
				// Native prefix comes from the factory, built from the command alone, and gets no
				// trailer byte.
				prefix = NfcContext.getFactory().buildCommandVarargs(comm, new byte[][]{});
				isIso = false;
				break;
			case ISO:
				// The fifth byte is the Lc placeholder, filled in or dropped when the frame is
				// built.
				prefix = new byte[]{(byte)0x90, comm, 0x00, 0x00, 0x00};
				trailerByte = 0x00;
				isIso = true;
				break;
		}
		this.mode = mode;
		this.commSetting = commSetting;
	}
	
	/**
	 * The bytes passed here become part of prefix, not the data field; null throws
	 * NullPointerException and an empty array IllegalArgumentException.
	 */
	public CommandBuffer(byte comm, byte[] data, DesfireCard.CommSetting commSetting, DesfireCard.CommMode mode) {
		command = comm;
		if (data == null){
			throw new java.lang.NullPointerException("header should not be null");			
		}
		if (data.length == 0){
			throw new IllegalArgumentException("DESFireCommand constructor - header.length == 0");
		}
		switch (mode){
			case Native:
				prefix = NfcContext.getFactory().buildCommandWithData(comm, data);
				isIso = false;
				break;
			case ISO:
				prefix = new byte[]{(byte)0x90, comm, 0x00, 0x00, 0x00};
				prefix =  NfcContext.getFactory().concatAll(new byte[][]{prefix,data});
				trailerByte = 0x00;
				isIso = true;
				break;
		}
		this.mode = mode;
		this.commSetting = commSetting;
	}
	
	/**
	 * body is required and copied into data, so later changes to the caller's array do not reach
	 * the frame; header may be null. In ISO mode an empty body gives a four-byte prefix with no Lc
	 * placeholder.
	 */
	public CommandBuffer(byte comm, byte[] header, byte[] body, DesfireCard.CommSetting commSetting, DesfireCard.CommMode mode) {
		if (body == null){
			throw new java.lang.NullPointerException("data should not be null");
		}
		command = comm;
		switch (mode){
			case Native:
				if (header != null){
					prefix = NfcContext.getFactory().buildCommandWithData(comm, header);
				}else{
					prefix = NfcContext.getFactory().buildCommandVarargs(comm, new byte[][]{});
				}
				isIso = false;
				break;
			case ISO:
				if(body.length > 0){
					prefix = new byte[]{(byte)0x90, comm, 0x00, 0x00, 0x00};
				}else{
					prefix = new byte[]{(byte)0x90, comm, 0x00, 0x00};
				}
				if (header != null){
					prefix = NfcContext.getFactory().concatAll(new byte[][]{prefix,header});
				}
				trailerByte = 0x00;
				isIso = true;
				break;
		}
		data = Arrays.copyOf(body, body.length);
		this.mode = mode;
		this.commSetting = commSetting;
	}
	
	/**
	 * Reads the command back from prefix: index 1 in ISO mode, after the class byte, and index 0
	 * in Native mode.
	 */
	final byte getCommandByte() {
		switch(mode){
			case Native:
				return prefix[0];
			case ISO:
				return prefix[1];
		}
		return 0;
	}
	
	/**
	 * Returns the next piece of at most length bytes and moves offset past it. ISO frames for
	 * commands 0x8D and 0x8B are returned whole instead.
	 */
	public final byte[] readChunk(int length) {
		byte[] rawData = null;

		if (frameLength == -1){
			if (prefix != null){
				frame = Arrays.copyOf(prefix, prefix.length);
			}			
			if (data != null){
				frame = NfcContext.getFactory().concatAll(new byte[][]{frame, data});
			}			
			if (trailer != null){
				frame = NfcContext.getFactory().concatAll(new byte[][]{frame,trailer});
			}

			// With data present, frame[4] gets the count of bytes after the five-byte header: 3
			// data bytes give an 8-byte frame with Lc 3. Without data the frame is cut to its four
			// header bytes. trailerByte is then appended as Le.
			if (mode == DesfireCard.CommMode.ISO){
				// set length bytes
				if (frame.length - 5 > 0){ // data length is > 0
					// The short form needs both the frame and maxLength within 0xff. Otherwise a
					// zero byte and a two-byte length (from intToBytes, reversed) are inserted
					// after the first five bytes, and an extra 0x00 is appended.
					if (frame.length <= 0xff && maxLength <= 0xff){
						frame[4] = (byte) (frame.length - 5);
					}else{
						// extended length
						rawData = NfcContext.getFactory().intToBytes(frame.length - 5,2);
						rawData = NfcContext.getFactory().reverse(rawData);
						rawData = NfcContext.getFactory().concatAll(new byte[][]{new byte[]{0x00}, rawData});
						frame = NfcContext.getFactory().insertBytes(frame, 5, rawData);
						frame = NfcContext.getFactory().appendByte(frame,(byte) 0x00);
					}					
				}else{
					frame = NfcContext.getFactory().concatAll(new byte[][]{Arrays.copyOfRange(frame, 0, 4)});
				}
				if (isIso){
					frame = NfcContext.getFactory().concatAll(new byte[][]{frame, new byte[]{trailerByte}});
				}
			}

			frameLength = frame.length;
		}

		byte[] chunk = null;
		switch (mode){
			// The first chunk is the raw first length bytes; each later chunk is 0xAF followed by
			// up to length-1 more bytes. Example: a 100-byte frame with length 60 gives bytes
			// 0-59, then 0xAF plus the remaining 40, and hasMore turns false.
			case Native:
				if (hasMore){
					if (offset == 0 ){
						if (frameLength >= length) {
							chunk = NfcContext.getFactory().concatAll(new byte[][]{rawData, Arrays.copyOfRange(frame, offset, offset + length)});
							offset = offset + length;

						}else{
							chunk = NfcContext.getFactory().concatAll(new byte[][]{rawData, Arrays.copyOfRange(frame, offset, frameLength)});
							hasMore = false;
							offset = frameLength;
						}
					}else{
						if ((frameLength - offset) >= (length - 1)){
							byte[] aByte = new byte[] {(byte)0xAF};
							chunk = NfcContext.getFactory().concatAll(new byte[][]{aByte, Arrays.copyOfRange(frame, offset, offset + length - 1)});
							offset = offset + length - 1;
						}else{
							hasMore = false;
							byte[] aByte = new byte[] {(byte)0xAF};
							chunk = NfcContext.getFactory().concatAll(new byte[][]{aByte, Arrays.copyOfRange(frame, offset, frameLength)});
							offset = frameLength;
						}
					}
				}
				break;

			case ISO:
				// An ISO frame no longer than length goes out whole in a single call.
				if (frameLength > length) {
					if (frame[0] == (byte) 0x90) {
						if (command == (byte)0x8D || command == (byte)0x8B) {
							// these commands are sent as a whole
							hasMore = false;
							return frame;
						}
						// The first chunk holds length-1 frame bytes plus a 0x00 Le. Lc is
						// rewritten to length-6, the data bytes between the five header bytes and
						// Le. Example: with length 64 it carries 58 data bytes and offset becomes
						// 63.
						if (offset == 0) {
							// first chunk
							chunk = new byte[length];
							System.arraycopy(frame, 0, chunk, 0, length - 1);
							// reset length for iso
							chunk[4] = (byte) (length - 6);
							chunk[length - 1] = (byte) 0x00;
							offset = length - 1;
						} else {
							// Each continuation chunk gets a fresh header 90 AF 00 00 Lc, then
							// length-6 frame bytes and Le 0x00.
							if (frameLength - offset > length - 6) {
								// still long, need to chain
								chunk = new byte[length];
								System.arraycopy(new byte[]{(byte)0x90, (byte)0xAF, 0x00, 0x00, (byte)(length - 6)}, 0, chunk, 0, 5);
								System.arraycopy(frame, offset, chunk, 5, (length - 6));
								chunk[length - 1] = (byte) 0x00;
								offset = offset + length - 6;
							} else {
								// The last chunk copies every remaining byte, including the
								// frame's own trailing Le, so Lc is the remaining count minus one.
								// Example: frameLength 100, length 64, offset 63: 37 bytes remain,
								// and the chunk is 42 bytes with Lc 36.
								chunk = new byte[(frameLength - offset) + 5];
								System.arraycopy(new byte[]{(byte)0x90, (byte)0xAF, 0x00, 0x00, (byte)(frameLength - offset - 1)}, 0, chunk, 0, 5);
								// add chunk
								System.arraycopy(frame, offset, chunk, 5, (frameLength - offset));
								offset = frameLength;
								hasMore = false;
							}
						}
					}else {
						// no need to chain
						chunk = Arrays.copyOf(frame, length);
						offset = frameLength;
						hasMore = false;
					}
				}else{
					// no need to chain
					chunk = Arrays.copyOf(frame, frameLength);
					offset = frameLength;
					hasMore = false;
				}
				break;
		}
		return chunk;
	}

	/**
	 * Same chunking as readChunk, but ISO frames always get the one-byte Lc and maxLength is never
	 * consulted.
	 */
	public final byte[] readPlainChunk(int length) {

		if (frameLength == -1){
			if (prefix != null){
				frame = Arrays.copyOf(prefix, prefix.length);
			}			
			if (data != null){
				frame = NfcContext.getFactory().concatAll(new byte[][]{frame, data});
			}			
			if (trailer != null){
				frame = NfcContext.getFactory().concatAll(new byte[][]{frame,trailer});
			}

			if (mode == DesfireCard.CommMode.ISO){
				// set length byte
				if (frame.length - 5 > 0){ // data length is > 0
					// short length only
					frame[4] = (byte) (frame.length - 5);
				}else{
					frame = NfcContext.getFactory().concatAll(new byte[][]{Arrays.copyOfRange(frame, 0, 4)});
				}
				if (isIso){
					frame = NfcContext.getFactory().concatAll(new byte[][]{frame, new byte[]{trailerByte}});
				}
			}

			frameLength = frame.length;
		}

		byte[] chunk = null;

		switch (mode){
			case Native:
				// Native pieces follow readChunk: raw bytes first, then 0xAF followed by up to
				// length-1 bytes.
				if (hasMore){
					if (offset == 0 ){
						if (frameLength >= length) {
							chunk = NfcContext.getFactory().concatAll(new byte[][]{null, Arrays.copyOfRange(frame, offset, offset + length)});
							offset = offset + length;
						}else{
							chunk = NfcContext.getFactory().concatAll(new byte[][]{null, Arrays.copyOfRange(frame, offset, frameLength)});
							hasMore = false;
							offset = frameLength;
						}
					}else{
						if ((frameLength - offset) >= (length - 1)){
							byte[] aByte = new byte[] {(byte)0xAF};
							chunk = NfcContext.getFactory().concatAll(new byte[][]{aByte, Arrays.copyOfRange(frame, offset, offset + length - 1)});
							offset = offset + length - 1;
						}else{
							hasMore = false;
							byte[] aByte = new byte[] {(byte)0xAF};
							chunk = NfcContext.getFactory().concatAll(new byte[][]{aByte, Arrays.copyOfRange(frame, offset, frameLength)});
							offset = frameLength;
						}
					}
				}
				break;

			case ISO:
				// ISO pieces follow readChunk: a first piece with Lc length-6, continuation pieces
				// with a 90 AF header, and a final piece whose Lc leaves out the trailing Le.
				if (frameLength > length) {
					if (frame[0] == (byte) 0x90) {
						if (command == (byte)0x8D || command == (byte)0x8B) {
							// these commands are sent as a whole
							hasMore = false;
							return frame;
						}
						if (offset == 0) {
							// first chunk
							chunk = new byte[length];
							System.arraycopy(frame, 0, chunk, 0, length - 1);
							// reset length for iso
							chunk[4] = (byte) (length - 6);
							chunk[length - 1] = (byte) 0x00;
							offset = length - 1;
						} else {
							if (frameLength - offset > length - 6) {
								// still long, need to chain
								chunk = new byte[length];
								System.arraycopy(new byte[]{(byte)0x90, (byte)0xAF, 0x00, 0x00, (byte)(length - 6)}, 0, chunk, 0, 5);
								System.arraycopy(frame, offset, chunk, 5, (length - 6));
								chunk[length - 1] = (byte) 0x00;
								offset = offset + length - 6;
							} else {
								chunk = new byte[(frameLength - offset) + 5];
								System.arraycopy(new byte[]{(byte)0x90, (byte)0xAF, 0x00, 0x00, (byte)(frameLength - offset - 1)}, 0, chunk, 0, 5);
								// add chunk
								System.arraycopy(frame, offset, chunk, 5, (frameLength - offset));
								offset = frameLength;
								hasMore = false;
							}
						}
					}else {
						// no need to chain
						chunk = Arrays.copyOf(frame, length);
						offset = frameLength;
						hasMore = false;
					}
				}else{
					// no need to chain
					chunk = Arrays.copyOf(frame, frameLength);
					offset = frameLength;
					hasMore = false;
				}
				break;
		}
		return chunk;
	}
}
