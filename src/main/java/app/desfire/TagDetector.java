/*
 * Base for detectors: it keeps the Tag that the runner sets before detectType is called, and turns
 * any runtime error into the library exception.
 */
package app.desfire;

import android.nfc.Tag;

import exceptions.TapLinxException;

abstract class TagDetector implements TagOperation {
    private Tag tag;

    TagDetector() {
        super();
    }

    public final Tag getTag() {
        return this.tag;
    }

    @Override  // app.desfire.TagOperation
    public final void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override  // app.desfire.TagOperation
    public final void handleError(RuntimeException exception) {
        // Keeps only the message and always throws, so in TagOperationRunner a runtime error
        // inside a detector ends the whole run rather than moving on to the next detector.
        throw new TapLinxException(exception.getMessage());
    }
}
