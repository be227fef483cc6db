package app.desfire;

/**
 * Stand-in for the card library's registration service, which can't be had here. No licence is
 * registered, so it always refuses.
 */
public final class Registration {
    private static final Registration INSTANCE = new Registration();

    private Registration() {
    }

    public static Registration getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed() {
        return false;
    }
}
