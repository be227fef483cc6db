/*
 * Runs BaseListAdapter on a fake DataSource under Robolectric. When the adapter registers as a
 * listener, ListSource captures the insert, remove and change callbacks it is handed. The test
 * then calls these directly to act as a source that changes, and checks the item count. It also
 * checks that the callbacks reach a RecyclerView observer, in order and with their ranges, and
 * that a created holder binds the item at a given position.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Callbacks;
import app.data.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseListAdapterTest {

    /** A list that reports its range changes through the callbacks it is handed. */
    static class ListSource implements DataSource<String> {
        /**
         * Starts with two items, so the count is 2 until the test appends "c".
         */
        final List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        Callbacks.RangeInsertCallback inserted;
        Callbacks.RangeRemoveCallback removed;
        Callbacks.RangeChangeCallback changed;

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void addListener(DataSourceListener listener) {
            // The lambda is passed to the listener, which calls it with four callbacks; reload is
            // not kept. The adapter must have called addListener by the time the test fires them,
            // or the fields are still null.
            listener.onAttach((reload, insert, remove, change) -> {
                inserted = insert;
                removed = remove;
                changed = change;
            });
        }
    }

    @Test
    public void showsTheSourceAndFollowsItsRangeChanges() {
        ListSource source = new ListSource();
        // The anonymous subclass gives every view type a TextView holder whose onBind shows the
        // string.
        BaseListAdapter<String> adapter = new BaseListAdapter<String>(RuntimeEnvironment.getApplication(), source) {
            @Override
            protected ItemViewHolder<? extends String> createViewHolder(LayoutInflater inflater, ViewGroup parent, int type) {
                return new ItemViewHolder<String>(new TextView(parent.getContext())) {
                    @Override
                    protected void onBind(String s) {
                        ((TextView) itemView).setText(s);
                    }
                };
            }
        };
        List<String> events = new ArrayList<>();
        // Each notification is recorded as text, so order and ranges can be compared in one
        // assertion.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("inserted " + start + "+" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("removed " + start + "+" + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                events.add("changed " + start + "+" + count);
            }
        });

        assertEquals(2, adapter.getItemCount());
        // The item is appended before the insert callback fires, so getItem(2) later finds "c".
        source.items.add("c");
        source.inserted.onRangeInserted(2, 1);
        // The remove and change calls don't edit the list, so it still holds a, b, c; only the
        // notifications are checked.
        source.removed.onRangeRemoved(0, 1);
        source.changed.onRangeChanged(1, 1);
        assertEquals(Arrays.asList("inserted 2+1", "removed 0+1", "changed 1+1"), events);
        assertEquals("c", adapter.getItem(2));

        // Any parent view will do; type 0 reaches the anonymous createViewHolder.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Position 1 is still "b", because the removal never touched the list.
        adapter.onBindViewHolder((BaseListAdapter.ItemViewHolder<? extends String>) holder, 1);
        assertEquals("b", ((TextView) holder.itemView).getText().toString());
    }
}
