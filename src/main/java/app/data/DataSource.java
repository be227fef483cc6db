/*
 * Generic over the item type: getItem returns a T for a position, and getCount gives the number of
 * items.
 */
package app.data;

/**
 * Items shown by a list; the library's caller supplies it.
 */
public interface DataSource<T> {
    T getItem(int position);

    int getCount();

    /** The listener is handed the callbacks through which the source reports its changes. */
    void addListener(DataSourceListener listener);

    interface DataSourceListener {
        void onAttach(Callbacks callbacks);
    }
}
