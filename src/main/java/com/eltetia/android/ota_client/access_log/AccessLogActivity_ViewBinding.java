package com.eltetia.android.ota_client.access_log;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.b.b_2;
import butterknife.b.c_2;

import com.eltetia.secure.otaclient.R;

public class AccessLogActivity_ViewBinding implements Unbinder {
  /**
   * Fields are package-private so this class can assign them; a click on load_more_button calls
   * onLoadMoreButtonClicked.
   */
  public AccessLogActivity_ViewBinding(final AccessLogActivity target, View source) {
    target.list = c_2.b(source, R.id.access_log_list, "field 'list'", RecyclerView.class);
    View view;
    view = c_2.a(source, R.id.load_more_button, "field 'loadMoreButton' and method 'onLoadMoreButtonClicked'");
    target.loadMoreButton = c_2.a(view, R.id.load_more_button, "field 'loadMoreButton'", Button.class);
    view.setOnClickListener(new b_2() {
      @Override
      public void a(View p0) {
        target.onLoadMoreButtonClicked();
      }
    });
  }
}
