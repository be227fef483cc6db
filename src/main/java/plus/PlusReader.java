/*
 * Concrete PlusSession used to run the session commands. Its getType, getUid and isPresent all
 * throw UnsupportedOperationException, so only inherited behaviour such as readAll works.
 */
package plus;

import app.desfire.NfcContext;

final class PlusReader extends PlusSession implements PlusCardV2 {
    PlusReader(NfcContext nfcContext) {
        super(nfcContext);
    }

    @Override
    public int getType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPresent() {
        throw new UnsupportedOperationException();
    }
}
