/*
 * Sends a raw command to the card and exposes the underlying connection.
 */
package api;

public interface CardChannel {
    byte[] transceive(byte[] cmd);

    Connection getConnection();

}
