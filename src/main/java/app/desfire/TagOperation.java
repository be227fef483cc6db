/*
 * Contract for one detection step: take the tag, report a card type, and handle runtime errors.
 */
package app.desfire;

import android.nfc.Tag;

interface TagOperation {
    void setTag(Tag tag);

    CardType detectType(NfcContext nfcContext);

    void handleError(RuntimeException exception);
}
