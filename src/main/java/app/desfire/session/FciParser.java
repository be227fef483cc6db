/*
 * Singleton that wraps raw File Control Information bytes in a new FileControlInfo; callers reach
 * the one shared instance through getInstance.
 */
package app.desfire.session;

/**
 * Reads a card's File Control Information into a FileControlInfo.
 */
public final class FciParser {
    private static final FciParser INSTANCE = new FciParser();

    private FciParser() {
    }

    public static FciParser getInstance() {
        return INSTANCE;
    }

    public FileControlInfo parse(byte[] data) {
        return new FileControlInfo(data);
    }
}
