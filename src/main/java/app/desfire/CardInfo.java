/*
 * Mutable record of a tag's identity and link limits, filled in by the reader classes'
 * getTransport.
 */
package app.desfire;

public class CardInfo {
    public byte[] uid = null;
    public byte[] atqa;
    public byte[] historicalBytes;
    public short sak;
    public int maxTransceiveLength;
    public byte responseFlags;
    public byte dsfId;
}
