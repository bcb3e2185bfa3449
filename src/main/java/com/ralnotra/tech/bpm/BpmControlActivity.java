package com.ralnotra.tech.bpm;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.UUID;

public class BpmControlActivity extends AppCompatActivity {

    private static final String TAG = "BPM";

    private static final byte PROTOCOL_HEAD = (byte) 'A';
    private static final byte PROTOCOL_HEAD2 = (byte) 'T';
    private static final byte PROTOCOL_TAIL = (byte) '#';

    private static final int PROTOCOL_PACKET_LENGTH = 60;
    private static final int DEFAULT_PIN = 9527;

    private TextView stateText;
    private LinearLayout dataCardDual;
    private TextView bpmVoltageDual, bpmVoltageOutDual, bpmCurrentDual, bpmTemperatureDual, bpmSubStateDual;
    private LinearLayout dataCardSingle;
    private TextView bpmVoltageSingle, bpmCurrentSingle, bpmTemperatureSingle, bpmSubStateSingle;
    private LinearLayout dataCardBpm300;
    private TextView bpmVoltageBpm300, bpmTemperatureBpm300, bpmSubStateBpm300;
    private LinearLayout adminExtendSection;
    private CheckBox cbReadonlyRemoter, cbReadonlyNear, cbReadonlyBle, cbReadonlyUnknown4, cbReadonlyUnknown5;
    private CheckBox cbReadonlyMqtt, cbReadonlyVibrate, cbReadonlyPhy;
    private CheckBox cbSetRemoter, cbSetNear, cbSetBle, cbSetUnknown4, cbSetUnknown5, cbSetMqtt, cbSetVibrate, cbSetPhy;
    private EditText etModelSet, etVoltageSet, etCurrentSet, etTempSet;
    private TextView tvCurrentLabel;
    private View btnSaveExtend;
    private View btnOta;
    private LinearLayout iccidInputSection;
    private EditText etIccidInput, etPinInput;
    private View btnConnectIccid;
    private TextView btnConnectIccidText;
    private LinearLayout bpmaFeatureButtons;
    private LinearLayout bpmaUserSettingsSection;
    private LinearLayout motionProximityCheckboxes;
    private View btnMotionDetect, btnProximityDetect, btnRemoteService;
    private TextView tvMotionValue, tvProximityValue, tvRemoteValue;
    private View btnAutoOffVoltage, btnAutoOnVoltage, btnCutoffTime;
    private TextView tvAutoOffVal, tvAutoOnVal, tvCutoffVal;
    private View btnOffVoltage, btnOnVoltage, btnConfirmTime;
    private View btnRenameBpma, btnUserManual;
    private CheckBox cbMotionLock, cbVibrationOn, cbProximityOn, cbProximityOff;
    private LinearLayout bpm15DataSection;
    private TextView voltageText;
    private LinearLayout inputVoltageContainer;  // 输入电压容器（用于更新 weight）
    private TextView voltageOutText, currentText, temperatureText;
    private LinearLayout voltageOutContainer, currentTempContainer;
    private TextView subStateText;
    private TextView voltageLowText, voltageHighText, delayText;
    private TextView bpmPercentText;

    private LinearLayout bpm15ExtendSection;
    private CheckBox cbRemote, cbNear, cbBle, cbLed, cbDcdc, cbSleep;
    private Button btnSaveExtendBpm15;
    private LinearLayout bpm15FeatureButtons;
    private View btnBtFeature, btnRcFeature, btnProximityToggle;
    private TextView tvBtFeature, tvRcFeature, tvProximityToggle;
    private View switchOffButton, switchOnButton;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private DeviceStorage deviceStorage;
    private DeviceStorage.BleDeviceInfo currentDevice;

    private Handler handler;
    private MqttManager mqttManager;

    private FifoBuffer fifoRxBle;
    private FifoBuffer fifoRxMqtt;
    private FifoBuffer fifoTx;

    private String deviceName;
    private String deviceAddress;
    private String pageType = "BPM15";
    private boolean isBpmaPage = false;
    private int handoverDepth;
    private int rxShortFrameStreak;

    private boolean bleConnected = false;

    private boolean deviceSavedInCurrentConnection = false;

    // Set after a PIN is entered in the PIN dialog; cleared when real data arrives.
    private boolean pinAwaitingAck = false;
    private long pinConfirmedAt = 0;
    private boolean otaSessionActive = false;

    private void promptCommandBlocked() {
        if (bleConnected && !readyRec) {
            Toast.makeText(this, R.string.bpma_channel_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mqttConnected && !forceMqtt) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // BLE is enabled but nothing serves the device: off-line. The
                // connect watchdog keeps retrying on its own.
                Toast.makeText(this, R.string.bpma_device_offline_action, Toast.LENGTH_SHORT).show();
                return;
            }
            if (remoteChannelPending()) {
                Toast.makeText(this, R.string.bpma_channel_not_ready, Toast.LENGTH_SHORT).show();
                return;
            }
            // Nothing serves the device and BLE is off: ask the user to enable Bluetooth.
            requestBluetoothEnable(true);
            return;
        }
        Toast.makeText(this, R.string.bpma_channel_not_ready, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the system "turn on Bluetooth" dialog once the BLUETOOTH_CONNECT
     * permission is in hand. No-op while a request is already in flight,
     * while the runtime permission is still missing, or after the user
     * previously declined the dialog.
     */
    private void requestBluetoothEnable(boolean userInitiated) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            btEnableDeniedByUser = false;
            return;
        }
        if (btEnablePending) return;

        if (!BtPermissionHelper.connectGranted(this)) {
            // Permission still missing: show a toast for a tap, or issue the
            // system permission request if none is in flight.
            if (btPermissionDeniedByUser) {
                if (userInitiated) {
                    Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
                }
            } else if (!btPermissionRequestInFlight) {
                btPermissionRequestInFlight = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1001);
            }
            return;
        }

        if (btEnableDeniedByUser) {
            if (userInitiated) {
                Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        try {
            btEnablePending = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BT);
        } catch (Exception e) {
            btEnablePending = false;
            Log.w(TAG, "requestBluetoothEnable failed", e);
            if (userInitiated) {
                Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showUnbindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.bpma_device_pin) + "[" + devicePin + "]");
        builder.setMessage(R.string.bpma_enter_password_to_unbind);
        EditText pinInput = new EditText(this);
        pinInput.setTextColor(0xFFEEEEEE);
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        builder.setView(pinInput);
        builder.setPositiveButton(R.string.bpma_confirm, (d, w) -> {
            String inputPin = pinInput.getText().toString();
            try {
                int pin = Integer.parseInt(inputPin);
                if (pin == 886888) {
                    openOta();
                } else if (pin == devicePin) {
                    sendResetCommand();
                    currentDevice.pin = 0;
                    devicePin = 0;
                    Toast.makeText(this, R.string.bpma_device_unbound, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.error_connect_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.error_connect_failed, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.bpma_cancel, null);
        builder.show();
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.bpma_rename_device));
        EditText nameInput = new EditText(this);
        nameInput.setText(deviceName);
        nameInput.setTextColor(0xFFEEEEEE);
        builder.setView(nameInput);
        builder.setPositiveButton(R.string.bpma_confirm, (d, w) -> {
            String newName = nameInput.getText().toString().trim();
            if (!newName.isEmpty()) {
                if (newName.equals("23886601")) return;
                deviceName = newName;
                currentDevice.localName = newName;
                deviceStorage.addOrUpdateDevice(currentDevice);
                setActionBarTitle(newName);
            }
        });
        builder.setNegativeButton(R.string.bpma_cancel, null);
        builder.show();
    }

    private long lastQueryTime = 0;

    private int bpmSending = 0;
    private long dataIncomingTimeStamp = 0;
    // Transport that delivered the last parsed frame ("ble" or "mqtt").
    private volatile String lastDataChannel = "";
    private boolean readyRec = false;

    private float bpmVoltage = 0.0f;
    private float bpmVoltageLow = 0.0f;
    private float bpmVoltageHigh = 0.0f;
    private int bpmDelay = 0;
    private int bpmState = 0;

    // 60字节协议字段
    private float inaVoltage = 0.0f;
    private float inaCurrent = 0.0f;
    private float outVoltage = 0.0f;
    private float bpmTemperature = 0.0f;
    private String bpmSubState = "";  // 子状态文本
    private String bpmModelName = "";
    private int bpmModel = 1;

    private int packetLength = 16;

    private boolean bpmExtend = false;
    private int bpmFuncValue = 0;
    private boolean bleNearEnabled = false;
    private boolean bpmLEDValue = false;
    private boolean bpmDCDCValue = false;
    private boolean bpmSLEEPValue = false;
    private int bpmFuncm = 0;
    private boolean bpmNearBLEValue = false;

    private boolean bpmSetAdmin = false;
    private boolean adminExtendInitialized = false;
    private boolean adminInputsShown = false;
    private boolean bpmSet = false;
    private int devicePin = 0;

    private boolean bpmRemoterValue = false;  // 遥控开关状态
    private boolean bpmNearValue = false;  // 接近监测开关状态
    private boolean bpmBLEValue = false;  // 蓝牙开关状态
    private boolean bpmMQTTValue = false;  // mqtt开关状态
    private boolean bpmVibrateValue = false;  // 震动开关状态
    private boolean bpmPHYValue = false;  // phy开关状态
    private boolean bpmUnknownValue4 = false;  // 开关4状态
    private boolean bpmUnknownValue5 = false;  // 开关5状态

    private boolean bpmRemoterSet = false;
    private boolean bpmNearSet = false;
    private boolean bpmBLESet = false;
    private boolean bpmMQTTSet = false;
    private boolean bpmVibrateSet = false;
    private boolean bpmPHYSet = false;
    private boolean bpmUnknownSet4 = false;
    private boolean bpmUnknownSet5 = false;

    private boolean bpmVibrateLock = false;  // BPMA: 震动锁车
    private boolean bpmVibrateSwon = false;  // BPMA: 震动点火
    private boolean bpmNearOn = false;  // BPMA: 接近开锁
    private boolean bpmNearOff = false;  // BPMA: 接近锁车
    private int bpmModelSet = 1;  // BPMA: 型号设置值
    private float bpmVoltageSet = 12.1f;  // BPMA: 电压设置值
    private float bpmCurrentSet = 0.0f;  // BPMA: 电流设置值
    private int bpmTempretureSet = 20;  // BPMA: 温度设置值
    private String deviceIccid = "";
    private String engineeringIccid = "";
    private boolean bpm4Gok = false;
    private boolean mqttConnected = false;
    private String bpmMQTTString = "";
    private int queryIntervalMs = 0;
    private int mqttDecTimer = 10;
    private boolean mqttInitiated = false;
    private boolean forceMqtt = false;
    private boolean remoteBlockedByLiveInvalid = false;

    private int mqttRetryCount = 0;
    private static final int MQTT_MAX_RETRY = 3;
    private long mqttCooldownUntil = 0;
    private static final long MQTT_COOLDOWN_MS = 30000;       // 离线较久：30 秒冷却
    private static final long MQTT_COOLDOWN_FAST_MS = 5000;   // 断线<10min：快速重连 5 秒
    private static final long MQTT_STALE_RELINK_MS = 20000; // MQTT 已连但超过 20s 无数据：强制 re-link
    private long mqttDownSinceAt = 0;
    private int lastWatchdogMqttState = 2;
    private long staleLinkSince = 0;
    private long staleRelinkCooldownUntil = 0;
    private static final int MQTT_RETRY_FAST_TICKS = 2;
    private static final int MQTT_RETRY_SLOW_TICKS = 8;

    private long connectStartTime = 0;
    private int dataTimeoutCount = 0;

    private boolean loopSendActive = false;

    // True while the activity is in the foreground (set in onResume, cleared in onPause).
    private boolean uiResumed = false;

    private int bluetoothPromptCount = 0;          // "Bluetooth disabled" toasts shown
    private boolean btEnablePending = false;       // startActivityForResult in flight
    /** User dismissed the system BT-enable dialog. We stop prompting until they explicitly retry. */
    private boolean btEnableDeniedByUser = false;

    private boolean shutdown = false;              // onDestroy fired, suppress all callbacks

    /**
     * When true, {@link #finish()} must not remove an unbound ({@code pin==0}) row from storage.
     * Set when leaving BPMA for {@link Bpm15Activity} because of a hand-over; otherwise
     * {@code finish()} on this page would remove the row by {@code deviceAddress}.
     */
    private boolean handover = false;

    private int reconnectAttempts = 0;
    private long nextReconnectAllowedAt = 0;

    // Earliest time a new reconnect round may start once the round cap is hit.
    private long nextRoundAllowedAt = 0;
    private long bleLinkDownSinceAt = 0;
    private boolean reconnectLimitNotified = false;

    /** Cap the connect handshake at ~5s; after this tick we tear down and back off. */
    private static final long CONNECT_TIMEOUT_MS = 5000;
    private final Runnable connectTimeoutRunnable = this::handleConnectTimeout;

    private long notReadySinceAt = 0;                // ms when the GATT was first seen attached but not ready

    private static final long READY_TIMEOUT_MS = 4000;
    private final Runnable readyTimeoutRunnable = this::handleReadyTimeout;

    private String rxCharacteristicId;
    private String txCharacteristicId;
    private String serviceId;
    /** True while the pre-notify model-name probe read is in flight (see startModelProbe). */
    private boolean modelProbePending = false;
    /** Safety net: if the probe read never answers, the notify handshake runs anyway. */
    private static final long MODEL_PROBE_TIMEOUT_MS = 1200;
    private final Runnable modelProbeTimeoutRunnable = this::onModelProbeTimeout;

    /** How many times the page-swap chain may bounce before it is rejected as a loop. */
    private static final int MAX_HANDOVER_DEPTH = 2;

    private static final int REQUEST_ENABLE_BT = 1002;

    private String bpmVibrateString = "";
    private String bpmNearString = "";

    private int voltageLevelSet = 1;

    private int bpmWorkState = 0;
    private int bpmConnecteState = Constants.STATE_DISCONNECTED;

    private String bpmPercentStr = "";

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (shutdown) return;
            if (gatt != bluetoothGatt) {
                Log.d(TAG, "Ignoring stale callback from superseded connection (status=" + status + ")");
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    new Thread(() -> BleGattRegistry.release(gatt)).start();
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (forceMqtt) {
                    disconnectDevice();
                    return;
                }
                bleConnected = true;
                dataIncomingTimeStamp = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    gatt.setPreferredPhy(
                            BluetoothDevice.PHY_LE_1M_MASK,
                            BluetoothDevice.PHY_LE_1M_MASK,
                            BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only an attached-then-dropped session sets the BLE-link-down anchor. A failed
                // connectGatt never completed the notify handshake, so readyRec stays false and
                // the anchor keeps its previous value.
                boolean wasAttached = readyRec;
                if (wasAttached && bleLinkDownSinceAt == 0) {
                    bleLinkDownSinceAt = System.currentTimeMillis();
                }

                bleConnected = false;
                deviceSavedInCurrentConnection = false;
                readyRec = false;
                stopLoopSend();
                cancelConnectTimeout();
                // Clear field synchronously, then close() the link off the UI thread.
                final BluetoothGatt closing = bluetoothGatt;
                bluetoothGatt = null;
                if (closing != null) {
                    new Thread(() -> BleGattRegistry.release(closing)).start();
                }

                if (mqttManager.isConnected()) {
                    Log.d(TAG, "BLE disconnected, switching to MQTT channel");
                    lastQueryTime = System.currentTimeMillis();
                    queryIntervalMs = 500;
                    bpmSending = 0;
                    startLoopSend();
                }
                // Count toward the reconnect backoff only when BLE did not attach; a link
                // that attached and then dropped does not advance the reconnect budget.
                if (!wasAttached) {
                    reconnectAttempts++;
                    scheduleBackoffDelay();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (gatt != bluetoothGatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleGattConnectionFailure("service discovery failed (status=" + status + ")");
                return;
            }
            BluetoothGattService service = gatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
            if (service == null) {
                handleGattConnectionFailure("target service 0000FFE0-0000-1000-8000-00805F9B34FB not found");
                return;
            }
            cancelConnectTimeout();

            // Read the module's reported model name first; the notify handshake
            // continues from the probe result or its timeout.
            if (startModelProbe(gatt)) return;

            startNotifyHandshake(gatt, service);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // pre-API-33 read callback: no value parameter, read it off the characteristic.
            if (gatt != bluetoothGatt) return;
            onModelProbeRead(characteristic, status, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            if (gatt != bluetoothGatt) return;
            onModelProbeRead(characteristic, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (gatt != bluetoothGatt) return;
            Log.d(TAG, "onDescriptorWrite: status=" + status + ", descriptor=" + descriptor.getUuid());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onDescriptorWrite: notification enabled successfully");
                cancelReadyTimeout();
                readyRec = true;
                bleLinkDownSinceAt = 0;
                cancelConnectTimeout();
                resetReconnectBackoff();

                // 请求高优先级连接参数
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                lastQueryTime = System.currentTimeMillis();
                queryIntervalMs = 500;
                startLoopSend();
            } else {
                Log.e(TAG, "onDescriptorWrite: failed with status=" + status);
                handleGattConnectionFailure("descriptor write failed (status=" + status + ")");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (gatt != bluetoothGatt) return;
            if (forceMqtt) return;
            final byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: received " + (data != null ? data.length : 0) + " bytes");
            if (data != null && data.length > 0) {
                Log.d(TAG, "Data received: " + bytesToHex(data));
                if (readyRec) {
                    rxProcessData(data, false);
                } else {
                    Log.w(TAG, "Data received but readyRec=false");
                }
            }
        }
    };

    /**
     * Model-name probe: read the GA Device Name characteristic (0x2A00 under
     * 0x1800), or the DIS Model Number (0x2A24 under 0x180A) when the first is
     * absent.
     *
     * @return true when the read was issued and the handshake continues from
     *         {@link #onModelProbeRead} / the safety timeout; false to fall
     *         back to {@link #startNotifyHandshake(BluetoothGatt, BluetoothGattService)}.
     */
    private boolean startModelProbe(BluetoothGatt gatt) {
        if (forceMqtt) return false;
        BluetoothGattCharacteristic ch = probeCharacteristic(gatt,
                "00001800-0000-1000-8000-00805F9B34FB", "00002A00-0000-1000-8000-00805F9B34FB");
        if (ch == null) {
            ch = probeCharacteristic(gatt,
                    "0000180A-0000-1000-8000-00805F9B34FB", "00002A24-0000-1000-8000-00805F9B34FB");
        }
        if (ch == null) return false;
        if (!gatt.readCharacteristic(ch)) {
            Log.w(TAG, "model probe read rejected - keeping the saved name");
            return false;
        }
        modelProbePending = true;
        handler.postDelayed(modelProbeTimeoutRunnable, MODEL_PROBE_TIMEOUT_MS);
        return true;
    }

    /** Look up a standard GATT characteristic by service/char UUIDs; null if the service is absent. */
    private BluetoothGattCharacteristic probeCharacteristic(BluetoothGatt gatt,
                                                            String serviceUuid, String charUuid) {
        BluetoothGattService svc = gatt.getService(UUID.fromString(serviceUuid));
        if (svc == null) return null;
        return svc.getCharacteristic(UUID.fromString(charUuid));
    }

    private void onModelProbeRead(BluetoothGattCharacteristic characteristic,
                                  int status, byte[] value) {
        if (!modelProbePending) return; // already resolved or timed out
        if (characteristic == null || characteristic.getUuid() == null) return;
        String uuid = characteristic.getUuid().toString().toUpperCase();
        boolean expected = uuid.equals("00002A00-0000-1000-8000-00805F9B34FB")
                || uuid.equals("00002A24-0000-1000-8000-00805F9B34FB");
        if (!expected) return; // stray read from something else

        modelProbePending = false;
        handler.removeCallbacks(modelProbeTimeoutRunnable);

        String reported = null;
        if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
            reported = new String(value, java.nio.charset.StandardCharsets.UTF_8)
                    .replace("\u0000", "").trim();
        }
        Log.d(TAG, "model probe: status=" + status
                + " reported='" + reported + "' pageModel=" + bpmModelName);

        // A bare model name (no '-' suffix) gets the last four hex digits of
        // the device address appended.
        if (reported != null && Constants.isKnownModelName(reported)
                && reported.indexOf('-', 4) == -1 && deviceAddress != null) {
            String tail = deviceAddress.toUpperCase().replace(":", "");
            if (tail.length() >= 4) {
                reported = reported + "-" + tail.substring(tail.length() - 4);
            }
        }

        if (reported != null && Constants.isKnownModelName(reported)) {
            adoptReportedModel(reported);
            return; // adoptReportedModel starts the notify handshake when the page survives
        }
        // Unknown/empty answer: proceed to the notify handshake.
        startNotifyHandshakeNow();
    }

    private void onModelProbeTimeout() {
        if (!modelProbePending) return;
        modelProbePending = false;
        Log.w(TAG, "model probe got no answer within " + MODEL_PROBE_TIMEOUT_MS + "ms"
                + " - continuing with the saved name");
        if (shutdown) return;
        if (bluetoothGatt != null && !readyRec) startNotifyHandshakeNow();
    }

    /** Runs {@link #startNotifyHandshake(BluetoothGatt, BluetoothGattService)} on the current GATT after the probe. */
    private void startNotifyHandshakeNow() {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) return;
        BluetoothGattService service = gatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
        if (service == null) {
            handleGattConnectionFailure("target service 0000FFE0-0000-1000-8000-00805F9B34FB not found");
            return;
        }
        startNotifyHandshake(gatt, service);
    }

    /**
     * The module reported a real model name via GATT. Persist it for this
     * device. If the page still fits, re-derive the model name and packet
     * length and carry on to the notify handshake; otherwise hand the device
     * over to the right page.
     */
    private void adoptReportedModel(String reported) {
        if (deviceStorage != null && currentDevice != null) {
            currentDevice.name = reported;
            deviceStorage.addOrUpdateDevice(currentDevice);
        }

        if (isBpmaPage && !Constants.isBpmaModel(reported)) {
            // 16/32-byte family on the 60-byte page.
            handOverToBpm15Page(reported);
            return;
        }

        if (!reported.equals(bpmModelName)) {
            bpmModelName = Constants.getModelNameFromDevice(reported);
            deviceName = reported;
            packetLength = Constants.getPacketLength(bpmModelName);
            Log.w(TAG, "device reports " + reported
                    + ", page was built for the saved name - adopting "
                    + bpmModelName + " (packetLength=" + packetLength + ")");
            handler.post(this::updateAllVisibility);
        }
        startNotifyHandshakeNow();
    }

    /**
     * Swap the running page for {@link Bpm15Activity} when the device belongs
     * to the 16/32-byte family: tear down this page's BLE link and launch the
     * target page with an incremented hand-over depth. The hand-over is
     * refused once the depth reaches {@link #MAX_HANDOVER_DEPTH}.
     */
    private void handOverToBpm15Page(String reported) {
        if (handover) return; // already handed over: the other frames left in the buffer start no second page
        if (handoverDepth >= MAX_HANDOVER_DEPTH) {
            Log.e(TAG, "hand-over refused: " + handoverDepth
                    + " hops already (device " + reported + ") - staying on the BPMA page");
            return;
        }
        Log.w(TAG, "model mismatch: device is " + reported + " (16/32-byte family)"
                + " -> handing the device over to Bpm15Activity");
        handover = true; // finish() must spare the row Bpm15Activity now owns
        stopLoopSend();
        shutdown = true; // drop gatt callbacks + watchdog
        disconnectDevice();
        handler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(this, Bpm15Activity.class)
                .putExtra("device_name", reported)
                .putExtra("device_address", deviceAddress)
                .putExtra("page_handover_depth", handoverDepth + 1);
        startActivity(intent);
        finish();
    }

    private final Runnable loopSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (bpmSending == 0) {
                buildQueryFrame();
            }
            if (bpmSending > 0) bpmSending--;
            if (bpmSending == 0 && fifoTx.size() > 0) {
                byte[] buf = new byte[16];
                fifoTx.pop(buf, 16);
                fifoTx.clear();
                boolean bleOk = !forceMqtt && bleConnected
                    && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
                bpmSending = 5;
                if (bleOk) {
                    if (!writeCharacteristic(buf)) {
                        if (mqttManager.isConnected()) {
                            Log.d(TAG, "BLE write failed, falling back to MQTT");
                            sendViaMqtt(buf);
                        }
                    }
                } else if (mqttManager.isConnected()) {
                    Log.d(TAG, "BLE unavailable, sending via MQTT");
                    sendViaMqtt(buf);
                }
            }
            // 100ms 循环间隔
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContextStatic(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpm_control);

        stateText = findViewById(R.id.bpm_state);

        dataCardDual = findViewById(R.id.data_card_bpm15c_a10);
        bpmVoltageDual = findViewById(R.id.bpm_voltage_dual);
        bpmVoltageOutDual = findViewById(R.id.bpm_voltage_out_dual);
        bpmCurrentDual = findViewById(R.id.bpm_current_dual);
        bpmTemperatureDual = findViewById(R.id.bpm_temperature_dual);
        bpmSubStateDual = findViewById(R.id.bpm_sub_state_dual);

        dataCardSingle = findViewById(R.id.data_card_bpm_a20);
        bpmVoltageSingle = findViewById(R.id.bpm_voltage_single);
        bpmCurrentSingle = findViewById(R.id.bpm_current_single);
        bpmTemperatureSingle = findViewById(R.id.bpm_temperature_single);
        bpmSubStateSingle = findViewById(R.id.bpm_sub_state_single);

        dataCardBpm300 = findViewById(R.id.data_card_bpm_300);
        bpmVoltageBpm300 = findViewById(R.id.bpm_voltage_bpm300);
        bpmTemperatureBpm300 = findViewById(R.id.bpm_temperature_bpm300);
        bpmSubStateBpm300 = findViewById(R.id.bpm_sub_state_bpm300);

        adminExtendSection = findViewById(R.id.admin_extend_section);
        cbReadonlyRemoter = findViewById(R.id.cb_readonly_remoter);
        cbReadonlyNear = findViewById(R.id.cb_readonly_near);
        cbReadonlyBle = findViewById(R.id.cb_readonly_ble);
        cbReadonlyUnknown4 = findViewById(R.id.cb_readonly_unknown4);
        cbReadonlyUnknown5 = findViewById(R.id.cb_readonly_unknown5);
        cbReadonlyMqtt = findViewById(R.id.cb_readonly_mqtt);
        cbReadonlyVibrate = findViewById(R.id.cb_readonly_vibrate);
        cbReadonlyPhy = findViewById(R.id.cb_readonly_phy);
        cbSetRemoter = findViewById(R.id.cb_set_remoter);
        cbSetNear = findViewById(R.id.cb_set_near);
        cbSetBle = findViewById(R.id.cb_set_ble);
        cbSetUnknown4 = findViewById(R.id.cb_set_unknown4);
        cbSetUnknown5 = findViewById(R.id.cb_set_unknown5);
        cbSetMqtt = findViewById(R.id.cb_set_mqtt);
        cbSetVibrate = findViewById(R.id.cb_set_vibrate);
        cbSetPhy = findViewById(R.id.cb_set_phy);
        etModelSet = findViewById(R.id.et_model_set);
        etVoltageSet = findViewById(R.id.et_voltage_set);
        etCurrentSet = findViewById(R.id.et_current_set);
        tvCurrentLabel = findViewById(R.id.tv_current_label);
        etTempSet = findViewById(R.id.et_temp_set);
        btnSaveExtend = findViewById(R.id.btn_save_extend);
        btnOta = findViewById(R.id.btn_ota);

        iccidInputSection = findViewById(R.id.iccid_input_section);
        etIccidInput = findViewById(R.id.et_iccid_input);
        btnConnectIccid = findViewById(R.id.btn_connect_iccid);
        btnConnectIccidText = findViewById(R.id.btn_connect_iccid_text);
        etPinInput = findViewById(R.id.et_pin_input);

        bpmaFeatureButtons = findViewById(R.id.bpma_feature_buttons);
        btnMotionDetect = findViewById(R.id.btn_motion_detect);
        btnProximityDetect = findViewById(R.id.btn_proximity_detect);
        btnRemoteService = findViewById(R.id.btn_remote_service);
        tvMotionValue = findViewById(R.id.tv_motion_value);
        tvProximityValue = findViewById(R.id.tv_proximity_value);
        tvRemoteValue = findViewById(R.id.tv_remote_value);

        btnAutoOffVoltage = findViewById(R.id.btn_auto_off_voltage);
        btnAutoOnVoltage = findViewById(R.id.btn_auto_on_voltage);
        btnCutoffTime = findViewById(R.id.btn_cutoff_time);
        tvAutoOffVal = findViewById(R.id.tv_auto_off_val);
        tvAutoOnVal = findViewById(R.id.tv_auto_on_val);
        tvCutoffVal = findViewById(R.id.tv_cutoff_val);

        bpm15DataSection = findViewById(R.id.bpm15_data_section);
        inputVoltageContainer = findViewById(R.id.bpm_input_voltage_container);
        voltageOutContainer = findViewById(R.id.bpm_output_voltage_container);
        currentTempContainer = findViewById(R.id.bpm_current_temp_container);
        voltageText = findViewById(R.id.bpm_voltage);
        voltageOutText = findViewById(R.id.bpm_voltage_out);
        currentText = findViewById(R.id.bpm_current);
        temperatureText = findViewById(R.id.bpm_temperature);
        subStateText = findViewById(R.id.bpm_sub_state);

        bpm15ExtendSection = findViewById(R.id.bpm15_extend_section);
        cbRemote = findViewById(R.id.cb_remote);
        cbNear = findViewById(R.id.cb_near);
        cbBle = findViewById(R.id.cb_ble);
        cbLed = findViewById(R.id.cb_led);
        cbDcdc = findViewById(R.id.cb_dcdc);
        cbSleep = findViewById(R.id.cb_sleep);
        btnSaveExtendBpm15 = findViewById(R.id.btn_save_extend_bpm15);
        bpm15FeatureButtons = findViewById(R.id.bpm15_feature_buttons);
        btnBtFeature = findViewById(R.id.btn_bt_feature);
        btnRcFeature = findViewById(R.id.btn_rc_feature);
        btnProximityToggle = findViewById(R.id.btn_proximity_toggle);
        tvBtFeature = findViewById(R.id.tv_bt_feature);
        tvRcFeature = findViewById(R.id.tv_rc_feature);
        tvProximityToggle = findViewById(R.id.tv_proximity_toggle);
        bpmPercentText = findViewById(R.id.bpm_percent);

        switchOffButton = findViewById(R.id.btn_switch_off);
        switchOnButton = findViewById(R.id.btn_switch_on);

        handler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        deviceName = intent.getStringExtra("device_name");
        deviceAddress = intent.getStringExtra("device_address");
        handoverDepth = intent.getIntExtra("page_handover_depth", 0);
        String receivedPageType = intent.getStringExtra("page_type");
        Log.d(TAG, "onCreate: receivedPageType=" + receivedPageType + ", deviceName=" + deviceName);
        pageType = receivedPageType != null ? receivedPageType : "BPM15";
        isBpmaPage = "BPMA".equals(pageType);
        Log.d(TAG, "onCreate: final pageType=" + pageType + ", isBpmaPage=" + isBpmaPage);

        deviceStorage = DeviceStorage.getInstance(this);
        currentDevice = deviceStorage.findDeviceById(deviceAddress);
        if (currentDevice == null) {
            currentDevice = new DeviceStorage.BleDeviceInfo(deviceAddress, deviceName, deviceName, 0, -100);
        }

        devicePin = currentDevice.pin;
        deviceIccid = currentDevice.iccid != null ? currentDevice.iccid : "";

        bpmModelName = Constants.getModelNameFromDevice(deviceName);
        if (isBpmaPage) {
            packetLength = PROTOCOL_PACKET_LENGTH;
        } else {
            packetLength = Constants.getPacketLength(bpmModelName);
        }

        Log.d(TAG, "onCreate: bpmModelName=" + bpmModelName + ", packetLength=" + packetLength);

        initializeUILayout();
        bpmSetAdmin = deviceStorage.isAdmin();
        loadExtend();
        setActionBarTitle(deviceDisplayName());

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }

        fifoRxBle = new FifoBuffer(1024);
        fifoRxMqtt = new FifoBuffer(1024);
        fifoTx = new FifoBuffer(1024);

        mqttManager = new MqttManager(isDebugBuild());
        mqttManager.setCallbacks(new MqttManager.MqttCallbacks() {
            @Override public void onConnect() {
                Log.d(TAG, "MQTT onConnect");
                mqttConnected = true;
                bpm4Gok = true;
                mqttDecTimer = MQTT_RETRY_SLOW_TICKS;
                mqttDownSinceAt = 0;
                bpmMQTTString = getString(R.string.bpma_linked);
                if (!bleConnected) {
                    fifoTx.clear();
                    byte[] cmd = buildQueryFrameBytes();
                    fifoTx.push(cmd, cmd.length);
                    lastQueryTime = System.currentTimeMillis();
                    queryIntervalMs = 500;
                    startLoopSend();
                }
                runOnUiThread(() -> updateAllVisibility());
            }

            @Override public void onMessage(String topic, byte[] data) {
                Log.d(TAG, "MQTT onMessage topic=" + topic);
                String iccid = mqttIccid();
                if (!iccid.isEmpty() && topic.contains("/up/" + iccid)) {
                    onMqttMessageReceived(data);
                }
            }

            @Override public void onError(String desc) {
                Log.e(TAG, "MQTT onError: " + desc);
                mqttConnected = false;
                bpmMQTTString = getString(R.string.bpma_linking);
                runOnUiThread(() -> updateAllVisibility());
            }

            @Override public void onReconnect() {
                Log.d(TAG, "MQTT onReconnect");
                mqttConnected = false;
                bpmMQTTString = getString(R.string.bpma_linking);
                runOnUiThread(() -> updateAllVisibility());
            }

            @Override public void onOffline() {
                Log.d(TAG, "MQTT onOffline");
                mqttConnected = false;
                bpmMQTTString = getString(R.string.bpma_linking);
                runOnUiThread(() -> updateAllVisibility());
            }

            @Override public void onClose() {
                Log.d(TAG, "MQTT onClose");
                mqttConnected = false;
                runOnUiThread(() -> updateAllVisibility());
            }
        });

        if (deviceIccid != null && !deviceIccid.isEmpty()
                && deviceIccid.length() >= 12
                && !deviceIccid.equals(Constants.INVALID_ICCID)) {
            Log.d(TAG, "onCreate: stored ICCID valid (" + deviceIccid + "), starting MQTT");
            mqttInitiated = true;
            handler.postDelayed(() -> mqttConnect(), Constants.TIMEOUT_MQTT_DELAY);
        }

        connectStartTime = System.currentTimeMillis();
        handler.postDelayed(() -> connectWatchdog(), Constants.TIMEOUT_WATCHDOG_START_DELAY);

        findViewById(R.id.btn_search_device).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        findViewById(R.id.btn_unbind_device).setOnClickListener(v -> {
            showUnbindDialog();
        });

        findViewById(R.id.btn_rename_device).setOnClickListener(v -> {
            showRenameDialog();
        });

        switchOffButton.setOnClickListener(v -> {
            if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
            bpmOff();
        });
        switchOnButton.setOnClickListener(v -> {
            if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
            bpmOn();
        });

        btnSaveExtend.setOnClickListener(v -> confirmExtend());
        btnOta.setOnClickListener(v -> openOta());

        CompoundButton.OnCheckedChangeListener setFuncListener = (buttonView, isChecked) -> {
            int funcm = 0;
            if (cbSetRemoter.isChecked()) funcm |= 0x01;
            if (cbSetNear.isChecked()) funcm |= 0x02;
            if (cbSetBle.isChecked()) funcm |= 0x04;
            if (cbSetUnknown4.isChecked()) funcm |= 0x08;
            if (cbSetUnknown5.isChecked()) funcm |= 0x10;
            if (cbSetMqtt.isChecked()) funcm |= 0x20;
            if (cbSetVibrate.isChecked()) funcm |= 0x40;
            if (cbSetPhy.isChecked()) funcm |= 0x80;
            bpmFuncValue = funcm;
        };
        cbSetRemoter.setOnCheckedChangeListener(setFuncListener);
        cbSetNear.setOnCheckedChangeListener(setFuncListener);
        cbSetBle.setOnCheckedChangeListener(setFuncListener);
        cbSetUnknown4.setOnCheckedChangeListener(setFuncListener);
        cbSetUnknown5.setOnCheckedChangeListener(setFuncListener);
        cbSetMqtt.setOnCheckedChangeListener(setFuncListener);
        cbSetVibrate.setOnCheckedChangeListener(setFuncListener);
        cbSetPhy.setOnCheckedChangeListener(setFuncListener);
        cbSetRemoter.setTag(setFuncListener);

        btnConnectIccid.setOnClickListener(v -> {
            String iccid = etIccidInput.getText().toString().trim();
            if (iccid.length() != 12 && iccid.length() != 20) {
                Toast.makeText(this, "ID长度需为12位或20位", Toast.LENGTH_SHORT).show();
                return;
            }
            if (iccid.equals(Constants.INVALID_ICCID)) {
                Toast.makeText(this, "ICCID无效(全0)，无法远程确认", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isNetworkAvailable()) {
                showNoNetworkDialog();
                return;
            }
            engineeringIccid = iccid;
            String pinStr = etPinInput.getText().toString().trim();
            if (pinStr.length() == 0) {
                devicePin = Constants.ENGINEERING_PIN;
            } else if (pinStr.length() == 4 && !pinStr.equals("0000")) {
                devicePin = Integer.parseInt(pinStr);
            } else {
                Toast.makeText(this, "PIN需为4位数字", Toast.LENGTH_SHORT).show();
                return;
            }
            mqttInitiated = true;
            forceMqtt = true;
            // Drop the BLE link also when a GATT exists without bleConnected
            // (e.g. during a reconnect).
            if (bleConnected || bluetoothGatt != null) {
                disconnectDevice();
            }
            // Full MQTT teardown before reconnecting with the entered ICCID.
            mqttManager.close();
            mqttConnected = false;
            handler.postDelayed(() -> {
                mqttConnect();
                updateAllVisibility();
            }, Constants.TIMEOUT_MQTT_DELAY);
            Toast.makeText(this, R.string.bpma_connecting_mqtt, Toast.LENGTH_SHORT).show();
        });

        etIccidInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.toString().trim().length();
                btnConnectIccidText.setText(len == 12 || len == 20 ? R.string.bpma_connect_id : R.string.bpma_enter_id);
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });

        btnMotionDetect.setOnClickListener(v -> {
            if (!bpmVibrateValue) return;
            showMotionDetectDialog();
        });

        btnProximityDetect.setOnClickListener(v -> {
            if (!bpmNearValue) return;
            showProximityDetectDialog();
        });

        btnRemoteService.setOnClickListener(v -> {
            if (!bpmMQTTValue) return;
            showIccidDialog();
        });

        btnAutoOffVoltage.setOnClickListener(v -> showVoltageLowDialog());
        btnAutoOnVoltage.setOnClickListener(v -> showVoltageHighDialog());
        btnCutoffTime.setOnClickListener(v -> showDelayDialog());

        btnSaveExtendBpm15.setOnClickListener(v -> saveExtendSettingsBpm15());
        btnProximityToggle.setOnClickListener(v -> {
            if (!bleConnected) { return; }
            bleNearEnabled = !bleNearEnabled;
            sendSettingsCommand(bpmVoltageLow, bpmVoltageHigh, bpmDelay, bleNearEnabled ? 1 : 0);
            updateFeatureButtons();
        });

        updateAllVisibility();

        // No stored PIN: device is unbound, ask user to set one (default 9527)
        if (devicePin == 0) {
            showPinRequestDialog();
        }
    }

    private String deviceDisplayName() {
        if (currentDevice != null && currentDevice.localName != null && !currentDevice.localName.isEmpty()) {
            return currentDevice.localName;
        }
        return deviceName == null ? "" : deviceName;
    }

    private void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private void showPinRequestDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.bpma_enter_pin);
        final EditText pinEdit = new EditText(this);
        pinEdit.setTextColor(0xFFEEEEEE);
        pinEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        pinEdit.setHint("出厂默认9527");
        pinEdit.setHintTextColor(0xFFBBBBBB);
        dlgBuilder.setView(pinEdit);
        dlgBuilder.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            String pinStr = pinEdit.getText().toString();
            if (pinStr.length() == 4) {
                try {
                    devicePin = Integer.parseInt(pinStr);
                    deviceSavedInCurrentConnection = false;
                    pinAwaitingAck = true;
                    pinConfirmedAt = System.currentTimeMillis();
                    // No immediate save here: the PIN is persisted once real
                    // device data arrives.
                } catch (NumberFormatException e) {
                    devicePin = DEFAULT_PIN;
                    Toast.makeText(this, R.string.bpma_default_password, Toast.LENGTH_SHORT).show();
                }
            } else {
                devicePin = DEFAULT_PIN;
                Toast.makeText(this, R.string.bpma_default_password, Toast.LENGTH_SHORT).show();
            }
        });
        dlgBuilder.setNegativeButton(R.string.bpma_cancel, (dialog, which) -> {
            devicePin = DEFAULT_PIN;
            Toast.makeText(this, R.string.bpma_default_password, Toast.LENGTH_LONG).show();
        });
        dlgBuilder.show();
    }

    private byte[] buildQueryFrameBytes() {
        byte[] frame = new byte[16];
        frame[0] = PROTOCOL_HEAD;
        frame[1] = PROTOCOL_HEAD2;
        frame[2] = 0x00;
        frame[3] = 0x00;
        frame[4] = 0x00;
        frame[5] = 0x00;
        frame[6] = 0x04;
        frame[7] = (byte)0xC4;
        frame[8] = 0x05;
        frame[9] = 0x46;
        frame[10] = 0x01;
        frame[11] = 0x2C;
        frame[12] = (byte)(devicePin / 256);
        frame[13] = (byte)(devicePin % 256);
        frame[14] = 0x00;
        frame[15] = PROTOCOL_TAIL;
        return frame;
    }

    private void bpmOn() {
        byte[] frame = buildQueryFrameBytes();
        frame[2] = 0x40;
        frame[5] = 0x01;
        fifoTx.push(frame, frame.length);
    }

    private void bpmOff() {
        byte[] frame = buildQueryFrameBytes();
        frame[2] = 0x40;
        frame[5] = 0x00;
        fifoTx.push(frame, frame.length);
    }

    private void sendResetCommand() {
        byte[] frame = buildQueryFrameBytes();
        frame[2] = 0x25;
        fifoTx.push(frame, frame.length);
    }

    private void settingCommandSend(float vl, float vh, int dl) {
        byte[] frame = buildQueryFrameBytes();
        frame[2] = 0x24;
        int vlV = Math.round(vl * 100);
        int vhV = Math.round(vh * 100);
        frame[6] = (byte)(vlV / 256);
        frame[7] = (byte)(vlV % 256);
        frame[8] = (byte)(vhV / 256);
        frame[9] = (byte)(vhV % 256);
        frame[10] = (byte)(dl / 256);
        frame[11] = (byte)(dl % 256);
        fifoTx.push(frame, frame.length);
        Log.d(TAG, "settingCommandSend: vl=" + vl + ", vh=" + vh + ", dl=" + dl);
    }

    private void showVoltageLowDialog() {
        if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_auto_off_voltage_v);
        EditText et = new EditText(this);
        et.setTextColor(0xFFEEEEEE);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setText(String.format("%.1f", bpmVoltageLow));
        b.setView(et);
        b.setMessage(getString(R.string.bpma_auto_off_voltage_hint) + "\n0~" + (voltageLevelSet * 14.5f) + ", " + getString(R.string.bpma_default_value) + ":" + (voltageLevelSet * 12.1f));
        b.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            try {
                float val = Float.parseFloat(et.getText().toString());
                if (val > voltageLevelSet * 14.5f) val = voltageLevelSet * 14.5f;
                if (val > bpmVoltageHigh - voltageLevelSet * 0.5f) {
                    val = bpmVoltageHigh - voltageLevelSet * 0.5f;
                }
                settingCommandSend(val, bpmVoltageHigh, bpmDelay);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.bpma_default_value, Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    private void showVoltageHighDialog() {
        if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_auto_on_voltage_v);
        EditText et = new EditText(this);
        et.setTextColor(0xFFEEEEEE);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setText(String.format("%.1f", bpmVoltageHigh));
        b.setView(et);
        b.setMessage(getString(R.string.bpma_auto_on_voltage_hint) + "\n0~" + (voltageLevelSet * 15.0f) + ", " + getString(R.string.bpma_default_value) + ":" + (voltageLevelSet * 13.5f));
        b.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            try {
                float val = Float.parseFloat(et.getText().toString());
                if (val > voltageLevelSet * 15) val = voltageLevelSet * 15;
                if (val < bpmVoltageLow + voltageLevelSet * 0.5f) {
                    val = bpmVoltageLow + voltageLevelSet * 0.5f;
                }
                settingCommandSend(bpmVoltageLow, val, bpmDelay);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.bpma_default_value, Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    private void showDelayDialog() {
        if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_cutoff_time_s);
        EditText et = new EditText(this);
        et.setTextColor(0xFFEEEEEE);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setText(String.valueOf(bpmDelay));
        b.setView(et);
        b.setMessage(getString(R.string.bpma_cutoff_time_hint) + "\n0~9999, " + getString(R.string.bpma_default_value) + ":300");
        b.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            try {
                int val = Integer.parseInt(et.getText().toString());
                if (val < 0) val = 0;
                if (val > 9999) val = 9999;
                settingCommandSend(bpmVoltageLow, bpmVoltageHigh, val);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.bpma_default_value, Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    private void loadExtend() {
        if (!isBpmaPage) return;
        bpmSetAdmin = deviceStorage.isAdmin();
        DeviceStorage.ExtendConfig cfg = deviceStorage.getExtendConfig();
        if (cfg != null) {
            bpmModelSet = cfg.modelSet;
            bpmVoltageSet = cfg.voltageSet;
            bpmTempretureSet = cfg.tempretureSet;
            bpmCurrentSet = cfg.currentSet;
            bpmFuncValue = cfg.funcSet;
        }
    }

    private void updateAllVisibility() {
        if (isBpmaPage) {
            updateBpmaAdminExtendVisibility();
            updateBpmaFeatureButtonsVisibility();
        }
        updateBpm15ExtendVisibility();
        updateBpm15FeatureButtonsVisibility();
        updateFeatureButtons();
    }

    private void updateBpmaAdminExtendVisibility() {
        if (adminExtendSection == null) return;
        boolean show = isBpmaPage && bpmSetAdmin;
        adminExtendSection.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            cbReadonlyRemoter.setChecked(bpmRemoterValue);
            cbReadonlyNear.setChecked(bpmNearValue);
            cbReadonlyBle.setChecked(bpmBLEValue);
            cbReadonlyUnknown4.setChecked(bpmUnknownValue4);
            cbReadonlyUnknown5.setChecked(bpmUnknownValue5);
            cbReadonlyMqtt.setChecked(bpmMQTTValue);
            cbReadonlyVibrate.setChecked(bpmVibrateValue);
            cbReadonlyPhy.setChecked(bpmPHYValue);
            if (!adminExtendInitialized && bpmFuncValue != 0) {
                adminExtendInitialized = true;
                CompoundButton.OnCheckedChangeListener listener = (CompoundButton.OnCheckedChangeListener) cbSetRemoter.getTag();
                if (listener != null) {
                    cbSetRemoter.setOnCheckedChangeListener(null);
                    cbSetNear.setOnCheckedChangeListener(null);
                    cbSetBle.setOnCheckedChangeListener(null);
                    cbSetUnknown4.setOnCheckedChangeListener(null);
                    cbSetUnknown5.setOnCheckedChangeListener(null);
                    cbSetMqtt.setOnCheckedChangeListener(null);
                    cbSetVibrate.setOnCheckedChangeListener(null);
                    cbSetPhy.setOnCheckedChangeListener(null);
                }
                cbSetRemoter.setChecked((bpmFuncValue & 0x01) != 0);
                cbSetNear.setChecked((bpmFuncValue & 0x02) != 0);
                cbSetBle.setChecked((bpmFuncValue & 0x04) != 0);
                cbSetUnknown4.setChecked((bpmFuncValue & 0x08) != 0);
                cbSetUnknown5.setChecked((bpmFuncValue & 0x10) != 0);
                cbSetMqtt.setChecked((bpmFuncValue & 0x20) != 0);
                cbSetVibrate.setChecked((bpmFuncValue & 0x40) != 0);
                cbSetPhy.setChecked((bpmFuncValue & 0x80) != 0);
                if (listener != null) {
                    cbSetRemoter.setOnCheckedChangeListener(listener);
                    cbSetNear.setOnCheckedChangeListener(listener);
                    cbSetBle.setOnCheckedChangeListener(listener);
                    cbSetUnknown4.setOnCheckedChangeListener(listener);
                    cbSetUnknown5.setOnCheckedChangeListener(listener);
                    cbSetMqtt.setOnCheckedChangeListener(listener);
                    cbSetVibrate.setOnCheckedChangeListener(listener);
                    cbSetPhy.setOnCheckedChangeListener(listener);
                }
            }
            if (!adminInputsShown) {
                adminInputsShown = true;
                etModelSet.setText(String.valueOf(bpmModelSet));
                etVoltageSet.setText(String.format("%.1f", bpmVoltageSet));
                etCurrentSet.setText(String.format("%.1f", bpmCurrentSet));
                etTempSet.setText(String.valueOf(bpmTempretureSet));
            }
        }
    }

    private void updateBpm15ExtendVisibility() {
        if (bpm15ExtendSection == null) return;
        boolean show = !isBpmaPage && bpmSetAdmin && packetLength >= 32;
        bpm15ExtendSection.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            cbRemote.setChecked(bpmRemoterValue);
            cbNear.setChecked(bpmNearValue);
            cbBle.setChecked(bpmBLEValue);
            cbLed.setChecked(bpmLEDValue);
            cbDcdc.setChecked(bpmDCDCValue);
            cbSleep.setChecked(bpmSLEEPValue);
        }
    }

    private void updateBpmaFeatureButtonsVisibility() {
        if (bpmaFeatureButtons == null) return;
        boolean show = isBpmaPage && (bpmVibrateValue || bpmNearValue);
        bpmaFeatureButtons.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            boolean online = bpmConnecteState == Constants.STATE_CONNECTED;
            btnMotionDetect.setEnabled(bpmVibrateValue && online);
            btnMotionDetect.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(online ? R.color.buttonEnabled : R.color.buttonDisabled)));
            tvMotionValue.setText(bpmVibrateValue ? bpmVibrateString : getString(R.string.bpma_none));
            btnProximityDetect.setEnabled(bpmNearValue && online);
            btnProximityDetect.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(online ? R.color.buttonEnabled : R.color.buttonDisabled)));
            tvProximityValue.setText(bpmNearValue ? bpmNearString : getString(R.string.bpma_none));
            btnRemoteService.setEnabled(bpmMQTTValue && online);
            btnRemoteService.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(online ? R.color.buttonEnabled : R.color.buttonDisabled)));
            tvRemoteValue.setText(bpmMQTTValue ? remoteServiceBarText() : getString(R.string.bpma_none));
        }
    }

    /** Text for the BPMA remote-service bar: the MQTT status, or "linking" when none is set. */
    private String remoteServiceBarText() {
        return (bpmMQTTString == null || bpmMQTTString.isEmpty())
                ? getString(R.string.bpma_linking) : bpmMQTTString;
    }

    private void updateBpm15FeatureButtonsVisibility() {
        if (bpm15FeatureButtons == null) return;
        boolean show = !isBpmaPage && bleConnected;
        bpm15FeatureButtons.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void confirmExtend() {
        int funcSet = 0;
        if (cbSetRemoter.isChecked()) funcSet |= 0x01;
        if (cbSetNear.isChecked()) funcSet |= 0x02;
        if (cbSetBle.isChecked()) funcSet |= 0x04;
        if (cbSetUnknown4.isChecked()) funcSet |= 0x08;
        if (cbSetUnknown5.isChecked()) funcSet |= 0x10;
        if (cbSetMqtt.isChecked()) funcSet |= 0x20;
        if (cbSetVibrate.isChecked()) funcSet |= 0x40;
        if (cbSetPhy.isChecked()) funcSet |= 0x80;

        int model;
        int temp;
        float voltage;
        float current;
        try {
            model = etModelSet.getText().toString().isEmpty() ? bpmModelSet : Integer.parseInt(etModelSet.getText().toString().trim());
            temp = etTempSet.getText().toString().isEmpty() ? bpmTempretureSet : Integer.parseInt(etTempSet.getText().toString().trim());
            voltage = etVoltageSet.getText().toString().isEmpty() ? bpmVoltageSet : Float.parseFloat(etVoltageSet.getText().toString().trim());
            current = etCurrentSet.getText().toString().isEmpty() ? bpmCurrentSet : Float.parseFloat(etCurrentSet.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid number format", Toast.LENGTH_SHORT).show();
            return;
        }

        if (model < 1) model = 1;
        if (model > 7) model = 7;
        if (voltage > Constants.VOLTAGE_MAX) voltage = 12.0f;
        if (temp > Constants.TEMPERATURE_MAX) temp = Constants.TEMPERATURE_MAX;
        if (temp < Constants.TEMPERATURE_MIN) temp = Constants.TEMPERATURE_MIN;

        bpmModelSet = model;
        bpmFuncValue = funcSet;
        bpmTempretureSet = temp;
        bpmVoltageSet = voltage;
        bpmCurrentSet = current;

        byte[] frame = buildQueryFrameBytes();
        frame[2] = 0x5E;
        frame[3] = (byte) model;
        frame[4] = 0x10;
        frame[5] = 0x25;
        frame[10] = (byte) funcSet;

        frame[6] = (byte)(temp >> 8);
        frame[7] = (byte)(temp % 256);

        int volt100 = Math.round(voltage * 100);
        frame[8] = (byte)(volt100 / 256);
        frame[9] = (byte)(volt100 % 256);

        int curr100 = Math.round(current * 100);
        frame[11] = (byte)(curr100 / 256);
        frame[14] = (byte)(curr100 % 256);

        fifoTx.push(frame, frame.length);

        DeviceStorage.ExtendConfig cfg = new DeviceStorage.ExtendConfig();
        cfg.modelSet = model;
        cfg.funcSet = funcSet;
        cfg.tempretureSet = temp;
        cfg.voltageSet = voltage;
        cfg.currentSet = current;
        deviceStorage.setExtendConfig(cfg);

        Log.d(TAG, "confirmExtend: model=" + model + ", funcSet=" + String.format("0x%02X", funcSet) + ", temp=" + temp + ", voltage=" + voltage + ", current=" + current);
    }

    private void saveExtend() {
        DeviceStorage.ExtendConfig cfg = new DeviceStorage.ExtendConfig();
        cfg.modelSet = bpmModelSet;
        cfg.funcSet = bpmFuncValue;
        cfg.voltageSet = bpmVoltageSet;
        cfg.tempretureSet = bpmTempretureSet;
        cfg.currentSet = bpmCurrentSet;
        deviceStorage.setExtendConfig(cfg);
    }

    private void saveExtendSettingsBpm15() {
        if (!bleConnected) { promptCommandBlocked(); return; }
        int funcSet = 0;
        if (cbRemote.isChecked()) funcSet |= Constants.REMOTE_MASK;
        if (cbNear.isChecked()) funcSet |= Constants.NEAR_MASK;
        if (cbBle.isChecked()) funcSet |= Constants.BLE_MASK;
        if (cbLed.isChecked()) funcSet |= Constants.LED_MASK;
        if (cbDcdc.isChecked()) funcSet |= Constants.DCDC_MASK;
        if (cbSleep.isChecked()) funcSet |= Constants.SLEEP_MASK;
        byte[] extendFrame = ProtocolParser.buildExtendFrame(devicePin, 0, funcSet, 0, 0.0f, 0.0f);
        fifoTx.push(extendFrame, extendFrame.length);
        Toast.makeText(this, R.string.bpma_connect_for_settings_apply, Toast.LENGTH_SHORT).show();
    }

    private void updateFeatureButtons() {
        if (bpm15FeatureButtons == null) return;
        boolean online = bleConnected;
        if (btnBtFeature != null) {
            String lineText = getString(online ? R.string.bpma_on_line : R.string.bpma_off_line);
            tvBtFeature.setText(getString(R.string.bpma_bt_feature) + "\n" + lineText);
        }
        if (btnRcFeature != null) {
            String lineText = getString(online ? (bpmRemoterValue ? R.string.bpma_on_line : R.string.bpma_off_line) : R.string.bpma_unknown);
            tvRcFeature.setText(getString(R.string.bpma_rc_feature) + "\n" + lineText);
        }
        if (btnProximityToggle != null) {
            String lineText = getString(online ? (bpmNearValue ? R.string.bpma_on_line : R.string.bpma_off_line) : R.string.bpma_unknown);
            tvProximityToggle.setText(getString(R.string.bpma_proximity_detect_btn) + "\n" + lineText);
        }
    }

    private void showMotionDetectDialog() {
        if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_motion_detect_function);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(20, 20, 20, 10);
        CheckBox cbMotionLock = new CheckBox(this);
        cbMotionLock.setText(R.string.bpma_motion_lock_new);
        cbMotionLock.setChecked(bpmVibrateLock);
        container.addView(cbMotionLock);
        CheckBox cbVibrationOn = new CheckBox(this);
        cbVibrationOn.setText(R.string.bpma_vibration_on_new);
        cbVibrationOn.setChecked(bpmVibrateSwon);
        container.addView(cbVibrationOn);
        TextView hint = new TextView(this);
        hint.setText(R.string.bpma_motion_detect_hint);
        hint.setTextSize(14);
        hint.setTextColor(0xFFBBBBBB);
        hint.setPadding(0, 15, 0, 0);
        container.addView(hint);
        b.setView(container);
        b.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            int funcm = 0;
            if (cbMotionLock.isChecked()) funcm |= 0x01;
            if (cbVibrationOn.isChecked()) funcm |= 0x02;
            if (bpmNearOn) funcm |= 0x04;
            if (bpmNearOff) funcm |= 0x08;
            byte[] frame = buildQueryFrameBytes();
            frame[2] = 0x28;
            frame[5] = (byte) funcm;
            fifoTx.push(frame, frame.length);
            Log.d(TAG, "confirmMotionDetectDialog: func=" + String.format("0x%02X", funcm));
        });
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    private void showProximityDetectDialog() {
        if (bpmConnecteState != Constants.STATE_CONNECTED) { promptCommandBlocked(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_proximity_detection);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(20, 20, 20, 10);
        CheckBox cbProximityOn = new CheckBox(this);
        cbProximityOn.setText(R.string.bpma_proximity_turn_on);
        cbProximityOn.setChecked(bpmNearOn);
        container.addView(cbProximityOn);
        CheckBox cbProximityOff = new CheckBox(this);
        cbProximityOff.setText(R.string.bpma_proximity_turn_off);
        cbProximityOff.setChecked(bpmNearOff);
        container.addView(cbProximityOff);
        TextView hint = new TextView(this);
        hint.setText(R.string.bpma_proximity_detection_hint);
        hint.setTextSize(14);
        hint.setTextColor(0xFFBBBBBB);
        hint.setPadding(0, 15, 0, 0);
        container.addView(hint);
        b.setView(container);
        b.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            int funcm = 0;
            if (bpmVibrateLock) funcm |= 0x01;
            if (bpmVibrateSwon) funcm |= 0x02;
            if (cbProximityOn.isChecked()) funcm |= 0x04;
            if (cbProximityOff.isChecked()) funcm |= 0x08;
            byte[] frame = buildQueryFrameBytes();
            frame[2] = 0x28;
            frame[5] = (byte) funcm;
            fifoTx.push(frame, frame.length);
            Log.d(TAG, "confirmProximityDetectDialog: func=" + String.format("0x%02X", funcm));
        });
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    private void showIccidDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_device_iccid);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(20, 20, 20, 10);
        TextView iccidText = new TextView(this);
        String displayIccid = (forceMqtt && !engineeringIccid.isEmpty()) ? engineeringIccid : deviceIccid;
        iccidText.setText(displayIccid.isEmpty() ? "---" : displayIccid);
        iccidText.setTextSize(16);
        iccidText.setPadding(10, 10, 10, 10);
        iccidText.setBackgroundColor(0xFF4A4D51);
        iccidText.setTextColor(0xFFEEEEEE);
        container.addView(iccidText);
        TextView hint = new TextView(this);
        hint.setText(R.string.bpma_iccid_hint);
        hint.setTextSize(14);
        hint.setTextColor(0xFFBBBBBB);
        hint.setPadding(0, 15, 0, 0);
        container.addView(hint);
        b.setView(container);
        b.setPositiveButton(R.string.bpma_confirm, (dialog, which) -> {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("ICCID", displayIccid));
            Toast.makeText(this, "ICCID copied to clipboard", Toast.LENGTH_SHORT).show();
        });
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiResumed = true;
        AppUpdateChecker.checkIfNeeded(this, handler);
        otaSessionActive = false;
        if (bleConnected && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // BLE link is still up: just resume the send loop.
            Log.d(TAG, "onResume: BLE already connected, resuming send loop");
            startLoopSend();
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (bluetoothGatt == null) {
                // Entering the page always gets a fresh connect attempt.
                resetReconnectBackoff();
                connectToDevice();
            }
        } else {
            // Bluetooth unavailable or off.
            bleConnected = false;
            readyRec = false;
        }

        // Without BLE, poll the device over MQTT when it is connected.
        if (!bleConnected && mqttManager.isConnected()) {
            Log.d(TAG, "onResume: BLE unavailable, starting MQTT send loop");
            lastQueryTime = 0;
            queryIntervalMs = 0;
            bpmSending = 0;
            startLoopSend();
        }
    }

    @Override
    public void finish() {
        if (!handover) {
            DeviceStorage.BleDeviceInfo dev = currentDevice;
            if (dev != null && dev.pin == 0 && deviceAddress != null) {
                deviceStorage.removeDevice(deviceAddress);
            }
        }
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiResumed = false;
        // Stop the 100ms send loop while in the background; onResume restarts it.
        stopLoopSend();
    }

    private void openOta() {
        otaSessionActive = true;
        stopLoopSend();
        disconnectDevice();
        if (mqttManager != null) { mqttManager.close(); mqttConnected = false; }
        Intent intent = new Intent(this, OtaActivity.class)
                .putExtra("device_address", deviceAddress)
                .putExtra("device_name", deviceName);
        intent.putExtra("device_pin", devicePin);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissBtPermissionDialog();
        shutdown = true;
        stopLoopSend();
        disconnectDevice();
        if (mqttManager != null) { mqttManager.close(); mqttManager.dispose(); }
        // Remove unbound device entries
        if (!handover && currentDevice != null && currentDevice.pin == 0 && deviceAddress != null) {
            Log.d(TAG, "onDestroy: removing unbound device " + deviceAddress);
            deviceStorage.removeDevice(deviceAddress);
        }
        bpmSending = 0;
        mqttInitiated = false;
        handler.removeCallbacksAndMessages(null);
    }

    private boolean isDebugBuild() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    private void showNoNetworkDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.bpma_no_network_title)
            .setMessage(R.string.bpma_no_network_content)
            .setCancelable(false)
            .setPositiveButton(R.string.bpma_confirm, null)
            .show();
    }

    /**
     * ICCID used for MQTT: the engineer-entered one in a forced-MQTT session,
     * otherwise the stored device ICCID, otherwise the page-local copy.
     */
    private String mqttIccid() {
        if (forceMqtt && !engineeringIccid.isEmpty()) return engineeringIccid;
        if (currentDevice != null && currentDevice.iccid != null
                && !currentDevice.iccid.isEmpty()) return currentDevice.iccid;
        return deviceIccid == null ? "" : deviceIccid;
    }

    private void mqttConnect() {
        if (currentDevice == null) return;
        if (remoteBlockedByLiveInvalid && !forceMqtt) {
            // The device reported an all-zero ICCID (no module): stay off the broker.
            return;
        }
        String iccid = mqttIccid();
        if (iccid == null || iccid.isEmpty() || iccid.equals(Constants.INVALID_ICCID)) {
            bpmMQTTString = "";
            mqttConnected = false;
            return;
        }
        String btName = currentDevice.name != null ? currentDevice.name : deviceName;
        Log.d(TAG, "mqttConnect: iccid=" + iccid + ", name=" + btName);
        mqttManager.connect(iccid, btName);
    }

    private void onMqttMessageReceived(byte[] data) {
        if (bleConnected && !forceMqtt) return;
        if (data == null || data.length == 0) return;
        try {
            String hex = new String(data, "UTF-8").replaceAll("\\s+", "");
            Log.d(TAG, "MQTT RX: hexLen=" + hex.length() + " need=" + (packetLength * 2));
            // Ignore empty or odd-length hex payloads.
            if (hex.length() < 2 || hex.length() % 2 != 0) {
                Log.d(TAG, "MQTT RX ignored (empty or odd hex length): " + hex.length());
                return;
            }
            byte[] parsed = new byte[hex.length() / 2];
            for (int i = 0; i < parsed.length; i++) {
                parsed[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            rxProcessData(parsed, true);
        } catch (Exception e) {
            Log.e(TAG, "MQTT parse error: " + e.getMessage());
        }
    }

    private void sendViaMqtt(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        String hex = sb.toString();
        // If the publish is not answered in time, release the send slot and mark the link as linking.
        mqttManager.startWatchTimer(() -> {
            bpmSending = 0;
            runOnUiThread(() -> {
                bpmMQTTString = getString(R.string.bpma_linking);
                mqttConnected = false;
                updateAllVisibility();
            });
        });
        mqttManager.publish(mqttIccid(), hex);
        mqttManager.resetErrorTimes();
    }

    private void connectWatchdog() {
        if (shutdown) return;
        if (pinAwaitingAck && bleConnected && System.currentTimeMillis() - pinConfirmedAt > Constants.PIN_RESPONSE_TIMEOUT_MS) {
            pinAwaitingAck = false;
            Toast.makeText(this, R.string.bpma_pin_no_response, Toast.LENGTH_SHORT).show();
        }
        if (!forceMqtt && !bleConnected && bluetoothGatt == null) {
            Log.d(TAG, "Watchdog: BLE not connected, trying reconnect...");
            connectToDevice();
        }

        // A GATT that stays attached but unusable (not connected or notify not
        // enabled) for more than 15s is torn down and reconnected.
        if (forceMqtt || bluetoothGatt == null || (bleConnected && readyRec)) {
            notReadySinceAt = 0;
        } else {
            long notReadyNowAt = System.currentTimeMillis();
            if (notReadySinceAt == 0) {
                notReadySinceAt = notReadyNowAt;
            } else if (notReadyNowAt - notReadySinceAt > Constants.TIMEOUT_ATTACHED_NOT_READY) {
                Log.w(TAG, "attached but unusable for " + (notReadyNowAt - notReadySinceAt)
                        + "ms (bleConnected=" + bleConnected + ", readyRec=" + readyRec + ") - forcing reconnect");
                notReadySinceAt = 0;
                dataTimeoutCount = 0;
                reconnectAttempts++;
                scheduleBackoffDelay();
                disconnectDevice();
            }
        }

        int mqttState = mqttManager.getConnectState();
        if (mqttState == Constants.STATE_CONNECTED) {
            mqttDecTimer = MQTT_RETRY_SLOW_TICKS;
            mqttRetryCount = 0;
            mqttCooldownUntil = 0;
            mqttDownSinceAt = 0;
        } else if (mqttState == Constants.STATE_DISCONNECTED) {
            if (lastWatchdogMqttState != Constants.STATE_DISCONNECTED) {
                // Freshly dropped from linked — short grace tick before the first re-attempt.
                mqttDecTimer = MQTT_RETRY_FAST_TICKS;
            }
            if (mqttDownSinceAt == 0) mqttDownSinceAt = System.currentTimeMillis();

            mqttDecTimer--;
            if (mqttDecTimer <= 0) {
                long now = System.currentTimeMillis();

                if (mqttCooldownUntil > 0 && now >= mqttCooldownUntil) {
                    Log.d(TAG, "MQTT cooldown expired, resetting retry count");
                    mqttRetryCount = 0;
                    mqttCooldownUntil = 0;
                }

                String iccid = mqttIccid();
                if (!remoteBlockedByLiveInvalid
                        && mqttRetryCount < MQTT_MAX_RETRY
                        && !iccid.isEmpty()
                        && !iccid.equals(Constants.INVALID_ICCID)) {
                    mqttRetryCount++;
                    Log.d(TAG, "MQTT reconnect attempt (" + mqttRetryCount + "/" + MQTT_MAX_RETRY + ")...");
                    mqttConnect();
                } else if (mqttRetryCount >= MQTT_MAX_RETRY && mqttCooldownUntil == 0) {
                    // Cooldown length depends on how long MQTT has been down.
                    long cooldown = mqttCooldownMs(now);
                    mqttCooldownUntil = now + cooldown;
                    Log.d(TAG, "MQTT retry limit reached, entering " + (cooldown / 1000)
                            + "s cooldown (outage=" + (mqttDownSinceAt > 0
                            ? (now - mqttDownSinceAt) / 1000 : -1) + "s)");
                }
                mqttDecTimer = (mqttRetryCount <= 1) ? MQTT_RETRY_FAST_TICKS : MQTT_RETRY_SLOW_TICKS;
            }
        } else {
            mqttDecTimer = MQTT_RETRY_SLOW_TICKS;
        }
        lastWatchdogMqttState = mqttState;

        long lastDataTime = dataIncomingTimeStamp > 0 ? Math.max(dataIncomingTimeStamp, connectStartTime) : connectStartTime;
        if (lastDataTime > 0 && System.currentTimeMillis() - lastDataTime > Constants.POLLING_DATA_TIMEOUT) {
            Log.d(TAG, "Watchdog: data timeout (age=" + (System.currentTimeMillis() - lastDataTime)
                    + "ms), bleConnected=" + bleConnected
                    + ", pump=" + loopSendActive
                    + ", mqttState=" + mqttState);
            // Stop showing stale data as live.
            bpmSubState = getString(R.string.msg_connecting);
            runOnUiThread(() -> {
                bpmConnecteState = Constants.STATE_CONNECTING;
                stateText.setText(R.string.msg_connecting);
                stateText.setTextColor(getResources().getColor(R.color.white));
                setAllButtonsDisabled();
            });
            if (bleConnected) {
                dataTimeoutCount++;
                if (dataTimeoutCount >= 3) {
                    Log.d(TAG, "3 consecutive data timeouts, forcing disconnect and reconnect");
                    dataTimeoutCount = 0;
                    bleConnected = false;
                    readyRec = false;
                    disconnectDevice();
                }
            }
            String iccid = mqttIccid();
            if (!bleConnected
                    && mqttRetryCount < MQTT_MAX_RETRY
                    && mqttState != Constants.STATE_CONNECTING
                    && !iccid.isEmpty()
                    && !iccid.equals(Constants.INVALID_ICCID)) {
                mqttRetryCount++;
                Log.d(TAG, "Data timeout, MQTT retry (" + mqttRetryCount + "/" + MQTT_MAX_RETRY + ")...");
                mqttConnect();
            }

            // MQTT says connected but no frame has arrived for a while:
            // re-establish the session, at most once per cooldown.
            if (!bleConnected
                    && mqttState == Constants.STATE_CONNECTED
                    && !iccid.isEmpty()
                    && !iccid.equals(Constants.INVALID_ICCID)) {
                long now = System.currentTimeMillis();
                if (staleLinkSince == 0) {
                    staleLinkSince = now;
                } else if (now - staleLinkSince >= MQTT_STALE_RELINK_MS
                        && (staleRelinkCooldownUntil == 0 || now >= staleRelinkCooldownUntil)) {
                    Log.w(TAG, "MQTT linked but silent for " + (now - staleLinkSince)
                            + "ms - forcing a full re-establish");
                    staleLinkSince = now;
                    staleRelinkCooldownUntil = now + MQTT_COOLDOWN_MS; // do not spin on re-link
                    mqttManager.close();
                    mqttConnected = false;
                    mqttConnect();
                }
            }
        } else {
            if (dataTimeoutCount > 0) dataTimeoutCount = 0;
            staleLinkSince = 0;
        }

        ensureQueryPumpRunning("watchdog");
        handler.postDelayed(this::connectWatchdog, Constants.POLLING_WATCHDOG_INTERVAL);
    }

    /**
     * Enable notifications on the RX characteristic (CCCD write, retried once
     * after 300ms) and record the RX/TX characteristic and service UUIDs.
     */
    private void startNotifyHandshake(BluetoothGatt gatt, BluetoothGattService service) {
        BluetoothGattCharacteristic rxChar = service.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));
        if (rxChar == null) {
            handleGattConnectionFailure("RX characteristic not found");
            return;
        }
        gatt.setCharacteristicNotification(rxChar, true);
        BluetoothGattDescriptor descriptor = rxChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            handleGattConnectionFailure("CCCD descriptor not found");
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (gatt.writeDescriptor(descriptor)) {
            armReadyTimeout();
        } else {
            Log.w(TAG, "writeDescriptor(notify) rejected - retrying in 300ms");
            handler.postDelayed(() -> {
                if (shutdown || gatt != bluetoothGatt) return;
                if (gatt.writeDescriptor(descriptor)) {
                    armReadyTimeout();
                } else {
                    handleGattConnectionFailure("writeDescriptor(notify) rejected twice");
                }
            }, 300);
        }

        rxCharacteristicId = rxChar.getUuid().toString();

        BluetoothGattCharacteristic txChar = service.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));
        if (txChar != null) {
            txCharacteristicId = txChar.getUuid().toString();
        }
        serviceId = service.getUuid().toString();
    }

    /**
     * True when MQTT is connected and the last frame came over MQTT within
     * the last 8s.
     */
    private boolean isRemoteDataLive() {
        if (mqttManager == null || !mqttManager.isConnected()) return false;
        if (!"mqtt".equals(lastDataChannel)) return false;
        if (dataIncomingTimeStamp <= 0) return false;
        return System.currentTimeMillis() - dataIncomingTimeStamp <= 8000;
    }

    /**
     * Reconnect-round cooldown: 5s when the BLE link went down within the
     * last 10 min, otherwise 30s.
     */
    private long roundCooldownAfterCap() {
        long now = System.currentTimeMillis();
        if (bleLinkDownSinceAt > 0 && now - bleLinkDownSinceAt <= Constants.RECONNECT_ROUND_COOLDOWN_FAST_WINDOW) {
            return Constants.RECONNECT_ROUND_COOLDOWN_FAST;
        }
        return Constants.RECONNECT_ROUND_COOLDOWN;
    }

    private void connectToDevice() {
        // Forced-MQTT session: no BLE attach.
        if (forceMqtt) return;
        // The OTA page owns the device while it is open.
        if (otaSessionActive) return;

        // After 8 failed attempts, wait a round cooldown before the next round.
        if (reconnectAttempts >= Constants.RECONNECT_MAX_ATTEMPTS) {
            if (!reconnectLimitNotified) {
                reconnectLimitNotified = true;
                Log.w(TAG, "Reconnect round limit reached (" + reconnectAttempts + "), next round after cooldown (silent)");
            }
            long now = System.currentTimeMillis();
            if (nextRoundAllowedAt == 0) {
                long cooldown = roundCooldownAfterCap();
                nextRoundAllowedAt = now + cooldown;
                Log.d(TAG, "Reconnect round cooldown: " + (cooldown / 1000)
                        + "s, outage=" + (bleLinkDownSinceAt > 0 ? (now - bleLinkDownSinceAt) / 1000 : -1) + "s");
                return;
            }
            if (now < nextRoundAllowedAt) return;
            nextRoundAllowedAt = 0;
            reconnectAttempts = 0;
            nextReconnectAllowedAt = 0;
        }

        if (bleConnected) return;
        if (bluetoothGatt != null) return;                  // a GATT exists — do not open a second

        long now = System.currentTimeMillis();
        if (now < nextReconnectAllowedAt) return;           // backoff window active — skip

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // Warn only once until Bluetooth comes back on.
            if (bluetoothPromptCount < 1) {
                Toast.makeText(this, R.string.error_bluetooth_disabled, Toast.LENGTH_SHORT).show();
                bluetoothPromptCount++;
            }
            return;
        }
        bluetoothPromptCount = 0; // BT came back on, rearm prompt

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            Toast.makeText(this, R.string.error_device_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // Android runtime BLUETOOTH_CONNECT (API 31+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // After an explicit denial, explain in-page instead of re-requesting.
            if (btPermissionDeniedByUser) {
                showBtPermissionDialog();
            } else if (!btPermissionRequestInFlight) {
                btPermissionRequestInFlight = true;
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1001);
            }
            return;
        }

        // Close any prior handle for this address before opening a new one.
        BleGattRegistry.closePrevious(deviceAddress);

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        BluetoothGatt newGatt = device.connectGatt(this, false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        if (newGatt == null) {
            Log.e(TAG, "connectGatt returned null - treating as a failed attempt");
            reconnectAttempts++;
            scheduleBackoffDelay();
            return;
        }
        bluetoothGatt = BleGattRegistry.adopt(deviceAddress, newGatt);
        readyRec = false;
        // A connect that never calls back is caught by the connect timeout.
        armConnectTimeout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1001) return;
        btPermissionRequestInFlight = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted: connect shortly, or ask to enable Bluetooth first.
            btPermissionDeniedByUser = false;
            dismissBtPermissionDialog();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                resetReconnectBackoff();
                handler.postDelayed(this::connectToDevice, Constants.TIMEOUT_OPEN_ADAPTER_DELAY);
            } else {
                // BT off -> pop the system enable prompt right away.
                requestBluetoothEnable(true);
            }
        } else {
            // Denied: explain in-page and offer the app settings.
            btPermissionDeniedByUser = true;
            showBtPermissionDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ENABLE_BT) return;
        if (resultCode == RESULT_OK) {
            // User enabled Bluetooth. Poll (up to 20 x 200ms) until the adapter
            // reports enabled, then connect.
            btEnableDeniedByUser = false;
            handler.postDelayed(new Runnable() {
                int ticks = 0;
                @Override public void run() {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        btEnablePending = false;
                        resetReconnectBackoff();
                        handler.postDelayed(() -> connectToDevice(), Constants.TIMEOUT_OPEN_ADAPTER_DELAY);
                        return;
                    }
                    if (++ticks >= 20) {
                        btEnablePending = false;
                        return;
                    }
                    handler.postDelayed(this, 200);
                }
            }, 200);
        } else {
            // User tapped Cancel on the system BT-enable dialog; stop re-prompting.
            btEnablePending = false;
            btEnableDeniedByUser = true;
            Toast.makeText(this, R.string.bpma_sys_bt_off_action, Toast.LENGTH_SHORT).show();
        }
    }

    /** True while a BLUETOOTH_CONNECT permission request awaits its result. */
    private boolean btPermissionRequestInFlight = false;
    /** User denied the permission — do NOT re-issue the system dialog automatically. */
    private boolean btPermissionDeniedByUser = false;
    /** Dialog explaining the denied Bluetooth permission; null when not shown. */
    private AlertDialog btPermissionDialog;

    private void showBtPermissionDialog() {
        if (btPermissionDialog != null && btPermissionDialog.isShowing()) return;
        btPermissionDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.permission_bt_denied_title)
            .setMessage(R.string.permission_bt_denied_message)
            .setPositiveButton(R.string.permission_bt_go_settings, (dlg, which) -> {
                dismissBtPermissionDialog();
                try {
                    Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "openAppSettings failed", e);
                }
            })
            .setNegativeButton(R.string.permission_bt_retry, (dlg, which) -> {
                dismissBtPermissionDialog();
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
        int disabledColor = getResources().getColor(R.color.buttonDisabled);
        android.content.res.ColorStateList disabledTint = android.content.res.ColorStateList.valueOf(disabledColor);

        btnAutoOffVoltage.setBackgroundTintList(disabledTint);
        btnAutoOnVoltage.setBackgroundTintList(disabledTint);
        btnCutoffTime.setBackgroundTintList(disabledTint);
        btnMotionDetect.setBackgroundTintList(disabledTint);
        btnProximityDetect.setBackgroundTintList(disabledTint);
        btnRemoteService.setBackgroundTintList(disabledTint);

        switchOffButton.setBackgroundTintList(disabledTint);
        switchOnButton.setBackgroundTintList(disabledTint);
    }

    private void disconnectDevice() {
        bleConnected = false;
        readyRec = false;
        stopLoopSend();
        cancelConnectTimeout();
        cancelReadyTimeout();
        final BluetoothGatt closing = bluetoothGatt;
        bluetoothGatt = null;
        if (closing != null) {
            BleGattRegistry.release(closing);
        }
        // Keep polling over MQTT if it is still available.
        ensureQueryPumpRunning("ble teardown");
    }

    /** Arms the connect timeout: if the link is not usable within 5s, tear down and back off. */
    private void armConnectTimeout() {
        cancelConnectTimeout();
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
    }

    private void cancelConnectTimeout() {
        handler.removeCallbacks(connectTimeoutRunnable);
    }

    /** Arms the ready timeout after the CCCD write is accepted: if onDescriptorWrite
     *  does not confirm within 4s, the link is torn down and backed off. */
    private void armReadyTimeout() {
        handler.removeCallbacks(readyTimeoutRunnable);
        handler.postDelayed(readyTimeoutRunnable, READY_TIMEOUT_MS);
    }

    private void cancelReadyTimeout() {
        handler.removeCallbacks(readyTimeoutRunnable);
    }

    private void handleReadyTimeout() {
        if (shutdown) return;
        if (bluetoothGatt == null) return;
        if (readyRec) return;  // race: descriptor write confirmation just landed
        Log.w(TAG, "notification enable not confirmed within " + READY_TIMEOUT_MS
                + "ms - tearing down and backing off");
        reconnectAttempts++;
        scheduleBackoffDelay();
        disconnectDevice();
    }

    /** connectGatt handshake did not complete in time — abort it so a fresh one can be started. */
    private void handleConnectTimeout() {
        if (shutdown) return;
        if (forceMqtt || bluetoothGatt == null) return;
        Log.w(TAG, "connectGatt not usable within " + CONNECT_TIMEOUT_MS
                + "ms - tearing down and backing off reconnect");
        reconnectAttempts++;
        scheduleBackoffDelay();
        disconnectDevice();
    }

    /** Delay the next reconnect after a failed attempt: 100ms doubling per attempt, capped at 800ms. */
    private void scheduleBackoffDelay() {
        long delay = Math.min(Constants.TIMEOUT_RECONNECT_DELAY_BASE << Math.min(Math.max(reconnectAttempts - 1, 0), 8), Constants.TIMEOUT_RECONNECT_DELAY_MAX);
        nextReconnectAllowedAt = System.currentTimeMillis() + delay;
        Log.d(TAG, "Backoff: failed attempt=" + reconnectAttempts
                + ", next reconnect in " + delay + "ms");
    }

    /** Link-level failure (service-discovery / descriptor-write errored).
     *  Count it as a failed attempt and arm the backoff timer. */
    private void handleGattConnectionFailure(String reason) {
        if (shutdown) return;
        Log.w(TAG, "BLE connection unusable: " + reason);
        reconnectAttempts++;
        scheduleBackoffDelay();
        disconnectDevice();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString();
    }

    private static final int PENDING_TAIL_MAX = 59;

    /**
     * @param fromMqtt when true, buffer into fifoRxMqtt; when false, buffer
     *                 into fifoRxBle.
     */
    private void rxProcessData(byte[] data, boolean fromMqtt) {
        FifoBuffer rxFifo = fromMqtt ? fifoRxMqtt : fifoRxBle;
        rxFifo.push(data, data.length);
        Log.d(TAG, "rxProcessData: fifoRx size=" + rxFifo.size() + ", packetLength=" + packetLength);
        if (rxFifo.size() < Constants.MIN_RX_FRAME_LENGTH) return;
        // Parse every complete frame currently in the buffer.
        while (rxFifo.size() >= Constants.MIN_RX_FRAME_LENGTH) {
            int windowSize = rxFifo.size();
            byte[] window = new byte[windowSize];
            rxFifo.pop(window, rxFifo.size());

            int frameOffset = -1;
            int consumedLen = 0;
            for (int candidateLen : Constants.frameLengthOrder(packetLength, windowSize)) {
                if (windowSize < candidateLen) continue;
                frameOffset = Constants.findFrameIndex(window, candidateLen);
                if (frameOffset >= 0) { consumedLen = candidateLen; break; }
            }

            // A frame shorter than the expected packet length is only accepted
            // after three consecutive sightings; until then wait for more bytes.
            if (frameOffset >= 0 && consumedLen < packetLength) {
                if (++rxShortFrameStreak < Constants.RX_MISMATCH_CONFIRM_FRAMES) {
                    Log.w(TAG, "short " + consumedLen + "-byte frame candidate " + rxShortFrameStreak
                            + "/" + Constants.RX_MISMATCH_CONFIRM_FRAMES + " while " + packetLength + " bytes are still possible -> waiting");
                    rxFifo.push(window, windowSize);
                    return;
                }
            } else if (frameOffset >= 0) {
                rxShortFrameStreak = 0;
            }
            if (frameOffset >= 0) {
                if (consumedLen != packetLength) {
                    Log.w(TAG, "no " + packetLength + "-byte frame ever matched, adopting "
                            + consumedLen + "-byte frames (advertised model may be stale)");
                    packetLength = consumedLen;
                    rxShortFrameStreak = 0;
                }
                byte[] frame = new byte[consumedLen];
                System.arraycopy(window, frameOffset, frame, 0, consumedLen);
                Log.d(TAG, "Frame found at index " + frameOffset + " len=" + consumedLen + ": " + bytesToHex(frame));
                // Push the tail (if any) back before dispatching the frame.
                int tailCut = frameOffset + consumedLen;
                if (windowSize - tailCut > 0) {
                    byte[] keep = new byte[windowSize - tailCut];
                    System.arraycopy(window, tailCut, keep, 0, keep.length);
                    rxFifo.push(keep, keep.length);
                }
                lastDataChannel = fromMqtt ? "mqtt" : "ble";
                updateData(frame);
                continue;
            }
            // No frame in the buffer: keep only the last bytes, which may hold the start of one.
            int keepLen = Math.min(windowSize, PENDING_TAIL_MAX);
            Log.d(TAG, "No valid frame found in buffer, keeping " + keepLen + " bytes");
            byte[] tail = new byte[keepLen];
            System.arraycopy(window, windowSize - keepLen, tail, 0, tail.length);
            rxFifo.push(tail, tail.length);
            return;
        }
    }

    private void updateData(byte[] data) {
        // A 16/32-byte frame over BLE on the BPMA page means the device belongs
        // to the BPM15 family: hand it over to that page.
        if (isBpmaPage && !forceMqtt && "ble".equals(lastDataChannel)
                && Constants.isBpm15FrameLength(data.length)) {
            Log.w(TAG, data.length + "-byte frame on the BPMA page -> handing the device over to Bpm15Activity");
            handOverToBpm15Page(deviceName);
            return;
        }
        pinAwaitingAck = false;
        dataIncomingTimeStamp = System.currentTimeMillis();

        Log.d(TAG, "updateData: pageType=" + pageType + ", frame length=" + data.length + ", packetLength=" + packetLength);
        if (!isBpmaPage && !bpmSetAdmin && !forceMqtt && currentDevice != null && devicePin != 0
                && bleConnected && !deviceSavedInCurrentConnection) {
            deviceSavedInCurrentConnection = true;
            currentDevice.pin = devicePin;
            deviceStorage.addOrUpdateDevice(currentDevice);
        }

        if (isBpmaPage) {
            if (!Constants.isBpmaFrameLength(data.length)) return; // a 16/32-byte frame (over MQTT) has no 60-byte layout
            updateData60(data, null);
            Log.d(TAG, "updateData (BPMA): voltage=" + bpmVoltage + ", calling updateUI");
            runOnUiThread(this::updateUI);
            return;
        }

        int status = data[2] & 0xFF;
        int loadState = status >>> 3;
        int workState = status & 0x07;

        float vol = ((data[3] & 0xFF) * 256 + (data[4] & 0xFF)) / 100f;

        // Battery percentage between 11.5 V and 12.6 V per unit of the model byte.
        int modelByte = data.length >= 15 ? data[14] & 0xFF : bpmModel;
        int percent = 0;
        String percentStr;
        if (vol > modelByte * 12.6) {
            percentStr = getString(R.string.bpma_batt) + " 100%";
        } else if (vol > modelByte * 11.5) {
            percent = (int) ((vol - modelByte * 11.5) * 100.0 / (modelByte * 12.6 - modelByte * 11.5));
            percentStr = getString(R.string.bpma_batt) + " " + percent + "%";
        } else {
            percentStr = getString(R.string.bpma_low_battery);
        }

        float voltageLockValue = ((data[8] & 0xFF) * 256 + (data[9] & 0xFF)) / 100f;
        String subState;
        int stateColor;
        switch (workState) {
            case 0:
                subState = getString(vol > voltageLockValue ? R.string.bpma_engage_voltage_lock : R.string.bpma_engage_auto);
                stateColor = getResources().getColor(R.color.success);
                break;
            case 1:
                subState = getString(R.string.bpma_disconnected_auto);
                stateColor = getResources().getColor(R.color.error);
                break;
            case 2:
                subState = getString(R.string.bpma_disconnected_manual);
                stateColor = getResources().getColor(R.color.error);
                break;
            case 3: {
                int delayVal = ((data[12] & 0xFF) * 256 + (data[13] & 0xFF)) / 10;
                int h = delayVal / 3600;
                int remH = delayVal % 3600;
                int m = remH / 60;
                int s = delayVal % 60;
                String timeStr = h > 0 ? String.format("%02d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
                subState = getString(R.string.bpma_disconnect_in) + " [" + timeStr + "]";
                stateColor = getResources().getColor(R.color.white);
                break;
            }
            case 4:
            case 5:
                subState = getString(R.string.bpma_disconnected_auto);
                stateColor = getResources().getColor(R.color.error);
                break;
            default:
                subState = getString(R.string.bpma_unknown);
                stateColor = getResources().getColor(R.color.textSecondary);
                break;
        }

        bpmVoltage = vol;
        bpmSubState = subState;
        bpmPercentStr = percentStr;
        bpmConnecteState = Constants.STATE_CONNECTED;

        int funcm = (loadState & Constants.NEAR_MASK) != 0 ? 1 : 0;
        if (funcm == 0 && bpmNearBLEValue) funcm = 1;
        bpmFuncm = funcm;

        Log.d(TAG, "updateData (BPM15): frame.length=" + data.length + ", dispatching to updateData16/32");
        if (data.length == 16) {
            updateData16(data, subState, percentStr, loadState, stateColor);
            Log.d(TAG, "updateData (BPM15-16): after updateData16, bpmVoltage=" + bpmVoltage + ", bpmVoltageLow=" + bpmVoltageLow + ", bpmVoltageHigh=" + bpmVoltageHigh);
        } else if (data.length >= 32) {
            byte[] frame32 = new byte[32];
            System.arraycopy(data, 0, frame32, 0, 32);
            updateData32(frame32, subState, percentStr, loadState, stateColor);
            Log.d(TAG, "updateData (BPM15-32): after updateData32, bpmVoltage=" + bpmVoltage + ", inaCurrent=" + inaCurrent + ", outVoltage=" + outVoltage + ", bpmTemperature=" + bpmTemperature);
        }

        Log.d(TAG, "updateData (BPM15): calling updateUI, pageType=" + pageType);
        runOnUiThread(this::updateUI);
    }

    private String formatSeconds(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Decodes the settings part of a 16-byte BPM15 frame.
     *
     * @param data 16-byte frame
     * @param subState  pre-computed sub-state text
     * @param currentBatteryStr pre-computed battery text
     * @param loadState status bits above the work state (bit 0: remote, bit 1: proximity)
     * @param stateColor pre-computed state text color
     */
    private void updateData16(byte[] data, String subState, String currentBatteryStr, int loadState, int stateColor) {
        bpmVoltageLow = ((data[6] & 0xFF) * 256 + (data[7] & 0xFF)) / 100f;
        bpmVoltageHigh = ((data[8] & 0xFF) * 256 + (data[9] & 0xFF)) / 100f;
        bpmDelay = (data[10] & 0xFF) * 256 + (data[11] & 0xFF);
        bpmModel = data[14] & 0xFF;
        bpmState = data[2] & 0x07;

        bpmRemoterValue = (loadState & Constants.REMOTE_MASK) != 0;
        bpmNearValue = (loadState & Constants.NEAR_MASK) != 0;
    }

    /**
     * Decodes a 32-byte BPM15 frame: settings, signed current, output voltage
     * and temperature, and the extend function flags (valid when byte 30 is 0xAA).
     */
    private void updateData32(byte[] rawData, String subState, String percentString, int loadState, int stateColor) {
        bpmExtend = rawData[30] == (byte)0xAA;
        bpmFuncValue = rawData[29] & 0xFF;
        bleNearEnabled = rawData[27] == 1;
        bpmNearBLEValue = bpmExtend && (rawData[29] & Constants.NEAR_BLE_MASK) != 0;
        bpmPHYValue = bpmExtend && (rawData[29] & Constants.PHY_MASK) != 0;
        int nearLoad = loadState & Constants.NEAR_MASK;

        bpmVoltageLow = ((rawData[6] & 0xFF) * 256 + (rawData[7] & 0xFF)) / 100f;
        bpmVoltageHigh = ((rawData[8] & 0xFF) * 256 + (rawData[9] & 0xFF)) / 100f;
        bpmDelay = (rawData[10] & 0xFF) * 256 + (rawData[11] & 0xFF);
        bpmModel = rawData[14] & 0xFF;
        bpmState = rawData[2] & 0x07;

        int raw = (rawData[17] & 0xFF) * 256 + (rawData[18] & 0xFF);
        if (raw > 32767) raw = raw - 65536;
        inaCurrent = raw / 100f;

        raw = (rawData[19] & 0xFF) * 256 + (rawData[20] & 0xFF);
        if (raw > 32767) raw = raw - 65536;
        outVoltage = raw / 100f;

        raw = (rawData[21] & 0xFF) * 256 + (rawData[22] & 0xFF);
        if (raw > 32767) raw = raw - 65536;
        bpmTemperature = raw;

        bpmRemoterValue = bpmExtend && (rawData[29] & Constants.REMOTE_MASK) != 0;
        bpmNearValue = bpmExtend && (rawData[29] & Constants.NEAR_MASK) != 0;
        bpmBLEValue = bpmExtend && (rawData[29] & Constants.BLE_MASK) != 0;
        bpmLEDValue = bpmExtend && (rawData[29] & Constants.LED_MASK) != 0;
        bpmDCDCValue = bpmExtend && (rawData[29] & Constants.DCDC_MASK) != 0;
        bpmSLEEPValue = bpmExtend && (rawData[29] & Constants.SLEEP_MASK) != 0;
    }

    /** Decodes a 60-byte BPMA frame. */
    private void updateData60(byte[] data, String extra) {
        dataIncomingTimeStamp = System.currentTimeMillis();

        int workState = data[6] & 0xFF;
        int vibrateOn = data[8] & 0xFF;
        float autoOffVoltage = ((data[10] & 0xFF) * 256 + (data[11] & 0xFF)) / 100f;
        float autoOnVoltage = ((data[12] & 0xFF) * 256 + (data[13] & 0xFF)) / 100f;
        int delayVal = (data[14] & 0xFF) * 256 + (data[15] & 0xFF);
        float vcVal = ((data[16] & 0xFF) * 256 + (data[17] & 0xFF)) / 100f;
        float outputVoltage = ((data[18] & 0xFF) * 256 + (data[19] & 0xFF)) / 100f;
        float batteryVoltage = ((data[20] & 0xFF) * 256 + (data[21] & 0xFF)) / 100f;
        int countdown = (data[22] & 0xFF) * 256 + (data[23] & 0xFF);
        byte motionRaw = data[24];
        byte removeOutlet = data[25];
        int rawCurrent = (data[26] & 0xFF) * 256 + (data[27] & 0xFF);
        if (rawCurrent > 32767) rawCurrent = rawCurrent - 65536;
        inaCurrent = rawCurrent / 100f;
        int rawTemperature = (data[28] & 0xFF) * 256 + (data[29] & 0xFF);
        if (rawTemperature > 32767) rawTemperature = rawTemperature - 65536;
        bpmTemperature = rawTemperature;
        byte motionProximityFlags = data[30];

        StringBuilder iccidBuf = new StringBuilder();
        for (int i = 38; i <= 57; i++) {
            if (data[i] == 0 || data[i] == (byte)-1) break;
            iccidBuf.append((char)(data[i] & 0xFF));
        }
        String iccidStr = iccidBuf.toString().trim();
        boolean iccidValid = !iccidStr.isEmpty()
            && iccidStr.length() >= 12
            && !iccidStr.equals(Constants.INVALID_ICCID);
        if (iccidValid && !forceMqtt) {
            remoteBlockedByLiveInvalid = false;
            deviceIccid = iccidStr;
            if (currentDevice != null) {
                currentDevice.iccid = iccidStr;
            }
            if (!mqttInitiated && mqttManager.getConnectState() == Constants.STATE_DISCONNECTED) {
                Log.d(TAG, "检测到有效 ID (" + iccidStr + ")，启动 MQTT...");
                mqttInitiated = true;
                mqttConnect();
            }
        } else if (!iccidValid && !forceMqtt && iccidStr.equals(Constants.INVALID_ICCID)) {
            // All-zero ICCID: no cellular module. Close any open remote session.
            remoteBlockedByLiveInvalid = true;
            if (mqttManager.isConnected() || mqttManager.getConnectState() == Constants.STATE_CONNECTING) {
                Log.d(TAG, "实时 ICCID 全0（无模块），停止远程会话");
                mqttManager.close();
                mqttInitiated = false;
                mqttConnected = false;
                bpmMQTTString = getString(R.string.bpma_linking);
                runOnUiThread(this::updateAllVisibility);
            }
        }
        // Persist the PIN once per BLE session.
        if (!deviceSavedInCurrentConnection && !bpmSetAdmin && !forceMqtt && currentDevice != null
                && devicePin != 0 && bleConnected) {
            deviceSavedInCurrentConnection = true;
            currentDevice.pin = devicePin;
            deviceStorage.addOrUpdateDevice(currentDevice);
        }

        byte funcRaw = data[4];
        int rawFunc = funcRaw & 0xFF;
        voltageLevelSet = data[5] & 0xFF;

        boolean nearEnabled = (funcRaw & 0x02) != 0;
        boolean vibrateEnabled = (funcRaw & 0x40) != 0;
        bpmRemoterValue = (funcRaw & 0x01) != 0;
        bpmNearValue = nearEnabled;
        bpmBLEValue = (funcRaw & 0x04) != 0;
        bpmMQTTValue = (funcRaw & 0x20) != 0;
        bpmVibrateValue = vibrateEnabled;
        bpmPHYValue = (funcRaw & 0x80) != 0;
        bpmExtend = nearEnabled || vibrateEnabled;

        boolean vibrateLock = (motionProximityFlags & 0x01) != 0;
        boolean vibrateSwitchOn = (motionProximityFlags & 0x02) != 0;
        bpmVibrateLock = vibrateLock;
        bpmVibrateSwon = vibrateSwitchOn;
        bpmNearOn = (motionProximityFlags & 0x04) != 0;
        bpmNearOff = (motionProximityFlags & 0x08) != 0;

        if (vibrateLock && vibrateSwitchOn) {
            bpmVibrateString = getString(R.string.bpma_connect_secure);
        } else if (vibrateLock) {
            bpmVibrateString = getString(R.string.bpma_motion_lock);
        } else if (vibrateSwitchOn) {
            bpmVibrateString = getString(R.string.bpma_vibration_on);
        } else {
            bpmVibrateString = getString(R.string.bpma_deactivated);
        }
        boolean proximityActivation = bpmNearOn;
        boolean departureCutOff = bpmNearOff;
        if (proximityActivation && departureCutOff) {
            bpmNearString = getString(R.string.bpma_on_off);
        } else if (proximityActivation) {
            bpmNearString = getString(R.string.bpma_proximity_activation);
        } else if (departureCutOff) {
            bpmNearString = getString(R.string.bpma_departure_cut_off);
        } else {
            bpmNearString = getString(R.string.bpma_deactivated);
        }

        // Transport label shown in front of the battery text.
        boolean bleLink = bleConnected && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !forceMqtt;
        boolean mqttLink = mqttConnected && (bpmMQTTValue || forceMqtt);
        String linkModeLabel = bleLink ? getString(R.string.bpma_ble_mode)
                : (mqttLink ? getString(R.string.bpma_g4_mode) : "");

        double vol = batteryVoltage;
        int remaining;
        if (vol > voltageLevelSet * 12.6) {
            remaining = 100;
            bpmPercentStr = linkModeLabel + " @ " + getString(R.string.bpma_batt) + " 100%";
        } else if (vol > voltageLevelSet * 11.5) {
            double perc = (vol - voltageLevelSet * 11.5) * 100.0 / (voltageLevelSet * 12.6 - voltageLevelSet * 11.5);
            remaining = (int) perc;
            bpmPercentStr = linkModeLabel + " @ " + getString(R.string.bpma_batt) + " " + remaining + "%";
        } else {
            remaining = 0;
            bpmPercentStr = linkModeLabel + " @ " + getString(R.string.bpma_low_battery);
        }

        String bpmSubStateStr;
        int stateColor;
        switch (workState) {
            case 0:
                if (bpmVibrateLock && vibrateOn != 0) {
                    bpmSubStateStr = getString(R.string.bpma_engage_motion_lock);
                } else if (vcVal > autoOnVoltage) {
                    bpmSubStateStr = getString(R.string.bpma_engage_voltage_lock);
                } else {
                    bpmSubStateStr = getString(R.string.bpma_engage_auto);
                }
                stateColor = getResources().getColor(R.color.linkOn);
                break;
            case 1:
                bpmSubStateStr = getString(R.string.bpma_disconnected_auto);
                stateColor = getResources().getColor(R.color.linkOff);
                break;
            case 2:
                bpmSubStateStr = getString(R.string.bpma_disconnected_manual);
                stateColor = getResources().getColor(R.color.linkOff);
                break;
            case 3: {
                String timeStr = formatSeconds(countdown);
                bpmSubStateStr = getString(R.string.bpma_disconnect_in) + " [" + timeStr + "]";
                stateColor = getResources().getColor(R.color.linkDelay);
                break;
            }
            case 4:
            case 5:
                bpmSubStateStr = getString(R.string.bpma_disconnected_auto);
                stateColor = getResources().getColor(R.color.linkOff);
                break;
            default:
                bpmSubStateStr = "";
                stateColor = getResources().getColor(R.color.textSecondary);
                break;
        }

        bpmVoltage = batteryVoltage;
        outVoltage = outputVoltage;
        bpmVoltageLow = autoOffVoltage;
        bpmVoltageHigh = autoOnVoltage;
        bpmDelay = delayVal;
        bpmWorkState = workState;
        bpmSubState = bpmSubStateStr;
        bpmConnecteState = Constants.STATE_CONNECTED;
        bpmMQTTString = bpmMQTTValue ? (mqttConnected ? getString(R.string.bpma_linked) : getString(R.string.bpma_linking)) : "";

        Log.d(TAG, "updateData60: voltage=" + bpmVoltage + ", outV=" + outVoltage + ", current=" + inaCurrent + ", temp=" + bpmTemperature + ", state=" + workState + "→" + bpmSubStateStr + ", funcm=" + String.format("0x%02X", rawFunc) + ", iccid=" + deviceIccid + ", vibrate=" + bpmVibrateString + ", near=" + bpmNearString);
        runOnUiThread(this::updateUI);
    }

    private void updateUI() {
        Log.d(TAG, "updateUI: isBpmaPage=" + isBpmaPage + ", bpmVoltage=" + bpmVoltage + ", outVoltage=" + outVoltage + ", inaCurrent=" + inaCurrent + ", state=" + bpmSubState + ", bpmConnecteState=" + bpmConnecteState);

        boolean modelA20 = bpmModelName.startsWith("BPM-A20") || bpmModelName.startsWith("BPM-15I");

        if (isBpmaPage) {
            bpm15DataSection.setVisibility(View.GONE);

            if (bpmModelName.startsWith("BPM-300")) {
                dataCardDual.setVisibility(View.GONE);
                dataCardSingle.setVisibility(View.GONE);
                dataCardBpm300.setVisibility(View.VISIBLE);
                bpmVoltageBpm300.setText(String.format("%.2f", bpmVoltage));
                bpmTemperatureBpm300.setText(String.format("%.1f", bpmTemperature));
                bpmSubStateBpm300.setText(bpmPercentStr);
            } else if (modelA20) {
                dataCardDual.setVisibility(View.GONE);
                dataCardSingle.setVisibility(View.VISIBLE);
                dataCardBpm300.setVisibility(View.GONE);
                bpmVoltageSingle.setText(String.format("%.2f", bpmVoltage));
                bpmCurrentSingle.setText(String.format("%.2f", inaCurrent));
                bpmTemperatureSingle.setText(String.format("%.1f", bpmTemperature));
                bpmSubStateSingle.setText(bpmPercentStr);
            } else {
                dataCardDual.setVisibility(View.VISIBLE);
                dataCardSingle.setVisibility(View.GONE);
                dataCardBpm300.setVisibility(View.GONE);
                bpmVoltageDual.setText(String.format("%.2f", bpmVoltage));
                bpmVoltageOutDual.setText(String.format("%.2f", outVoltage));
                bpmCurrentDual.setText(String.format("%.2f", inaCurrent));
                bpmTemperatureDual.setText(String.format("%.1f", bpmTemperature));
                bpmSubStateDual.setText(bpmPercentStr);
            }

            if (bpmConnecteState != Constants.STATE_CONNECTED) {
                stateText.setTextColor(getResources().getColor(R.color.white));
            } else {
                int stateColor;
                stateColor = (bpmWorkState == 0) ? getResources().getColor(R.color.linkOn) :
                    ((bpmWorkState == 3) ? getResources().getColor(R.color.linkDelay) : getResources().getColor(R.color.linkOff));
                stateText.setTextColor(stateColor);
            }
            stateText.setText(bpmSubState);

            boolean enableBtn = bpmConnecteState == Constants.STATE_CONNECTED;
            switchOffButton.setEnabled(enableBtn);
            switchOnButton.setEnabled(enableBtn);
            switchOffButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(enableBtn ? R.color.buttonEnabled : R.color.buttonDisabled)));
            switchOnButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(enableBtn ? R.color.buttonEnabled : R.color.buttonDisabled)));
            btnAutoOffVoltage.setEnabled(enableBtn);
            btnAutoOnVoltage.setEnabled(enableBtn);
            btnCutoffTime.setEnabled(enableBtn);
            btnAutoOffVoltage.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(enableBtn ? R.color.buttonEnabled : R.color.buttonDisabled)));
            btnAutoOnVoltage.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(enableBtn ? R.color.buttonEnabled : R.color.buttonDisabled)));
            btnCutoffTime.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(enableBtn ? R.color.buttonEnabled : R.color.buttonDisabled)));
            tvAutoOffVal.setText(String.format("%.1fv", bpmVoltageLow));
            tvAutoOnVal.setText(String.format("%.1fv", bpmVoltageHigh));
            tvCutoffVal.setText(bpmDelay + "s");
        } else {
            dataCardDual.setVisibility(View.GONE);
            dataCardSingle.setVisibility(View.GONE);
            bpm15DataSection.setVisibility(View.VISIBLE);

            voltageText.setText(String.format("%.2f V", bpmVoltage));
            if (voltageLowText != null) voltageLowText.setText(String.format("%.1f V", bpmVoltageLow));
            if (voltageHighText != null) voltageHighText.setText(String.format("%.1f V", bpmVoltageHigh));
            if (delayText != null) delayText.setText(String.format("%ds", bpmDelay));

            boolean isBpm12P = bpmModelName.startsWith("BPM-12P");
            boolean isBpm15H = bpmModelName.startsWith("BPM-15H");
            boolean isBpm15A = bpmModelName.startsWith("BPM-15A");
            LinearLayout.LayoutParams paramVoltage = (LinearLayout.LayoutParams) inputVoltageContainer.getLayoutParams();

            if (packetLength >= 32) {
                voltageOutContainer.setVisibility(View.VISIBLE);
                currentTempContainer.setVisibility(View.VISIBLE);
                paramVoltage.weight = 1.0f;
                inputVoltageContainer.setLayoutParams(paramVoltage);
                voltageOutText.setText(String.format("%.2f V", outVoltage));
                currentText.setText(String.format("%.2f A", inaCurrent));
                temperatureText.setText(String.format("%.1f C", bpmTemperature));
            } else if (isBpm15H) {
                voltageOutContainer.setVisibility(View.GONE);
                currentTempContainer.setVisibility(View.VISIBLE);
                paramVoltage.weight = 2.0f;
                inputVoltageContainer.setLayoutParams(paramVoltage);
            } else if (isBpm15A) {
                voltageOutContainer.setVisibility(View.VISIBLE);
                currentTempContainer.setVisibility(View.VISIBLE);
                paramVoltage.weight = 1.0f;
                inputVoltageContainer.setLayoutParams(paramVoltage);
            } else {
                voltageOutContainer.setVisibility(View.GONE);
                currentTempContainer.setVisibility(View.GONE);
                paramVoltage.weight = 2.0f;
                inputVoltageContainer.setLayoutParams(paramVoltage);
            }

            stateText.setText(bpmSubState);
            int stateColor = getResources().getColor(R.color.textSecondary);
            if (bpmSubState.contains(getString(R.string.bpma_engage_auto)) || bpmSubState.contains(getString(R.string.bpma_engage_voltage_lock))) stateColor = getResources().getColor(R.color.success);
            else if (bpmSubState.contains(getString(R.string.bpma_disconnected_auto)) || bpmSubState.contains(getString(R.string.bpma_disconnected_manual))) stateColor = getResources().getColor(R.color.error);
            else if (bpmSubState.contains(getString(R.string.bpma_disconnect_in))) stateColor = getResources().getColor(R.color.white);
            stateText.setTextColor(stateColor);
            subStateText.setText(bleConnected ? "BLE " + bpmModelName : "");

            boolean enableBtn = bleConnected;
            switchOffButton.setEnabled(enableBtn);
            switchOnButton.setEnabled(enableBtn);

            if (bpmPercentText != null) {
                if (!bpmPercentStr.isEmpty()) {
                    bpmPercentText.setVisibility(View.VISIBLE);
                    bpmPercentText.setText(bpmPercentStr);
                } else {
                    bpmPercentText.setVisibility(View.GONE);
                }
            }
        }

        updateAllVisibility();
    }

    private void initializeUILayout() {
        Log.d(TAG, "initializeUILayout: packetLength=" + packetLength + ", bpmModelName=" + bpmModelName);
        showDataCardForModel();

        boolean isBpm15H = bpmModelName.startsWith("BPM-15H");
        boolean isBpm15A = bpmModelName.startsWith("BPM-15A");
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inputVoltageContainer.getLayoutParams();
        layoutParams.weight = 1.0f;
        inputVoltageContainer.setLayoutParams(layoutParams);

        if (isBpmaPage) return;
        if (packetLength >= 32) {
            voltageOutContainer.setVisibility(View.VISIBLE);
            currentTempContainer.setVisibility(View.VISIBLE);
        } else if (isBpm15H) {
            voltageOutContainer.setVisibility(View.GONE);
            currentTempContainer.setVisibility(View.VISIBLE);
            layoutParams.weight = 2.0f;
            inputVoltageContainer.setLayoutParams(layoutParams);
        } else if (isBpm15A) {
            voltageOutContainer.setVisibility(View.VISIBLE);
            currentTempContainer.setVisibility(View.VISIBLE);
        } else {
            voltageOutContainer.setVisibility(View.GONE);
            currentTempContainer.setVisibility(View.GONE);
            layoutParams.weight = 2.0f;
            inputVoltageContainer.setLayoutParams(layoutParams);
        }
    }

    private void showDataCardForModel() {
        if (isBpmaPage) {
            bpm15DataSection.setVisibility(View.GONE);
            boolean isBPM300 = bpmModelName.startsWith("BPM-300");
            boolean isA20 = bpmModelName.startsWith("BPM-A20") || bpmModelName.startsWith("BPM-15I");

            if (isBPM300) {
                dataCardDual.setVisibility(View.GONE);
                dataCardSingle.setVisibility(View.GONE);
                dataCardBpm300.setVisibility(View.VISIBLE);
            } else if (isA20) {
                dataCardDual.setVisibility(View.GONE);
                dataCardSingle.setVisibility(View.VISIBLE);
                dataCardBpm300.setVisibility(View.GONE);
            } else {
                dataCardDual.setVisibility(View.VISIBLE);
                dataCardSingle.setVisibility(View.GONE);
                dataCardBpm300.setVisibility(View.GONE);
            }
        } else {
            dataCardDual.setVisibility(View.GONE);
            dataCardSingle.setVisibility(View.GONE);
            dataCardBpm300.setVisibility(View.GONE);
            bpm15DataSection.setVisibility(View.VISIBLE);
        }
    }

    private void startLoopSend() {
        handler.removeCallbacks(loopSendRunnable);
        handler.postDelayed(loopSendRunnable, 100);
        loopSendActive = true;
    }

    private void stopLoopSend() {
        handler.removeCallbacks(loopSendRunnable);
        loopSendActive = false;
    }

    /** True when at least one query transport (BLE GATT or MQTT) is usable. */
    private boolean queryTransportAvailable() {
        if (!forceMqtt && bleConnected && bluetoothAdapter != null
                && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return mqttManager != null && mqttManager.isConnected();
    }

    /**
     * Restarts the send loop when it has stopped although a transport is
     * available. startLoopSend() is idempotent, so this is safe to call on
     * every watchdog tick.
     */
    private void ensureQueryPumpRunning(String reason) {
        if (shutdown) return;
        // OTA owns the radio now.
        if (otaSessionActive) return;
        // Page in the background.
        if (!uiResumed) return;
        if (loopSendActive) return;
        if (!queryTransportAvailable()) return;
        Log.w(TAG, "Query pump stopped with a live transport (" + reason + ") - restarting");
        bpmSending = 0; // a stale "busy" flag from the dropped round must not wedge us
        lastQueryTime = 0;
        queryIntervalMs = 500;
        startLoopSend();
    }

    /** Queue an on/off control frame. */
    private void sendControlCommand(boolean on) {
        byte[] frame = ProtocolParser.buildControlFrame(devicePin, on);
        fifoTx.push(frame, frame.length);
    }

    private void sendSettingsCommand(float vl, float vh, int delay, int bleNearEnable) {
        byte[] frame = ProtocolParser.buildSettingsFrame(devicePin, vl, vh, delay, bleNearEnable);
        fifoTx.push(frame, frame.length);
        Log.d(TAG, "sendSettingsCommand: vl=" + vl + ", vh=" + vh + ", delay=" + delay + ", bleNear=" + bleNearEnable);
    }

    private void buildQueryFrame() {
        // Queue a fresh query only when nothing is pending and a transport is available.
        boolean bleOk = !forceMqtt && bleConnected && bluetoothAdapter != null
                && bluetoothAdapter.isEnabled();
        if (fifoTx.size() != 0 || (!bleOk && !mqttManager.isConnected())) return;
        long now = System.currentTimeMillis();
        if (now <= lastQueryTime + queryIntervalMs) return;
        fifoTx.clear();
        byte[] cmd = buildQueryFrameBytes();
        fifoTx.push(cmd, cmd.length);
        if (bpmWorkState != 3) {
            queryIntervalMs = 500 + (int)(Math.random() * 500);
        } else queryIntervalMs = Constants.POLLING_DISCONNECT_STATE_QUERY;
        lastQueryTime = now;
    }

    private byte[] buildBpmQuery() {
        return ProtocolParser.buildQueryFrame(devicePin);
    }

    private boolean writeCharacteristic(byte[] value) {
        if (!BtPermissionHelper.connectGranted(this)) {
            Log.w(TAG, "writeCharacteristic: no BLUETOOTH_CONNECT permission");
            return false;
        }
        if (bluetoothGatt == null || txCharacteristicId == null || serviceId == null) {
            Log.w(TAG, "writeCharacteristic: gatt or uuids null");
            return false;
        }
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceId));
        if (service != null) {
            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(txCharacteristicId));
            if (chara != null) {
                chara.setValue(value);
                boolean ok = bluetoothGatt.writeCharacteristic(chara);
                Log.d(TAG, "writeCharacteristic: write success=" + ok);
                return ok;
            } else Log.w(TAG, "writeCharacteristic: characteristic null for txId=" + txCharacteristicId);
        } else Log.w(TAG, "writeCharacteristic: service null for svcId=" + serviceId);
        return false;
    }

    /** MQTT retry cooldown: 5s when MQTT went down within the last 10 min, otherwise 30s. */
    private long mqttCooldownMs(long now) {
        if (mqttDownSinceAt > 0 && now - mqttDownSinceAt <= 600_000L) {
            return MQTT_COOLDOWN_FAST_MS;
        }
        return MQTT_COOLDOWN_MS;
    }

    private boolean remoteChannelPending() {
        return mqttInitiated && !forceMqtt;
    }

    private void resetReconnectBackoff() {
        reconnectAttempts = 0;
        nextReconnectAllowedAt = 0;
        nextRoundAllowedAt = 0;
        reconnectLimitNotified = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
