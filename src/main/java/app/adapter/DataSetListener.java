/*
 * Bridges a DataSource to a BaseListAdapter: when the source attaches this listener, onAttach
 * hands it four callbacks, one per event kind, all bound to the same adapter.
 */
package app.adapter;

import app.data.DataSource;
import app.data.Callbacks;

final class DataSetListener implements DataSource.DataSourceListener {
    private final BaseListAdapter adapter;

    public static DataSource.DataSourceListener of(BaseListAdapter adapter) {
        return new DataSetListener(adapter);
    }

    private DataSetListener(BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onAttach(Callbacks callbacks) {
        callbacks.setCallbacks(ReloadCallbackImpl.of(this.adapter), RangeInsertListener.of(this.adapter), RangeRemoveListener.of(this.adapter), RangeChangeListener.of(this.adapter));
    }
}
