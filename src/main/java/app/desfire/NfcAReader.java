/*
 * Adapts an Android NfcA tag to the Connection interface, delegating every call and turning
 * IOExceptions into an unchecked library exception that keeps only the message.
 */
package app.desfire;

import android.nfc.tech.NfcA;

import api.Connection;
import exceptions.TapLinxException;

import java.io.IOException;

public class NfcAReader implements Connection {
    private NfcA nfcA;
    private CardInfo info = null;

    public NfcAReader(NfcA nfcA) {
        this.nfcA = nfcA;
    }

    @Override
    public  CardInfo getTransport() {
        // Filled once and cached. ATQA and SAK come straight from NfcA, while historical bytes
        // stay null because NfcA has none.
        if(info == null)
        {
            info = new CardInfo();
            info.atqa = nfcA.getAtqa();
            info.maxTransceiveLength = nfcA.getMaxTransceiveLength();
            info.historicalBytes = null;
            info.uid = nfcA.getTag().getId();
            info.sak=nfcA.getSak();
        }
        return info;
    }

    @Override
    public void setTimeout(long millis) {
        // The narrowing cast wraps values above Integer.MAX_VALUE.
        nfcA.setTimeout((int)millis);
    }

    @Override
    public byte[] exchange(byte[] command) {
        try {
            return nfcA.transceive(command);
        } catch (IOException e) {
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public  void close() {
        try {
            nfcA.close();
        } catch (IOException e) {
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public void connect() {
        try {
            nfcA.connect();
        } catch (IOException e) {
            // Unlike the IsoDep reader's connect, the original IOException is not passed on as the
            // cause.
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcA.isConnected();
    }
}
