/*
 * Ordered list of detectors. getOperations hands out the live list, so the runner's clear calls
 * empty it and it must be refilled before the next run.
 */
package app.desfire;

import java.util.ArrayList;

final class TagOperationList {
    private ArrayList<TagOperation> operations;

    TagOperationList() {
        super();
        this.operations = new ArrayList<>();
    }

    final void clear() {
        this.operations.clear();
    }

    final void add(TagOperation operation) {
        this.operations.add(operation);
    }

    final ArrayList<TagOperation> getOperations() {
        return this.operations;
    }
}
