/*
 * Adapts a DataSource to RecyclerView: count and items are read from the source on each call, and
 * subclasses create holders in createViewHolder and fill them in onBind. The constructor registers
 * a DataSetListener that turns the source's range events into notify calls on this adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.DataSource;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter.ItemViewHolder<? extends T>> {
    /**
     * Built once from the constructor's context and shared by every createViewHolder call.
     */
    private final LayoutInflater inflater;
    private final DataSource<T> dataSource;

    public static abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Final, so every bind from the adapter reaches onBind with the item at the holder's
         * position.
         */
        public final void bind(T data) {
            onBind(data);
        }

        protected abstract void onBind(T t);
    }

    protected abstract ItemViewHolder<? extends T> createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType);

    public BaseListAdapter(Context context, DataSource<T> dataSource) {
        this.inflater = LayoutInflater.from(context);
        this.dataSource = dataSource;
        // Registering here, before any subclass constructor body runs, lets source changes reach
        // this adapter from construction on; a null source fails with a NullPointerException at
        // this call.
        dataSource.addListener(DataSetListener.of(this));
    }

    public final T getItem(int position) {
        return this.dataSource.getItem(position);
    }

    @Override
    public final void onBindViewHolder(ItemViewHolder<? extends T> holder, int position) {
        // Raw cast: the wildcard holder type cannot accept a T directly
        ((ItemViewHolder) holder).bind(getItem(position));
    }

    public DataSource<T> getDataSource() {
        return this.dataSource;
    }

    @Override
    public final int getItemCount() {
        // No cached copy: the count comes from the source on every call.
        return this.dataSource.getCount();
    }

    @Override
    public final ItemViewHolder<? extends T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(this.inflater, parent, viewType);
    }
}
