/*
 * Shows a lock's access log as a scrolling list and lets the user fetch further entries.
 * createIntent packs the lock and its latest entry index into the intent. createPresenter reads
 * them back to build the presenter. The presenter pushes parsed entries through addEntry and, on
 * each progress callback, calls showLoadMoreButton; tapping that button asks the presenter for
 * more.
 */
package com.eltetia.android.ota_client.access_log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.secure.otaclient.R;

public class AccessLogActivity extends MvpActivity<AccessLogView, AccessLogPresenter> implements AccessLogView {

    private EntryAdapter adapter;

    // Bound in AccessLogActivity_ViewBinding
    RecyclerView list;
    Button loadMoreButton;

    /**
     * The extra keys here must match the ones read back in createPresenter.
     */
    public static Intent createIntent(Context context, Lock lock, int latestEntry) {
        Intent intent = new Intent(context, AccessLogActivity.class);
        intent.putExtra("LOCK", lock);
        intent.putExtra("LATEST_LOCK_ENTRY", latestEntry);
        return intent;
    }

    private void setUpViews() {
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Draws a gray 1 dp line under every row.
        final DividerItemDecoration decoration = new DividerItemDecoration(AccessLogActivity.this, androidx.core.content.ContextCompat.getColor(this, R.color.gray), 1);
        list.addItemDecoration(decoration);
    }


    @Override
    public void addEntry(LogEntry entry) {
        // Posted to the UI thread so the view may be called from any thread; the list then scrolls
        // to the newly appended last row.
        runOnUiThread(() -> {
            adapter.addEntry(entry);
            list.scrollToPosition(adapter.getItemCount() - 1);
        });
    }

    @Override
    public void showLoadMoreButton() {
        runOnUiThread(()->{
            loadMoreButton.setVisibility(View.VISIBLE);
            loadMoreButton.setText(getString(R.string.load_more));
            loadMoreButton.setEnabled(true);
        });
    }

    @Override
    public AccessLogPresenter createPresenter() {
        Lock lock = getIntent().getParcelableExtra("LOCK");
        // Falls back to -1 when the intent has no such extra.
        int latestEntry = getIntent().getIntExtra("LATEST_LOCK_ENTRY", -1);
        return new AccessLogPresenter(getApplicationContext(), lock, latestEntry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_log);
        // Binding must run before setUpViews, which uses the list field the binding assigns.
        ButterKnife.bind(this);
        setUpViews();
    }

    void onLoadMoreButtonClicked() {
        presenter.loadEntries();
        // Stays disabled with loading text until showLoadMoreButton restores it, so repeated taps
        // do not start overlapping requests.
        loadMoreButton.setEnabled(false);
        loadMoreButton.setText(getString(R.string.loading));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setUpViews closes the screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
