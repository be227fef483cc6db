/*
 * Forwards the data source's range-remove events unchanged to the adapter's
 * notifyItemRangeRemoved, so RecyclerView drops just those positions; start and count are not
 * checked here.
 */
package app.adapter;

import app.data.Callbacks;

final class RangeRemoveListener implements Callbacks.RangeRemoveCallback {
    private final BaseListAdapter adapter;

    public static Callbacks.RangeRemoveCallback of(BaseListAdapter adapter) {
        return new RangeRemoveListener(adapter);
    }

    private RangeRemoveListener(BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onRangeRemoved(int start, int count) {
        this.adapter.notifyItemRangeRemoved(start, count);
    }
}
