/*
 * Shows the progress of an over-the-air install onto a lock and lets the user retry after an
 * error. createPresenter builds the presenter from intent extras, either a project name and
 * version or hardware and software type and version. Each InstallStatus the presenter pushes is
 * drawn in three parts: state text, an upload progress bar during uploads, and an error panel with
 * a retry button. The views are bound after the layout is set. The session is restored from the
 * saved bundle on create and written back into it on save.
 */
package com.eltetia.android.ota_client.lock_install;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaSessionHelper;
import com.eltetia.android.ota_client.ProjectInfo;
import com.eltetia.secure.otaclient.R;

public class LockInstallActivity extends MvpActivity<LockInstallView, LockInstallPresenter>
        implements LockInstallView {

    /**
     * Bound by LockInstallActivity_ViewBinding during ButterKnife.bind in onCreate. These view
     * fields stay null until then, and the update helpers below assume they are set.
     */
    TextView installState;

    TextView uploadProgress;

    ProgressBar progressBar;

    TextView installErrorMessage;

    View installErrorView;

    Button retryButton;

    /**
     * Builds an intent for the project path. createPresenter picks that path only when
     * PROJECT_NAME reads back non-null, so a null projectName here leads to the hardware path with
     * every hardware value read as 0.
     */
    public static Intent createProjectIntent(Context context, Lock lock, int projectVersion, String projectName, boolean runF1Command) {
        Intent intent = new Intent(context, LockInstallActivity.class);
        intent.putExtra("INSTALL_LOCK", lock);
        intent.putExtra("PROJECT_VERSION", projectVersion);
        intent.putExtra("PROJECT_NAME", projectName);
        intent.putExtra("RUN_F1_COMMAND", runF1Command);
        return intent;
    }

    /**
     * Puts no PROJECT_NAME extra, so createPresenter reads it as null and builds the
     * hardware-based presenter from these four values.
     */
    public static Intent createHardwareIntent(Context context,
            Lock lock,
            int hwType,
            int hwVersion,
            int swType,
            int swVersion,
            boolean runF1Command) {
        Intent intent = new Intent(context, LockInstallActivity.class);
        intent.putExtra("INSTALL_LOCK", lock);
        intent.putExtra("HW_TYPE", hwType);
        intent.putExtra("HW_VERSION", hwVersion);
        intent.putExtra("SW_TYPE", swType);
        intent.putExtra("SW_VERSION", swVersion);
        intent.putExtra("RUN_F1_COMMAND", runF1Command);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session is restored from the saved bundle before the base class's onCreate runs.
        // onSaveInstanceState writes it back into the bundle.
        OtaSessionHelper.restoreSession(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_install);
        // Binding needs the layout to be set first, because it looks the views up by id and throws
        // for any required view that is absent.
        ButterKnife.bind(this);
    }

    @Override
    public LockInstallPresenter createPresenter() {
        // Neither factory above sets PROJECT, so value is null for intents built by them. The
        // presenter then resolves the project itself when it loads.
        Lock lock = getIntent().getExtras().getParcelable("INSTALL_LOCK");
        ProjectInfo value = getIntent().getExtras().getParcelable("PROJECT");
        boolean runF1Command = getIntent().getExtras().getBoolean("RUN_F1_COMMAND");
        String name = getIntent().getExtras().getString("PROJECT_NAME");
        int version = getIntent().getExtras().getInt("PROJECT_VERSION");
        // A non-null name selects the project constructor. Otherwise any HW/SW extra that is
        // absent reads as 0 through getInt's default.
        if (name != null) {
            return new LockInstallPresenter(this, lock, value, version, name, runF1Command);
        } else {
            int hwType = getIntent().getExtras().getInt("HW_TYPE");
            int hwVersion = getIntent().getExtras().getInt("HW_VERSION");
            int swType = getIntent().getExtras().getInt("SW_TYPE");
            int swVersion = getIntent().getExtras().getInt("SW_VERSION");
            return new LockInstallPresenter(this,
                    lock,
                    value,
                    hwType,
                    hwVersion,
                    swType,
                    swVersion,
                    runF1Command);
        }
    }

    private void updateStateText(LockInstallPresenter.InstallStep newState) {
        int resourceId;
        // Both clearing steps share one text. Every step of the current enum has its own case, so
        // none of them reaches default.
        switch (newState) {
            case DOWNLOADING_UPDATE:
                resourceId = R.string.downloading_update;
                break;
            case CLEARING_DEVICE_FOR_SOFTWARE_UPDATE:
            case CLEARING_DEVICE_FOR_RESET_PROGRAM:
                resourceId = R.string.clearing_device;
                break;
            case CONNECTING_TO_DEVICE_FOR_SOFTWARE_UPDATE:
                resourceId = R.string.connecting_to_device_for_software_update;
                break;
            case CONNECTING_TO_DEVICE_FOR_RESET_PROGRAM_WRITE:
                resourceId = R.string.connecting_to_device_for_reset_program;
                break;
            case UPLOADING_SOFTWARE_UPDATE:
                resourceId = R.string.uploading_software;
                break;
            case UPLOADING_RESET_PROGRAM:
                resourceId = R.string.uploading_reset_program;
                break;
            case FINISHED_UPLOADING_SOFTWARE_UPDATE:
                resourceId = R.string.install_finished;
                break;
            case FINISHED_UPLOADING_RESET_PROGRAM:
                resourceId = R.string.reset_program_install_finished;
                break;
            case PREPARING_FOR_OTA_MODE:
                resourceId = R.string.preparing_for_ota_mode;
                break;
            case PREPARING_FOR_SOFTWARE_UPDATE:
                resourceId = R.string.preparing_for_software_update;
                break;
            case PREPARING_FOR_RESET_PROGRAM:
                resourceId = R.string.preparing_for_reset_program;
                break;
            case HAS_ERROR:
                resourceId = R.string.install_failed;
                break;
            default:
                resourceId = R.string.preparing_install;
                break;
        }
        String text = getString(resourceId);
        installState.setText(text);
    }

    private boolean isUploading(LockInstallPresenter.InstallStep step) {
        return step == LockInstallPresenter.InstallStep.UPLOADING_SOFTWARE_UPDATE
                || step == LockInstallPresenter.InstallStep.UPLOADING_RESET_PROGRAM;
    }

    private void showError(LockInstallPresenter.InstallStatus newStatus) {
        // The error view and retry button are shown together, and only while status.error is
        // non-null. The message text is set only then, so a hidden panel keeps its last text.
        installErrorView.setVisibility(
                newStatus.error != null ? android.view.View.VISIBLE : android.view.View.GONE);
        retryButton.setVisibility(newStatus.error != null ? View.VISIBLE : View.GONE);
        if (newStatus.error != null) {
            installErrorMessage.setText(newStatus.error);
        }
    }

    private void showProgress(LockInstallPresenter.InstallStatus newStatus) {
        // Text and bar are visible only in the two uploading steps. Example: position 4096 and
        // length 65536 give the progress string formatted with 4096 then 65536, a bar maximum of
        // 65536 and progress 4096.
        uploadProgress.setVisibility(
                isUploading(newStatus.getStep()) ? android.view.View.VISIBLE : android.view.View.GONE);
        progressBar.setVisibility(
                isUploading(newStatus.getStep()) ? android.view.View.VISIBLE : android.view.View.GONE);
        if (isUploading(newStatus.getStep())) {
            uploadProgress.setText(getString(R.string.progress, newStatus.position, newStatus.length));
            progressBar.setMax((int) newStatus.length);
            progressBar.setProgress((int) newStatus.position);
        }
    }

    // May be called off the UI thread, so the views are updated on it.
    @Override
    public void showStatus(LockInstallPresenter.InstallStatus newStatus) {
        this.runOnUiThread(() -> {
            updateStateText(newStatus.getStep());
            showProgress(newStatus);
            showError(newStatus);
        });
    }

    @Override
    public void showErrorAndFinish(String errorString) {
        // Like showStatus, this posts to the UI thread before showing the toast and closing the
        // screen.
        this.runOnUiThread(() -> {
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    public void finishWithResult(boolean ok) {
        // Hands RESULT_OK or RESULT_CANCELED to the caller before closing. The presenter calls
        // this with true after the software upload completes.
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Wired to the retry button by the view binding. The presenter switches to the reset-program
     * path and loads the project again.
     */
    void onRetryButtonClicked() {
        presenter.restartInstall();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the base class has written its own state, adding the session to the same
        // bundle.
        OtaSessionHelper.updateSession(this, outState);
    }
}
