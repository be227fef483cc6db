/*
 * Static-only license queries. isValid answers true unconditionally, while isActivated,
 * isRegistered and isTrial each return the registration object's isLicensed result.
 */
package license;

public final class LicenseCheck {
    private LicenseCheck() {
    }

    public static synchronized boolean isValid() {
        return true;
    }

    public static boolean isActivated() {
        return app.desfire.Registration.getInstance().isLicensed();
    }

    public static boolean isRegistered() {
        return app.desfire.Registration.getInstance().isLicensed();
    }

    public static boolean isTrial() {
        return app.desfire.Registration.getInstance().isLicensed();
    }
}
