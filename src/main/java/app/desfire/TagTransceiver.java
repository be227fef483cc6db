/*
 * Adapts a Connection to CardChannel. On first use, transceive connects and sets a 2000 ms
 * timeout. It then passes each command to exchange and returns the response.
 */
package app.desfire;

import api.CardChannel;
import api.Connection;

public class TagTransceiver implements CardChannel {
    private Connection connection = null;

	public TagTransceiver(Connection conn) {
		this.connection = conn;
	}

	@Override
	public byte[] transceive(byte[] command) {
		// Connecting here, only when needed, lets callers send commands without opening the
		// connection first.
		if (!this.connection.isConnected()) {
			this.connection.connect();
            // Any error from setTimeout is swallowed, so the exchange still happens on a
            // connection that rejects timeouts.
            try {
                this.connection.setTimeout(2000L);
            } catch (Throwable ignore) {
            }
		}
		byte[] response = this.connection.exchange(command);

		return response;
	}

    @Override
    public Connection getConnection() {
        return connection;
    }
}
