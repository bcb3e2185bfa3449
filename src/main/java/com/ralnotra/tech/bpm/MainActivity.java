/*
 * Lists the saved devices together with nearby BLE devices whose names pass a name filter, and
 * opens the matching device page when a row is tapped. When the launch intent asks for it,
 * onCreate skips the list and forwards straight to the device used last; otherwise it builds the
 * list from DeviceStorage and wires up every way to start a scan. A scan resets the rows to the
 * saved devices, fills seenRssi, and lets scanCallback append devices that are not saved. The scan
 * ends in finishScan after Constants.TIMEOUT_SCAN_DURATION, or in stopScan when a page opens or
 * the activity is destroyed. A missing scan permission goes through a rationale dialog and the
 * system request; once a denial is stored, a settings dialog is shown instead. The options menu
 * toggles DeviceStorage's admin flag, and turning it on needs a password.
 */
package com.ralnotra.tech.bpm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ralnotra.tech.bpm.databinding.ActivityMainBinding;
import com.ralnotra.tech.bpm.databinding.ItemAnnouncementBinding;
import com.ralnotra.tech.bpm.databinding.ItemDeviceBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device list and search screen: saved devices, BLE scan, the way into a device page.
 */
@SuppressLint("MissingPermission")
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult checks, so it reacts only to its own permission
     * request.
     */
    private static final int REQUEST_SCAN_PERM = 1002;

    /**
     * Stays null when onCreate forwards straight to a device page, which is why onResume checks it
     * before use.
     */
    private ActivityMainBinding binding;
    private DeviceStorage deviceStorage;
    private SharedPreferences prefs;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched from the adapter each time a scan starts; stopScan stops the scan on whichever
     * scanner the last scan used.
     */
    private BluetoothLeScanner bleScanner;
    private Handler handler;
    /**
     * True from the moment the scan starts until stopScan runs. It blocks a second scan, and
     * onScanResult drops late results while it is false.
     */
    private boolean scanning;

    // Saved devices first, then the ones the scan found; each address once.
    private final List<DeviceStorage.BleDeviceInfo> rows = new ArrayList<>();
    // RSSI by address of the devices seen in the current or last scan. Kept apart from rows,
    // whose saved entries are the objects DeviceStorage holds.
    private final Map<String, Integer> seenRssi = new HashMap<>();
    /**
     * Backed by rows itself, so each change to rows is followed by notifyDataSetChanged.
     */
    private ArrayAdapter<DeviceStorage.BleDeviceInfo> adapter;
    /**
     * Kept as a single instance so that stopScan can remove exactly this posted callback from the
     * handler.
     */
    private final Runnable scanTimeout = this::finishScan;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LanguageHelper.wrapContextStatic before any resource
        // lookup, the same way UserManualActivity does.
        super.attachBaseContext(LanguageHelper.wrapContextStatic(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the early return below, because stopScan, reached from onDestroy, uses
        // the handler even when no list was built.
        handler = new Handler(Looper.getMainLooper());
        deviceStorage = DeviceStorage.getInstance(this);
        prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);

        // From the splash: go straight to the device used last.
        DeviceStorage.BleDeviceInfo current = deviceStorage.getCurrentDevice();
        // Needs both a current device and the auto_enter_saved_device extra; without either, the
        // list is shown as usual.
        if (current != null && getIntent().getBooleanExtra("auto_enter_saved_device", false)) {
            openDevice(current);
            // Returns before setContentView, which leaves binding, bluetoothAdapter and adapter
            // null; openDevice has already called finish.
            return;
        }

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        BluetoothManager btMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // bluetoothAdapter stays null when the service is missing, and startScan then shows the
        // bluetooth-disabled toast.
        if (btMgr != null) bluetoothAdapter = btMgr.getAdapter();

        // Adds one announcement page to the flipper for each title in the string array, all with
        // the same image.
        for (String title : getResources().getStringArray(R.array.announcement_titles)) {
            ItemAnnouncementBinding page = ItemAnnouncementBinding.inflate(getLayoutInflater(), binding.flipper, true);
            page.announceImage.setImageResource(R.drawable.tohu);
            page.announceTitle.setText(title);
        }

        // Saved devices are listed before any scan runs; their status reads no-signal because
        // seenRssi is still empty.
        rows.addAll(deviceStorage.getDevices());
        // Resource id 0 is passed because getView inflates its own ItemDeviceBinding instead of
        // using an ArrayAdapter layout.
        adapter = new ArrayAdapter<DeviceStorage.BleDeviceInfo>(this, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Binds to the recycled row view when there is one, otherwise inflates a new row.
                ItemDeviceBinding item = convertView == null
                        ? ItemDeviceBinding.inflate(getLayoutInflater(), parent, false)
                        : ItemDeviceBinding.bind(convertView);
                DeviceStorage.BleDeviceInfo device = getItem(position);
                // The signal comes from seenRssi, not from the stored entry, so a saved device
                // shows dBm and the access status only after the current or last scan has seen it.
                Integer rssi = seenRssi.get(device.deviceId);
                // A non-empty localName wins; a null or empty one falls back to the advertised
                // name.
                item.deviceName.setText(device.localName != null && !device.localName.isEmpty()
                        ? device.localName : device.name);
                item.deviceModel.setText(Constants.getModelNameFromDevice(device.name));
                item.deviceRssi.setText(rssi != null ? rssi + " dBm" : "");
                item.deviceStatus.setText(rssi != null ? R.string.index_access : R.string.index_no_signal);
                return item.getRoot();
            }
        };
        binding.deviceList.setAdapter(adapter);
        // Reading rows by position matches the adapter, because the adapter is backed by the same
        // list.
        binding.deviceList.setOnItemClickListener((parent, view, position, id) -> openDevice(rows.get(position)));
        binding.scanButton.setOnClickListener(v -> startScan());
        // Pull to refresh, the scan button and the permission hint bar all start the same scan;
        // startScan ignores a call while a scan is running.
        binding.refresh.setOnRefreshListener(this::startScan);
        binding.permHint.setOnClickListener(v -> startScan());
        binding.privacyBar.setOnClickListener(v -> startActivity(new Intent(this, UserManualActivity.class)
                .putExtra("url", Constants.PRIVACY_POLICY_URL)));
        // Null keeps the layout's summary text and only sets the button and spinner to the
        // not-scanning state.
        showScanState(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also hides the bar once the permission was granted in the system settings.
        if (binding != null) updatePermHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running scan and removes a pending timeout, so finishScan cannot run after the
        // activity is gone.
        stopScan();
    }

    private void openDevice(DeviceStorage.BleDeviceInfo device) {
        // Clears scanning before leaving, so results that arrive after the switch are dropped.
        stopScan();
        // Picks the page from the model name derived from the advertised name: page type BPMA goes
        // to BpmControlActivity with the type as an extra, and every other type goes to
        // Bpm15Activity.
        String pageType = Constants.pageTypeForModel(Constants.getModelNameFromDevice(device.name));
        Intent intent = "BPMA".equals(pageType)
                ? new Intent(this, BpmControlActivity.class).putExtra("page_type", pageType)
                : new Intent(this, Bpm15Activity.class);
        // Both pages get the name and the address; DeviceStorage looks devices up by that address
        // through findDeviceById.
        startActivity(intent.putExtra("device_name", device.name)
                .putExtra("device_address", device.deviceId));
        // The device pages start a new MainActivity for their back and search buttons.
        finish();
    }

    // ===== Scan =====

    private void startScan() {
        // A call during a running scan does nothing, so the three triggers cannot start
        // overlapping scans.
        if (scanning) return;
        // The checks run in order: adapter present and enabled, scan permission, then a scanner
        // instance. Each failing branch falls through to showScanState(null), which resets the
        // button and spinner.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.error_bluetooth_disabled, Toast.LENGTH_SHORT).show();
        } else if (!BtPermissionHelper.canScan(this)) {
            // onRequestPermissionsResult starts the scan again once the permission is granted.
            askScanPermission();
        } else if ((bleScanner = bluetoothAdapter.getBluetoothLeScanner()) == null) {
            Toast.makeText(this, R.string.scan_service_error, Toast.LENGTH_SHORT).show();
        } else {
            // Resetting to the saved devices removes the devices found by the previous scan, so
            // only the ones this scan sees come back.
            rows.clear();
            rows.addAll(deviceStorage.getDevices());
            seenRssi.clear();
            adapter.notifyDataSetChanged();
            // Set before startScan because onScanResult drops every result while scanning is
            // false.
            scanning = true;
            bleScanner.startScan(scanCallback);
            // When the timeout fires, finishScan stops the scan and writes the summary.
            handler.postDelayed(scanTimeout, Constants.TIMEOUT_SCAN_DURATION);
            showScanState(getString(R.string.index_searching));
            return;
        }
        // Reached only when the scan did not start; it turns off a refresh spinner that a pull
        // gesture may have started.
        showScanState(null);
    }

    private void finishScan() {
        stopScan();
        // The count comes from seenRssi, which includes saved devices that were seen. For example,
        // two saved devices plus one new device seen gives a count of 3, although rows holds
        // whatever DeviceStorage returned plus the one new device.
        showScanState(seenRssi.isEmpty()
                ? getString(R.string.index_no_device) + "\n" + getString(R.string.index_no_device_hint)
                : getString(R.string.index_device_found) + " " + seenRssi.size());
    }

    private void stopScan() {
        handler.removeCallbacks(scanTimeout);
        // The scanner is told to stop only while a scan runs; scanning is cleared in every case.
        if (scanning && bleScanner != null) {
            try {
                bleScanner.stopScan(scanCallback);
            } catch (Exception ignored) {
                // Permission withdrawn or adapter off meanwhile: the scan is gone anyway.
            }
        }
        scanning = false;
    }

    /**
     * Summary text (kept when null), scan button text and pull-to-refresh spinner.
     */
    private void showScanState(CharSequence summary) {
        // Failed starts pass null here so the previous summary stays.
        if (summary != null) binding.deviceSummary.setText(summary);
        // The button text and spinner follow scanning, so callers must set scanning before calling
        // this.
        binding.scanButtonText.setText(scanning ? R.string.index_searching : R.string.index_scan);
        binding.refresh.setRefreshing(scanning);
    }

    /**
     * Rejects null names. Skip prefixes are checked first, so a name that also has the device
     * prefix or a keyword is still rejected; after that the prefix is checked, then each keyword
     * as a substring.
     */
    private static boolean isBpmName(String name) {
        if (name == null) return false;
        for (String skip : Constants.DEVICE_NAME_SKIP_PREFIXES) {
            if (name.startsWith(skip)) return false;
        }
        if (name.startsWith(Constants.DEVICE_NAME_PREFIX)) return true;
        for (String keyword : Constants.DEVICE_NAME_KEYWORDS) {
            if (name.contains(keyword)) return true;
        }
        return false;
    }

    // Delivered on the main thread.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Prefers the name in the advertisement record and falls back to the name the device
            // object reports.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) name = result.getDevice().getName();
            if (!scanning || !isBpmName(name)) return;
            String address = result.getDevice().getAddress();
            // put returns null only for an address not yet seen in this scan. So each address is
            // appended at most once, and only when DeviceStorage has no saved entry for it, while
            // repeat results still update the RSSI.
            if (seenRssi.put(address, result.getRssi()) == null && deviceStorage.findDeviceById(address) == null) {
                // The new entry uses the advertised name as both name and localName, PIN 0, and
                // the current RSSI.
                rows.add(new DeviceStorage.BleDeviceInfo(address, name, name, 0, result.getRssi()));
            }
            // Also runs for repeat results, so the RSSI shown in the list stays current.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Also removes the pending timeout, so finishScan cannot later overwrite the failure
            // message.
            stopScan();
            showScanState(getString(R.string.index_scan_failed));
        }
    };

    // ===== Scan permission =====

    private void updatePermHint() {
        // On S and later the hint asks for the Bluetooth permission, before that for location,
        // matching the split in requestScanPermission.
        binding.permHint.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? R.string.perm_hint_bar_bt : R.string.perm_hint_bar_loc);
        // Hidden as soon as BtPermissionHelper.canScan reports the permission as present.
        binding.permHint.setVisibility(BtPermissionHelper.canScan(this) ? View.GONE : View.VISIBLE);
    }

    private void askScanPermission() {
        // Once a denial has been stored, the rationale is skipped and the settings dialog comes up
        // directly.
        if (prefs.getBoolean(Constants.PREF_SCAN_PERM_DENIED, false)) {
            showScanDeniedDialog();
            return;
        }
        boolean bt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        new AlertDialog.Builder(this)
                .setTitle(bt ? R.string.permission_rationale_bt_title : R.string.permission_rationale_loc_title)
                .setMessage(bt ? R.string.permission_rationale_message_bt : R.string.permission_rationale_message_loc)
                .setPositiveButton(R.string.permission_rationale_continue, (d, w) -> requestScanPermission())
                .setNegativeButton(R.string.permission_rationale_not_now, null)
                .show();
    }

    private void requestScanPermission() {
        // Requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT on S and later, ACCESS_FINE_LOCATION
        // before that; the answer arrives in onRequestPermissionsResult under REQUEST_SCAN_PERM.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_SCAN_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_SCAN_PERM) return;
        // Checks again through canScan instead of reading grantResults, so the outcome uses the
        // same test as startScan.
        boolean granted = BtPermissionHelper.canScan(this);
        // The denial flag is rewritten on every result, so a later grant clears it.
        prefs.edit().putBoolean(Constants.PREF_SCAN_PERM_DENIED, !granted).apply();
        updatePermHint();
        if (granted) {
            startScan();
        } else {
            showScanDeniedDialog();
        }
    }

    private void showScanDeniedDialog() {
        boolean bt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        // The positive button opens this app's details page in system settings; the negative
        // button asks the system again.
        new AlertDialog.Builder(this)
                .setTitle(bt ? R.string.permission_bt_denied_title : R.string.permission_loc_denied_title)
                .setMessage(bt ? R.string.permission_bt_denied_message : R.string.permission_loc_denied_message)
                .setPositiveButton(R.string.permission_bt_go_settings, (d, w) -> startActivity(
                        new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(R.string.permission_bt_retry, (d, w) -> requestScanPermission())
                .show();
    }

    // ===== Admin mode =====

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single item whose title matches the admin flag at creation time;
        // onOptionsItemSelected changes the title later.
        menu.add(deviceStorage.isAdmin() ? R.string.index_admin_exit : R.string.index_admin_mode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any selection toggles the mode, and leaving admin mode needs no password.
        if (deviceStorage.isAdmin()) {
            deviceStorage.setAdmin(false);
            item.setTitle(R.string.index_admin_mode);
            return true;
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.index_admin_mode)
                .setView(input)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    // A password stored under PREF_ADMIN_PASSWORD replaces the built-in one.
                    String password = prefs.getString(Constants.PREF_ADMIN_PASSWORD, Constants.ADMIN_PASSWORD);
                    // A wrong entry closes the dialog without a message, and admin mode stays off.
                    if (password.equals(input.getText().toString())) {
                        deviceStorage.setAdmin(true);
                        item.setTitle(R.string.index_admin_exit);
                    }
                })
                .setNegativeButton(R.string.bpma_cancel, null)
                .show();
        // Returns true at once; the admin flag changes only when the confirm button sees a
        // matching password.
        return true;
    }
}
