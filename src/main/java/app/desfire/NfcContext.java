/*
 * Per-session holder that creates a logger and a crypto factory and carries the card channel set
 * later. The card codec is a lazily created static instance shared by every context.
 */
package app.desfire;

import api.CardChannel;
import api.CardCodec;
import api.CardLogger;
import api.CryptoFactory;
import app.desfire.crypto.CardCodecImpl;
import app.device.Logger;
import app.desfire.crypto.CryptoFactoryImpl;

public class NfcContext
{
    /**
     * Static, so every NfcContext and every caller of getFactory share one codec instance.
     */
    private static CardCodec factory = null;

    private CardChannel transceiver = null;
    private CryptoFactory reader = null;
    private CardLogger tagSession = null;

    public NfcContext()
    {
        tagSession = new Logger();
        // The crypto factory is built on the shared codec, which creates it if needed.
        reader = new CryptoFactoryImpl(getFactory());
        new Logger();

    }

    public static CardCodec getFactory() {
        if(factory == null) {
            factory = new CardCodecImpl();
        }
        return factory;
    }
    public CryptoFactory getReader() {
        return reader;
    }

    /**
     * The channel is null until this is called, and getTransceiver returns null before then, so
     * detectors need it set first.
     */
    public void setTransceiver(CardChannel value) { transceiver = value;}
    public CardLogger getTagSession() {
        return tagSession;
    }
    public CardChannel getTransceiver() {
        return transceiver;
    }

}
