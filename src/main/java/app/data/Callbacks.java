/*
 * A single setCallbacks call delivers all four callbacks. The range callbacks carry a start
 * position and a count, and ReloadCallback declares no method.
 */
package app.data;

/**
 * Where a DataSource reports its changes: a reload and inserted, removed or changed ranges.
 */
public interface Callbacks {
    void setCallbacks(ReloadCallback reload, RangeInsertCallback insert, RangeRemoveCallback remove, RangeChangeCallback change);

    interface ReloadCallback {
    }

    interface RangeInsertCallback {
        void onRangeInserted(int start, int count);
    }

    interface RangeRemoveCallback {
        void onRangeRemoved(int start, int count);
    }

    interface RangeChangeCallback {
        void onRangeChanged(int start, int count);
    }
}
