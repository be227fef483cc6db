/*
 * Supplies the reload callback that DataSetListener hands to the data source; the private
 * constructor leaves of(adapter) as the only way to make one.
 */
package app.adapter;

import app.data.Callbacks;

final class ReloadCallbackImpl implements Callbacks.ReloadCallback {
    public static Callbacks.ReloadCallback of(BaseListAdapter adapter) {
        return new ReloadCallbackImpl(adapter);
    }

    private ReloadCallbackImpl(BaseListAdapter adapter) {
    }
}
