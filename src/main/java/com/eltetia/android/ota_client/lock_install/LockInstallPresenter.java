/*
 * Drives one install onto a lock as a step machine held in status, which is pushed to the view
 * after each change. After attachView, loadProject resolves the project from the loaded list, the
 * cache or a fetch, and loads its firmware. It then either connects at once for the reset program
 * or first sends the phone to the lock. Device callbacks then advance the step and schedule
 * reconnects on timers: onDeviceReady, onDeviceCleared and onUploadComplete. onUploadResponse
 * refreshes upload progress. The controller, byte sources and Bluetooth receiver are shared across
 * these callbacks; the receiver is registered at construction and unregistered in detachView.
 */
package com.eltetia.android.ota_client.lock_install;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.ble.core.LockOperation;
import ble.devices.HasMacAddress;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.eltetia.android.ota_client.ErrorDialog;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaApp;
import com.eltetia.android.ota_client.ProjectInfo;
import com.eltetia.android.ota_client.ProjectListFetcher;
import com.eltetia.android.ota_client.ProjectRepository;
import com.eltetia.android.ota_client.clock.ByteSource;
import com.eltetia.android.ota_client.ble.DeviceController;
import com.eltetia.android.ota_client.ble.OtaErrorListener;
import com.eltetia.android.ota_client.ble.OtaProgressListener;
import com.eltetia.android.ota_client.ble.OtaStateListener;
import com.eltetia.secure.otaclient.R;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class LockInstallPresenter extends MvpBasePresenter<LockInstallView>
        implements LockOperation.Listener, OtaStateListener, OtaProgressListener, OtaErrorListener {

    private static final String TAG = "com.eltetia.android.ota_client.lock_install.r";
    /**
     * Current step, progress and error shown to the view. restartInstall replaces it with a fresh
     * one starting at DOWNLOADING_UPDATE.
     */
    private InstallStatus status = new InstallStatus();
    private Lock lock;
    private Activity activity;
    private DeviceController controller;
    /**
     * Guards against unregistering stateReceiver twice.
     */
    private boolean receiverRegistered;
    private ByteSource resetSource;
    private ByteSource installSource;
    private ProjectInfo projectInfo;
    private int hwType;
    private int hwVersion;
    private int swType;
    private int swVersion;
    private int projectVersion;
    private String projectName;
    /**
     * Set after a lock success switches Bluetooth off. stateReceiver acts only while this is true.
     */
    private boolean waitingForBluetooth = false;
    /**
     * Chooses the reset-program path before the software update. restartInstall forces it to true.
     */
    private boolean runF1Command = false;

    /**
     * Hardware path: the four type and version values pick the project when projectInfo is null.
     * initController runs last, so the controller gets the final runF1Command.
     */
    public LockInstallPresenter(Activity activity,
            Lock lock,
            ProjectInfo projectInfo,
            int hwType,
            int hwVersion,
            int swType,
            int swVersion,
            boolean runF1Command) {
        this.activity = activity;
        this.lock = lock;
        this.projectInfo = projectInfo;
        this.hwType = hwType;
        this.hwVersion = hwVersion;
        this.swType = swType;
        this.swVersion = swVersion;
        this.runF1Command = runF1Command;

        initController();
    }

    /**
     * Project path: the hardware fields stay 0 until resolveProjectInfo decodes them for an LKTHTL
     * name.
     */
    public LockInstallPresenter(Activity activity,
            Lock lock,
            ProjectInfo projectInfo,
            int projectVersion,
            String projectName,
            boolean runF1Command) {
        this.activity = activity;
        this.lock = lock;
        this.projectInfo = projectInfo;
        this.runF1Command = runF1Command;

        this.projectVersion = projectVersion;
        this.projectName = projectName;
        initController();
    }

    /**
     * Returns true when no change is needed, else the adapter's enable or disable result. Asking
     * for on while off calls enable(). Asking for on while on, or off while off, returns true.
     * Asking for off while on calls disable().
     */
    private boolean setBluetoothEnabled(boolean status) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean on = mBluetoothAdapter.isEnabled();

        if (status && !on) {
            return mBluetoothAdapter.enable();
        } else if (status || !on) {
            return true;
        } else {
            return mBluetoothAdapter.disable();
        }
    }

    /**
     * Each call subscribes again. An error from the device observable ends the install like
     * onError.
     */
    private void connectDevice() {
        bleDevices().subscribe(rxBleDevice -> controller.connect(rxBleDevice.getBluetoothDevice(),
                false), this::onError);
    }

    /**
     * Scans for the device with the lock's MAC address through the app's BLE connector.
     */
    private Observable<RxBleDevice> bleDevices() {
        return OtaApp.getBleConnector(activity).scanForDevice(lock.getMacAddress());
    }

    private ProjectInfo resolveProjectInfo() {
        // Project versions of this name pack hardware and software type/version into four nibbles.
        if (projectName != null && projectName.equalsIgnoreCase("LKTHTL")) {
            // Example: projectVersion 0x1234 gives hwType 1, hwVersion 2, swType 3 and swVersion
            // 4. Clearing projectName then sends this call and every later one to the hardware
            // lookup.
            hwType = (projectVersion & 0xf000) >>> 12;
            hwVersion = (projectVersion & 0x0f00) >>> 8;
            swType = (projectVersion & 0x00f0) >>> 4;
            swVersion = (projectVersion & 0x000f);
            projectName = null;
        }
        // The name path asks for the latest project matching version and name. Both branches read
        // the app's project list, so it must already be set.
        if (projectName != null) {
            return OtaApp.getProjectList(activity)
                    .findLatestProject(projectVersion, projectName);
        } else {
            return OtaApp.getProjectList(activity).findHardwareProject(hwType, hwVersion, swType, swVersion).getProject();
        }
    }

    private void initController() {
        // The presenter is the controller's listener, so device events arrive in the callbacks of
        // this class.
        controller = new DeviceController(activity, this, runF1Command);
        receiverRegistered = true;
        activity.registerReceiver(stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void loadProject() {
        if (isViewAttached()) {
            getView().showStatus(status);
        }

        // With a project known, the firmware is loaded. The doOnNext work sets the sources, step
        // and controller data before the main-thread subscriber acts on the step.
        if (projectInfo != null) {
            ProjectRepository.loadProjectFirmware(activity, projectInfo)
                    .doOnNext(byteSource -> {
                        installSource = byteSource;
                        if (runF1Command) {
                            // The reset-program source is built from a fixed constant. It is
                            // uploaded first only when runF1Command is set.
                            resetSource = new ByteSource("FE9001025800020000001300FFFF4B425EFEFC10FB800C004F544152455345542E55574301108060FFFF9F9F0000040001000110D23000000500D23000000200D23000000100FA30A5000600E92200000110D23000000600D23000000200D23000000100FA30A5000600E92200000110D23000001D00D23000000200D23000000000FA30A5000600E92200000110D23000001E00D23000000200D23000000100FA30A5000600E92200000110FD10F510"
                                    .getBytes(), "otareset");

                            status.setStep(InstallStep.PREPARING_FOR_RESET_PROGRAM);
                        } else {
                            status.setStep(InstallStep.PREPARING_FOR_OTA_MODE);
                        }
                        status.withProgress(runF1Command ? resetSource : installSource);
                        controller.setData(runF1Command ? resetSource : installSource);
                        status.prepared = true;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(name -> {
                        if (isViewAttached()) {
                            getView().showStatus(status);
                            // The reset path connects directly. The OTA path first sends the phone
                            // to the lock through startInstall, and onLockSuccess connects later.
                            if (status.getStep() == InstallStep.PREPARING_FOR_RESET_PROGRAM) {
                                connectDevice();
                            } else {
                                startInstall();
                            }
                        }
                    }, throwable -> {
                        // Any failure to load the firmware is shown as a request to enable
                        // internet, without closing the screen.
                        status.setStep(InstallStep.HAS_ERROR);
                        status.error = activity.getString(R.string.enable_internet);
                        if (isViewAttached()) {
                            getView().showStatus(status);
                        }
                    });
        } else {
            // Without a project list, a cached one is tried first and only then a network fetch.
            if (OtaApp.getProjectList(activity) == null) {
                if (!ProjectRepository.loadCachedProjects(activity)) {
                    ProjectRepository.fetchProjects(activity, new ProjectListFetcher((
                                    projectList,
                                    xml) -> {
                        OtaApp.setProjectList(activity, projectList);
                        ProjectRepository.cacheProjects(activity, xml);
                        projectInfo = resolveProjectInfo();
                        // Stores and caches the fetched list, then loads again; the return below
                        // keeps this call from loading a second time. If resolving gave null, the
                        // repeat call finds the list set, resolves null again and closes with the
                        // could-not-find error.
                        loadProject();
                    }, () -> {
                        if (getView() != null) {
                            status.setStep(InstallStep.HAS_ERROR);
                            status.error = activity.getString(R.string.enable_internet);
                            getView().showStatus(status);
                        }
                    }));

                    return;
                } else {
                    // After a cache hit, a null result is handled by the call to loadProject
                    // below, which lands in the list-present branch.
                    projectInfo = resolveProjectInfo();
                }
            } else {
                projectInfo = resolveProjectInfo();
                if (projectInfo == null) {
                    if (isViewAttached()) {
                        getView().showErrorAndFinish(activity.getString(R.string.could_not_find_installable_software));
                    }
                    return;
                }
            }

            loadProject();
        }
    }

    @Override
    public void onUiDisconnected(int cause) {
        // Only positive causes count as failures. Zero or negative causes are ignored.
        if (cause > 0) {
            status.error = activity.getString(R.string.install_failed_will_retry);
            status.setStep(InstallStep.HAS_ERROR);
            if (isViewAttached()) {
                getView().showStatus(status);
            }
            restartInstall();
        }
    }

    @Override
    public void onLockSuccess(HasMacAddress lock) {
        // The connect runs 7 s later on RxJava's timer scheduler while Bluetooth is turned off.
        // stateReceiver turns it back on once the adapter reports off.
        Observable.timer(7, TimeUnit.SECONDS).subscribe(time -> connectDevice());
        waitingForBluetooth = true;
        setBluetoothEnabled(false);
        status.connected = true;
        if (isViewAttached()) {
            getView().showStatus(status);
        }
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void attachView(LockInstallView view) {
        super.attachView(view);
        // The load is posted 500 ms later on the current thread's looper. Each attach posts a new
        // load.
        new Handler().postDelayed(this::loadProject, 500L);
    }

    @Override
    public void onUploadResponse(String result) {
        if (isViewAttached()) {
            LockInstallView view;
            ByteSource byteSource;
            // Only the two uploading steps report progress, each from its own source. Responses in
            // any other step are dropped.
            if (status.getStep() == InstallStep.UPLOADING_RESET_PROGRAM) {
                view = getView();
                byteSource = resetSource;
            } else if (status.getStep() == InstallStep.UPLOADING_SOFTWARE_UPDATE) {
                view = getView();
                byteSource = installSource;
            } else {
                return;
            }
            status.withProgress(byteSource);
            view.showStatus(status);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        status.setStep(InstallStep.HAS_ERROR);
        // Generic message, used both for device-scan errors from connectDevice and for any other
        // error passed here.
        status.error = activity.getString(R.string.unexpected_error_could_not_finish_install);
        if (isViewAttached()) {
            getView().showStatus(status);
        }
    }

    @Override
    public void onStateChanged(boolean connected) {

    }

    @Override
    public void onRetry() {
        restartInstall();
    }

    @Override
    public void onUiStatusChanged(String status) {
    }

    @Override
    public void onUiReceiveErrorData(String message) {
        String error;
        // Known device codes get a label appended, so "5002" becomes "5002 (Memory is full)". Any
        // other value, including null, gets " (Unknown error)".
        if ("E038".equals(message)) {
            error = message + " (File not open)";
        } else if ("1809".equals(message)) {
            error = message + " (Failed to open file)";
        } else if ("E00E".equals(message)) {
            error = message + " (Incorrect mode)";
        } else if ("5002".equals(message)) {
            error = message + " (Memory is full)";
        } else if ("E037".equals(message)) {
            error = message + " (No file to close)";
        } else if ("E002".equals(message)) {
            error = message + " (Unexpected parameter)";
        } else if ("E007".equals(message)) {
            error = message + " (Unknown command)";
        } else if ("1803".equals(message)) {
            error = message + " (Filename too long)";
        } else {
            error = message + " (Unknown error)";
        }

        status.setStep(InstallStep.HAS_ERROR);

        status.error = error;
        if (isViewAttached()) {
            getView().showStatus(status);
        }
    }

    @Override
    public void onUploadComplete() {
        // The controller is released before the step changes, whichever upload finished.
        controller.release();
        if (status.getStep() == InstallStep.UPLOADING_SOFTWARE_UPDATE) {
            status.setStep(InstallStep.FINISHED_UPLOADING_SOFTWARE_UPDATE);
            // Closing with RESULT_OK happens in the callback given to ErrorDialog, and only if the
            // view is still attached.
            new ErrorDialog(TAG, activity, () -> {
                if (isViewAttached()) {
                    getView().finishWithResult(true);
                }
            });
        } else if (status.getStep() == InstallStep.UPLOADING_RESET_PROGRAM) {
            // After the reset program, the firmware becomes the controller's data and the device
            // is reconnected after 1 s. onDeviceReady then clears it for the software update.
            status.setStep(InstallStep.PREPARING_FOR_SOFTWARE_UPDATE);
            status.withProgress(installSource);
            controller.setData(installSource);
            Observable.timer(1, TimeUnit.SECONDS)
                    .subscribe(time -> connectDevice());
        }

        if (isViewAttached()) {
            getView().showStatus(status);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onUiStateChanged(int uiState) {

    }

    @Override
    public void onDeviceCleared() {
        // The step moves to the matching connect step, and a reconnect runs 6 s later whatever the
        // step is.
        controller.release();
        if (status.getStep() == InstallStep.CLEARING_DEVICE_FOR_RESET_PROGRAM) {
            status.setStep(InstallStep.CONNECTING_TO_DEVICE_FOR_RESET_PROGRAM_WRITE);
        } else if (status.getStep() == InstallStep.CLEARING_DEVICE_FOR_SOFTWARE_UPDATE) {
            status.setStep(InstallStep.CONNECTING_TO_DEVICE_FOR_SOFTWARE_UPDATE);
        }
        if (isViewAttached()) {
            getView().showStatus(status);
        }
        Observable.timer(6, TimeUnit.SECONDS).subscribe(time -> connectDevice());
    }


    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        // Mosby calls detachView twice on leaving; the receiver is unregistered once.
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(stateReceiver);
        }
    }

    @Override
    public void onDeviceReady() {
        // Each ready event waits 1 s and then advances, on the main thread, based on the current
        // step. Steps not listed here are left as they are and only shown again.
        Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            if (status.getStep() == InstallStep.CONNECTING_TO_DEVICE_FOR_RESET_PROGRAM_WRITE) {

                status.setStep(InstallStep.UPLOADING_RESET_PROGRAM);
                controller.startUpload();

            } else if (status.getStep() == InstallStep.PREPARING_FOR_RESET_PROGRAM) {

                status.setStep(InstallStep.CLEARING_DEVICE_FOR_RESET_PROGRAM);
                controller.clearDevice();

            } else if (status.getStep() == InstallStep.PREPARING_FOR_SOFTWARE_UPDATE) {

                status.setStep(InstallStep.CLEARING_DEVICE_FOR_SOFTWARE_UPDATE);
                controller.clearDevice();

            } else if (status.getStep() == InstallStep.CONNECTING_TO_DEVICE_FOR_SOFTWARE_UPDATE) {
                status.setStep(InstallStep.UPLOADING_SOFTWARE_UPDATE);
                controller.startUpload();
            } else if (status.getStep() == InstallStep.PREPARING_FOR_OTA_MODE) {
                // Without the reset path the firmware uploads at once. With it, the device is
                // cleared first.
                if (!runF1Command) {
                    status.setStep(InstallStep.UPLOADING_SOFTWARE_UPDATE);
                    controller.startUpload();
                } else {
                    status.setStep(InstallStep.CLEARING_DEVICE_FOR_SOFTWARE_UPDATE);
                    controller.clearDevice();
                }
            }
            if (isViewAttached()) {
                getView().showStatus(status);
            }
        }, throwable -> {

        });
    }

    public void startInstall() {
        // Sends the phone to the lock with this presenter as listener. onLockSuccess continues the
        // install.
        OtaApp.getBleConnector(activity)
                .sendPhone(activity.getApplicationContext(), lock, this);
    }

    // Turns Bluetooth back on after it was switched off for a reconnect.
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignores broadcasts unless a reconnect is waiting. STATE_OFF turns the adapter back
            // on and STATE_ON ends the wait.
            if (!waitingForBluetooth || !action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    setBluetoothEnabled(true);
                    break;
                case BluetoothAdapter.STATE_ON:
                    waitingForBluetooth = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Steps of the install. DOWNLOADING_UPDATE is the starting value of each new InstallStatus.
     */
    public enum InstallStep {
        DOWNLOADING_UPDATE,
        PREPARING_FOR_RESET_PROGRAM,
        PREPARING_FOR_SOFTWARE_UPDATE,
        PREPARING_FOR_OTA_MODE,
        CLEARING_DEVICE_FOR_RESET_PROGRAM,
        CLEARING_DEVICE_FOR_SOFTWARE_UPDATE,
        CONNECTING_TO_DEVICE_FOR_RESET_PROGRAM_WRITE,
        CONNECTING_TO_DEVICE_FOR_SOFTWARE_UPDATE,
        UPLOADING_RESET_PROGRAM,
        UPLOADING_SOFTWARE_UPDATE,
        FINISHED_UPLOADING_RESET_PROGRAM,
        FINISHED_UPLOADING_SOFTWARE_UPDATE,
        HAS_ERROR,
    }

    void restartInstall() {
        // Every retry uses the reset-program path, whatever was chosen before.
        this.runF1Command = true;
        // The status reset and the reload run in the callback given to ErrorDialog.
        new ErrorDialog(TAG, activity, () -> {
            status = new InstallStatus();
            loadProject();
        });
    }

    /**
     * Mutable snapshot shared with the view. The presenter changes it in place and pushes the same
     * object again after each change.
     */
    class InstallStatus {
        public boolean connected;
        public boolean prepared;
        private InstallStep step = InstallStep.DOWNLOADING_UPDATE;
        public long position = 0L;
        public long length = 0L;
        public String error = null;

        /**
         * Copies the source's current position and length. Callers repeat this on each upload
         * response to refresh progress.
         */
        public InstallStatus withProgress(ByteSource byteSource) {
            this.position = byteSource.getPosition();
            this.length = byteSource.getLength();
            return this;
        }

        public InstallStep getStep() {
            return step;
        }

        public void setStep(InstallStep step) {
            this.step = step;
        }
    }
}
