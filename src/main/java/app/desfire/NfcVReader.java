/*
 * Adapts an Android NfcV tag to the Connection interface. Transceive, connect and close delegate
 * to NfcV and rethrow IOExceptions as an unchecked library exception. The cached CardInfo carries
 * response flags and DSF ID instead of ATQA and SAK.
 */
package app.desfire;

import android.nfc.tech.NfcV;

import api.Connection;
import exceptions.PlusException;
import exceptions.TapLinxException;

import java.io.IOException;

public class NfcVReader implements Connection {
    private NfcV nfcV;
    private CardInfo info = null;

    public NfcVReader(NfcV nfcV) {
        this.nfcV = nfcV;
    }

    @Override
    public  CardInfo getTransport() {
        if(info == null)
        {
            // Built once and cached. ATQA is left null and SAK at its default 0, because NfcV
            // reports neither.
            info = new CardInfo();
            info.maxTransceiveLength = nfcV.getMaxTransceiveLength();
            info.responseFlags = nfcV.getResponseFlags();
            info.historicalBytes = null;
            info.dsfId = nfcV.getDsfId();
            info.uid = nfcV.getTag().getId();
        }
        return info;
    }

    @Override
    public void setTimeout(long millis) {
        // Always throws, so code that sets a timeout on every connection must skip this reader
        // type.
        throw new PlusException("NFC V Reader does not support setTimeOut functionality");
    }

    @Override
    public byte[] exchange(byte[] command) {
        try {
            return nfcV.transceive(command);
        } catch (IOException e) {
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public  void close() {
        try {
            nfcV.close();
        } catch (IOException e) {
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public void connect() {
        try {
            nfcV.connect();
        } catch (IOException e) {
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcV.isConnected();
    }
}
