/*
 * The two card frame sizes, 64 and 128 bytes, read out through getSize.
 */
package app.desfire.session;

public enum FrameSize
{
	PICC_FRAME_SIZE_64(64), PICC_FRAME_SIZE_128(128);

	private int size = 0;
	
	private FrameSize(int size)
	{
		this.size = size;
	}
	
	public static int getSize(FrameSize fsize)
	{
		return fsize.size;
	}
}
