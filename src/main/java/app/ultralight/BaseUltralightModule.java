package app.ultralight;

import app.desfire.CardType;
import app.desfire.NfcContext;
import api.CardLogger;
import api.Connection;

/**
 * Common base class for all Mifare Ultralight module classes.
 */
public class BaseUltralightModule implements UltralightModule {
    /**
     * The custom modules instance to operate upon.
     */
    NfcContext customModules;

    /**
     * Page number limit used for page validation.
     */
    int pageLimit = 0x00;

    /**
     * Constructor which creates a Mifare Ultralight module operating on the given context.
     *
     * @param customModules An instance of <tt>NfcContext</tt> for this object to act upon.
     */
    BaseUltralightModule(NfcContext customModules) {
        CardType tagCategory = CardType.UnknownCard;
        // The context is checked before it is stored, so every later session and reader call can
        // dereference it without a null check.
        if (customModules == null) {
            throw new NullPointerException("customModules is null!");
        }
        this.customModules = customModules;
        // The base range is pages 0x00 to 0x0f. Subclasses widen it after identifying the tag, and
        // isValidPage reads whatever value is current.
        pageLimit =  0x0f;
        tagCategory = CardType.Ultralight;
    }

    /**
     * Method to validate the page number.
     *
     * @param pageNumber Page Number of Ultralight Tag.
     * @return boolean value
     */
    final boolean isValidPage(int pageNumber) {
        customModules.getTagSession().log(CardLogger.LogLevel.DEBUG, "Ultralight", "Is Valid Read Page Parameters: Page Number: " + pageNumber);
        // The result depends on pageLimit, so page checks made before a subclass sets its own
        // limit use the base value 0x0f.
        return NfcContext.getFactory().checkRange(0x00, pageLimit, pageNumber);
    }

    @Override
    public int getType() {
        return CardType.Ultralight.ordinal();
    }

    /**
     * Method to get UID
     *
     * @return Unique Identifier of Ultralight Tag.
     */
    @Override
    public byte[] getUid() {
        return getReader().getTransport().uid;
    }

    /**
     * Method to get Connection Object
     *
     * @return Connection Object
     */
    public Connection getReader() {
        // The connection is looked up from the context's transceiver on every call and is not
        // cached.
        return customModules.getTransceiver().getConnection();
    }
}
