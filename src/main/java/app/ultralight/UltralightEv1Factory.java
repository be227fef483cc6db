package app.ultralight;

import app.desfire.NfcContext;

/**
 * Provider of module instances for MIFARE Ultralight EV1.
 */
public class UltralightEv1Factory {

    /**
     * Private instance of <tt>UltralightEv1Factory</tt>.
     */
    private static UltralightEv1Factory instance = null;

    /**
     * Constructor to create module instance of UltralightEV1Factory Factory class.
     */
    UltralightEv1Factory() {
    }

    /**
     * Static getter to retrieve the singleton instance of <tt>UltralightEv1Factory</tt>.
     *
     * @return Returns the singleton instance of <tt>UltralightEv1Factory</tt>.
     */
    public static UltralightEv1Factory getInstance() {
        // Registration is checked on every call, before the singleton is created or returned.
        if (!license.LicenseCheck.isRegistered()) {
            throw new exceptions.TapLinxException("TapLinX registration failed after Free Trail. Provide Valid License Key");
        }
        // Lazy initialization
        if (instance == null) {
            instance = new UltralightEv1Factory();
        }
        return instance;
    }

    /**
     * Creates Mifare Ultralight module instances.
     *
     * @param customModules The custom modules instance which to access for this instance.
     * @return A new Mifare Ultralight module.
     */
    public UltralightEv1 newModule(NfcContext customModules) {

        // Trial status is checked on every module creation, separately from the registration check
        // in getInstance.
        if (!license.LicenseCheck.isTrial()) {
            throw new exceptions.TapLinxException("Access for Ultralight EV1 module is not allowed.");
        }
        // The constructor reads the tag version and closes the connection. An unknown tag version
        // throws from here.
        return new app.ultralight.UltralightEv1(customModules);
    }
}
