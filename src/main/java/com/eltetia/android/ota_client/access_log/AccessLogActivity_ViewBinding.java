/*
 * Binds the access log views by id onto the activity's fields and routes load-more clicks to its
 * handler; the required-view lookups throw when an id is missing from the inflated layout.
 */
package com.eltetia.android.ota_client.access_log;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.eltetia.secure.otaclient.R;

public class AccessLogActivity_ViewBinding implements Unbinder {
  public AccessLogActivity_ViewBinding(final AccessLogActivity target, View source) {
    target.list = Utils.findRequiredViewAsType(source, R.id.access_log_list, "field 'list'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.load_more_button, "field 'loadMoreButton' and method 'onLoadMoreButtonClicked'");
    target.loadMoreButton = Utils.castView(view, R.id.load_more_button, "field 'loadMoreButton'", Button.class);
    // The debouncing listener drops repeat clicks until the pending one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoadMoreButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
