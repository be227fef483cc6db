/*
 * Forwards the data source's range-change events unchanged to the adapter's
 * notifyItemRangeChanged, so RecyclerView rebinds only positions start through start plus count
 * minus one.
 */
package app.adapter;

import app.data.Callbacks;

final class RangeChangeListener implements Callbacks.RangeChangeCallback {
    private final BaseListAdapter adapter;

    public static Callbacks.RangeChangeCallback of(BaseListAdapter adapter) {
        return new RangeChangeListener(adapter);
    }

    private RangeChangeListener(BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onRangeChanged(int start, int count) {
        this.adapter.notifyItemRangeChanged(start, count);
    }
}
