/*
 * Drives one BLE battery-protection device from a single screen. It opens a GATT connection,
 * probes which model the device reports, and enables notifications on the RX characteristic. Once
 * ready, it polls with 16-byte query frames and turns reply frames into the card for the detected
 * model. A main-looper Handler runs all timing: a self-rescheduling watchdog reconnects with
 * exponential back-off and round cooldowns, connect and ready timeouts tear down stuck links, and
 * a 100ms loop drains the TX FIFO. GATT callbacks match their handle against bluetoothGatt by
 * identity to ignore replaced connections. A device that turns out to be a BPMA is handed to
 * BpmControlActivity, and on exit a device that is still unbound (PIN 0) is removed from storage
 * unless it was handed over.
 */
package com.ralnotra.tech.bpm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

/**
 * BPM-15 device control page with 12P/15A/15H cards.
 * Switches model and packet length dynamically from what the device reports.
 */
public class Bpm15Activity extends AppCompatActivity {

    private static final String TAG = "BPM15";

    /**
     * Values of bpmConnecteState: CONNECTED is set only once a frame has been parsed, and
     * CONNECTING is set by the data watchdog. User commands are refused unless the state is
     * CONNECTED.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CONNECTING = -1;

    /**
     * Model name and expected frame length start from the name passed in the Intent. They are
     * replaced when the model probe reports another model, and packetLength also changes when
     * rxFifoOperate keeps seeing a different frame size.
     */
    private String bpmModelName;
    private int packetLength;
    /**
     * Voltage multiplier read from byte 14 of each frame. It starts at 1, so the battery
     * thresholds and dialog clamps apply unscaled until the first frame arrives.
     */
    private int bpmModel = 1;

    // Color constants (ARGB format)
    private static final int COLOR_GREEN = 0xFF00B000;
    private static final int COLOR_RED = 0xFFC00000;
    private static final int COLOR_ORANGE = 0xFFEE8800;
    private static final int COLOR_WHITE = 0xFFEEEEEE;
    private static final int COLOR_ENABLED = 0xFF10B7FF;
    private static final int COLOR_DISABLED = 0xFF35373A;

    /**
     * Bound to the main looper. Timers, watchdog runs and UI refreshes are all posted here, so
     * bpmShutdown and a hand-over can cancel them with one removeCallbacksAndMessages(null).
     */
    private Handler handler;

    // BPM real-time data
    private float bpmVoltage;
    private int bpmConnecteState = DISCONNECTED;

    /**
     * PIN sent in bytes 12-13 of every query frame. A value of 0 means unbound: onCreate then
     * shows the PIN dialog, and finish and bpmShutdown remove the stored entry.
     */
    private int devicePin;

    // Connection state
    private int dataTimeoutCount = 0;
    /**
     * Baseline for the data watchdog. Data age is measured from the later of this and
     * dataIncomingTimeStamp, so a freshly opened page gets a full DATA_WATCHDOG_MS before a
     * timeout is reported.
     */
    private long connectStartTime;

    // Tracks how long the gatt handle stays non-null without readyRec set; once it
    // exceeds NOT_READY_FORCE_RECONNECT_MS the watchdog forces disconnectDevice().
    private long notReadySinceAt = 0L;

    /**
     * Set when a PIN is entered. It is cleared by the first parsed frame in updateData, or by
     * connectWatchdog (with a no-response toast) once PIN_RESPONSE_TIMEOUT_MS has passed since
     * pinConfirmedAt.
     */
    private boolean pinAwaitingAck = false;

    private long pinConfirmedAt = 0;

    /**
     * Logging limiters: the link-state line appears every 30s, and the raw-RX, pre-ready and
     * parsed-frame lines appear at most three times each. The three counters reset when a
     * connection comes up.
     */
    private long lastStateLogAt = 0L;
    private int rxBeforeReadyLogs = 0;
    private int rxAfterReadyLogs = 0;
    private int frameOkLogs = 0;

    // Bounded "wait for onDescriptorWrite" window.
    private static final long READY_TIMEOUT_MS = 4_000L;
    /**
     * postDelayed and removeCallbacks must get the same Runnable instance, so it is created once
     * and kept here; connectTimeoutRunnable and modelProbeTimeoutRunnable follow the same pattern.
     */
    private final Runnable readyTimeoutRunnable = this::handleReadyTimeout;

    // State text color
    private int bpmStateColor = COLOR_WHITE;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Current connection handle. GATT callbacks compare their gatt argument against it by
     * identity, so clearing it first makes every later callback from that connection count as
     * stale.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Status text and battery suffix shown by updateUI. bpmLoopQueryBuild also checks bpmStateStr
     * to speed up polling while a disconnect countdown is shown.
     */
    private String bpmStateStr = "";
    private String bpmPercentStr = " ";

    // Shutdown barrier: guards every Runnable/callback that would otherwise
    // touch torn-down state.
    private boolean shutdown = false;
    /**
     * handover means the device was passed to another page, so finish and bpmShutdown keep its
     * stored entry. handoverDepth counts the hops received through the Intent and limits further
     * hand-overs.
     */
    private boolean handover = false;
    private int handoverDepth = 0;

    /**
     * True from openOta until the next onResume. connectToDevice returns immediately while it is
     * set, so this page does not reopen the link while the OTA page is using the device.
     */
    private boolean otaSessionActive = false;

    // Check if device connection established
    private boolean bleConnected = false;
    /**
     * bleConnected follows the GATT link state. readyRec becomes true only after the notification
     * descriptor write succeeds, and incoming chunks are parsed only from then on.
     */
    private boolean readyRec = false;

    // Reconnect back-off.
    private int reconnectAttempts = 0;
    /**
     * nextReconnectAllowedAt holds back single attempts after scheduleBackoffDelay.
     * nextRoundAllowedAt holds back a new round once RECONNECT_MAX_ATTEMPTS is reached.
     * bleLinkDownSinceAt records when a ready link first dropped and selects the round cooldown.
     */
    private long nextReconnectAllowedAt = 0L;
    private long nextRoundAllowedAt = 0L;
    private long bleLinkDownSinceAt = 0L;
    private static final long ROUND_COOLDOWN_SHORT_WINDOW_MS = 10L * 60_000;
    private static final long ROUND_COOLDOWN_SHORT_MS = 5_000L;
    private static final long ROUND_COOLDOWN_MS = 30_000L;
    private boolean reconnectLimitNotified = false;

    private static final long CONNECT_TIMEOUT_MS = 5_000L;
    private static final long NOT_READY_FORCE_RECONNECT_MS = 15_000L;
    private static final long DATA_WATCHDOG_MS = 8_000L;

    private final Runnable connectTimeoutRunnable = this::handleConnectTimeout;

    /**
     * Permission and enable-prompt bookkeeping. The Bluetooth-off toast shows once until the
     * adapter is seen on again. The in-flight and pending flags stop duplicate system requests,
     * and the denied flags switch to the settings dialog or a toast instead of asking again.
     */
    private int bluetoothPromptCount = 0;
    private boolean btPermissionRequestInFlight = false;
    private boolean btPermissionDeniedByUser = false;
    private androidx.appcompat.app.AlertDialog btPermissionDialog;
    private boolean btEnablePending = false;
    private boolean btEnableDeniedByUser = false;
    private static final int REQUEST_ENABLE_BT = 1002;

    /**
     * Device-side proximity enable, as reported by byte 27 of a 32-byte frame. toggleBleNear flips
     * it and sends it in byte 14, and the settings dialogs resend its current value there.
     */
    private boolean bleNearEnabled = true;

    /**
     * Values for the admin extend command. loadExtend reads them from DeviceStorage, and
     * confirmExtend validates them before storing and sending.
     */
    private int bpmModelSet = 1;
    private int bpmTempretureSet = 20;
    private float bpmVoltageSet = 12.1f;
    private float bpmCurrentSet;

    /**
     * Live readings for the data cards. A 16-byte frame supplies only the input voltage, so
     * updateData16 zeroes the other three.
     */
    private float inaVoltage;
    private float inaCurrent;
    private float outVoltage;
    private float bpmTemperature;

    private LinearLayout featureRow;
    private LinearLayout colBtFeature;
    private LinearLayout colRcFeature;
    private LinearLayout colProximity;
    private LinearLayout card12p;
    private LinearLayout card15a;
    private LinearLayout card15h;
    private LinearLayout adminExtendSection;

    private TextView stateText;
    private TextView tvVoltage12p, tvPercent12p;
    private TextView tvInputV15a, tvOutputV15a, tvCurrent15a, tvTemp15a, tvPercent15a;
    private TextView tvInputV15h, tvCurrent15h, tvTemp15h, tvPercent15h;
    private TextView tvBtStatus, tvRcStatus, tvProximityStatus;
    private TextView tvAutoOffVVal, tvAutoOnVVal, tvConfirmTimeVal;

    private View btnGotoBack, btnUnbind, btnRename;

    private View btnSwitchOff, btnSwitchOn, btnSaveExtend, btnOta;
    private EditText etModel, etVoltage, etCurrent, etTemp;
    private CheckBox cbRoRemote, cbRoNear, cbRoBle, cbRoLed, cbRoDc, cbRoSleep, cbRoSelf, cbRoPh;
    private CheckBox cbSetRemote, cbSetNear, cbSetBle, cbSetLed, cbSetDc, cbSetSleep, cbSetSelf, cbSetPh;

    /**
     * Feature flags decoded from each frame. bpmFuncm decides whether the feature row is shown at
     * all, and the others feed the read-only admin checkboxes.
     */
    private boolean bpmFuncm;
    private boolean bpmRemoterValue;
    private boolean bpmBLEValue;
    private boolean bpmNearValue;
    private boolean bpmNearBLEValue;
    private boolean bpmLEDValue;
    private boolean bpmDCDCValue;
    private boolean bpmPHYValue;
    private boolean bpmSLEEPValue;
    private boolean bpmExtend;

    private boolean bpmSetadmin;

    private int bpmDelay;

    private DeviceStorage deviceStorage;

    private DeviceStorage.BleDeviceInfo currentDevice;

    // Device info passed from previous activity
    private String deviceName;
    private String deviceAddress;
    /**
     * bpmFuncValue is byte 29 of the last 32-byte frame. bpmFuncSet is the mask that onCheckChange
     * builds from the admin checkboxes.
     */
    private int bpmFuncValue;
    private int bpmFuncSet;

    private float bpmVoltageLow;
    private float bpmVoltageHigh;

    // FIFO buffer for RX
    private FifoBuffer fifoRx;
    /**
     * Counts passes where only a shorter-than-expected frame was found. A shorter length is
     * accepted once this count reaches RX_MISMATCH_CONFIRM_FRAMES.
     */
    private int rxShortFrameStreak = 0;

    // FIFO buffer for TX
    private FifoBuffer fifoTx;
    /**
     * Ticks of the 100ms send loop left before the next write. It is set to 5 after each write, so
     * writes are at least 500ms apart.
     */
    private int bpmSending = 0;

    /**
     * Time of the last parsed frame. It is also set on connect and after PIN entry, so the data
     * watchdog counts from those moments too.
     */
    private long dataIncomingTimeStamp;

    /**
     * lastQueryTime and queryIntervalMs both start at 0, so the first loop tick after connecting
     * queues a query at once.
     */
    private long lastQueryTime;

    private long queryIntervalMs;

    /**
     * Limits the PIN save in updateData to once per connection. It is cleared on disconnect and
     * whenever a new PIN is entered.
     */
    private boolean deviceSavedInCurrentConnection = false;

    /**
     * State from the low three bits of byte 2 of the last frame.
     */
    private int bpmState;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageHelper.wrapContextStatic(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpm15);

        handler = new Handler(getMainLooper());

        // Get device info from intent
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("device_name");
        deviceAddress = intent.getStringExtra("device_address");
        // Number of page hand-overs already made for this device; it is 0 when the page is opened
        // directly.
        handoverDepth = intent.getIntExtra("page_handover_depth", 0);

        deviceStorage = DeviceStorage.getInstance(this);
        currentDevice = deviceStorage.findDeviceById(deviceAddress);

        // A device not found in storage gets an in-memory entry with PIN 0. It is written to
        // storage only after a PIN is confirmed by a frame or the probe reports a known model, and
        // it is removed on exit if it is still unbound.
        if (currentDevice == null) {
            currentDevice = new DeviceStorage.BleDeviceInfo(deviceAddress, deviceName, deviceName, 0, -100);
        }

        devicePin = currentDevice.pin;
        bpmModelName = Constants.getModelNameFromDevice(deviceName);
        // This is only a first guess from the advertised name; the model probe and rxFifoOperate
        // correct it later.
        packetLength = Constants.getPacketLength(bpmModelName);

        bpmSetadmin = deviceStorage.isAdmin();

        findViews();
        setActionBarTitle(deviceDisplayName());

        // Initialize RX/TX buffers.
        fifoRx = new FifoBuffer(Constants.FIFO_BUFFER_SIZE);
        fifoTx = new FifoBuffer(Constants.FIFO_BUFFER_SIZE);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Listeners are attached before loadExtend, which detaches and reattaches the checkbox
        // listeners itself while it restores saved values.
        setupListeners();
        updateModelVisibility();
        updateAdminExtendVisibility();
        loadExtend();

        // Connect watchdog, first run after 1s.
        connectStartTime = System.currentTimeMillis();
        // The watchdog reschedules itself on every run, so this single post keeps it going for the
        // whole page lifetime. Its runs also retry connecting whenever no link or handle exists.
        handler.postDelayed(this::connectWatchdog, Constants.TIMEOUT_WATCHDOG_START_DELAY);
        // Ask for the PIN when the device is not bound yet (pin == 0).
        if (devicePin == 0) {
            // The dialog is delayed until the layout is up. The PIN entered there is sent with the
            // next query frame.
            handler.postDelayed(this::requestpassword, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdateChecker.checkIfNeeded(this, handler);
        // Returning from the OTA page clears the flag so connectToDevice is allowed to run again.
        otaSessionActive = false;
        if (bleConnected && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            android.util.Log.d(TAG, "onResume: BLE already connected, resuming send loop");
            // onPause stopped only the send loop while the link stayed up, so polling is the only
            // thing to restart.
            startLoopSend();
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothGatt == null) {
            // Adapter is enabled but nothing is connected yet: start the connect now.
            resetReconnectBackoff();
            connectToDevice();
        } else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // With Bluetooth off the link flags are cleared, so the watchdog and command guards
            // treat the device as offline.
            bleConnected = false;
            readyRec = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only polling stops here; the GATT link and the watchdog stay alive while the page is in
        // the background.
        stopLoopSend();
    }

    private void openOta(boolean isAdmin) {
        // The flag is set before disconnecting, so no reconnect path (watchdog or delayed retry)
        // reopens the link while the OTA page uses the device.
        otaSessionActive = true;
        stopLoopSend();
        disconnectDevice();

        Intent otaIntent = new Intent(this, OtaActivity.class);
        otaIntent.putExtra("device_address", deviceAddress);
        otaIntent.putExtra("device_name", deviceName);
        if (isAdmin) {
            // The PIN is passed only when isAdmin is true.
            otaIntent.putExtra("device_pin", devicePin);
        }
        startActivity(otaIntent);
    }

    @Override
    public void finish() {
        // A device is removed only if it never received a PIN, and never after a hand-over,
        // because the next page keeps using the stored entry.
        if (!handover && currentDevice != null && currentDevice.pin == 0 && deviceAddress != null) {
            android.util.Log.d(TAG, "finish: removing unbound device " + deviceAddress);
            deviceStorage.removeDevice(deviceAddress);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog keeps its window from outliving the activity. bpmShutdown returns
        // at once if the back button or a hand-over already ran it.
        dismissBtPermissionDialog();
        bpmShutdown();
    }

    // ================= UI Initialization =================

    private void findViews() {
        stateText = findViewById(R.id.bpm15_state_text);

        btnGotoBack = findViewById(R.id.btn_goto_back);
        btnUnbind = findViewById(R.id.btn_unbind);
        btnRename = findViewById(R.id.btn_rename);
        btnSwitchOff = findViewById(R.id.btn_switch_off);
        btnSwitchOn = findViewById(R.id.btn_switch_on);
        btnSaveExtend = findViewById(R.id.btn_save_extend);
        btnOta = findViewById(R.id.btn_ota);
        adminExtendSection = findViewById(R.id.admin_extend_section);

        cbRoRemote = findViewById(R.id.cb_ro_remote);
        cbRoNear = findViewById(R.id.cb_ro_near);
        cbRoBle = findViewById(R.id.cb_ro_ble);
        cbRoLed = findViewById(R.id.cb_ro_led);
        cbRoDc = findViewById(R.id.cb_ro_dc);
        cbRoSleep = findViewById(R.id.cb_ro_sleep);
        cbRoSelf = findViewById(R.id.cb_ro_self);
        cbRoPh = findViewById(R.id.cb_ro_ph);

        cbSetRemote = findViewById(R.id.cb_set_remote);
        cbSetNear = findViewById(R.id.cb_set_near);
        cbSetBle = findViewById(R.id.cb_set_ble);
        cbSetLed = findViewById(R.id.cb_set_led);
        cbSetDc = findViewById(R.id.cb_set_dc);
        cbSetSleep = findViewById(R.id.cb_set_sleep);
        cbSetSelf = findViewById(R.id.cb_set_self);
        cbSetPh = findViewById(R.id.cb_set_ph);

        etModel = findViewById(R.id.et_model);
        etVoltage = findViewById(R.id.et_voltage);
        etCurrent = findViewById(R.id.et_current);
        etTemp = findViewById(R.id.et_temp);

        featureRow = findViewById(R.id.feature_row);
        colBtFeature = findViewById(R.id.col_bt_feature);
        colRcFeature = findViewById(R.id.col_rc_feature);
        colProximity = findViewById(R.id.col_proximity);
        tvBtStatus = findViewById(R.id.tv_bt_status);
        tvRcStatus = findViewById(R.id.tv_rc_status);
        tvProximityStatus = findViewById(R.id.tv_proximity_status);

        tvAutoOffVVal = findViewById(R.id.tv_auto_off_v_val);
        tvAutoOnVVal = findViewById(R.id.tv_auto_on_v_val);
        tvConfirmTimeVal = findViewById(R.id.tv_confirm_time_val);

        card12p = findViewById(R.id.card_12p);
        card15a = findViewById(R.id.card_15a);
        card15h = findViewById(R.id.card_15h);

        tvVoltage12p = findViewById(R.id.tv_voltage_12p);
        tvPercent12p = findViewById(R.id.tv_percent_12p);

        tvInputV15a = findViewById(R.id.tv_input_v_15a);
        tvOutputV15a = findViewById(R.id.tv_output_v_15a);
        tvCurrent15a = findViewById(R.id.tv_current_15a);
        tvTemp15a = findViewById(R.id.tv_temp_15a);
        tvPercent15a = findViewById(R.id.tv_percent_15a);

        tvInputV15h = findViewById(R.id.tv_input_v_15h);
        tvCurrent15h = findViewById(R.id.tv_current_15h);
        tvTemp15h = findViewById(R.id.tv_temp_15h);
        tvPercent15h = findViewById(R.id.tv_percent_15h);
    }

    private void setupListeners() {
        // The back button shuts the link down first, so no callback or timer runs while
        // MainActivity starts.
        btnGotoBack.setOnClickListener(v -> {
            bpmShutdown();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        btnUnbind.setOnClickListener(v -> boundCancel());
        btnRename.setOnClickListener(v -> changelocalname());
        btnSwitchOff.setOnClickListener(v -> bpmoff());
        btnSwitchOn.setOnClickListener(v -> bpmon());
        btnSaveExtend.setOnClickListener(v -> confirmExtend());
        btnOta.setOnClickListener(v -> openOta(true));
        colProximity.setOnClickListener(v -> toggleBleNear());

        // These two columns are display-only; any earlier click listener is removed.
        colBtFeature.setOnClickListener(null);
        colRcFeature.setOnClickListener(null);

        findViewById(R.id.col_auto_off_v).setOnClickListener(v -> setvoltagelow());
        findViewById(R.id.col_auto_on_v).setOnClickListener(v -> setvoltagehigh());
        findViewById(R.id.col_confirm_time).setOnClickListener(v -> setdelay());

        // Each change rebuilds bpmFuncSet from all eight checkboxes. Nothing is sent to the device
        // until confirmExtend.
        CompoundButton.OnCheckedChangeListener setFuncListener = (buttonView, isChecked) -> onCheckChange();
        cbSetRemote.setOnCheckedChangeListener(setFuncListener);
        cbSetNear.setOnCheckedChangeListener(setFuncListener);
        cbSetBle.setOnCheckedChangeListener(setFuncListener);
        cbSetLed.setOnCheckedChangeListener(setFuncListener);
        cbSetDc.setOnCheckedChangeListener(setFuncListener);
        cbSetSleep.setOnCheckedChangeListener(setFuncListener);
        cbSetSelf.setOnCheckedChangeListener(setFuncListener);
        cbSetPh.setOnCheckedChangeListener(setFuncListener);
    }

    // Round cooldown before resuming auto-reconnect after the attempt cap: short while the
    // link went down within the last 10 minutes, otherwise 30s.
    private long roundCooldownAfterCap() {
        long now = System.currentTimeMillis();
        // Example: a link that dropped 3 minutes ago gets a 5s cooldown. A link that never dropped
        // (0), or dropped 20 minutes ago, gets 30s.
        if (bleLinkDownSinceAt > 0L && now - bleLinkDownSinceAt <= ROUND_COOLDOWN_SHORT_WINDOW_MS) {
            return ROUND_COOLDOWN_SHORT_MS;
        }
        return ROUND_COOLDOWN_MS;
    }

    /**
     * Starts one GATT connect only when every gate passes, in this order: OTA not active; attempt
     * round not capped, or its cooldown over; no live link or handle; back-off elapsed; adapter
     * on; address present; and on Android 12+ BLUETOOTH_CONNECT granted. The watchdog calls this
     * repeatedly, so each gate just returns and a later call tries again.
     */
    private void connectToDevice() {
        if (otaSessionActive) return;
        if (reconnectAttempts >= Constants.RECONNECT_MAX_ATTEMPTS) {
            if (!reconnectLimitNotified) {
                reconnectLimitNotified = true;
                android.util.Log.w(TAG, "Reconnect round limit reached (" + reconnectAttempts
                        + "), next round after cooldown (silent)");
            }
            long now = System.currentTimeMillis();
            // The first call after hitting the cap only arms the cooldown and returns. Later calls
            // return until the cooldown expires; then the counters reset and the attempt goes
            // ahead.
            if (nextRoundAllowedAt == 0L) {
                long cooldown = roundCooldownAfterCap();
                nextRoundAllowedAt = now + cooldown;
                android.util.Log.d(TAG, "Reconnect round cooldown: " + (cooldown / 1000)
                        + "s, outage=" + (bleLinkDownSinceAt > 0 ? (now - bleLinkDownSinceAt) / 1000 : -1) + "s");
                return;
            }
            if (now < nextRoundAllowedAt) return;
            nextRoundAllowedAt = 0L;
            reconnectAttempts = 0;
            nextReconnectAllowedAt = 0L;
        }
        // A live link or an existing handle means an attempt is already under way.
        if (bleConnected) {
            return;
        }
        if (bluetoothGatt != null) {
            return;
        }
        if (System.currentTimeMillis() < nextReconnectAllowedAt) {
            return;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            if (bluetoothPromptCount < 1) {
                Toast.makeText(this, R.string.error_bluetooth_disabled, Toast.LENGTH_SHORT).show();
                bluetoothPromptCount++;
            }
            return;
        }
        // The adapter is on, so a later off state may show the toast once more.
        bluetoothPromptCount = 0;

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            Toast.makeText(this, R.string.error_device_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (androidx.core.app.ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.BLUETOOTH_CONNECT)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // After a denial, the explanation dialog replaces the system request. Otherwise
                // only one request is kept in flight, and onRequestPermissionsResult continues
                // from there.
                if (btPermissionDeniedByUser) {
                    showBtPermissionDialog();
                } else if (!btPermissionRequestInFlight) {
                    btPermissionRequestInFlight = true;
                    androidx.core.app.ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 1001);
                }
                return;
            }
        }

        // Close any previous GATT registered under this address before connecting again.
        BleGattRegistry.closePrevious(deviceAddress);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Explicit LE transport.
        BluetoothGatt candidate = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // A null handle counts as a failed attempt, so the back-off grows and the watchdog retries
        // later.
        if (candidate == null) {
            android.util.Log.e(TAG, "connectGatt returned null - treating as a failed attempt");
            reconnectAttempts++;
            scheduleBackoffDelay();
            return;
        }
        // The handle returned by the registry becomes the one callbacks are matched against.
        // readyRec is cleared and the connect timeout is armed for this attempt.
        bluetoothGatt = BleGattRegistry.adopt(deviceAddress, candidate);
        readyRec = false;
        armConnectTimeout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code used by connectToDevice and requestBluetoothEnable is handled
        // here.
        if (requestCode != 1001) return;
        btPermissionRequestInFlight = false;
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            btPermissionDeniedByUser = false;
            dismissBtPermissionDialog();
            // Once permission is granted, the back-off is reset so earlier failures do not hold
            // off the delayed connect. If Bluetooth is off, the enable request follows instead.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                resetReconnectBackoff();
                handler.postDelayed(this::connectToDevice, Constants.TIMEOUT_OPEN_ADAPTER_DELAY);
            } else {
                requestBluetoothEnable(true);
            }
        } else {
            btPermissionDeniedByUser = true;
            showBtPermissionDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ENABLE_BT) return;
        if (resultCode == RESULT_OK) {
            btEnableDeniedByUser = false;
            // The radio may not be ready right after RESULT_OK - poll a few times
            // before giving up, then connect once adapter.isEnabled() turns true.
            handler.postDelayed(new Runnable() {
                // Polls every 200ms for up to 20 ticks. btEnablePending stays true meanwhile, so
                // requestBluetoothEnable does not launch another system prompt.
                int ticks = 0;
                @Override
                public void run() {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        btEnablePending = false;
                        resetReconnectBackoff();
                        handler.postDelayed(Bpm15Activity.this::connectToDevice, Constants.TIMEOUT_OPEN_ADAPTER_DELAY);
                        return;
                    }
                    if (++ticks >= 20) { // ~4s
                        btEnablePending = false;
                        return;
                    }
                    handler.postDelayed(this, 200);
                }
            }, 200);
        } else {
            btEnablePending = false;
            btEnableDeniedByUser = true;
            Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
        }
    }

    private void showBtPermissionDialog() {
        // Only one dialog is shown at a time. The dismiss listener clears the field so a later
        // denial can show a new one.
        if (btPermissionDialog != null && btPermissionDialog.isShowing()) return;
        btPermissionDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.permission_bt_denied_title)
                .setMessage(R.string.permission_bt_denied_message)
                .setPositiveButton(R.string.permission_bt_go_settings, (d, w) -> {
                    dismissBtPermissionDialog();
                    try {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        android.util.Log.w(TAG, "openAppSettings failed", e);
                    }
                })
                .setNegativeButton(R.string.permission_bt_retry, (d, w) -> {
                    dismissBtPermissionDialog();
                    // Retry clears the denial, so connectToDevice issues a fresh system permission
                    // request instead of reopening this dialog.
                    btPermissionDeniedByUser = false;
                    connectToDevice();
                })
                .setCancelable(true)
                .setOnDismissListener(d -> btPermissionDialog = null)
                .create();
        btPermissionDialog.show();
    }

    private void dismissBtPermissionDialog() {
        if (btPermissionDialog != null && btPermissionDialog.isShowing()) {
            btPermissionDialog.dismiss();
        }
        btPermissionDialog = null;
    }

    private void setAllButtonsDisabled() {
        // Greys out every control. updateUI recolours them from bpmConnecteState once a frame
        // arrives.
        findViewById(R.id.col_auto_off_v).setBackgroundColor(COLOR_DISABLED);
        findViewById(R.id.col_auto_on_v).setBackgroundColor(COLOR_DISABLED);
        findViewById(R.id.col_confirm_time).setBackgroundColor(COLOR_DISABLED);
        colBtFeature.setBackgroundColor(COLOR_DISABLED);
        colRcFeature.setBackgroundColor(COLOR_DISABLED);
        colProximity.setBackgroundColor(COLOR_DISABLED);
        btnSwitchOff.setBackgroundTintList(ColorStateList.valueOf(COLOR_DISABLED));
        btnSwitchOn.setBackgroundTintList(ColorStateList.valueOf(COLOR_DISABLED));
    }

    /**
     * Clears the flags and timers, then drops the field before releasing the handle, so any
     * callback still arriving from that connection fails the identity check. It leaves the
     * back-off alone; callers that count a failure do so before calling here.
     */
    private void disconnectDevice() {
        bleConnected = false;
        readyRec = false;
        stopLoopSend();
        cancelConnectTimeout();
        cancelReadyTimeout();
        BluetoothGatt localGatt = bluetoothGatt;
        bluetoothGatt = null;
        if (localGatt != null) {
            BleGattRegistry.release(localGatt);
        }
    }

    // Arm a 5s watchdog on connectGatt(); on timeout tear down and back off.
    private void armConnectTimeout() {
        // Cancelling first keeps at most one timeout pending per attempt.
        cancelConnectTimeout();
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
    }

    private void cancelConnectTimeout() {
        handler.removeCallbacks(connectTimeoutRunnable);
    }

    // The notification enable (writeDescriptor) must be confirmed within READY_TIMEOUT_MS.
    private void armReadyTimeout() {
        handler.removeCallbacks(readyTimeoutRunnable);
        handler.postDelayed(readyTimeoutRunnable, READY_TIMEOUT_MS);
    }

    private void cancelReadyTimeout() {
        handler.removeCallbacks(readyTimeoutRunnable);
    }

    /**
     * Each early return covers a case where the timeout no longer applies: the page shut down, the
     * link was already torn down, or the descriptor write was already confirmed.
     */
    private void handleReadyTimeout() {
        if (shutdown) return;
        if (bluetoothGatt == null) return;
        if (readyRec) return;
        android.util.Log.w(TAG, "notification enable not confirmed within " + READY_TIMEOUT_MS
                + "ms - tearing down and backing off");
        reconnectAttempts++;
        scheduleBackoffDelay();
        disconnectDevice();
    }

    /**
     * Fires only if neither onServicesDiscovered nor onDescriptorWrite cancelled it within
     * CONNECT_TIMEOUT_MS of the connect call.
     */
    private void handleConnectTimeout() {
        if (shutdown) return;
        if (bluetoothGatt == null) return;
        android.util.Log.w(TAG, "connectGatt not usable within " + CONNECT_TIMEOUT_MS
                + "ms - tearing down and backing off reconnect");
        reconnectAttempts++;
        scheduleBackoffDelay();
        disconnectDevice();
    }

    /**
     * Exponential delay: the base is shifted left by attempts minus one, with the shift capped at
     * 8 and the result capped at TIMEOUT_RECONNECT_DELAY_MAX. Example: attempt 1 waits base,
     * attempt 3 waits 4 × base, and attempt 12 waits at most 256 × base.
     */
    private void scheduleBackoffDelay() {
        long delay = Math.min(Constants.TIMEOUT_RECONNECT_DELAY_BASE << Math.min(Math.max(reconnectAttempts - 1, 0), 8), Constants.TIMEOUT_RECONNECT_DELAY_MAX);
        nextReconnectAllowedAt = System.currentTimeMillis() + delay;
        android.util.Log.d(TAG, "Backoff: failed attempt=" + reconnectAttempts
                + ", next reconnect in " + delay + "ms");
    }

    // Reset all back-off state so the next failure starts again at 100ms.
    private void resetReconnectBackoff() {
        reconnectAttempts = 0;
        nextReconnectAllowedAt = 0L;
        nextRoundAllowedAt = 0L;
        reconnectLimitNotified = false;
    }

    /**
     * Shared failure path for discovery, service, characteristic and descriptor errors: it counts
     * the attempt, backs off, and tears the link down.
     */
    private void handleGattConnectionFailure(String reason) {
        if (shutdown) return;
        android.util.Log.w(TAG, "BLE connection unusable: " + reason);
        reconnectAttempts++;
        scheduleBackoffDelay();
        disconnectDevice();
    }

    /**
     * Enables notifications on the RX characteristic in two steps: the local
     * setCharacteristicNotification call, then writing the enable value to its CCCD. The channel
     * counts as ready only when onDescriptorWrite confirms, and the ready timeout armed here
     * bounds that wait.
     */
    private void startNotifyHandshake(BluetoothGatt gatt) {
        BluetoothGattService bpmService = gatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
        if (bpmService == null) {
            handleGattConnectionFailure("target service 0000FFE0-0000-1000-8000-00805F9B34FB not found");
            return;
        }

        BluetoothGattCharacteristic responseCharacteristic = bpmService.getCharacteristic(
                UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));

        if (responseCharacteristic == null) {
            handleGattConnectionFailure("RX characteristic not found");
            return;
        }

        gatt.setCharacteristicNotification(responseCharacteristic, true);

        BluetoothGattDescriptor descriptor = responseCharacteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (descriptor == null) {
            handleGattConnectionFailure("CCCD descriptor not found");
            return;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // writeDescriptor returns false when the stack refuses the request, for example while
        // another GATT operation is still pending, so one delayed retry is made.
        if (gatt.writeDescriptor(descriptor)) {
            armReadyTimeout();
        } else {
            // Retry once after 300ms.
            android.util.Log.w(TAG, "writeDescriptor(notify) rejected - retrying in 300ms");
            handler.postDelayed(() -> {
                // The retry is skipped if the page shut down or this connection was replaced in
                // the meantime.
                if (shutdown || gatt != bluetoothGatt) return;
                if (gatt.writeDescriptor(descriptor)) {
                    armReadyTimeout();
                } else {
                    handleGattConnectionFailure("writeDescriptor(notify) rejected twice");
                }
            }, 300);
        }
    }

    // Model probe: read the Device Name (0x1800/0x2A00), or the Model Number (0x180A/0x2A24)
    // as a fallback, to learn which model the device actually is.
    private boolean startModelProbe(BluetoothGatt gatt) {
        BluetoothGattCharacteristic probe = probeCharacteristic(gatt, "00001800-0000-1000-8000-00805F9B34FB", "00002A00-0000-1000-8000-00805F9B34FB");
        if (probe == null) probe = probeCharacteristic(gatt, "0000180A-0000-1000-8000-00805F9B34FB", "00002A24-0000-1000-8000-00805F9B34FB");
        if (probe == null) return false;
        if (!gatt.readCharacteristic(probe)) {
            android.util.Log.w(TAG, "model probe read rejected - keeping the saved name");
            return false;
        }
        // Set only after the read is accepted, so a refused read never leaves a timeout pending.
        modelProbePending = true;
        handler.postDelayed(modelProbeTimeoutRunnable, Constants.TIMEOUT_MODEL_PROBE);
        return true;
    }

    private BluetoothGattCharacteristic probeCharacteristic(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUuid));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private final Runnable modelProbeTimeoutRunnable = this::onModelProbeTimeout;

    /**
     * Runs for every characteristic read. Any read other than the two probe characteristics, or a
     * read with no probe pending, is ignored. Clearing modelProbePending first makes a late
     * timeout or a duplicate read do nothing.
     */
    private void onModelProbeRead(BluetoothGattCharacteristic probe, int status, byte[] value) {
        if (!modelProbePending) return;
        // UUIDs are upper-cased because UUID.toString() yields lower-case hex, while the constants
        // compared against are upper case.
        String uuid = probe == null || probe.getUuid() == null ? "" : probe.getUuid().toString().toUpperCase();
        if (!uuid.equals("00002A00-0000-1000-8000-00805F9B34FB") && !uuid.equals("00002A24-0000-1000-8000-00805F9B34FB")) return;
        modelProbePending = false;
        handler.removeCallbacks(modelProbeTimeoutRunnable);
        String reported = null;
        if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
            // Null bytes are stripped and whitespace trimmed, since the name value may be padded.
            reported = new String(value, java.nio.charset.StandardCharsets.UTF_8).replace("\0", "").trim();
        }
        android.util.Log.d(TAG, "model probe: status=" + status + " reported='" + reported + "' pageModel=" + bpmModelName);
        // A bare model name (no second '-') gets the address suffix appended to form the full device name.
        if (reported != null && Constants.isKnownModelName(reported) && reported.indexOf('-', 4) == -1 && deviceAddress != null) {
            reported = reported + deviceAddressSuffix();
        }
        // Only names that Constants recognises are adopted. A failed read, an empty value or an
        // unknown name keeps the page's current model.
        if (reported != null && Constants.isKnownModelName(reported)) {
            adoptReportedModel(bluetoothGatt, reported);
        } else {
            // no/unknown name -> trust the saved name (can't detect a mismatch)
            startNotifyHandshake(bluetoothGatt);
        }
    }

    /**
     * Returns the last four hex digits of the address, upper case with colons removed, after a
     * dash. An address with fewer than four digits gives an empty suffix.
     */
    private String deviceAddressSuffix() {
        String hex = deviceAddress.toUpperCase().replace(":", "");
        return hex.length() >= 4 ? "-" + hex.substring(hex.length() - 4) : "";
    }

    /**
     * Continues the handshake only if the probe is still pending and the link is current and not
     * yet ready.
     */
    private void onModelProbeTimeout() {
        if (!modelProbePending) return;
        modelProbePending = false;
        android.util.Log.w(TAG, "model probe got no answer within 1200ms - continuing with the saved name");
        BluetoothGatt gatt = bluetoothGatt;
        if (!shutdown && gatt != null && !readyRec) startNotifyHandshake(gatt);
    }

    /**
     * Stores the reported name right away. View changes go through handler.post so the cards
     * switch on the main thread.
     */
    private void adoptReportedModel(BluetoothGatt gatt, String reported) {
        // Keep the stored device name in sync with the model the device reports.
        if (deviceStorage != null && currentDevice != null) {
            currentDevice.name = reported;
            deviceStorage.addOrUpdateDevice(currentDevice);
        }
        // On a mismatch the model name, device name and frame length all change before the
        // handshake starts, so the first frame is parsed at the new length.
        if (!reported.equals(bpmModelName)) {
            bpmModelName = Constants.getModelNameFromDevice(reported);
            deviceName = reported;
            packetLength = Constants.getPacketLength(bpmModelName);
            android.util.Log.w(TAG, "device reports " + reported + ", page was built for the saved name - adopting "
                    + bpmModelName + " (packetLength=" + packetLength + ")");
            handler.post(this::updateModelVisibility);
        }
        // A BPMA device is handed over to the BPMA page.
        if (Constants.isBpmaModel(reported)) {
            handOverToBpmaPage(reported);
        } else {
            startNotifyHandshake(gatt);
        }
    }

    private void handOverToBpmaPage(String reported) { handOverToPage("BPMA", reported); }

    // Last resort: a BPMA-length frame arrived on the 16/32 page - hand over even if the probe
    // reported a BPM-15 model. See rxFifoOperate.
    private void handOverToBpmaPageForFrames() {
        android.util.Log.w(TAG, "60-byte frame on the 16/32 page -> handing the device over to BpmControlActivity");
        handOverToPage("BPMA", deviceName);
    }

    /**
     * Stops everything on this page before starting BpmControlActivity. handover is set first so
     * finish keeps the stored device, shutdown makes pending callbacks and runnables return, and
     * all handler posts are dropped. The hop count goes up by one in the Intent.
     */
    private void handOverToPage(String pageType, String reported) {
        // Loop guard: never more than 2 hand-over hops - stay on this page instead.
        if (handoverDepth >= Constants.MAX_HANDOVER_DEPTH) {
            android.util.Log.e(TAG, "hand-over refused: "
                    + handoverDepth + " hops already (device " + reported + ") - staying on the BPM15 page");
            return;
        }
        android.util.Log.w(TAG, "model mismatch: device is "
                + reported + " -> handing the device over to " + pageType);
        handover = true;   // finish() keeps the stored device from now on
        stopLoopSend();
        shutdown = true;
        disconnectDevice();
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, BpmControlActivity.class)
                .putExtra("page_type", pageType)
                .putExtra("device_name", reported)
                .putExtra("device_address", deviceAddress)
                .putExtra("page_handover_depth", handoverDepth + 1));
        finish();
    }

    /**
     * True between an accepted probe read and its answer or timeout. onModelProbeRead and
     * onModelProbeTimeout each act only while it is set.
     */
    private boolean modelProbePending = false;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (shutdown) return;
            // Identity check: callbacks from a handle that disconnectDevice or a newer connect
            // replaced are ignored.
            if (gatt != Bpm15Activity.this.bluetoothGatt) {
                android.util.Log.d(TAG, "Ignoring stale callback from superseded connection (status=" + status + ")");
                // Release the stale handle off the main thread.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    new Thread(() -> BleGattRegistry.release(gatt)).start();
                }
                return;
            }
            // The log counters and the data timestamp restart, so the data watchdog gives the
            // handshake a full window.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bleConnected = true;
                rxBeforeReadyLogs = 0;
                rxAfterReadyLogs = 0;
                frameOkLogs = 0;
                dataIncomingTimeStamp = System.currentTimeMillis();
                // Prefer the LE 1M PHY on API >= 26.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
                // The result arrives in onServicesDiscovered; the connect timeout stays armed
                // until then.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Captured before readyRec is cleared. Only the drop of a ready link starts the
                // outage clock, and only a drop before ready counts as a failed attempt.
                boolean wasReady = readyRec;
                if (wasReady && bleLinkDownSinceAt == 0L) {
                    bleLinkDownSinceAt = System.currentTimeMillis();
                }
                bleConnected = false;
                deviceSavedInCurrentConnection = false;
                readyRec = false;
                stopLoopSend();
                cancelConnectTimeout();
                // Take the handle locally before clearing the field so the off-thread
                // release acts on this connection's handle.
                BluetoothGatt localGatt = bluetoothGatt;
                bluetoothGatt = null;
                if (localGatt != null) {
                    new Thread(() -> BleGattRegistry.release(localGatt)).start();
                }
                // A drop before the channel was ready counts as a failed attempt.
                if (!wasReady) {
                    reconnectAttempts++;
                    scheduleBackoffDelay();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != Bpm15Activity.this.bluetoothGatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleGattConnectionFailure("service discovery failed (status=" + status + ")");
                return;
            }

            // Checked here as well, so a missing service fails before any probe read is issued.
            if (gatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")) == null) {
                handleGattConnectionFailure("target service 0000FFE0-0000-1000-8000-00805F9B34FB not found");
                return;
            }

            // Services already discovered - the watchdog's job is done; disarm before the handshake.
            cancelConnectTimeout();
            // Model probe first; it falls through to startNotifyHandshake when nothing
            // matching is found. The model read completes (or times out) before the
            // notify descriptor write goes out.
            if (!startModelProbe(gatt)) {
                startNotifyHandshake(gatt);
            }
        }

        // Two read overloads exist for older and newer platform levels. Both forward to
        // onModelProbeRead, whose pending flag makes a second delivery harmless.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt != Bpm15Activity.this.bluetoothGatt) return;
            onModelProbeRead(characteristic, status, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (gatt != Bpm15Activity.this.bluetoothGatt) return;
            onModelProbeRead(characteristic, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != Bpm15Activity.this.bluetoothGatt) return;
            // Any successful descriptor write marks the channel ready; the only descriptor written
            // in this class is the CCCD from startNotifyHandshake.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cancelReadyTimeout();
                readyRec = true;
                bleLinkDownSinceAt = 0L;
                cancelConnectTimeout();   // channel is ready - disarm stuck-connect watchdog
                resetReconnectBackoff();  // clean ready -> start back at 100ms next time
                // High priority shortens the connection interval, so polling replies arrive
                // sooner.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                startLoopSend();
            } else {
                handleGattConnectionFailure("descriptor write failed (status=" + status + ")");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != Bpm15Activity.this.bluetoothGatt) return;
            byte[] chunk = characteristic.getValue();
            if (chunk == null || chunk.length <= 0) return;
            // Chunks that arrive before the CCCD write is confirmed are dropped, not buffered.
            if (readyRec) {
                if (rxAfterReadyLogs < 3) {
                    rxAfterReadyLogs++;
                    android.util.Log.d(TAG, "RX " + chunk.length + " bytes (raw) " + Bpm15Activity.toHex(chunk));
                }
                rxFifoOperate(chunk);
            } else if (rxBeforeReadyLogs < 3) {
                rxBeforeReadyLogs++;
                android.util.Log.w(TAG, "RX " + chunk.length + " bytes before the notify handshake completed (readyRec=false) - dropped");
            }
        }
    };

    // ================= Loop Send Control =================

    private final Runnable loopSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (shutdown) return;
            if (bpmSending == 0) {
                bpmLoopQueryBuild();
            }

            if (bpmSending > 0) bpmSending--;

            if (bpmSending == 0 && fifoTx.size() > 0) {
                byte[] cmd = new byte[16];
                fifoTx.pop(cmd, 16);
                // Clearing after the pop means only one command goes out per write; anything
                // queued behind it is dropped.
                fifoTx.clear();
                bpmSending = 5;

                if (bleConnected && bluetoothGatt != null) {
                    if (!writeCharacteristic(cmd)) {
                        // Write rejected: drop the handle and reconnect after 500ms.
                        bleConnected = false;
                        readyRec = false;
                        BluetoothGatt dying = bluetoothGatt;
                        bluetoothGatt = null;
                        BleGattRegistry.release(dying);
                        handler.postDelayed(() -> {
                            if (!shutdown) connectToDevice();
                        }, 500);
                    }
                }
            }

            // Reposts itself every time. stopLoopSend, or the shutdown check at the top, ends the
            // cycle.
            handler.postDelayed(this, 100L);
        }
    };

    private void startLoopSend() {
        // Removing first keeps exactly one copy of the loop scheduled, even when this is called
        // twice.
        handler.removeCallbacks(loopSendRunnable);
        handler.postDelayed(loopSendRunnable, 100L);
    }

    private void stopLoopSend() {
        handler.removeCallbacks(loopSendRunnable);
    }

    // ================= Data Operations =================

    private void rxFifoOperate(byte[] value) {
        fifoRx.push(value, value.length);

        while (fifoRx.size() >= Constants.MIN_RX_FRAME_LENGTH) {
            int dataLength = fifoRx.size();
            byte[] rawData = new byte[dataLength];
            fifoRx.pop(rawData, fifoRx.size());

            int start = -1;
            int frameLength = 0;
            // The dataLength < length check skips lengths the buffer cannot hold yet.
            for (int length : Constants.frameLengthOrder(packetLength, dataLength)) {
                if (dataLength < length) continue;
                int candidate = Constants.findFrameIndex(rawData, length);
                if (candidate >= 0) {
                    start = candidate;
                    frameLength = length;
                    break;
                }
            }

            // Give the expected full-length frame a few chances to complete before
            // accepting a shorter match.
            if (start >= 0 && frameLength < packetLength && ++rxShortFrameStreak < Constants.RX_MISMATCH_CONFIRM_FRAMES) {
                android.util.Log.w(TAG, "short " + frameLength
                        + "-byte frame candidate " + rxShortFrameStreak
                        + "/" + Constants.RX_MISMATCH_CONFIRM_FRAMES + " while " + packetLength + " bytes are still possible -> waiting");
                // The drained bytes go back unchanged, so a later chunk can complete a full-length
                // frame.
                fifoRx.push(rawData, dataLength);
                break;
            }
            if (start >= 0) rxShortFrameStreak = 0;
            // Returns at once because the hand-over shuts this page down; the rest of the buffer
            // is not parsed.
            if (start >= 0 && Constants.isBpmaFrameLength(frameLength)) {
                // BPMA frames on the 16/32 page: the device is really a BPMA.
                handOverToBpmaPageForFrames();
                return;
            }
            if (start >= 0 && frameLength != packetLength) {
                // The advertised model can be stale. Adopt the observed frame size so the
                // parser stays in framing.
                android.util.Log.w(TAG, "no " + packetLength + "-byte frame ever matched, adopting "
                        + frameLength + "-byte frames (advertised model may be stale)");
                packetLength = frameLength;
                rxShortFrameStreak = 0;
            }
            if (start >= 0) {
                // Copies packetLength bytes from the found index; packetLength equals frameLength
                // by this point. Bytes before the index are discarded.
                byte[] frame = new byte[packetLength];
                System.arraycopy(rawData, start, frame, 0, packetLength);
                int remaining = rawData.length - (start + packetLength);
                if (remaining > 0) {
                    byte[] tail = new byte[remaining];
                    System.arraycopy(rawData, start + packetLength, tail, 0, remaining);
                    fifoRx.push(tail, tail.length);
                }
                updateData(frame);
                continue;
            }
            // No frame was found: at most the last 59 bytes are kept for the next chunk, older
            // bytes are discarded, and parsing stops.
            int keep = Math.min(dataLength, 59);
            if (keep > 0) {
                byte[] tail = new byte[keep];
                System.arraycopy(rawData, rawData.length - keep, tail, 0, keep);
                fifoRx.push(tail, tail.length);
            }
            break;
        }
    }

    /**
     * Decodes the fields shared by every frame size, then hands the frame to updateData16 or
     * updateData32 according to packetLength and posts a UI refresh. Reaching here means the
     * device answered, so the PIN wait, the data timestamp and the timeout counter all reset.
     */
    private void updateData(byte[] data) {
        pinAwaitingAck = false;  // frame parsed successfully = app-PIN accepted by the board
        if (frameOkLogs < 3) {
            frameOkLogs++;
            android.util.Log.d(TAG, "frame ok len=" + data.length + " " + toHex(data));
        }
        dataIncomingTimeStamp = System.currentTimeMillis();
        dataTimeoutCount = 0;

        // Saves the PIN once per connection, only for non-admin users and only while linked, so
        // storage learns a PIN only after the device has answered a query carrying it.
        if (!bpmSetadmin && currentDevice != null && devicePin != 0 && bleConnected && !deviceSavedInCurrentConnection) {
            deviceSavedInCurrentConnection = true;
            currentDevice.pin = devicePin;
            deviceStorage.addOrUpdateDevice(currentDevice);
        }

        // Byte 2 packs the function flags in its top five bits and the state in its low three.
        // Example: 0x43 gives func 8 and state 3.
        int func = (data[2] & 0xFF) >>> 3;
        int s = data[2] & 7;
        // Big-endian hundredths of a volt. Example: bytes 0x04 and 0xB0 give 1200, which is 12.00
        // V.
        float v = ((data[3] & 0xFF) * 256 + (data[4] & 0xFF)) / 100.0f;

        String stateStrTemp;
        String bpmPercentStrTemp;
        int stateColorTemp;

        // The percentage is linear between 11.5 and 12.6 V, each times bpmModel. Example with
        // bpmModel 1 at 12.05 V: (12.05 − 11.5) × 100 / 1.1 = 50%. At or below 11.5 V times
        // bpmModel, the low-battery text shows instead.
        if (v > bpmModel * 12.6f) {
            bpmPercentStrTemp = " @" + getString(R.string.bpma_batt) + " 100%";
        } else if (v > bpmModel * 11.5f) {
            int percent = (int) ((v - bpmModel * 11.5f) * 100.0f
                    / (bpmModel * 12.6f - bpmModel * 11.5f));
            bpmPercentStrTemp = " @" + getString(R.string.bpma_batt) + " " + percent + "%";
        } else {
            bpmPercentStrTemp = " @" + getString(R.string.bpma_low_battery);
        }

        float vHigh = ((data[8] & 0xFF) * 256 + (data[9] & 0xFF)) / 100.0f;

        switch (s) {
            case 1:
                stateStrTemp = getString(R.string.bpma_disconnected_auto);
                stateColorTemp = COLOR_RED;
                break;
            case 2:
                stateStrTemp = getString(R.string.bpma_disconnected_manual);
                stateColorTemp = COLOR_RED;
                break;
            case 3:
                // Bytes 12-13 hold tenths of a second. Example: 36500 gives 3650 s, shown as
                // 01:00:50.
                int time = ((data[12] & 0xFF) * 256 + (data[13] & 0xFF)) / 10;
                stateStrTemp = getString(R.string.bpma_disconnect_in) + " [" + formatSeconds(time) + "]";
                stateColorTemp = COLOR_ORANGE;
                break;
            case 4:
            case 5:
                stateStrTemp = getString(R.string.bpma_disconnected_auto);
                stateColorTemp = COLOR_RED;
                break;
            case 0:
                // Compares the live voltage with bytes 8-9 (the value also stored as
                // bpmVoltageHigh) to choose between the two engaged texts.
                if (v > vHigh) {
                    stateStrTemp = getString(R.string.bpma_engage_voltage_lock);
                } else {
                    stateStrTemp = getString(R.string.bpma_engage_auto);
                }
                stateColorTemp = COLOR_GREEN;
                break;
            default:
                stateStrTemp = getString(R.string.bpma_unknown);
                stateColorTemp = COLOR_WHITE;
        }

        bpmVoltage = v;
        bpmStateStr = stateStrTemp;
        bpmState = s;
        bpmPercentStr = bpmPercentStrTemp;
        bpmStateColor = stateColorTemp;
        // Any parsed frame marks the device CONNECTED, which unlocks the user commands.
        bpmConnecteState = CONNECTED;

        // A packetLength above 32 still uses the 32-byte decoder, applied to the first 32 bytes.
        if (packetLength == 16) {
            updateData16(data, stateStrTemp, func, stateColorTemp);
        } else if (packetLength >= 32) {
            byte[] data32 = new byte[32];
            System.arraycopy(data, 0, data32, 0, Math.min(32, data.length));
            updateData32(data32, stateStrTemp, func, stateColorTemp);
        }

        // Posted to the main-looper handler so the views change on the UI thread.
        handler.post(this::updateUI);
    }

    /**
     * A 16-byte frame carries no current, output voltage or temperature, so those are zeroed. Its
     * function bits come from byte 2 rather than from an extension byte.
     */
    private void updateData16(byte[] data, String stateStr, int func, int stateColor) {
        bpmVoltageLow = ((data[6] & 0xFF) * 256 + (data[7] & 0xFF)) / 100.0f;
        bpmVoltageHigh = ((data[8] & 0xFF) * 256 + (data[9] & 0xFF)) / 100.0f;
        bpmDelay = (data[10] & 0xFF) * 256 + (data[11] & 0xFF);
        // bpmModel from byte 14 scales every voltage threshold on this page.
        bpmModel = data[14] & 0xFF;
        bpmFuncm = (func & Constants.NEAR_MASK) != 0;

        inaVoltage = bpmVoltage;
        inaCurrent = 0;
        outVoltage = 0;
        bpmTemperature = 0;

        bpmRemoterValue = (func & Constants.REMOTE_MASK) != 0;
        bpmNearValue = (func & Constants.NEAR_MASK) != 0;
    }

    private void updateData32(byte[] data, String stateStr, int func, int stateColor) {
        // The extension byte 29 is trusted only when byte 30 holds 0xAA; otherwise every flag
        // derived from it is false.
        boolean extendFunc = data[30] == (byte) 0xAA;
        int extendFuncVal = data[29] & 0xFF;
        boolean bleEnable = data[27] == 1;
        boolean bleNearEn = extendFunc && (extendFuncVal & Constants.NEAR_BLE_MASK) != 0;
        boolean bleNearRe = extendFunc && (extendFuncVal & Constants.PHY_MASK) != 0;

        bpmNearBLEValue = bleNearEn;
        bpmPHYValue = bleNearRe;
        // The feature row shows if either the byte-2 near bit or the extension near-BLE bit is
        // set.
        bpmFuncm = (func & Constants.NEAR_MASK) != 0 || bpmNearBLEValue;

        bpmVoltageLow = ((data[6] & 0xFF) * 256 + (data[7] & 0xFF)) / 100.0f;
        bpmVoltageHigh = ((data[8] & 0xFF) * 256 + (data[9] & 0xFF)) / 100.0f;
        bpmDelay = (data[10] & 0xFF) * 256 + (data[11] & 0xFF);
        bpmModel = data[14] & 0xFF;

        bpmExtend = extendFunc;
        bpmFuncValue = extendFuncVal;
        bleNearEnabled = bleEnable;

        // Signed 16-bit values
        int current = (data[17] & 0xFF) * 256 + (data[18] & 0xFF);
        // Two's complement done by hand: 0xFF9C reads as 65436, minus 65536 gives −100, which is
        // −1.00.
        inaCurrent = (current > 32767 ? current - 65536 : current) / 100.0f;

        int output = (data[19] & 0xFF) * 256 + (data[20] & 0xFF);
        outVoltage = (output > 32767 ? output - 65536 : output) / 100.0f;

        int temperature = (data[21] & 0xFF) * 256 + (data[22] & 0xFF);
        // Temperature is a whole number with no scaling.
        bpmTemperature = temperature > 32767 ? temperature - 65536 : temperature;

        inaVoltage = bpmVoltage;

        bpmRemoterValue = extendFunc && ((extendFuncVal & Constants.REMOTE_MASK) != 0);
        bpmNearValue = extendFunc && ((extendFuncVal & Constants.NEAR_MASK) != 0);
        bpmBLEValue = extendFunc && ((extendFuncVal & Constants.BLE_MASK) != 0);
        bpmLEDValue = extendFunc && ((extendFuncVal & Constants.LED_MASK) != 0);
        bpmDCDCValue = extendFunc && ((extendFuncVal & Constants.DCDC_MASK) != 0);
        bpmSLEEPValue = extendFunc && ((extendFuncVal & Constants.SLEEP_MASK) != 0);
    }

    // ================= TX =================

    private void bpmLoopQueryBuild() {
        if (fifoTx.size() != 0) return;
        if (!bleConnected) return;

        long now = System.currentTimeMillis();
        if (now > lastQueryTime + queryIntervalMs) {
            fifoTx.clear();
            byte[] cmd = bpmQueryBuild();
            fifoTx.push(cmd, cmd.length);

            // While the disconnect countdown is shown, query every 500ms
            if (bpmStateStr != null && bpmStateStr.contains(getString(R.string.bpma_disconnect_in))) {
                queryIntervalMs = Constants.POLLING_DISCONNECT_STATE_QUERY;
            } else {
                queryIntervalMs = (long) (Math.random() * (Constants.POLLING_BLE_QUERY_MAX - Constants.POLLING_BLE_QUERY_MIN)) + Constants.POLLING_BLE_QUERY_MIN;  // 500-1000ms
            }
            lastQueryTime = now;
        }
    }

    /**
     * Base 16-byte frame: an 'A','T' header, fixed bytes 6-11, the PIN big-endian in bytes 12-13,
     * and PROTOCOL_TAIL last. Every command copies this frame and overwrites some bytes. Example:
     * PIN 1234 gives bytes 0x04 and 0xD2.
     */
    private byte[] bpmQueryBuild() {
        byte[] buffer = new byte[16];
        buffer[0] = 'A';
        buffer[1] = 'T';
        buffer[2] = 0x00;
        buffer[3] = 0x00;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        buffer[6] = 0x04;
        buffer[7] = (byte) 0xc4;
        buffer[8] = 0x05;
        buffer[9] = 0x46;
        buffer[10] = 0x01;
        buffer[11] = 0x2C;
        buffer[12] = (byte) (devicePin / 0x100);
        buffer[13] = (byte) (devicePin % 0x100);
        buffer[14] = 0;
        buffer[15] = Constants.PROTOCOL_TAIL;
        return buffer;
    }

    /**
     * Returns false for a missing handle, service or characteristic, a refused write, or a
     * SecurityException from a missing Bluetooth permission. The send loop treats false as a dead
     * link.
     */
    private boolean writeCharacteristic(byte[] buffer) {
        BluetoothGatt gatt = bluetoothGatt; // the connection callback may clear the field meanwhile
        if (gatt == null) return false;
        try {
            BluetoothGattService bpmService = gatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
            if (bpmService == null) return false;

            BluetoothGattCharacteristic characteristic = bpmService.getCharacteristic(
                    UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));
            if (characteristic == null) return false;

            characteristic.setValue(buffer);
            // The payload carries the device PIN, so only the length is logged.
            android.util.Log.d("BPM", "TX len=" + buffer.length);
            return gatt.writeCharacteristic(characteristic);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Upper-case hex, two digits per byte, used by the capped RX and frame logs.
     */
    private static String toHex(byte[] data) {
        StringBuilder s = new StringBuilder(data.length * 2);
        for (byte b : data) s.append(String.format("%02X", b));
        return s.toString();
    }

    // ================= Watchdog + Connection =================

    private void connectWatchdog() {
        if (shutdown) return;

        if (pinAwaitingAck && bleConnected && System.currentTimeMillis() - pinConfirmedAt > Constants.PIN_RESPONSE_TIMEOUT_MS) {
            pinAwaitingAck = false;
            Toast.makeText(this, R.string.bpma_pin_no_response, Toast.LENGTH_SHORT).show();
        }

        if (!bleConnected && bluetoothGatt == null) {
            connectToDevice();
        }

        // Stuck-connecting watchdog: if we hold a handle but the channel has not become
        // ready for too long, force a tear-down and back off.
        if (bluetoothGatt != null && (!bleConnected || !readyRec)) {
            long now = System.currentTimeMillis();
            // The first stuck run only records the time. The forced reconnect happens on a later
            // run once the span is exceeded, so the effective limit rounds up to the watchdog
            // interval.
            if (notReadySinceAt == 0L) {
                notReadySinceAt = now;
            } else if (now - notReadySinceAt > NOT_READY_FORCE_RECONNECT_MS) {
                android.util.Log.w(TAG, "attached but unusable for "
                        + (now - notReadySinceAt) + "ms (bleConnected=" + bleConnected
                        + ", readyRec=" + readyRec + ") - forcing reconnect");
                notReadySinceAt = 0L;
                dataTimeoutCount = 0;
                reconnectAttempts++;
                scheduleBackoffDelay();
                disconnectDevice();
            }
        } else {
            notReadySinceAt = 0L;
        }

        // Log the link state every 30s.
        if (System.currentTimeMillis() - lastStateLogAt > 30_000L) {
            lastStateLogAt = System.currentTimeMillis();
            long last = (dataIncomingTimeStamp > 0) ? Math.max(dataIncomingTimeStamp, connectStartTime) : connectStartTime;
            android.util.Log.d(TAG, "link state ble=" + bleConnected
                    + " ready=" + readyRec
                    + " gatt=" + (bluetoothGatt != null)
                    + " notReadyFor=" + (notReadySinceAt == 0L ? 0L : System.currentTimeMillis() - notReadySinceAt) + "ms"
                    + " dataAge=" + (last > 0 ? System.currentTimeMillis() - last : -1) + "ms"
                    + " rxChunks=" + rxAfterReadyLogs
                    + " frames=" + frameOkLogs);
        }

        // Age runs from the later of the last frame and page start. Example: with no frame yet and
        // the page opened 9 s ago, the age exceeds the 8 s limit.
        long lastDataTime = (dataIncomingTimeStamp > 0) ? Math.max(dataIncomingTimeStamp, connectStartTime) : connectStartTime;
        if (lastDataTime > 0 && System.currentTimeMillis() - lastDataTime > DATA_WATCHDOG_MS) {
            android.util.Log.d(TAG, "Watchdog: data timeout (age=" + (System.currentTimeMillis() - lastDataTime) + "ms), bleConnected=" + bleConnected);
            bpmStateStr = getString(R.string.msg_connecting);
            bpmStateColor = COLOR_WHITE;
            // The CONNECTING state and disabled colours are applied on the next main-thread turn;
            // the next parsed frame restores them through updateUI.
            handler.post(() -> {
                bpmConnecteState = CONNECTING;
                updateConnectionUI();
                setAllButtonsDisabled();
            });
            // Strikes are counted only while linked; when not linked, the connect path above is
            // already retrying.
            if (bleConnected) {
                if (++dataTimeoutCount >= 3) {
                    android.util.Log.d(TAG, "3 consecutive data timeouts, forcing disconnect and reconnect");
                    dataTimeoutCount = 0;
                    bleConnected = false;
                    readyRec = false;
                    disconnectDevice();
                }
            }
        } else if (dataTimeoutCount > 0) {
            // A fresh frame resets the strike count.
            dataTimeoutCount = 0;
        }
        handler.postDelayed(this::connectWatchdog, Constants.POLLING_WATCHDOG_INTERVAL);
    }

    // ================= UI Updates =================

    private void updateUI() {
        int onLineColor = bpmConnecteState == CONNECTED ? COLOR_ENABLED : COLOR_DISABLED;
        int nearColor = bpmFuncm ? COLOR_ENABLED : COLOR_DISABLED;

        featureRow.setVisibility(bpmFuncm ? View.VISIBLE : View.GONE);

        colBtFeature.setBackgroundColor(onLineColor);
        colRcFeature.setBackgroundColor(onLineColor);
        colProximity.setBackgroundColor(bpmFuncm ? nearColor : COLOR_DISABLED);

        tvBtStatus.setText(getString(bpmConnecteState == CONNECTED ? R.string.bpma_on_line : R.string.bpma_off_line));
        tvRcStatus.setText(bpmConnecteState == CONNECTED ? getBpmRemoterText() : getString(R.string.bpma_unknown));
        tvProximityStatus.setText(bpmConnecteState == CONNECTED ? getBpmNearText() : getString(R.string.bpma_unknown));

        tvAutoOffVVal.setText(String.format("%.1fv", bpmVoltageLow));
        tvAutoOnVVal.setText(String.format("%.1fv", bpmVoltageHigh));
        tvConfirmTimeVal.setText(bpmDelay + "s");

        findViewById(R.id.col_auto_off_v).setBackgroundColor(onLineColor);
        findViewById(R.id.col_auto_on_v).setBackgroundColor(onLineColor);
        findViewById(R.id.col_confirm_time).setBackgroundColor(onLineColor);

        stateText.setText(bpmStateStr);
        updateConnectionUI();

        btnSwitchOff.setBackgroundTintList(ColorStateList.valueOf(onLineColor));
        btnSwitchOn.setBackgroundTintList(ColorStateList.valueOf(onLineColor));

        updateDataCards();

        if (bpmSetadmin) {
            cbRoRemote.setChecked(bpmRemoterValue);
            cbRoNear.setChecked(bpmNearValue);
            cbRoBle.setChecked(bpmBLEValue);
            cbRoLed.setChecked(bpmLEDValue);
            cbRoDc.setChecked(bpmDCDCValue);
            cbRoSleep.setChecked(bpmSLEEPValue);
            cbRoSelf.setChecked(bpmNearBLEValue);
            cbRoPh.setChecked(bpmPHYValue);
        }
    }

    /**
     * For 16-byte frames the decoded remote bit decides. For longer frames the status is online if
     * the extension remote bit or the PHY flag is set.
     */
    private String getBpmRemoterText() {
        if (packetLength == 16) {
            return getString(bpmRemoterValue ? R.string.bpma_on_line : R.string.bpma_unknown);
        }
        return getString((bpmFuncValue & Constants.REMOTE_MASK) != 0 || bpmPHYValue ? R.string.bpma_on_line : R.string.bpma_unknown);
    }

    /**
     * For 32-byte frames the status is unknown without the near feature; otherwise it follows the
     * device-reported enable from byte 27.
     */
    private String getBpmNearText() {
        if (packetLength == 16) {
            return getString(bpmFuncm ? R.string.bpma_on_line : R.string.bpma_unknown);
        }
        if (!bpmFuncm) return getString(R.string.bpma_unknown);
        return getString(bleNearEnabled ? R.string.bpma_on_line : R.string.bpma_off_line);
    }

    private void updateConnectionUI() {
        stateText.setText(bpmStateStr);
        stateText.setTextColor(bpmStateColor);
    }

    private void updateDataCards() {
        // Every card is filled; updateModelVisibility decides which one is visible.
        String v = String.format("%.2f", bpmVoltage);
        String c = String.format("%.2f", inaCurrent);
        String o = String.format("%.2f", outVoltage);
        String t = (int) bpmTemperature + "\u2103";

        tvVoltage12p.setText(v + "v");
        tvPercent12p.setText(bpmPercentStr);

        tvInputV15a.setText(v);
        tvOutputV15a.setText(o);
        tvCurrent15a.setText(c);
        tvTemp15a.setText(t);
        tvPercent15a.setText(bpmPercentStr);

        tvInputV15h.setText(v);
        tvCurrent15h.setText(c);
        tvTemp15h.setText(t);
        tvPercent15h.setText(bpmPercentStr);
    }

    /**
     * One card is shown for each known name, with BPM-12H sharing the 12P card; any other name
     * hides all three cards.
     */
    private void updateModelVisibility() {
        boolean is12P = "BPM-12P".equals(bpmModelName) || "BPM-12H".equals(bpmModelName);
        boolean is15A = "BPM-15A".equals(bpmModelName);
        boolean is15H = "BPM-15H".equals(bpmModelName);

        card12p.setVisibility(is12P ? View.VISIBLE : View.GONE);
        card15a.setVisibility(is15A ? View.VISIBLE : View.GONE);
        card15h.setVisibility(is15H ? View.VISIBLE : View.GONE);
    }

    private void updateAdminExtendVisibility() {
        adminExtendSection.setVisibility(bpmSetadmin ? View.VISIBLE : View.GONE);
    }

    // ================= User Actions =================

    private void bpmon() {
        if (bpmConnecteState != CONNECTED) {
            promptCommandBlocked();
            return;
        }

        byte[] cmd = bpmQueryBuild();
        cmd[2] = 0x40;
        cmd[5] = 0x01;
        fifoTx.push(cmd, cmd.length);
    }

    private void bpmoff() {
        if (bpmConnecteState != CONNECTED) {
            promptCommandBlocked();
            return;
        }

        byte[] cmd = bpmQueryBuild();
        cmd[2] = 0x40;
        cmd[5] = 0x00;
        fifoTx.push(cmd, cmd.length);
    }

    /**
     * Explains why a command was refused: the channel is not ready, Bluetooth is off (an enable
     * request follows), or the device is offline.
     */
    private void promptCommandBlocked() {
        if (bleConnected && !readyRec) {
            Toast.makeText(this, R.string.bpma_channel_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable(true);
            return;
        }
        Toast.makeText(this, R.string.bpma_device_offline_action, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the prerequisites in order: already on; request pending; permission missing (request
     * once or, after a denial, only toast); user already declined enabling. Only then does it
     * launch the system enable dialog, whose answer arrives in onActivityResult. forceIntent only
     * controls whether a refusal shows a toast.
     */
    private void requestBluetoothEnable(boolean forceIntent) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            btEnableDeniedByUser = false;
            return;
        }
        if (btEnablePending) return;
        if (!BtPermissionHelper.connectGranted(this)) {
            if (btPermissionDeniedByUser) {
                if (forceIntent) Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!btPermissionRequestInFlight) {
                btPermissionRequestInFlight = true;
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 1001);
            }
            return;
        }
        if (btEnableDeniedByUser) {
            if (forceIntent) Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            btEnablePending = true;
            Intent enable = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enable, REQUEST_ENABLE_BT);
        } catch (Exception e) {
            btEnablePending = false;
            android.util.Log.w(TAG, "requestBluetoothEnable failed", e);
            if (forceIntent) Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
        }
    }

    // Builds and queues a settings command (voltages, delay, near flag).
    private void sendSettingsCommand(float vLow, float vHigh, int delay, int eflag) {
        byte[] cmd = bpmQueryBuild();
        cmd[2] = 36;
        cmd[6] = (byte) Math.floor(Math.rint(vLow * 100) / 256);
        cmd[7] = (byte) (Math.rint(vLow * 100) % 256);
        cmd[8] = (byte) Math.floor(Math.rint(vHigh * 100) / 256);
        cmd[9] = (byte) (Math.rint(vHigh * 100) % 256);
        cmd[10] = (byte) Math.floor(delay / 256);
        cmd[11] = (byte) (delay % 256);
        cmd[14] = (byte) eflag;
        fifoTx.push(cmd, cmd.length);
    }

    private void bpmReset() {
        byte[] cmd = bpmQueryBuild();
        cmd[2] = 37;
        fifoTx.push(cmd, cmd.length);
    }

    /**
     * Works only for 32-byte frames whose extension byte is valid. It resends the current
     * thresholds and delay with the flipped enable in byte 14. The local flag flips before the
     * device confirms, and the next frame overwrites it from byte 27.
     */
    private void toggleBleNear() {
        if (bpmConnecteState != CONNECTED) {
            promptCommandBlocked();
            return;
        }
        if (!bpmExtend || packetLength != 32) return;
        bleNearEnabled = !bleNearEnabled;
        byte[] cmd = bpmQueryBuild();
        cmd[2] = 36;
        cmd[6] = (byte) Math.floor(Math.rint(bpmVoltageLow * 100) / 256);
        cmd[7] = (byte) (Math.rint(bpmVoltageLow * 100) % 256);
        cmd[8] = (byte) Math.floor(Math.rint(bpmVoltageHigh * 100) / 256);
        cmd[9] = (byte) (Math.rint(bpmVoltageHigh * 100) % 256);
        cmd[10] = (byte) Math.floor(bpmDelay / 256);
        cmd[11] = (byte) (bpmDelay % 256);
        cmd[14] = (byte) (bleNearEnabled ? 1 : 0);
        fifoTx.push(cmd, 16);
    }

    /**
     * Clamps the value to at most 14.5 V and to at least 0.5 V below the high threshold, both
     * times bpmModel. Example with bpmModel 1 and high 13.5: entering 14 stores 13.0. Unparseable
     * input falls back to 12.2 V times bpmModel before clamping.
     */
    private void setvoltagelow() {
        if (bpmConnecteState != CONNECTED) { promptCommandBlocked(); return; }

        EditText et = new EditText(this);
        et.setTextColor(COLOR_WHITE);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setText(String.format("%.1f", bpmVoltageLow));
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        new AlertDialog.Builder(this)
                .setTitle(R.string.bpma_auto_off_voltage_v)
                .setMessage(getString(R.string.bpma_auto_off_voltage_hint))
                .setView(et)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    try { bpmVoltageLow = Float.parseFloat(et.getText().toString().trim()); }
                    catch (NumberFormatException e) { bpmVoltageLow = bpmModel * 12.2f; }
                    if (bpmVoltageLow > bpmModel * 14.5f) bpmVoltageLow = bpmModel * 14.5f;
                    if (bpmVoltageLow > bpmVoltageHigh - bpmModel * 0.5f) bpmVoltageLow = bpmVoltageHigh - bpmModel * 0.5f;
                    sendSettingsCommand(bpmVoltageLow, bpmVoltageHigh, bpmDelay, bleNearEnabled ? 1 : 0);
                })
                .setNegativeButton(R.string.bpma_cancel, null)
                .show();
    }

    /**
     * Mirror of setvoltagelow: the value is capped at 15 V times bpmModel and raised to at least
     * low plus 0.5 V times bpmModel. Example: with low 11.5, an input of 11.8 becomes 12.0.
     */
    private void setvoltagehigh() {
        if (bpmConnecteState != CONNECTED) { promptCommandBlocked(); return; }

        EditText et = new EditText(this);
        et.setTextColor(COLOR_WHITE);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setText(String.format("%.1f", bpmVoltageHigh));
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        new AlertDialog.Builder(this)
                .setTitle(R.string.bpma_auto_on_voltage_v)
                .setMessage(getString(R.string.bpma_auto_on_voltage_hint))
                .setView(et)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    try { bpmVoltageHigh = Float.parseFloat(et.getText().toString().trim()); }
                    catch (NumberFormatException e) { bpmVoltageHigh = bpmModel * 13.5f; }
                    if (bpmVoltageHigh > bpmModel * 15) bpmVoltageHigh = bpmModel * 15;
                    if (bpmVoltageHigh < bpmVoltageLow + bpmModel * 0.5f) bpmVoltageHigh = bpmVoltageLow + bpmModel * 0.5f;
                    sendSettingsCommand(bpmVoltageLow, bpmVoltageHigh, bpmDelay, bleNearEnabled ? 1 : 0);
                })
                .setNegativeButton(R.string.bpma_cancel, null)
                .show();
    }

    /**
     * Input is digits only, at most four characters. Unparseable input becomes 300 s, and values
     * above DELAY_MAX are capped.
     */
    private void setdelay() {
        if (bpmConnecteState != CONNECTED) { promptCommandBlocked(); return; }

        EditText et = new EditText(this);
        et.setTextColor(COLOR_WHITE);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setText(String.valueOf(bpmDelay));
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        new AlertDialog.Builder(this)
                .setTitle(R.string.bpma_cutoff_time_s)
                .setMessage(getString(R.string.bpma_cutoff_time_hint))
                .setView(et)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    try { bpmDelay = Integer.parseInt(et.getText().toString().trim()); }
                    catch (NumberFormatException e) { bpmDelay = 5*60; }
                    if (bpmDelay > Constants.DELAY_MAX) bpmDelay = Constants.DELAY_MAX;
                    sendSettingsCommand(bpmVoltageLow, bpmVoltageHigh, bpmDelay, bleNearEnabled ? 1 : 0);
                })
                .setNegativeButton(R.string.bpma_cancel, null)
                .show();
    }

    /**
     * Asks for the binding PIN; an empty entry is ignored. A valid number clears the TX queue so a
     * query carrying the new PIN is the next frame sent, and resets the data timestamp so the
     * watchdog waits for the reply.
     */
    private void requestpassword() {
        EditText pinEdit = new EditText(this);
        pinEdit.setTextColor(COLOR_WHITE);
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit.setHint("出厂默认9527");
        pinEdit.setHintTextColor(0xFFBBBBBB);
        pinEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        new AlertDialog.Builder(this)
                .setTitle(R.string.bpma_enter_pin)
                .setView(pinEdit)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    String input = pinEdit.getText().toString().trim();
                    if (input.isEmpty()) return;
                    try {
                        devicePin = Integer.parseInt(input);
                        if (currentDevice != null) {
                            deviceSavedInCurrentConnection = false;
                            pinAwaitingAck = true;
                            pinConfirmedAt = System.currentTimeMillis();
                        }
                        fifoTx.clear();
                        byte[] bindCmd = bpmQueryBuild();
                        fifoTx.push(bindCmd, bindCmd.length);
                        dataIncomingTimeStamp = System.currentTimeMillis();
                    } catch (NumberFormatException ignored) {}
                })
                .setNegativeButton(R.string.bpma_cancel, (d, w) -> {})
                .show();
    }

    private String deviceDisplayName() {
        if (currentDevice != null && currentDevice.localName != null && !currentDevice.localName.isEmpty()) {
            return currentDevice.localName;
        }
        return deviceName == null ? "" : deviceName;
    }

    private void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    /**
     * Changes only the stored local display name, up to 12 characters; nothing is written to the
     * device.
     */
    private void changelocalname() {
        EditText et = new EditText(this);
        et.setTextColor(COLOR_WHITE);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(currentDevice.localName != null ? currentDevice.localName : deviceName);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

        new AlertDialog.Builder(this)
                .setTitle(R.string.bpma_rename_device)
                .setView(et)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    String name = et.getText().toString().trim();
                    if (name.isEmpty() || name.equals("23886601")) return;
                    currentDevice.localName = name;
                    deviceStorage.addOrUpdateDevice(currentDevice);
                    setActionBarTitle(name);
                })
                .setNegativeButton(R.string.bpma_cancel, null)
                .show();
    }

    /**
     * Unbinding requires the current PIN. On a match, the reset frame is built before devicePin is
     * zeroed, so it still carries the old PIN. Clearing the stored pin then makes finish remove
     * the device from storage.
     */
    private void boundCancel() {
        EditText et = new EditText(this);
        et.setTextColor(COLOR_WHITE);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bpma_device_pin) + "[" + devicePin + "]")
                .setMessage(R.string.bpma_enter_password_to_unbind)
                .setView(et)
                .setPositiveButton(R.string.bpma_confirm, (d, w) -> {
                    try {
                        int input = Integer.parseInt(et.getText().toString().trim());
                        if (input == 886888) { openOta(true); return; }
                        if (input != devicePin) return;
                        bpmReset();
                        devicePin = 0;
                        if (currentDevice != null) currentDevice.pin = 0;
                        Toast.makeText(this, R.string.bpma_device_unbound, Toast.LENGTH_SHORT).show();
                    } catch (NumberFormatException ignored) {}
                })
                .setNegativeButton(R.string.bpma_cancel, null)
                .show();
    }

    /**
     * Restores the saved extend settings into the fields and inputs. The checkbox listeners are
     * detached while the boxes are set, because each setChecked would otherwise run onCheckChange
     * and overwrite bpmFuncSet from half-restored boxes.
     */
    private void loadExtend() {
        DeviceStorage.ExtendConfig config = deviceStorage.getExtendConfig();
        bpmModelSet = config.modelSet;
        bpmVoltageSet = config.voltageSet;
        bpmTempretureSet = config.tempretureSet;
        bpmFuncSet = config.funcSet;
        bpmCurrentSet = config.currentSet;

        cbSetRemote.setOnCheckedChangeListener(null);
        cbSetNear.setOnCheckedChangeListener(null);
        cbSetBle.setOnCheckedChangeListener(null);
        cbSetLed.setOnCheckedChangeListener(null);
        cbSetDc.setOnCheckedChangeListener(null);
        cbSetSleep.setOnCheckedChangeListener(null);
        cbSetSelf.setOnCheckedChangeListener(null);
        cbSetPh.setOnCheckedChangeListener(null);

        cbSetRemote.setChecked((bpmFuncSet & Constants.REMOTE_MASK) != 0);
        cbSetNear.setChecked((bpmFuncSet & Constants.NEAR_MASK) != 0);
        cbSetBle.setChecked((bpmFuncSet & Constants.BLE_MASK) != 0);
        cbSetLed.setChecked((bpmFuncSet & Constants.LED_MASK) != 0);
        cbSetDc.setChecked((bpmFuncSet & Constants.DCDC_MASK) != 0);
        cbSetSleep.setChecked((bpmFuncSet & Constants.SLEEP_MASK) != 0);
        cbSetSelf.setChecked((bpmFuncSet & Constants.NEAR_BLE_MASK) != 0);
        cbSetPh.setChecked((bpmFuncSet & Constants.PHY_MASK) != 0);

        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> onCheckChange();
        cbSetRemote.setOnCheckedChangeListener(listener);
        cbSetNear.setOnCheckedChangeListener(listener);
        cbSetBle.setOnCheckedChangeListener(listener);
        cbSetLed.setOnCheckedChangeListener(listener);
        cbSetDc.setOnCheckedChangeListener(listener);
        cbSetSleep.setOnCheckedChangeListener(listener);
        cbSetSelf.setOnCheckedChangeListener(listener);
        cbSetPh.setOnCheckedChangeListener(listener);

        etModel.setText(String.valueOf(bpmModelSet));
        etVoltage.setText(String.format("%.1f", bpmVoltageSet));
        etCurrent.setText(String.format("%.1f", bpmCurrentSet));
        etTemp.setText(String.valueOf(bpmTempretureSet));
    }

    /**
     * Rebuilds the mask from scratch, so unchecking a box clears its bit.
     */
    private void onCheckChange() {
        int funcSet = 0;
        if (cbSetRemote.isChecked()) funcSet |= Constants.REMOTE_MASK;
        if (cbSetNear.isChecked()) funcSet |= Constants.NEAR_MASK;
        if (cbSetBle.isChecked()) funcSet |= Constants.BLE_MASK;
        if (cbSetLed.isChecked()) funcSet |= Constants.LED_MASK;
        if (cbSetDc.isChecked()) funcSet |= Constants.DCDC_MASK;
        if (cbSetSleep.isChecked()) funcSet |= Constants.SLEEP_MASK;
        if (cbSetSelf.isChecked()) funcSet |= Constants.NEAR_BLE_MASK;
        if (cbSetPh.isChecked()) funcSet |= Constants.PHY_MASK;
        bpmFuncSet = funcSet;
    }

    /**
     * Validates each field with its own fallback, stores the config, then queues command 94.
     * Fallbacks: model outside 1-7 becomes 1; voltage above VOLTAGE_MAX becomes 12.0, or 12.1 if
     * unparseable; temperature out of range or unparseable becomes 20; unparseable current becomes
     * 0. Layout: model in byte 3, temperature in bytes 6-7, voltage hundredths in bytes 8-9,
     * function mask in byte 10, and current hundredths split across bytes 11 and 14.
     */
    private void confirmExtend() {
        try {
            int m = Integer.parseInt(etModel.getText().toString().trim());
            bpmModelSet = (m > 7 || m < 1) ? 1 : m;
        } catch (NumberFormatException e) { bpmModelSet = 1; }

        try {
            float v = Float.parseFloat(etVoltage.getText().toString().trim());
            bpmVoltageSet = (v > Constants.VOLTAGE_MAX) ? 12.0f : v;
        } catch (NumberFormatException e) { bpmVoltageSet = 12.1f; }

        try { bpmCurrentSet = Float.parseFloat(etCurrent.getText().toString().trim()); }
        catch (NumberFormatException e) { bpmCurrentSet = 0; }

        try {
            int t = Integer.parseInt(etTemp.getText().toString().trim());
            bpmTempretureSet = (t > Constants.TEMPERATURE_MAX || t < Constants.TEMPERATURE_MIN) ? 20 : t;
        } catch (NumberFormatException e) { bpmTempretureSet = 20; }

        DeviceStorage.ExtendConfig config = new DeviceStorage.ExtendConfig();
        config.modelSet = bpmModelSet;
        config.funcSet = bpmFuncSet;
        config.tempretureSet = bpmTempretureSet;
        config.voltageSet = bpmVoltageSet;
        config.currentSet = bpmCurrentSet;
        deviceStorage.setExtendConfig(config);

        byte[] cmd = bpmQueryBuild();
        cmd[2] = 94;
        cmd[3] = (byte) bpmModelSet;
        cmd[4] = 0x10;
        cmd[5] = 0x25;
        cmd[10] = (byte) bpmFuncSet;
        cmd[6] = (byte) Math.floor(bpmTempretureSet / 256.0);
        cmd[7] = (byte) (bpmTempretureSet % 256);
        cmd[8] = (byte) Math.floor(Math.rint(bpmVoltageSet * 100) / 256);
        cmd[9] = (byte) (Math.rint(bpmVoltageSet * 100) % 256);
        cmd[11] = (byte) Math.floor(Math.rint(bpmCurrentSet * 100) / 256);
        cmd[14] = (byte) (Math.rint(bpmCurrentSet * 100) % 256);
        fifoTx.push(cmd, cmd.length);

        Toast.makeText(this, R.string.bpma_save, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only once: the shutdown flag is set before anything else, so callbacks and runnables
     * still queued return early. All posted work is dropped before the link is torn down.
     */
    private void bpmShutdown() {
        if (shutdown) return;
        shutdown = true;
        stopLoopSend();
        handler.removeCallbacksAndMessages(null);
        disconnectDevice();
        // See finish(): drop the stored entry of a device that was never bound.
        if (!handover && currentDevice != null && currentDevice.pin == 0 && deviceAddress != null) {
            android.util.Log.d(TAG, "bpmShutdown: removing unbound device " + deviceAddress);
            deviceStorage.removeDevice(deviceAddress);
        }
        bleConnected = false;
        readyRec = false;
        bpmSending = 0;
        dataTimeoutCount = 0;
    }

    // ================= Helpers =================

    private String formatSeconds(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        return h > 0 ? String.format("%02d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }
}
