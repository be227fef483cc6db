/*
 * Tries each detector in list order and returns the first result other than UnknownCard. The
 * connection is opened before each detector and closed after it. setTag and setContext must be
 * called first, and the context's channel must already be set. When every detector returns
 * UnknownCard, or another checked exception stops the loop, the list is cleared, an analytics
 * event is logged and UnknownCard is returned.
 */
package app.desfire;

import android.nfc.Tag;

import c.f.a.analytics.AnalyticsTracker;
import exceptions.ReaderException;

import java.util.Iterator;

final class TagOperationRunner {
    private Tag tag;
    private NfcContext context;

    TagOperationRunner() {
        super();
    }

    final CardType run(TagOperationList operationList) {
        Iterator<TagOperation> iterator = operationList.getOperations().iterator();
        while(iterator.hasNext()) {
            TagOperation operation = iterator.next();
            try {
                // Each detector starts on a freshly opened connection and leaves it closed.
                this.context.getTransceiver().getConnection().connect();
                operation.setTag(this.tag);
                CardType cardType = operation.detectType(this.context);
                this.context.getTransceiver().getConnection().close();
                // A recognised type returns at once, and unlike the other exits it leaves the list
                // uncleared.
                if(cardType != CardType.UnknownCard) {
                    return cardType;
                }

                continue;
            }
            catch(ReaderException readerException) {
                // A ReaderException closes the link, clears the list and propagates, so no further
                // detector runs.
                this.context.getTransceiver().getConnection().close();
                operationList.clear();
                throw readerException;
            }
            catch(RuntimeException runtimeException) {
                this.context.getTransceiver().getConnection().close();
                // If handleError returns, the loop moves on to the next detector; the TagDetector
                // version always throws, which ends the run.
                operation.handleError(runtimeException);
            }
            catch(Exception exception) {
                // Any other exception stops the loop without being rethrown, and the code after
                // the loop returns UnknownCard.
                this.context.getTransceiver().getConnection().close();
                operationList.clear();
                break;
            }
        }

        operationList.clear();
        AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Unknown Card Detected!@#$%^&*!@#$%^&*Unknown Card");
        return CardType.UnknownCard;
    }

    final TagOperationRunner setTag(Tag tag) {
        this.tag = tag;
        return this;
    }

    final TagOperationRunner setContext(NfcContext context) {
        this.context = context;
        return this;
    }
}
