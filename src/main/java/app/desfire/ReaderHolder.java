/*
 * Owns one NfcContext, created at construction and returned as is.
 */
package app.desfire;

public class ReaderHolder {
    private NfcContext context = null;

    public ReaderHolder() {
        context = new NfcContext();
    }

    public NfcContext getContext() {
        return  context;
    }
}
