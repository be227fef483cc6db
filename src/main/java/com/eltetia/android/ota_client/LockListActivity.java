/*
 * Launcher screen that waits for accepted terms and then a stored phone number and key before
 * creating or reusing the app-wide BleConnector and registering itself for scan and lock status
 * events. Scan callbacks record RSSI per address in signal, and status callbacks add the lock to
 * locks and its state to states; both rebuild the rows on the UI thread from locks. Scanning runs
 * only while the activity is resumed: onResume and onPause start and stop it, and startConnector
 * starts it only if it runs after resume. Tapping a row offers the setup or the details screen for
 * that lock.
 */
package com.eltetia.android.ota_client;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.eltetia.android.ota_client.lock_details.LockDetailsActivity;
import com.eltetia.android.ota_client.lock_setup.LockSetupActivity;
import com.eltetia.secure.otaclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ble.devices.ConnectionState;
import ble.hex.HexUtil;

/**
 * The launcher. On the first start it asks to accept the terms, then for the phone number and
 * the key; after that it scans while in front and lists the locks found, each opening in the
 * setup or the details screen.
 */
public class LockListActivity extends AppCompatActivity implements BleConnector.ScanListener, LockStatusListener {

    /**
     * Insertion order keeps row positions equal to the order in which locks were first reported,
     * which the item click listener relies on.
     */
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Integer> signal = new HashMap<>();
    private final Map<String, ConnectionState> states = new HashMap<>();
    private ArrayAdapter<String> adapter;
    private View keyForm;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OtaSessionHelper.restoreSession(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_list);
        keyForm = findViewById(R.id.key_form);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.lock_list);
        list.setAdapter(adapter);
        // Position indexes a copy of locks.values(), in the same order showRows built the rows.
        list.setOnItemClickListener((parent, view, position, id) -> chooseScreen(new ArrayList<>(locks.values()).get(position)));
        findViewById(R.id.save_key_button).setOnClickListener(v -> saveKey());
        // proceed runs only after acceptance; declining finishes the activity, so no connector
        // starts without accepted terms.
        if (!OtaPrefs.isTermsAccepted(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.terms_title)
                    .setMessage(R.string.terms_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, (dialog, which) -> {
                        OtaPrefs.acceptTerms(this);
                        proceed();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                    .show();
        } else {
            proceed();
        }
        // Runs whether or not the terms dialog is showing, so both dialogs can appear together.
        if (NfcHelper.isNfcAvailable(this) && !NfcHelper.isNfcEnabled(this)) {
            NfcHelper.showNfcDisabledDialog(this);
        }
    }

    private void proceed() {
        if (OtaPrefs.hasKey(this) && OtaPrefs.hasPhone(this)) {
            // The saved number goes through storePhone on every start, matching the pair of calls
            // saveKey makes after entry.
            OtaPrefs.storePhone(this, OtaPrefs.getPhone(this));
            startConnector();
        } else {
            keyForm.setVisibility(View.VISIBLE);
        }
    }

    private void saveKey() {
        String phone = text(R.id.phone_input);
        String key = text(R.id.key_input);
        // LicenseKey reads a signature from bytes 1 to 6, so a shorter key can't be used
        if (phone.isEmpty() || HexUtil.fromHex(key).length < 7) {
            Toast.makeText(this, R.string.phone_and_key_needed, Toast.LENGTH_LONG).show();
            return;
        }
        OtaPrefs.savePhone(this, phone);
        OtaPrefs.storePhone(this, phone);
        OtaPrefs.saveKey(this, number(R.id.hotel_chain_input), number(R.id.hotel_id_input), HexUtil.fromHex(key));
        keyForm.setVisibility(View.GONE);
        startConnector();
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private int number(int id) {
        String value = text(id);
        // An empty chain or hotel ID field becomes -1; non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    private void startConnector() {
        BleConnector connector = OtaApp.getBleConnector(this);
        // An existing connector is reused, so the keys read here take effect only when the first
        // connector is built.
        if (connector == null) {
            connector = new BleConnector(getApplicationContext(), OtaPrefs.getPrimaryKey(this), OtaPrefs.getSecondaryKey(this));
            OtaApp.setBleConnector(this, connector);
        }
        connector.addScanListener(this);
        connector.addStatusListener(this);
        // When proceed runs from onCreate, resumed is still false and onResume starts the scan;
        // when the terms dialog or key form completes later, the activity is already resumed and
        // the scan starts here.
        if (resumed) {
            connector.startScan();
        }
    }

    private void chooseScreen(Lock lock) {
        String[] screens = {getString(R.string.set_up_room), getString(R.string.lock_details)};
        // Item 0 opens setup and item 1 opens details, following the order of screens.
        new AlertDialog.Builder(this)
                .setTitle(lock.getMacAddress())
                .setItems(screens, (dialog, which) -> startActivity(which == 0
                        ? LockSetupActivity.createIntent(this, lock)
                        : LockDetailsActivity.createIntent(this, lock)))
                .show();
    }

    @Override
    public void onDeviceScanned(String address, int rssi) {
        runOnUiThread(() -> {
            signal.put(address, rssi);
            showRows();
        });
    }

    @Override
    public void onLockStatus(Lock lock, ConnectionState state) {
        runOnUiThread(() -> {
            // Keeps the first Lock seen for an address and its list position; later reports only
            // update its state.
            locks.putIfAbsent(lock.getMacAddress(), lock);
            states.put(lock.getMacAddress(), state);
            showRows();
        });
    }

    /** One row a lock: MAC, RSSI and state. */
    private void showRows() {
        List<String> rows = new ArrayList<>();
        for (String address : locks.keySet()) {
            // An address that was scanned but never given a status isn't listed; one with a status
            // but no scan shows "null dBm".
            rows.add(address + "  " + signal.get(address) + " dBm  " + states.get(address));
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Still null until proceed or saveKey has built a connector, for example while the terms
        // dialog is open.
        if (OtaApp.getBleConnector(this) != null) {
            OtaApp.getBleConnector(this).startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (OtaApp.getBleConnector(this) != null) {
            OtaApp.getBleConnector(this).stopScan();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        OtaSessionHelper.updateSession(this, outState);
    }
}
