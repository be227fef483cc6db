/*
 * Looks up the install screen's views by id in the given root, checks each has the expected type
 * and stores it in the activity's fields. ButterKnife's required lookups throw if a view is
 * absent. The retry button also gets a debouncing click listener that forwards to
 * onRetryButtonClicked.
 */
package com.eltetia.android.ota_client.lock_install;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.eltetia.secure.otaclient.R;

public class LockInstallActivity_ViewBinding implements Unbinder {
  public LockInstallActivity_ViewBinding(final LockInstallActivity target, View view) {
    target.installState = Utils.findRequiredViewAsType(view, R.id.install_state, "field 'installState'", TextView.class);
    target.uploadProgress = Utils.findRequiredViewAsType(view, R.id.upload_progress_text, "field 'uploadProgress'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(view, R.id.upload_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.installErrorMessage = Utils.findRequiredViewAsType(view, R.id.install_error_message, "field 'installErrorMessage'", TextView.class);
    target.installErrorView = Utils.findRequiredView(view, R.id.install_error_view, "field 'installErrorView'");
    View view2;
    view2 = Utils.findRequiredView(view, R.id.retry_button, "field 'retryButton' and method 'onRetryButtonClicked'");
    target.retryButton = Utils.castView(view2, R.id.retry_button, "field 'retryButton'", Button.class);
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRetryButtonClicked();
      }
    });
  }

  /**
   * Does nothing, so the fields and the click listener stay set after unbinding.
   */
  @Override
  public void unbind() {
  }

}
