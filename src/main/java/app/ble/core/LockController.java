/*
 * Coordinates scanning and opening of BLE locks. start() runs a scan whose accepted results are
 * stored by MAC address with a last-seen time. The first sighting of each address is mapped and
 * reported to listeners. A one-second poll drops addresses unseen for more than 20 s unless an
 * open is running for them. openLock connects to the lock, fetches its key and feeds the lock's
 * notifications into a subject that drives the LockOperation while the ConnectionOperation runs.
 * Those subscriptions are kept per MAC, so a new open, a success or an error cancels them, and
 * postOperation then reports the final state sequence.
 */
package app.ble.core;

import android.content.Context;
import android.util.Pair;

import ble.callbacks.ConnectionCallbacks;
import ble.devices.BeaconScanData;
import ble.devices.ConnectionState;
import ble.devices.HasMacAddress;
import ble.errors.BleException;
import ble.rx.ErrorHandlers;
import ble.rx.RetryPredicate;

import com.eltetia.android.ota_client.firmware_update.BaseLockHandshake;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.subscriptions.CompositeSubscription;

import static ble.devices.ConnectionState.CLOSED;
import static ble.devices.ConnectionState.OPEN;
import static ble.devices.ConnectionState.OPENING;
import static ble.devices.ConnectionState.OUT_OF_REACH;

/**
 * Main ble functions handling. Runs a ble scan and
 * keeps a reference to the found locks up to 20s.
 * <p>
 * Offers the method {@link #startLockOpen(HasMacAddress, ConnectionOperation, LockOperation)}
 * to open a lock (connect to it) passing both the steps to be executed (a {@link LockOperation})
 * and the server communication operations ({@link ConnectionOperation}).
 */
public class LockController {

    private static final String logTag = "";
    private Logger logger;
    /**
     * addListener skips a callback that is already present, by equals, so listeners are called in
     * order of registration.
     */
    private List<ConnectionCallbacks> listeners = new ArrayList<>();

    /**
     * Package-private so that LockControllerMembersInjector can assign it, along with context,
     * through the injection started in the constructor.
     */
    RxBleClient bleClient;

    Context context;

    /**
     * Maps a MAC to its latest scan data and the wall-clock millis of its last sighting. The scan
     * pipeline writes it, and the one-second poll and the open chains read and remove entries.
     */
    private ConcurrentHashMap<String, Pair<BeaconScanData, Long>> scannedLocks = new ConcurrentHashMap<>();
    /**
     * Addresses with an open in progress. findLostLocks never prunes these, and postOperation
     * removes an address once its open has ended, on success or error.
     */
    private Set<String> locksBeingOpened = Collections.synchronizedSet(new LinkedHashSet<>());
    private Subscription scanSubscription;
    private Subscription outOfReachSubscription;
    /**
     * One composite of the three open subscriptions per MAC. It is replaced on each open and
     * removed and unsubscribed by unsubscribeLock.
     */
    private HashMap<String, CompositeSubscription> subscriptionsByLock = new HashMap<>();
    private LockKeyProvider keyProvider;
    private ScanSettings scanSettings;
    private ScanFilter[] scanFilters;
    private Action1<ScanResult> scanResultCallback;
    private Func1<ScanResult, Boolean> scanResultFilter;
    /**
     * Seconds postOperation waits after an OPEN result before reporting OUT_OF_REACH; the builder
     * default is 10.
     */
    private int openDelaySeconds;
    /**
     * Handed to RetryPredicate on the connection chain; the builder default is 5.
     */
    private int retryAttempts;


    /**
     * Signals an update for a scanned lock. Used to determine when locks are out of reach
     */
    private PublishSubject<BeaconScanData> lockUpdates = PublishSubject.create();
    /**
     * Used by applyLockMapper only when lockMapper is null.
     */
    private LockCallableFactory callableFactory;
    private LockMapper lockMapper;

    /**
     * The holder's context is set before the holder is fetched and asked to inject this instance.
     * The builder values are copied afterwards.
     */
    private LockController(Builder builder) {
        BleClientHolder.setContext(builder.context);
        BleClientHolder.get().inject(this);
        this.callableFactory = builder.callableFactory;

        this.keyProvider = builder.keyProvider;
        this.openDelaySeconds = builder.openDelaySeconds;
        this.retryAttempts = builder.retryAttempts;
        lockMapper = builder.lockMapper;
        scanSettings = builder.scanSettings;
        scanFilters = builder.scanFilters;
        scanResultCallback = builder.scanResultCallback;
        scanResultFilter = builder.scanResultFilter;

        logger = builder.logger;
    }

    public RxBleClient getBleClient() {
        return bleClient;
    }

    /**
     * Open a lock -> connect to it, execute server and lock ops
     */
    public void startLockOpen(final HasMacAddress lock, final ConnectionOperation connectionOperation,
                              final LockOperation lockOperation) {
        openLock(lock, connectionOperation, lockOperation);
    }

    public void openLockWith(final HasMacAddress lock, final BaseLockHandshake secureCon) {
        // The handshake serves as both the connection operation and the lock operation, so one
        // object sends the writes and consumes the notifications.
        openLock(lock, secureCon, secureCon);
    }

    /**
     * Main 'open' implementation.
     * <p>
     * Connects to the lock, fetches its key, registers notifications and runs the
     * connection operation and the lock operation on the responses.
     */
    private void openLock(final HasMacAddress lock, final ConnectionOperation connectionOperation, LockOperation lockOperation) {
        logger.log("Controller: start lock open for " + lock.getMacAddress());
        // Listeners see OPENING before any connection or key work starts.
        notifyListenersState(lock, OPENING);

        // Marking the address keeps findLostLocks from pruning its scan entry while the open runs.
        // fetchKeyFor and runConnectionOperation both read that entry.
        locksBeingOpened.add(lock.getMacAddress());
        // an open still running for this lock is dropped before the new one connects
        unsubscribeLock(lock);
        // operationSubject relays raw notification bytes into the lock-operation chain. keySubject
        // is a ReplaySubject, so a key fetched before the connection operation subscribes is still
        // delivered to it.
        final PublishSubject<byte[]> operationSubject = PublishSubject.create();
        final ReplaySubject<byte[]> keySubject = ReplaySubject.create();

        CompositeSubscription compositeSubscription = new CompositeSubscription();
        Observable<HasMacAddress> lockObservable = Observable.just(lock);

        // This chain runs only when subscribed below. retry repeats the device lookup and connect
        // as long as RetryPredicate allows, and ConnectionSharingAdapter lets subscribers share a
        // single connection.
        Observable<RxBleConnection> connectionObservable = lockObservable
                .map(this::getBleDevice)
                .doOnNext(deviceLock -> logDeviceFound(lock, deviceLock))
                .flatMap(LockController::establishConnection)
                .doOnNext(device -> logConnectionEstablished(lock, device))
                .retry(new RetryPredicate(retryAttempts))
                .compose(new ConnectionSharingAdapter());

        // The key fetch runs alongside the connection. The scanned pair for the MAC is looked up,
        // fetched through the key provider and transformed, and the result goes into keySubject.
        // If the MAC is not in scannedLocks the pair is null, fetchKeyFor throws, and keySubject
        // receives that error.
        Subscription keySubscription = lockObservable
                .map(lck -> getScannedLock(lck))
                .doOnNext(s -> logKeyFetch(lock, s))
                .flatMap(this::fetchKeyFor)
                .doOnNext(keyData -> logKeyReceived(lock, keyData))
                .map(this::transformBytes)
                .subscribe(keySubject);

        // withResponse folds each notification into the next operation state, starting from
        // lockOperation, and each state's callable is run. The filter passes every finished state,
        // not just the first, and each one notifies success and calls onLockOpened.
        Subscription lockOperationSubscription = operationSubject
                .scan(lockOperation, LockOperation::withResponse)
                .flatMap(LockController::startOperation)
                .filter(LockOperation::isFinished)
                .map(lockOp -> lock)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(lockToNotify -> notifyOperationSuccess(lockOperation, lockToNotify))
                .doOnError(error -> notifyOperationError(lockOperation, error))
                .subscribe(lockOpenHandler(), lockErrorHandler(lock));

        // The flatMap, with at most one inner subscription at a time, sets up notifications on the
        // shared connection. It then hands the connection and the notification stream to
        // runConnectionOperation. passObservable flattens the Observable returned there, so its
        // values are dropped and only its errors reach lockErrorHandler.
        Subscription connectionOperationSubscription = connectionObservable
                .flatMap(conn -> setupOperationNotification(lockOperation, conn),
                        (deviceConnection, characteristicObservable) -> runConnectionOperation(operationSubject, connectionOperation,
                                lock, keySubject, deviceConnection, characteristicObservable), 1)
                .flatMap(LockController::passObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ErrorHandlers.doNothing(), lockErrorHandler(lock));

        // Grouping the three lets unsubscribeLock cancel the key fetch, the connection and the
        // operation chain together.
        compositeSubscription.
                add(lockOperationSubscription);
        compositeSubscription.
                add(keySubscription);
        compositeSubscription.
                add(connectionOperationSubscription);

        // Stored under the MAC, taking the place of the entry unsubscribeLock removed at the start
        // of this method.
        subscriptionsByLock.put(lock.getMacAddress(), compositeSubscription);
    }

    private Action1<HasMacAddress> lockOpenHandler() {
        return this::onLockOpened;
    }

    /**
     * Runs the post operation handling for a lock whose operation finished.
     */
    private void onLockOpened(HasMacAddress lockWrapper) {
        // postOperation unsubscribes this open's chains and then reports OPEN, followed by the
        // later states.
        postOperation(lockWrapper, OPEN);
    }

    private Observable runConnectionOperation(PublishSubject<byte[]> operationSubject,
                                              ConnectionOperation connectionOperation, HasMacAddress lock,
                                              ReplaySubject<byte[]> keySubject, RxBleConnection rxBleConnection,
                                              Observable<byte[]> readCharacteristicObservable) {
        logger.log("Controller: listening notifications");
        // Subscribing the subject forwards every notification into the lock-operation chain,
        // including completion or error. An error here also fails that chain and reaches
        // onLockError.
        readCharacteristicObservable.subscribe(operationSubject);
        // Keyed operations also get the lock's raw scan record, which is null when the MAC is no
        // longer in scannedLocks.
        if (connectionOperation instanceof KeyedConnectionOperation) {
            String address = lock.getMacAddress();
            byte[] scanRecord = null;
            if(scannedLocks.containsKey(address)) {
                scanRecord = scannedLocks.get(address).first.getScanRecord();
            }
            return ((KeyedConnectionOperation) connectionOperation)
                    .runWithKey(rxBleConnection, keySubject, scanRecord);
        }

        return connectionOperation.run(rxBleConnection, keySubject);
    }

    private Action1<Throwable> lockErrorHandler(HasMacAddress lockWrapper) {
        return error -> onLockError(lockWrapper, error);
    }

    private void logKeyFetch(HasMacAddress lock, Pair s) {
        logger.log("Controller: will fetch key for lock " + lock.getMacAddress() + "...");
    }

    private RxBleDevice getBleDevice(HasMacAddress lock) {
        return bleClient.getBleDevice(lock.getMacAddress());
    }

    private void notifyState(HasMacAddress lock, ConnectionState state) {
        notifyListenersState(lock, state);
    }

    private void notifyListenersState(HasMacAddress lock, ConnectionState state) {
        for (ConnectionCallbacks listener : listeners) {
            listener.onDeviceStateChange(lock, state);
        }
    }

    private void logDeviceFound(HasMacAddress lock, RxBleDevice device) {
        logger.log("Controller: got ble device " + lock.getMacAddress());
    }

    private void logConnectionEstablished(HasMacAddress lock, RxBleConnection device) {
        logger.log("Controller: connection established to " + lock.getMacAddress());
    }

    /**
     * Cancels all chains of this open before listeners hear of the error, then reports
     * OUT_OF_REACH through postOperation, which also clears the in-progress mark.
     */
    private void onLockError(HasMacAddress lock, Throwable error) {
        logger.log("Controller: Error: " + lock.getMacAddress() + " failed to open " + error);
        unsubscribeLock(lock);
        for (ConnectionCallbacks callbacks : listeners) {
            callbacks.onDeviceError(lock, error);
        }
        postOperation(lock, OUT_OF_REACH);
    }

    private void unsubscribeLock(HasMacAddress lock) {
        // Removing before unsubscribing makes a second call for the same MAC do nothing.
        final CompositeSubscription lockSubscription = subscriptionsByLock.remove(lock.getMacAddress());
        if (lockSubscription != null) {
            lockSubscription.unsubscribe();
        }
    }

    private void logKeyReceived(HasMacAddress lock, byte[] keyData) {
        logger.log("Controller: got key for lock " + lock.getMacAddress());
    }

    private byte[] transformBytes(byte[] bytes) {
        return keyProvider.transformBytes(bytes);
    }

    /**
     * Identity function that lets flatMap flatten the Observable returned by
     * runConnectionOperation.
     */
    private static Observable passObservable(Observable obs) {
            return obs;
    }

    /**
     * setupNotification is given the UUID from the lock operation's getServiceUuid. Each emitted
     * inner Observable carries the notification bytes.
     */
    private static Observable<Observable<byte[]>> setupOperationNotification(LockOperation lockOperation, RxBleConnection rxBleConnection) {
        return rxBleConnection.setupNotification(lockOperation.getServiceUuid());
    }

    /**
     * The callable runs on subscription, and an exception it throws becomes an error of the
     * lock-operation chain.
     */
    private static Observable<LockOperation> startOperation(LockOperation operation) {
        return Observable.fromCallable(operation.createOperationCallable());
    }

    /**
     * autoConnect false makes RxAndroidBle attempt a direct connection rather than a background
     * auto-connect.
     */
    private static Observable<RxBleConnection> establishConnection(RxBleDevice device) {
        return device.establishConnection(false);
    }

    /**
     * A null pair, meaning the lock is not in scannedLocks, throws NullPointerException here.
     */
    private Observable<byte[]> fetchKeyFor(Pair s) {
        return keyProvider.fetchKey((BeaconScanData) s.first);
    }

    private static void notifyOperationError(LockOperation lockOperation, Throwable error) {
        // The listeners come from the operation originally passed to openLock, not from the later
        // states produced by withResponse.
        for (LockOperation.Listener listener : lockOperation.getListeners()) {
            listener.onError(error);
        }
    }

    private static void notifyOperationSuccess(LockOperation lockOperation, HasMacAddress lock) {
        for (LockOperation.Listener listener : lockOperation.getListeners()) {
            listener.onLockSuccess(lock);
        }
    }

    /**
     * Runs the lock scan to find locks
     */
    private void subscribeScan() {
        // The filter runs before the user callback, so the callback sees only accepted results.
        // recordScannedLock runs before mapping, so every sighting refreshes the timestamp, but
        // only the first sighting of a MAC reaches the mapper and the listeners.
        scanSubscription = bleClient.scanBleDevices(scanSettings, scanFilters)
                .filter(this::filterScanResult)
                .doOnNext(this::onScanResult)
                .map(BeaconScanData::fromScanResult)
                .flatMap(this::recordScannedLock)
                .flatMap(this::applyLockMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::notifyLockClosed, scanErrorHandler());
    }

    /**
     * Filter the scanned lock
     */
    private Boolean filterScanResult(ScanResult scanResult) {
        return scanResultFilter.call(scanResult);
    }

    /**
     * Apply a custom mapping for the scanned lock
     */
    private Observable applyLockMapper(BeaconScanData lock) {
        logger.log("Controller: Scan: will apply lock mapper to " + lock.getMacAddress());
        // With no mapper, the factory's callable builds the emitted object; validate guarantees a
        // factory exists in that case.
        if (lockMapper == null) {
            return Observable.fromCallable(callableFactory.createCallable(lock));
        } else {
            return lockMapper.mapLock(lock);
        }
    }

    /**
     * Run the scanner callback
     */
    private void onScanResult(ScanResult scanResult) {
        scanResultCallback.call(scanResult);
    }

    private Action1<Throwable> scanErrorHandler() {
        return this::onScanError;
    }

    /**
     * An error ends the scan subscription. Listeners get onBleException for a BleException and
     * onError for anything else, and scanning resumes only when start is called again.
     */
    private void onScanError(Throwable e) {
        logger.log("Controller Scan: error while scanning: " + e);
        for (ConnectionCallbacks callbacks : listeners) {
            if (e instanceof BleException) {
                callbacks.onBleException((BleException) e);
            } else {
                callbacks.onError(e);
            }
        }
    }

    /**
     * A first sighting is reported as a CLOSED connection state. The cast requires the mapper or
     * factory output to implement HasMacAddress.
     */
    private void notifyLockClosed(Object lockWrapper) {
        for (ConnectionCallbacks callbacks : listeners) {
            callbacks.onConnectionStateChange((HasMacAddress) lockWrapper, CLOSED);
        }
    }

    public void addListener(ConnectionCallbacks connectionCallbacks) {
        if (!listeners.contains(connectionCallbacks)) {
            listeners.add(connectionCallbacks);
        }
    }

    /**
     * The scan and the out-of-reach poll start together, and stop cancels both.
     */
    public void start() {
        logger.log("Start scan");
        subscribeScan();
        startOutOfReachPolling();
    }

    /**
     * Every second, addresses last seen more than 20 s ago are removed from scannedLocks and their
     * scan data goes to listeners through onScanResult. The existence check and the removal are
     * separate steps, so an entry removed in between yields a null pair. lockFromPair and
     * notifyScannedLock let that null through and ignore it.
     */
    private void startOutOfReachPolling() {
        outOfReachSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .map((tick) -> new Date().getTime())
                .flatMap(this::findLostLocks)
                .filter(this::isScanned)
                .map(this::removeScannedLock)
                .map(LockController::lockFromPair)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::notifyScannedLock, ErrorHandlers.logErrorTo(logTag, "Time scanned locks failed", logger));
    }

    private Boolean isScanned(String address) {
        return scannedLocks.containsKey(address);
    }

    private Pair removeScannedLock(String address) {
        return scannedLocks.remove(address);
    }

    private void notifyScannedLock(BeaconScanData lockWrapper) {
        if (lockWrapper == null) {
            return;
        }
        for (ConnectionCallbacks callback : listeners) {
            callback.onScanResult(lockWrapper);
        }
    }

    private static BeaconScanData lockFromPair(Pair lock) {
        return lock != null ? (BeaconScanData) lock.first : null;
    }

    private Observable<String> findLostLocks(Long now) {
        List<String> lostLocksAddresses = new ArrayList<>();
        for (Map.Entry<String, Pair<BeaconScanData, Long>> entry : scannedLocks.entrySet()) {
            BeaconScanData lock = entry.getValue().first;
            Long time = entry.getValue().second;
            // Example: a lock last seen at 1000 ms is listed once now reaches 21001, a difference
            // of 20001. At exactly 20000 ms it is still kept.
            if ((now - time) > 20000) {
                if (!locksBeingOpened.contains(lock.getMacAddress())) {
                    logger.log("Controller: lock was lost, it's gone: " + entry.getKey());
                    lostLocksAddresses.add(entry.getKey());
                }
            }
        }
        return Observable.from(lostLocksAddresses);
    }

    /**
     * Returns the lock only when put replaced no earlier entry, so a lock pruned by the poll and
     * then seen again counts as new. lockUpdates fires on every sighting, and postOperation
     * depends on that to detect re-advertising.
     */
    private Observable<BeaconScanData> recordScannedLock(final BeaconScanData lockWrapper) {
        long currentTimeMillis = new Date().getTime();
        Pair<BeaconScanData, Long> lockPair = new Pair<>(lockWrapper, currentTimeMillis);
        Pair<BeaconScanData, Long> existingLockPair = scannedLocks.put(lockWrapper.getMacAddress(), lockPair);
        lockUpdates.onNext(lockWrapper);
        if (existingLockPair == null) {
            logger.log("Controller: Scan: found new scanned lock " + lockWrapper.getMacAddress());
            return Observable.just(lockWrapper);
        } else {
            return Observable.empty();
        }
    }

    private void postOperation(final HasMacAddress lock, ConnectionState operationResult) {
        logger.log("Controller: post operation:");
        unsubscribeLock(lock);
        // With the mark cleared, the poll can prune this lock again after 20 s without sightings.
        locksBeingOpened.remove(lock.getMacAddress());
        // Wait for lock to advertise
        Observable<ConnectionState> advertisingObservable = lockUpdates
                .asObservable()
                .filter(l -> isSameLock(lock, l))
                .doOnNext(this::logAdvertised)
                .take(1)
                .map(LockController::closedState);

        // Example: OPEN with the default 10 s emits OPEN now, OUT_OF_REACH 10 s later, and CLOSED
        // at the next sighting. An OUT_OF_REACH result emits OUT_OF_REACH twice with no delay,
        // then waits for a sighting.
        final int delay = operationResult == OPEN ? openDelaySeconds : 0;
        // advertisingObservable is subscribed only when flatMap runs, after the delay. lockUpdates
        // is a PublishSubject, so only sightings after that point yield CLOSED, and take(1) stops
        // after the first.
        Observable.just(null)
                // if existing operation was open, apply a delay between removing the open state
                // and emitting closed to ui
                .delay(delay, TimeUnit.SECONDS)
                .flatMap(ignored -> startOutOfReach(advertisingObservable, ignored))
                .startWith(operationResult)
                .doOnNext(this::logOperation)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(finalStatus -> notifyState(lock, finalStatus) , ErrorHandlers.logErrorTo(logTag,
                        "Error while handling final lock status", logger));
    }

    private void logAdvertised(BeaconScanData lockWrapper) {
        logger.log("\tController: post operation: lock advertised!");
    }

    private static ConnectionState closedState(BeaconScanData lockWrapper) {
        return CLOSED;
    }

    /**
     * The ignored argument is the null emitted by just. OUT_OF_REACH is emitted before the wait
     * for advertising begins.
     */
    private static Observable<ConnectionState> startOutOfReach(Observable<ConnectionState> advertisingObservable, Object i) {
        return advertisingObservable.startWith(OUT_OF_REACH);
    }

    private static Boolean isSameLock(HasMacAddress lock, BeaconScanData lockWrapper) {
        return lockWrapper.getMacAddress().equals(lock.getMacAddress());
    }

    private void logOperation(ConnectionState state) {
        logger.log("\tController: post operation: " + state);
    }

    /**
     * Clearing scannedLocks makes the next scan report every lock as new. Running opens and
     * postOperation subscriptions are left untouched.
     */
    public void stop() {
        if (outOfReachSubscription != null) {
            outOfReachSubscription.unsubscribe();
            outOfReachSubscription = null;
            logger.log("Controller: scanning unsubscribed out of reach sub");
        }
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
            logger.log("Controller: scanning unsubscribed scan sub");
        }
        logger.log("Controller: will clear scanned locks");
        scannedLocks.clear();
    }

    public interface Logger {
        void log(String msgs);
    }

    /**
     * Returns null when the MAC is not in scannedLocks, for example after stop or after the poll
     * pruned it.
     */
    private Pair getScannedLock(HasMacAddress lock) {
        return scannedLocks.get(lock.getMacAddress());
    }

    /**
     * Collects configuration with defaults; build runs validate, which fills in missing pieces,
     * before constructing the controller.
     */
    public static class Builder {
        private Context context;
        private LockKeyProvider keyProvider;
        private ConnectionOperation operation;
        private LockConfig config;
        private LockCallableFactory callableFactory;
        private Logger logger;
        private ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        /**
         * With an empty data array, this filter matches any manufacturer data under that ID.
         */
        private ScanFilter[] scanFilters = {
                new ScanFilter.Builder().setManufacturerData(533, new byte[]{}).build(),
        };
        /**
         * By default every scan result is accepted and the callback does nothing.
         */
        private Action1<ScanResult> scanResultCallback = (result) -> {};
        private Func1<ScanResult, Boolean> scanResultFilter = (result) -> true;
        private int openDelaySeconds = 10;
        private int retryAttempts = 5;
        private LockMapper lockMapper;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setKeyProvider(LockKeyProvider keyProvider) {
            this.keyProvider = keyProvider;
            return this;
        }

        public Builder setLockMapper(LockMapper mapper) {
            this.lockMapper = mapper;
            return this;
        }

        public Builder setScanConfig(ScanSettings settings, ScanFilter... filters) {
            this.scanSettings = settings;
            this.scanFilters = filters;
            return this;
        }

        public Builder setScanResultCallback(Action1<ScanResult> callback) {
            this.scanResultCallback = callback;
            return this;
        }

        public Builder setScanResultFilter(Func1<ScanResult, Boolean> filter) {
            this.scanResultFilter = filter;
            return this;
        }

        public LockController build() {
            validate();
            return new LockController(this);
        }

        /**
         * Only the key provider is required, and every other gap gets a default.
         */
        private void validate() {
            if (keyProvider == null) {
                throw new IllegalStateException("LockController.Builder requires an instance of LockKeyProvider");
            }

            if (operation == null) {
                operation = (r, e) -> Observable.empty();
            }

            if (this.callableFactory == null && lockMapper == null) {
                // Without a factory or a mapper, each scanned lock is emitted as a HasMacAddress
                // lambda that returns the scanned MAC.
                this.callableFactory = (BeaconScanData scannedLock) -> () -> (HasMacAddress) scannedLock::getMacAddress;
            }

            if (logger == null) {
                logger = (msgs) -> {};
            }
        }

    }
}
