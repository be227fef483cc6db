/*
 * Exchanges command bytes with a card over a connection that can be opened, closed, given a
 * timeout and queried for its state.
 */
package api;

import app.desfire.CardInfo;

public interface Connection {


    byte[] exchange(byte[] pCmd);
    public void connect();
    public void close();
    public CardInfo getTransport();
    public void setTimeout(long timeout);
    public boolean isConnected();
}
