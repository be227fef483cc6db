/*
 * Keeps one process-wide holder for the application context and an RxBleClient built from it, and
 * get returns null until setContext has run. inject wraps both in suppliers for
 * LockControllerMembersInjector, so every controller receives the same client.
 */
package app.ble.core;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

/**
 * Holds the application context and the one RxBleClient made for it, and injects both into each
 * LockController.
 */
public class BleClientHolder {
    private static BleClientHolder instance;

    private final Context context;
    private final RxBleClient bleClient;

    private BleClientHolder(Context context) {
        this.context = context;
        this.bleClient = RxBleClient.create(context);
    }

    public static synchronized void setContext(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity: the same application context keeps the existing client, and any
        // other one replaces both holder and client.
        if (instance == null || instance.context != appContext) {
            instance = new BleClientHolder(appContext);
        }
    }

    public static synchronized BleClientHolder get() {
        return instance;
    }

    public void inject(LockController controller) {
        LockControllerMembersInjector.create(() -> context, () -> bleClient).injectMembers(controller);
    }
}
