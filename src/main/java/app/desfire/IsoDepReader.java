/*
 * Adapts an Android IsoDep tag to the Connection interface. Each method delegates to the IsoDep,
 * and IOExceptions are rethrown as an unchecked library exception carrying the message. ATQA and
 * SAK are supplied by the caller, because IsoDep does not report them.
 */
package app.desfire;

import android.nfc.tech.IsoDep;

import api.Connection;
import exceptions.TapLinxException;

import java.io.IOException;

public class IsoDepReader implements Connection {
    private IsoDep isoDep;
    private CardInfo info = null;
    private byte[] atqa;
    private short sak = -1;

    public IsoDepReader(IsoDep isoDep,  byte[] atqa,short sak) {
        this.isoDep = isoDep;
        this.atqa = atqa;
        this.sak = sak;
    }

    @Override
    public  CardInfo getTransport() {
        // Built on the first call and cached, so every later call returns the same object and any
        // change a caller makes to it is seen by all others.
        if(info == null)
        {
            info = new CardInfo();
            info.atqa = atqa;
            info.historicalBytes = isoDep.getHistoricalBytes();
            info.uid = isoDep.getTag().getId();
            info.maxTransceiveLength = isoDep.getMaxTransceiveLength();
            info.sak=sak;
        }
        return info;
    }

    @Override
    public void setTimeout(long millis) {
        // The narrowing cast wraps values above Integer.MAX_VALUE, so such a timeout reaches
        // IsoDep as a negative or small number.
        isoDep.setTimeout((int)millis);
    }


    @Override
    public byte[] exchange(byte[] command) {
        try {
            return isoDep.transceive(command);
        } catch (IOException e) {
            // Only the message is kept here; connect is the one method that passes the IOException
            // on as the cause.
            throw new TapLinxException(e.getMessage());
        }
    }

    @Override
    public  void close() {
            try {
                isoDep.close();
            } catch (IOException e) {
                throw new TapLinxException(e.getMessage());
            }
    }

    @Override
    public void connect() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            throw new TapLinxException(e,e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return isoDep.isConnected();
    }
}
