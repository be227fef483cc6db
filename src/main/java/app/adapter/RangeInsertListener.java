/*
 * Forwards the data source's range-insert events to the adapter as notifyItemRangeInserted with
 * the same start and count, so RecyclerView adds views only for those positions.
 */
package app.adapter;

import app.data.Callbacks;

final class RangeInsertListener implements Callbacks.RangeInsertCallback {
    private final BaseListAdapter adapter;

    public static Callbacks.RangeInsertCallback of(BaseListAdapter adapter) {
        return new RangeInsertListener(adapter);
    }

    private RangeInsertListener(BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onRangeInserted(int start, int count) {
        this.adapter.notifyItemRangeInserted(start, count);
    }
}
