/*
 * Runs a BLE firmware-upgrade wizard. It scans for devices advertising BPM- or APS- names and
 * writes a jump frame to the chosen device's BPM service. It then reaches the IAP peripheral by
 * scanning for an UPGRADE name or the fixed MAC, or by connecting to that MAC directly, and
 * enables notifications on FEE1 and negotiates the MTU. Firmware comes either from a JSON list
 * fetched over HTTP or from a local Intel HEX file, and is flattened into fwBuffer with its lowest
 * flash address in fwMinAddr. startUpgrade accepts work only after onMtuChanged has set iapReady.
 * It then runs range and time checks, an optional 0x84 info check, erase, program, verify and an
 * end command on a single-thread executor. UI updates and timers go through a main-looper Handler,
 * while GATT callbacks and the worker thread meet through volatile flags and the writeLock and
 * responseLock monitors.
 */
package com.ralnotra.tech.bpm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint's missing-permission warning is silenced for the whole class; the runtime checks live in
 * checkScanPerm, checkConnPerm, missingScanPermissions and doEnterIap.
 */
@SuppressLint("MissingPermission")
public class OtaActivity extends AppCompatActivity {

    private static final String TAG = "OTA";

    // ===== 固件接口 =====
    private static final String FIRMWARE_URL = "https://firmware-server.example/wp-uploads/HEX/list-firmware.php";

    // ===== IAP 配置 =====
    private static final int IAP_LEN = 20;
    /** IAP 地址以 16 字节为单位 */
    private static final int ADDRESS_BASE = 16;
    /**
     * Lowest flash address a firmware image may start at; startUpgrade rejects an fwMinAddr below
     * it before anything is erased.
     */
    private static final int IMAGE_A_START = 0x1000;

    // ===== IAP Service / Characteristic UUID =====
    private static final String OTA_SERVICE_UUID = "0000FEE0-0000-1000-8000-00805F9B34FB";
    /**
     * The one IAP characteristic used for command writes, status reads and notifications.
     */
    private static final String OTA_CHAR_UUID    = "0000FEE1-0000-1000-8000-00805F9B34FB";

    // ===== BPM 配置 =====
    private static final String BPM_SERVICE_UUID = "0000FFE0-0000-1000-8000-00805F9B34FB";
    /**
     * Characteristic on the normal-mode service that receives the jump frame built in
     * onServicesDiscovered.
     */
    private static final String BPM_TX_UUID     = "0000FFE1-0000-1000-8000-00805F9B34FB";

    // ===== 请求码 =====
    private static final int REQUEST_SCAN_PERM = 1002;
    /**
     * Both permission request codes are handled the same way in onRequestPermissionsResult; any
     * other code is ignored there.
     */
    private static final int REQUEST_CONNECT_PERM = 1001;
    /** 启用蓝牙(ACTION_REQUEST_ENABLE)返回码 */
    private static final int REQUEST_ENABLE_BT = 1003;

    /** IAP（UPGRADE）设备固定 MAC，扫描无结果时直连 */
    private static final String IAP_MAC = "84:C2:E4:03:02:02";
    /** Image B 起始地址 0x3B000，固件不得越过 */
    private static final int IMAGE_B_START = 241664;
    /**
     * Requested in the IAP onServicesDiscovered; the value granted in onMtuChanged sets dataLen =
     * mtu - 3, which in turn sizes each program packet.
     */
    private static final int MTU_TARGET = 247;

    // ===== Commands =====
    private static final byte CMD_PROGRAM = (byte) 0x80;  // 编程命令
    private static final byte CMD_ERASE = (byte) 0x81;    // 擦除命令
    private static final byte CMD_VERIFY = (byte) 0x82;   // 校验命令
    private static final byte CMD_INFO = (byte) 0x84;     // 信息查询命令
    /**
     * Sent with second byte 0x12 when leaving IAP mode, when pressing back with an IAP session
     * open, and after a successful verify.
     */
    private static final byte CMD_END = (byte) 0x83;      // 结束命令

    // ===== IAP 信息查询（0x84）期望值 =====
    private static final int IAP_INFO_EXPECT_FLAG = 0x02;
    /**
     * Compared field by field with the 0x84 reply in startUpgrade; any single mismatch aborts
     * before the erase.
     */
    private static final int IAP_INFO_EXPECT_CHIP = 0x83;
    private static final int IAP_INFO_EXPECT_BLOCK = 0x1000;
    /**
     * The imgB field of the 0x84 reply must equal the same boundary that the range check uses.
     */
    private static final int IAP_INFO_EXPECT_IMG_B = IMAGE_B_START; // 241664

    // ===== 编程时长预估 =====
    private static final long PROGRAM_MS_PER_PACKET = 20;
    /**
     * Worked example: at MTU 23, dataLen is 20 and the chunk is 16 bytes, so a 200000-byte image
     * needs 12500 packets, giving 12500*2*20+8000 = 508000 ms, which exceeds this budget and
     * aborts before the erase.
     */
    private static final long PROGRAM_BUDGET_MS = 150_000;

    /** 写回调等待上限（ms） */
    private static final long WRITE_CALLBACK_TIMEOUT_MS = 2000;

    /**
     * Null when the device has no Bluetooth adapter; every scan and connect path checks it first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched again in scanDevices and scanIap, because the adapter can return null here while
     * Bluetooth is off.
     */
    private BluetoothLeScanner bleScanner;
    /**
     * Holds whichever link is current, BPM or IAP. disconnectGatt nulls it before release, and the
     * callbacks compare gatt identity before clearing it, so a late callback cannot wipe a newer
     * connection.
     */
    private BluetoothGatt bluetoothGatt;

    // UI
    private TextView infoTitle;
    private TextView infoStatus;
    private TextView wizStep1, wizStep2, wizStep3, wizStep4;
    private TextView stepText;
    private TextView progressText;
    private TextView logText;
    private TextView fwNameText;
    private View progressCard;
    private View logCard;
    private View firmwareInfo;
    private View actionsLayout;
    private ListView deviceList;
    private View btnScan;
    private View btnEnterIap;
    /**
     * Label inside btnEnterIap, set directly; the other buttons change text through setButtonText
     * on their first child.
     */
    private TextView btnEnterIapText;
    private View btnGetFirmware;
    private View btnLocalHex;
    private View step3Row;
    private View btnStartUpgrade;
    private View btnBack;

    // 扫描到的设备列表（仅 BPM-/APS-）
    private final List<String> deviceNames = new ArrayList<>();
    /**
     * Index-aligned with deviceNames and deviceLiveNames, and all three change only under
     * scanLock. The list click handler reads position pos from here, so the order must match the
     * adapter.
     */
    private final List<BluetoothDevice> scannedDevices = new ArrayList<>();
    /** 与 deviceNames 对齐的广播名(可能为空) */
    private final List<String> deviceLiveNames = new ArrayList<>();
    /**
     * Backed by deviceNames itself, so changes to that list show only after notifyDataSetChanged
     * is posted to the main thread.
     */
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Main-looper handler; it must exist before any setStatus or updateWizard call, because those
     * post through it.
     */
    private Handler handler;

    // 状态标志
    private volatile boolean scanning;

    // 选中设备
    private String selDeviceId;      // MAC 地址
    /**
     * Advertised name (falling back to the cached name) of the chosen device; returnToDevicePage
     * routes on its prefix.
     */
    private String selDeviceName;    // 设备名称
    /** 当前设备名前 7 位，固件列表按此过滤 */
    private String modelPrefix;
    /** 设备 PIN（intent 传入或用户输入） */
    private int devicePin;
    /**
     * Once set, further permission requests show the settings dialog instead of the system prompt,
     * until a grant arrives or the user presses retry.
     */
    private boolean permissionDeniedByUser;

    // IAP 过程标志
    private volatile boolean iapReady;
    /**
     * Blocks the back button and a second startUpgrade while the executor job runs; reset on
     * success, on failure and in cleanup.
     */
    private volatile boolean upgrading;
    /**
     * Polled by the program and verify loops so they can end early.
     */
    private volatile boolean stopFlag;
    /**
     * Single slot: a newer request replaces an older one. runPendingBtAction clears it before
     * running, so each stored action runs at most once.
     */
    private Runnable pendingBtAction;
    /** 跳转指令累计写入次数（1 为首发） */
    private volatile int iapJumpWrites;
    /** IAP 读响应同步锁 */
    private final Object responseLock = new Object();

    // onCharacteristicRead 返回的 IAP 响应
    private byte[] lastIapResponse;

    // IAP 写入回调同步锁
    private final Object writeLock = new Object();

    // 固件缓冲
    private byte[] fwBuffer;

    // 保护扫描结果列表
    private final Object scanLock = new Object();

    // 单线程池（串行化所有异步任务）
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /** UI 日志缓冲（最多 500 条） */
    private final List<String> logBuffer = new ArrayList<>();

    // 本地 HEX 文件选择器
    private ActivityResultLauncher<String[]> localHexPicker;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by whatever LanguageHelper.wrapContextStatic returns,
        // before the activity first resolves resources.
        super.attachBaseContext(LanguageHelper.wrapContextStatic(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.ota_title);

        // Created before anything below that posts UI work, such as updateWizard, setStatus and
        // addLog.
        handler = new Handler(Looper.getMainLooper());

        // 本地 HEX：系统文件选择器
        localHexPicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> { if (uri != null) loadLocalHex(uri); });

        // 初始化 UI
        infoTitle = findViewById(R.id.ota_info_title);
        infoStatus = findViewById(R.id.ota_info_status);
        wizStep1 = findViewById(R.id.wiz_step1);
        wizStep2 = findViewById(R.id.wiz_step2);
        wizStep3 = findViewById(R.id.wiz_step3);
        wizStep4 = findViewById(R.id.wiz_step4);
        stepText = findViewById(R.id.ota_step);
        progressText = findViewById(R.id.ota_progress);
        logText = findViewById(R.id.ota_log);
        fwNameText = findViewById(R.id.ota_fw_name);
        progressCard = findViewById(R.id.ota_progress_card);
        logCard = findViewById(R.id.ota_log_card);
        firmwareInfo = findViewById(R.id.ota_firmware_info);
        actionsLayout = findViewById(R.id.ota_actions);
        deviceList = findViewById(R.id.ota_device_list);
        btnScan = findViewById(R.id.btn_scan);
        btnEnterIap = findViewById(R.id.btn_enter_iap);
        btnEnterIapText = findViewById(R.id.btn_enter_iap_text);
        btnGetFirmware = findViewById(R.id.btn_get_firmware);
        btnLocalHex = findViewById(R.id.btn_local_hex);
        step3Row = findViewById(R.id.step3_row);
        btnStartUpgrade = findViewById(R.id.btn_start_upgrade);
        btnBack = findViewById(R.id.btn_back);

        // The back button starts tinted as enabled; the other buttons get their tints as the
        // wizard advances.
        btnBack.setBackgroundTintList(csl(R.color.buttonEnabled));
        updateWizard(1);

        // 设备列表 Adapter
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, deviceNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 yields a TextView; it is restyled on every call because
                // convertView may be a recycled row.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setPadding(16, 14, 16, 14);
                tv.setTextSize(14);
                tv.setTextColor(0xFF35373A);
                tv.setBackgroundColor(0xFFFFFFFF);
                return tv;
            }
        };
        deviceList.setAdapter(deviceAdapter);

        // 蓝牙适配器与 intent 传入的设备参数
        BluetoothManager btMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btMgr != null) bluetoothAdapter = btMgr.getAdapter();
        // Stays null if there is no adapter; scanDevices and scanIap fetch it again before
        // scanning.
        bleScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        Intent intent = getIntent();
        String intentAddr = intent.getStringExtra("device_address");
        // When the caller supplies an address, step 1 counts as done and the PIN defaults to 0 if
        // the extra is absent.
        if (intentAddr != null && !intentAddr.isEmpty()) {
            selDeviceId = intentAddr;
            selDeviceName = intent.getStringExtra("device_name");
            devicePin = intent.getIntExtra("device_pin", 0);
            // Model prefix is the first seven characters, for example "ABCDEFGHIJ" gives
            // "ABCDEFG"; shorter names are kept whole, and a null name gives "", which makes
            // checkUpdate list every firmware.
            modelPrefix = selDeviceName != null ? selDeviceName.substring(0, Math.min(7, selDeviceName.length())) : "";
            infoTitle.setText(modelPrefix);
            setStatus("已选择 " + selDeviceName);
            markStepDone(1);
        } else {
            infoTitle.setText("OTA 固件升级");
        }

        addLog("OTA 就绪");

        // 预置本地固件：外部文件目录下的 ota_local.hex
        File preset = autoLocalHexFile();
        // An ota_local.hex already placed in the app's external files directory is parsed at
        // startup, so the firmware can be ready before the user picks one.
        if (preset != null && preset.isFile()) {
            addLog("预置本地固件: " + preset.getName() + " (" + preset.length() + "B)");
            loadLocalHexPath(preset.getAbsolutePath());
        }

        // 按钮点击
        btnScan.setOnClickListener(v -> { if (!scanning && !iapReady) scanDevices(); });
        btnEnterIap.setOnClickListener(v -> {
            // One button toggles the mode: exit while ready, enter when idle, and nothing while an
            // enter attempt is in progress.
            if (iapReady) exitIapMode();
            else if (!enteringIap) enterIapMode();
        });
        btnGetFirmware.setOnClickListener(v -> checkUpdate());
        btnLocalHex.setOnClickListener(v -> pickLocalHex());
        btnStartUpgrade.setOnClickListener(v -> startUpgrade());
        btnBack.setOnClickListener(v -> {
            // Back is ignored during an upgrade so the activity cannot finish mid-flash.
            if (upgrading) return;
            // The first press only closes an open device list and returns to the action buttons.
            if (deviceList.getVisibility() == View.VISIBLE) {
                deviceList.setVisibility(View.GONE);
                actionsLayout.setVisibility(View.VISIBLE);
                setStatus("点击「进入升级模式」开始");
            } else {
                // The end command goes out while the link still exists; cleanup right after
                // releases the GATT.
                if (iapReady || otaChar != null) {
                    byte[] reset = new byte[IAP_LEN];
                    reset[0] = CMD_END;
                    reset[1] = 0x12;
                    writeIap(reset);
                }
                cleanup();
                finish();
            }
        });
        // Choosing a row stops the scan and removes its timeout, so the timeout runnable cannot
        // later report "no device" over the selection.
        deviceList.setOnItemClickListener((parent, view, pos, id) -> {
            stopScan();
            scanning = false;
            if (scanTimeoutRunnable != null) handler.removeCallbacks(scanTimeoutRunnable);
            setButtonText(btnScan, "扫描设备");
            btnScan.setEnabled(true);
            String clickedName;
            BluetoothDevice clickedDev;
            String liveName;
            synchronized (scanLock) {
                // pos indexes the scanLock lists, which share the adapter's order.
                clickedDev = scannedDevices.get(pos);
                liveName = pos < deviceLiveNames.size() ? deviceLiveNames.get(pos) : null;
            }
            selDeviceId = clickedDev.getAddress();
            // An empty stored advertised name falls back to the cached device name, which may be
            // null; modelPrefix then becomes "".
            clickedName = (liveName == null || liveName.isEmpty()) ? clickedDev.getName() : liveName;
            selDeviceName = clickedName;
            modelPrefix = clickedName != null ? clickedName.substring(0, Math.min(7, clickedName.length())) : "";
            infoTitle.setText(modelPrefix);
            deviceList.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.VISIBLE);
            setStatus("已选择 " + selDeviceName);
            addLog("选择: " + selDeviceName);
            markStepDone(1);
        });
    }

    // ===== UI 辅助方法 =====

    /** 线程安全：任意线程调用都切到主线程更新状态文字 */
    private void setStatus(String text) {
        // Safe from any thread because the text is always set inside a main-thread post.
        handler.post(() -> infoStatus.setText(text));
    }

    private void setStep(String text) {
        // Same posting pattern as setStatus, for the upgrade step label.
        handler.post(() -> stepText.setText(text));
    }

    private void setProgress(String text) {
        // Percentage text shown in the progress card; the verify loop posts its own updates
        // instead.
        handler.post(() -> progressText.setText(text));
    }

    // ===== 向导步骤 =====
    private int wizardStep = 1;

    /**
     * Colours every step up to and including the given one green; for example, step 3 greens steps
     * 1 to 3 and greys step 4.
     */
    private void updateWizard(int step) {
        wizardStep = step;
        handler.post(() -> {
            wizStep1.setTextColor(step >= 1 ? 0xFF00B000 : 0xFF555555);
            wizStep2.setTextColor(step >= 2 ? 0xFF00B000 : 0xFF555555);
            wizStep3.setTextColor(step >= 3 ? 0xFF00B000 : 0xFF555555);
            wizStep4.setTextColor(step >= 4 ? 0xFF00B000 : 0xFF555555);
        });
    }

    /**
     * Cumulative: step 3 also re-applies the check mark to the scan button, and step 4 re-applies
     * steps 1 and 3. Step 2 changes no button text.
     */
    private void markStepDone(int step) {
        handler.post(() -> {
            if (step >= 1) setButtonText(btnScan, "\u2705 扫描设备");
            if (step >= 3) setButtonText(btnGetFirmware, "\u2705 下载固件");
            if (step >= 4) setButtonText(btnStartUpgrade, "\u2705 开始升级");
        });
    }

    /**
     * Called from onMtuChanged on a binder thread, so field writes happen there and view work is
     * posted.
     */
    private void setIapReadyState() {
        // MTU 协商完成即视为 IAP 就绪：停止计时器并更新界面
        iapReady = true;
        // Measured from enterStartedAt, which doEnterIap sets, so PIN retries are timed from their
        // own start.
        addLog("进入升级模式耗时 " + (SystemClock.elapsedRealtime() - enterStartedAt) + " ms");
        clearEnterTimers();
        iapJumpRetries = 0;
        iapConnectRetries = 0;
        updateWizard(3);
        handler.post(() -> {
            btnEnterIapText.setText("退出升级模式");
            btnEnterIap.setEnabled(true);
            setButtonText(btnGetFirmware, "下载固件");
            setStep3Visible(true);
            btnGetFirmware.setBackgroundTintList(csl(R.color.buttonEnabled));
            btnGetFirmware.setEnabled(true);
            setStatus("设备就绪，请点击「获取固件列表」");
            markStepDone(2);
        });
    }

    /**
     * Wraps a single colour resource as a tint list for setBackgroundTintList.
     */
    private ColorStateList csl(int resId) { return ColorStateList.valueOf(getResources().getColor(resId)); }

    // ===== 扫描 =====
    private void scanDevices() {
        // A repeated tap cannot start a second scan, and a scan cannot reset an established IAP
        // session.
        if (scanning || iapReady) return;
        if (bluetoothAdapter == null) { addLog("本机不支持蓝牙"); return; }
        // Missing Bluetooth or permission first stores this method as the pending action, so it
        // re-runs itself once the user grants.
        if (!bluetoothAdapter.isEnabled()) { requireAdapterOn(this::scanDevices); return; }
        if (!checkScanPerm()) { requestScanPermission(this::scanDevices); return; }
        // Pending enter-mode timers are cancelled so they cannot act on the state this method is
        // about to reset.
        clearEnterTimers();
        iapJumpRetries = 0;
        iapConnectRetries = 0;
        scanning = true;
        setButtonText(btnScan, "扫描中...");
        btnScan.setEnabled(false);
        // A new scan forgets the previous selection and model prefix; checkUpdate then lists every
        // firmware until a device is chosen.
        selDeviceId = null;
        selDeviceName = null;
        modelPrefix = null;
        iapReady = false;
        enteringIap = false;
        infoTitle.setText("OTA 固件升级");
        btnEnterIapText.setText("进入升级模式");
        btnEnterIap.setEnabled(true);
        setButtonText(btnGetFirmware, "下载固件");
        setStep3Visible(false);
        btnGetFirmware.setBackgroundTintList(csl(R.color.buttonDisabled));
        btnGetFirmware.setEnabled(false);
        btnStartUpgrade.setVisibility(View.GONE);
        btnStartUpgrade.setBackgroundTintList(csl(R.color.buttonDisabled));
        btnStartUpgrade.setEnabled(false);
        progressCard.setVisibility(View.GONE);
        firmwareInfo.setVisibility(View.GONE);
        updateWizard(1);
        // Cleared under scanLock because scanCallback may add entries from a binder thread.
        synchronized (scanLock) {
            scannedDevices.clear();
            deviceNames.clear();
            deviceLiveNames.clear();
        }
        deviceList.setVisibility(View.GONE);
        actionsLayout.setVisibility(View.VISIBLE);
        // Reset so the timeout runnable below can tell whether an UPGRADE device was connected
        // during this scan.
        scannedUpgrade = false;
        setStatus("正在扫描设备...");
        addLog("开始扫描 BLE 设备...");
        // Stops any earlier scan on either callback before starting a new one on scanCallback.
        stopScan();
        // Fetched again because Bluetooth may have been switched on after onCreate.
        bleScanner = bluetoothAdapter.getBluetoothLeScanner(); // null while Bluetooth was off at onCreate
        // Starts 200 ms after the stop, with no filters at low latency; name filtering happens in
        // scanCallback.
        handler.postDelayed(() -> bleScanner.startScan(null,
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback), 200);
        // Runs after Constants.TIMEOUT_SCAN_DURATION unless a list selection or an UPGRADE hit
        // removes it first.
        scanTimeoutRunnable = () -> {
            stopScan();
            scanning = false;
            handler.post(() -> {
                setButtonText(btnScan, "扫描设备");
                btnScan.setEnabled(true);
                // An UPGRADE device has already been connected, so its status text is left in
                // place and the flag is consumed.
                if (scannedUpgrade) {
                    // UPGRADE 设备已自动连接，不覆盖其状态
                    scannedUpgrade = false;
                } else if (selDeviceId == null) {
                    // Reports only when nothing is selected yet; with devices found, it prompts
                    // only if the list is showing.
                    if (scannedDevices.isEmpty()) {
                        addLog("未发现任何 BPM 设备");
                        setStatus("未发现设备");
                    } else if (deviceList.getVisibility() == View.VISIBLE) {
                        addLog("扫描完成，发现 " + scannedDevices.size() + " 个设备");
                        setStatus("请选择要升级的设备");
                    }
                }
            });
        };
        // Scheduled after the delayed start, so the effective scan window is 200 ms shorter than
        // this duration.
        handler.postDelayed(scanTimeoutRunnable, Constants.TIMEOUT_SCAN_DURATION);
    }

    /**
     * Kept so the list click, the UPGRADE hit and the timeout itself can cancel it.
     */
    private Runnable scanTimeoutRunnable;

    /**
     * Stops both the device scan and the IAP scan; errors from stopping a scan that never started
     * are swallowed. Without a scanner or permission it does nothing.
     */
    private void stopScan() {
        if (bleScanner != null && checkScanPerm()) {
            try { bleScanner.stopScan(scanCallback); } catch (Exception e) {}
            try { bleScanner.stopScan(iapScanCallback); } catch (Exception e) {}
        }
    }

    /**
     * Delegates the version-specific permission test to BtPermissionHelper.
     */
    private boolean checkScanPerm() {
        return BtPermissionHelper.scanGranted(this);
    }

    // ===== 进入 IAP 模式 =====
    private volatile boolean enteringIap;
    /** PIN 弹窗是否已弹过（每次进入最多一次） */
    private boolean pinSheetShown;

    /**
     * Tries with the current PIN first, and resets pinSheetShown so this attempt may show the PIN
     * dialog once if it fails.
     */
    private void enterIapMode() {
        if (selDeviceId == null) {
            Toast.makeText(this, "请先扫描并选择设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // 先用当前 PIN 直接进入；失败后再弹 PIN 输入框
        pinSheetShown = false;
        // Entering is split out so the PIN dialog's confirm button can re-run just the connect
        // part.
        doEnterIap();
    }

    /** 进入失败后弹出：输入设备 PIN 重试 */
    private void showPinDialog() {
        // Shown by failEnter at most once per enterIapMode call; confirming re-runs doEnterIap
        // with the new PIN.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bpma_enter_pin);
        EditText input = new EditText(this);
        input.setTextColor(0xFFEEEEEE);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Four digits at most; the PIN travels as two bytes of the jump frame, for example 1234
        // becomes 0x04 and 0xD2.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setHint("出厂默认9527");
        input.setHintTextColor(0xFFBBBBBB);
        // Pre-filled only with a non-zero PIN; 0 means none is known.
        if (devicePin != 0) input.setText(String.valueOf(devicePin));
        b.setView(input);
        b.setPositiveButton(R.string.bpma_confirm, (d, w) -> {
            String t = input.getText().toString().trim();
            // An empty field sets the PIN to 0; text that does not parse aborts without retrying.
            try { devicePin = t.isEmpty() ? 0 : Integer.parseInt(t); } catch (Exception ex) { return; }
            doEnterIap();
        });
        // Cancel leaves the reset state from failEnter, so the enter button is usable again.
        b.setNegativeButton(R.string.bpma_cancel, null);
        b.show();
    }

    /** 真正的进入流程（PIN 弹窗确认后也走这里） */
    private void doEnterIap() {
        // 连接前检查：蓝牙开启、CONNECT 权限
        if (bluetoothAdapter == null) { setStatus("本机不支持蓝牙"); return; }
        // Missing Bluetooth or permission stores this method as the pending action and resumes it
        // after the user grants.
        if (!bluetoothAdapter.isEnabled()) { requireAdapterOn(this::doEnterIap); return; }
        // BLUETOOTH_CONNECT is a runtime permission only on API 31 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestConnectPermission(this::doEnterIap); return;
        }
        // Every delayed enter runnable checks this flag (and iapReady) first, so clearing it
        // disarms them all.
        enteringIap = true;
        enterStartedAt = SystemClock.elapsedRealtime();
        // Timers from a previous attempt are cleared before new ones are armed.
        clearEnterTimers();
        iapJumpRetries = 0;
        iapConnectRetries = 0;
        updateWizard(2);
        btnEnterIapText.setText("进入中...");
        btnEnterIap.setEnabled(false);
        setStatus("连接设备...");
        addLog("连接 " + selDeviceName + "...");
        // 先断开已有 GATT，再连接 BPM
        disconnectGatt();
        // autoConnect false with LE transport; the result passes through BleGattRegistry.adopt and
        // is stored as the current link. Progress continues in bpmGattCallback.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(selDeviceId); bluetoothGatt = BleGattRegistry.adopt(selDeviceId, device.connectGatt(this, false, bpmGattCallback, BluetoothDevice.TRANSPORT_LE));
        // A 15 s watchdog covers the whole connect, jump, scan and IAP connect chain; retries
        // restart it.
        startEnterTimeout();
    }

    /** 进入升级模式失败/超时：清状态，按钮恢复「进入升级模式」，允许直接重试 */
    private void resetEnterIapState() {
        // Only returns the button to its idle label; GATT and scan teardown are done by failEnter.
        enteringIap = false;
        clearEnterTimers();
        handler.post(() -> {
            btnEnterIapText.setText("进入升级模式");
            btnEnterIap.setEnabled(true);
        });
    }

    /** 缺失的扫描相关权限(API<31 为定位权限)，已齐返回空数组 */
    private String[] missingScanPermissions() {
        // Missing scan-related permissions, possibly none; requestScanPermission asks for exactly
        // these.
        List<String> miss = new ArrayList<String>();
        // API 31 and up need both SCAN and CONNECT; older versions need fine location for BLE scan
        // results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                miss.add(android.Manifest.permission.BLUETOOTH_SCAN);
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                miss.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                miss.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return miss.toArray(new String[0]);
    }

    /** 申请连接权限，授予后执行 action；已被拒则展示引导弹窗 */
    private void requestConnectPermission(Runnable action) {
        // A null action keeps any previously stored action, which is how checkConnPerm asks for
        // the permission without replacing it.
        if (action != null) pendingBtAction = action;
        // Below API 31 there is no runtime connect permission, so the action runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { runPendingBtAction(); return; }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            runPendingBtAction(); return;
        }
        // After a denial, the settings dialog is shown instead of prompting again.
        if (permissionDeniedByUser) { showBtPermissionDialog(); return; }
        // Only one system prompt at a time; onRequestPermissionsResult clears this flag.
        if (permissionRequestInFlight) return;
        permissionRequestInFlight = true;
        ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.BLUETOOTH_CONNECT }, REQUEST_CONNECT_PERM);
    }

    /**
     * Shared by the scan and connect requests, so a second request of either kind while one prompt
     * is open is dropped.
     */
    private boolean permissionRequestInFlight;
    /**
     * Same flow as requestConnectPermission, but it asks for whatever missingScanPermissions
     * reports.
     */
    private void requestScanPermission(Runnable action) {
        if (action != null) pendingBtAction = action;
        String[] miss = missingScanPermissions();
        if (miss.length == 0) { runPendingBtAction(); return; }
        if (permissionDeniedByUser) { showBtPermissionDialog(); return; }
        if (permissionRequestInFlight) return;
        permissionRequestInFlight = true;
        ActivityCompat.requestPermissions(this, miss, REQUEST_SCAN_PERM);
    }

    /**
     * Clears the slot before running, so an action that fails again can store itself anew without
     * being lost.
     */
    private void runPendingBtAction() {
        Runnable a = pendingBtAction;
        pendingBtAction = null;
        if (a != null) a.run();
    }

    /** 保证蓝牙已开启：未开启则请求开启，返回 OK 后执行 action */
    private void requireAdapterOn(Runnable action) {
        // Nothing runs, and nothing is stored, on a device without Bluetooth.
        if (bluetoothAdapter == null) { addLog("本机不支持蓝牙"); return; }
        // Already on, so the action runs synchronously.
        if (bluetoothAdapter.isEnabled()) { action.run(); return; }
        pendingBtAction = action;
        try {
            // The result arrives in onActivityResult under REQUEST_ENABLE_BT.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } catch (Exception e) {
            // If the enable screen cannot open, the action is dropped so it cannot fire later by
            // surprise.
            pendingBtAction = null;
            Toast.makeText(this, R.string.error_bluetooth_disabled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth-enable request is handled; other results pass through to super.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                runPendingBtAction();
            } else {
                // A refusal drops the pending action and frees the enter button if an attempt was
                // under way.
                pendingBtAction = null;
                if (enteringIap) resetEnterIapState();
                addLog("蓝牙未开启，操作已取消");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored and leave the in-flight flag untouched.
        if (requestCode != REQUEST_CONNECT_PERM && requestCode != REQUEST_SCAN_PERM) return;
        permissionRequestInFlight = false;
        // An empty result array, as when the prompt is dismissed, counts as a denial.
        boolean allGranted = grantResults.length > 0;
        for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }
        // On a grant the denial flag and any settings dialog are cleared before the stored action
        // resumes.
        if (allGranted) { permissionDeniedByUser = false; dismissBtPermissionDialog(); runPendingBtAction(); }
        else { permissionDeniedByUser = true; showBtPermissionDialog(); }
    }

    /** 蓝牙权限被拒：引导去设置开启 */
    private void showBtPermissionDialog() {
        // At most one settings dialog at a time.
        if (btPermissionDialog != null && btPermissionDialog.isShowing()) return;
        // The positive button opens the app's details settings screen; the negative button clears
        // the denial flag and retries the stored action.
        this.btPermissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_bt_denied_title)
                .setMessage(R.string.permission_bt_denied_message)
                .setPositiveButton(R.string.permission_bt_go_settings, (dialog, which) -> {
                    dismissBtPermissionDialog();
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        // NEW_TASK flag is added for the settings intent; a failure to start it is
                        // only logged.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, "openAppSettings failed", e);
                    }
                })
                .setNegativeButton(R.string.permission_bt_retry, (dialog, which) -> {
                    dismissBtPermissionDialog();
                    permissionDeniedByUser = false;
                    runPendingBtAction();
                })
                .setCancelable(true)
                .setOnDismissListener(d -> btPermissionDialog = null)
                .create();
        // The dismiss listener nulls the field, so any way of closing the dialog lets a new one
        // show later.
        this.btPermissionDialog.show();
    }

    /**
     * Safe to call when no dialog exists; it always nulls the field.
     */
    private void dismissBtPermissionDialog() {
        if (btPermissionDialog != null && btPermissionDialog.isShowing()) btPermissionDialog.dismiss();
        btPermissionDialog = null;
    }

    /**
     * Non-null only while a settings dialog is alive.
     */
    private AlertDialog btPermissionDialog;

    /**
     * Enter watchdog; fires failEnter if IAP mode is not reached in time.
     */
    private Runnable enterTimeoutRunnable;
    /**
     * 10 s limit on the IAP scan before a jump retry is tried.
     */
    private Runnable iapScanTimeoutRunnable;
    /**
     * Delayed return to the device page after success; cleanup cancels it.
     */
    private Runnable returnToDeviceRunnable;
    /**
     * Start time of the current enter attempt, in elapsedRealtime.
     */
    private long enterStartedAt;
    /** IAP 扫描超时后重发跳转指令的次数 */
    private int iapJumpRetries;
    /** IAP 连接未就绪时重新扫描的次数 */
    private int iapConnectRetries;
    /** 重发间隔（ms） */
    private static final long IAP_JUMP_RETRY_MS = 150;
    /** 首发之后的跳转指令重发次数 */
    private static final int IAP_JUMP_EXTRA_WRITES = 5;
    /** 升级完成后自动回设备页的延时（ms） */
    private static final long RETURN_TO_DEVICE_DELAY_MS = 60_000;

    /**
     * Re-arms a fresh 15 s window. The retries call it again, so one enterIapMode can run longer
     * than 15 s in total.
     */
    private void startEnterTimeout() {
        clearEnterTimers();
        enterTimeoutRunnable = () -> {
            // A watchdog firing after success or after a reset does nothing.
            if (!enteringIap || iapReady) return;
            failEnter("进入升级模式超时，请重试");
        };
        handler.postDelayed(enterTimeoutRunnable, 15_000);
    }

    /**
     * Cancels all five enter-phase runnables and clears the jump frame and its counter, so
     * iapJumpRetriesPending turns false and no resend can fire.
     */
    private void clearEnterTimers() {
        if (enterTimeoutRunnable != null) handler.removeCallbacks(enterTimeoutRunnable);
        if (iapScanTimeoutRunnable != null) handler.removeCallbacks(iapScanTimeoutRunnable);
        if (iapDirectConnectRunnable != null) handler.removeCallbacks(iapDirectConnectRunnable);
        if (iapEarlyConnectRunnable != null) handler.removeCallbacks(iapEarlyConnectRunnable);
        if (iapJumpRetryRunnable != null) handler.removeCallbacks(iapJumpRetryRunnable);
        enterTimeoutRunnable = null;
        iapScanTimeoutRunnable = null;
        iapDirectConnectRunnable = null;
        iapEarlyConnectRunnable = null;
        iapJumpRetryRunnable = null;
        iapJumpCmd = null;
        iapJumpWrites = 0;
    }

    /** 进入失败：清状态、停止定时、按钮恢复；首次失败时弹出 PIN 输入框 */
    private void failEnter(String msg) {
        // Logs the reason and shows it, and also reveals the log card so the user can see the
        // history.
        addLog(msg);
        setStatus(msg);
        handler.post(() -> logCard.setVisibility(View.VISIBLE));
        iapJumpRetries = 0;
        iapConnectRetries = 0;
        disconnectGatt();
        stopScan();
        resetEnterIapState();
        // Shown on the first failure only; a failure after the PIN retry just resets the button.
        if (!pinSheetShown) { pinSheetShown = true; handler.post(this::showPinDialog); }
    }

    /** IAP 扫描超时：限次重连 BPM 重发跳转指令，超限则失败 */
    private void scheduleJumpRetry() {
        // Allows two resends of the jump; the third 10 s scan timeout fails the attempt. Example:
        // timeout 1 gives 1/2, timeout 2 gives 2/2, timeout 3 calls failEnter.
        if (iapJumpRetries >= 2) {
            failEnter("多次未进入升级模式，请重试");
            return;
        }
        iapJumpRetries++;
        addLog("未发现 IAP，重发跳转指令 " + iapJumpRetries + "/2 次...");
        // The BPM link is dropped and rebuilt, because the jump frame is only built and sent from
        // onServicesDiscovered.
        disconnectGatt();
        // A fresh watchdog covers the retry.
        startEnterTimeout();
        // Reconnects after 1.2 s, unless the attempt has ended or IAP is ready by then.
        handler.postDelayed(() -> {
            if (!enteringIap || iapReady) return;
            if (!checkConnPerm()) return;
            BluetoothDevice d = bluetoothAdapter.getRemoteDevice(selDeviceId);
            bluetoothGatt = BleGattRegistry.adopt(selDeviceId, d.connectGatt(this, false, bpmGattCallback, BluetoothDevice.TRANSPORT_LE));
        }, 1200L);
    }

    /** IAP 连接断开且未就绪：限次重新扫描 IAP，超限则失败 */
    private void scheduleScanRetry() {
        // Two rescans at most after the IAP link drops before readiness; a third drop fails the
        // attempt.
        if (iapConnectRetries >= 2) {
            failEnter("多次连接 IAP 未就绪，请重试");
            return;
        }
        iapConnectRetries++;
        addLog("IAP 连接未就绪，重新扫描 " + iapConnectRetries + "/2 次...");
        stopScan();
        disconnectGatt();
        startEnterTimeout();
        // Rescans after 600 ms, giving the old link time to close; skipped if the attempt ended
        // meanwhile.
        handler.postDelayed(() -> {
            if (!enteringIap || iapReady) return;
            scanIap();
        }, 600L);
    }

    /**
     * Cached result of the last checkConnPerm; writeIap refuses to write while it is false.
     */
    private volatile boolean connPermOk;
    /**
     * Returns false and triggers a permission request without a stored action when CONNECT is
     * missing on API 31 and up.
     */
    private boolean checkConnPerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                connPermOk = false;
                // The enter flow stalls here until the user grants and retries; the 15 s watchdog
                // then ends the attempt.
                requestConnectPermission(null); // 只申请权限，不登记回调
                return false;
            }
        }
        connPermOk = true;
        return true;
    }

    // BPM 跳转 IAP 指令帧
    private byte[] iapJumpCmd;
    /**
     * Set once an IAP scan result is taken, the scan fails or the fallback fires, so late scan
     * results cannot start a second connection.
     */
    private volatile boolean iapScanStopped;

    /** 跳转指令重发的延时任务 */
    private volatile Runnable iapJumpRetryRunnable;

    /**
     * Writes the stored jump frame and re-schedules itself every 150 ms, for six writes in total
     * (the first plus IAP_JUMP_EXTRA_WRITES). It stops early when the attempt ends, readiness is
     * reached, the frame is cleared or the service is missing.
     */
    private void sendIapJump(BluetoothGatt gatt) {
        if (!enteringIap || iapReady || iapJumpCmd == null || gatt == null) return;
        BluetoothGattService bpmSvc = gatt.getService(UUID.fromString(BPM_SERVICE_UUID));
        if (bpmSvc == null) return;
        BluetoothGattCharacteristic txChar = bpmSvc.getCharacteristic(UUID.fromString(BPM_TX_UUID));
        if (txChar == null) return;
        txChar.setValue(iapJumpCmd);
        // A false result means the write was not queued; it is still counted, so a busy stack uses
        // up resend slots.
        boolean ok = gatt.writeCharacteristic(txChar);
        iapJumpWrites++;
        if (iapJumpWrites == 1) {
            addLog("发送 IAP 跳转指令..." + (ok ? "" : " (未入队)"));
            setStatus("发送升级指令...");
        } else {
            addLog("重发 IAP 跳转指令 " + iapJumpWrites + "/" + (1 + IAP_JUMP_EXTRA_WRITES)
                    + (ok ? "" : " (未入队)"));
        }
        // 首发 + 最多 IAP_JUMP_EXTRA_WRITES 次重发
        if (iapJumpWrites <= IAP_JUMP_EXTRA_WRITES) {
            // Resends use the current bluetoothGatt rather than the captured one, so after the BPM
            // link is dropped the next call sees null and stops.
            iapJumpRetryRunnable = () -> sendIapJump(bluetoothGatt);
            handler.postDelayed(iapJumpRetryRunnable, IAP_JUMP_RETRY_MS);
        }
    }

    /** 停止跳转指令重发 */
    private void stopIapJumpRetries() {
        // Setting the counter past the limit makes iapJumpRetriesPending false, which releases the
        // early direct-connect poll.
        if (iapJumpRetryRunnable != null) handler.removeCallbacks(iapJumpRetryRunnable);
        iapJumpRetryRunnable = null;
        iapJumpWrites = IAP_JUMP_EXTRA_WRITES + 1;
    }

    // ===== 扫描 IAP 设备 =====
    private void scanIap() {
        // Scans with iapScanCallback; a hit, a scan failure, the 3 s fallback or the 10 s timeout
        // moves the flow on.
        setStatus("扫描升级设备...");
        addLog("扫描 IAP 设备...");
        stopScan();
        iapScanStopped = false;
        // Without scan permission no scan or IAP timers start here; only the 15 s watchdog can end
        // the attempt.
        if (!checkScanPerm()) return;
        // Any earlier scan timeout and fallback are replaced, so a rescan gets its own full
        // windows.
        if (iapScanTimeoutRunnable != null) handler.removeCallbacks(iapScanTimeoutRunnable);
        if (iapDirectConnectRunnable != null) handler.removeCallbacks(iapDirectConnectRunnable);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Fetched again in case Bluetooth was restarted since the last scan.
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        try {
            bleScanner.startScan(null, settings, iapScanCallback);
            addLog("IAP 扫描已启动");
        } catch (Exception e) {
            addLog("IAP 扫描启动异常: " + e);
            // If the scan cannot start, the flow switches at once to a direct connect to the fixed
            // address.
            iapScanStopped = true; scheduleIapDirectConnect(0);
        }
        // 3s 内扫描无结果则直连固定 IAP 地址
        scheduleIapFallbackConnect(3000);
        // 10s 仍未发现 IAP → 限次重发跳转指令
        iapScanTimeoutRunnable = () -> {
            // After 10 s with no connection the scan stops and, if still entering, the jump is
            // resent.
            stopScan();
            if (enteringIap && !iapReady) scheduleJumpRetry();
        };
        // connectIapDevice removes this timeout once a connection starts.
        handler.postDelayed(iapScanTimeoutRunnable, 10_000);
    }

    /** 扫描无结果时直连固定 IAP 地址的兜底任务 */
    private Runnable iapDirectConnectRunnable;

    /** 跳转指令发出后直连固定 IAP 地址的任务 */
    private Runnable iapEarlyConnectRunnable;

    /**
     * Replaces any earlier early-connect task; the task drops the BPM link and connects straight
     * to the fixed IAP address.
     */
    private void scheduleIapDirectConnect(long delayMs) {
        if (iapEarlyConnectRunnable != null) handler.removeCallbacks(iapEarlyConnectRunnable);
        iapEarlyConnectRunnable = () -> {
            if (iapReady || !enteringIap) return;
            // 跳转指令尚在重发中，稍后再试
            if (iapJumpRetriesPending()) {
                // While the jump frame is still being resent, the task re-posts itself every 150
                // ms instead of cutting the BPM link.
                handler.postDelayed(iapEarlyConnectRunnable, IAP_JUMP_RETRY_MS);
                return;
            }
            // The BPM link is dropped before the IAP connect, because connectIapDevice does
            // nothing while a GATT exists.
            if (bluetoothGatt != null) {
                addLog("断开 BPM（APP 链路）");
                disconnectGatt();
            }
            addLog("直接连接 IAP: " + IAP_MAC);
            if (!checkConnPerm()) return;
            // connectIapDevice ignores this call if another path has already connected.
            connectIapDevice(bluetoothAdapter.getRemoteDevice(IAP_MAC));
        };
        handler.postDelayed(iapEarlyConnectRunnable, delayMs);
    }

    /**
     * Fallback after 3 s; it does nothing if a scan result was already taken, a link exists or
     * readiness is reached.
     */
    private void scheduleIapFallbackConnect(long delay) {
        if (iapDirectConnectRunnable != null) handler.removeCallbacks(iapDirectConnectRunnable);
        iapDirectConnectRunnable = () -> {
            // The bluetoothGatt check means a still-open BPM link also suppresses this fallback.
            if (iapReady || iapScanStopped || bluetoothGatt != null) return;
            addLog("扫描无结果，尝试直接连接 IAP: " + IAP_MAC);
            iapScanStopped = true;
            stopScan();
            if (!checkConnPerm()) return;
            connectIapDevice(bluetoothAdapter.getRemoteDevice(IAP_MAC));
        };
        handler.postDelayed(iapDirectConnectRunnable, delay);
    }

    /**
     * Reached from the device scan, the IAP scan, the early connect and the fallback. The first
     * caller finds bluetoothGatt null and connects; later callers return.
     */
    private void connectIapDevice(BluetoothDevice device) {
        if (iapReady || bluetoothGatt != null) return;
        // During an enter attempt, the scan timeout and fallback stop as soon as a connection is
        // started.
        if (enteringIap) {
            if (iapScanTimeoutRunnable != null) handler.removeCallbacks(iapScanTimeoutRunnable);
            if (iapDirectConnectRunnable != null) handler.removeCallbacks(iapDirectConnectRunnable);
            iapScanTimeoutRunnable = null;
            iapDirectConnectRunnable = null;
        }
        addLog("连接 IAP 设备...");
        // bluetoothGatt is already null here, so this only clears any stale otaChar.
        disconnectGatt();
        if (!checkConnPerm()) return;
        // Registered under the fixed IAP address, whichever device object was found, and driven by
        // iapGattCallback.
        bluetoothGatt = BleGattRegistry.adopt(IAP_MAC, device.connectGatt(this, false, iapGattCallback, BluetoothDevice.TRANSPORT_LE));
    }

    // ===== 设备扫描（命中 UPGRADE 时立即连接）=====
    private boolean scannedUpgrade;
    /**
     * Runs on a binder thread; list updates go through scanLock and view changes through the
     * handler.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String liveName = result.getScanRecord() != null
                    ? result.getScanRecord().getDeviceName() : null;
            // The advertised name is preferred over the cached one; unnamed devices are skipped.
            String fullName = (liveName != null && !liveName.isEmpty()) ? liveName : device.getName();
            if (fullName == null || fullName.isEmpty()) return;
            // Upper-casing makes both the UPGRADE check and the prefix checks case-insensitive.
            String upper = fullName.toUpperCase();

            // 已处于 UPGRADE 状态的设备：直接连接 IAP
            if (upper.contains("UPGRADE")) {
                // A device already in UPGRADE state is connected at once, with no list entry and
                // no jump needed.
                stopScan();
                scannedUpgrade = true;
                scanning = false;
                // Removing the timeout, with scannedUpgrade set, keeps the scan-end runnable from
                // overwriting the connecting status.
                if (scanTimeoutRunnable != null) handler.removeCallbacks(scanTimeoutRunnable);
                handler.post(() -> {
                    setButtonText(btnScan, "扫描设备");
                    btnScan.setEnabled(true);
                    deviceList.setVisibility(View.GONE);
                    actionsLayout.setVisibility(View.VISIBLE);
                    setStatus("发现 UPGRADE 设备，自动连接...");
                });
                // enteringIap is false on this path, so connectIapDevice leaves the enter timers
                // alone and readiness comes from onMtuChanged as usual.
                connectIapDevice(device);
                return;
            }

            // 仅显示 BPM-*/APS-*
            if (!upper.startsWith("BPM-") && !upper.startsWith("APS-")) return;

            // The add happens under the lock, the UI refresh outside it, so the lock is never held
            // across a post.
            boolean added = false;
            synchronized (scanLock) {
                // Each device is added once; the RSSI shown is the one from its first sighting.
                if (!scannedDevices.contains(device)) {
                    scannedDevices.add(device);
                    // The label carries the RSSI, so the plain name for selection comes from
                    // deviceLiveNames or the device object.
                    deviceNames.add(fullName + "  [" + result.getRssi() + "dBm]");
                    deviceLiveNames.add(liveName == null ? "" : liveName);
                    added = true;
                }
            }
            if (added) {
                // The first hit swaps the action buttons for the list.
                handler.post(() -> {
                    deviceAdapter.notifyDataSetChanged();
                    deviceList.setVisibility(View.VISIBLE);
                    actionsLayout.setVisibility(View.GONE);
                    // The count is read under the lock because later results may still be
                    // arriving.
                    synchronized (scanLock) {
                        setStatus("发现 " + scannedDevices.size() + " 个设备");
                    }
                });
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // scanFailText turns the error code into a short English label.
            addLog("扫描失败 code=" + errorCode + " (" + scanFailText(errorCode) + ")");
            // Only the button is restored; the scan timeout still runs and reports the outcome.
            scanning = false;
            handler.post(() -> {
                setButtonText(btnScan, "扫描设备");
                btnScan.setEnabled(true);
            });
        }
    };

    // ===== BPM GATT =====
    private final BluetoothGattCallback bpmGattCallback = new BluetoothGattCallback() {
        // Connected: force the 1M PHY and discover services. Disconnected: stop jump resends and
        // release the link.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                addLog("BPM 已连接");
                // The preferred-PHY API exists only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
                // The jump frame is sent from onServicesDiscovered once the services are known.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                addLog("BPM 已断开");
                // Resends stop as soon as the BPM link drops, which also releases the early
                // direct-connect poll.
                stopIapJumpRetries();
                // The field is cleared only if it still points at this link; disconnectGatt may
                // already have moved on.
                if (bluetoothGatt == gatt) bluetoothGatt = null;
                BleGattRegistry.release(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged; the watchdog or the scan timeout moves the flow
            // on.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                addLog("服务发现失败 status=0x" + Integer.toHexString(status));
                return;
            }
            BluetoothGattService bpmSvc = gatt.getService(UUID.fromString(BPM_SERVICE_UUID));
            if (bpmSvc == null) {
                addLog("未找到 BPM 服务");
                return;
            }
            BluetoothGattCharacteristic txChar = bpmSvc.getCharacteristic(UUID.fromString(BPM_TX_UUID));
            if (txChar == null) {
                addLog("未找到 BPM TX 特征");
                return;
            }
            addLog("服务就绪 TX 属性=0x" + Integer.toHexString(txChar.getProperties()));
            // 跳转 IAP 指令帧（16 字节），[12..13] 为设备 PIN，'#' 结尾
            byte[] jumpCmd = new byte[16];
            // Fixed 16-byte frame layout as the device protocol defines it; only the PIN bytes
            // vary between attempts.
            jumpCmd[0] = Constants.PROTOCOL_HEAD;
            jumpCmd[1] = Constants.PROTOCOL_HEAD2;
            jumpCmd[2] = (byte) 0x29;           // ')'
            jumpCmd[5] = (byte) 0xAA;
            jumpCmd[6] = 4;
            jumpCmd[7] = (byte) 0xC4;
            jumpCmd[8] = 5;
            jumpCmd[9] = 'F';
            jumpCmd[10] = 1;
            jumpCmd[11] = (byte) 0x2C;
            // The PIN goes in big-endian, for example 9527 gives 37 (0x25) and 55 (0x37), since
            // 37*256+55 = 9527.
            jumpCmd[12] = (byte) (devicePin / 256);
            jumpCmd[13] = (byte) (devicePin % 256);
            jumpCmd[15] = Constants.PROTOCOL_TAIL;
            // Stored so sendIapJump can resend it and iapJumpRetriesPending can tell that a jump
            // is under way.
            iapJumpCmd = jumpCmd;
            // The counter restarts because a reconnect from scheduleJumpRetry runs this method
            // again.
            iapJumpWrites = 0;
            sendIapJump(gatt); // 首发 + 限次重发（见 sendIapJump）
            // 立即开始扫描 IAP，并在 300ms 后尝试直连固定地址
            handler.postDelayed(() -> {
                // Posted with no delay, so it runs right after this callback returns: the IAP scan
                // starts and a direct connect is queued 300 ms later, which waits out any pending
                // jump resends.
                if (!iapReady && enteringIap) {
                    scanIap();
                    scheduleIapDirectConnect(300);
                }
            }, 0L);
            // 900ms 后仍未就绪：断开 BPM，等待 IAP 扫描/直连
            handler.postDelayed(() -> {
                // After 900 ms without readiness the BPM link is cut so the device can come back
                // in IAP mode.
                if (enteringIap && !iapReady) {
                    // Skipped if a newer link has replaced this one, such as the IAP connection.
                    if (bluetoothGatt != gatt) return;
                    addLog("断开 BPM，扫描 IAP...");
                    setStatus("扫描升级设备...");
                    disconnectGatt();
                }
            }, 900L);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Any confirmed write on this link ends the resends; a failed status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                addLog("跳转指令已确认");
                // 写入已确认，停止重发
                stopIapJumpRetries();
            }
            else addLog("跳转指令失败 status=0x" + Integer.toHexString(status));
        }
    };

    // ===== IAP 扫描回调 =====
    private final ScanCallback iapScanCallback = new ScanCallback() {
        // Accepts either an UPGRADE name or the fixed MAC, compared without colons and ignoring
        // case.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results still in flight after a stop are discarded, so a second connection cannot
            // start.
            if (iapScanStopped) return; // 已停扫：丢弃在途回调，避免重复连接

            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null || name.isEmpty()) name = device.getName() != null ? device.getName() : "";

            boolean isUpgrade = name.toUpperCase().contains("UPGRADE");
            // A device whose address is missing can never match the fixed MAC.
            boolean isFixedMac = device.getAddress() != null &&
                    device.getAddress().replace(":", "").equalsIgnoreCase(IAP_MAC.replace(":", ""));

            // The flag is set before the stop, so even the next queued result is ignored.
            if (isUpgrade || isFixedMac) {
                iapScanStopped = true;
                stopScan();
                addLog("发现 IAP: " + (device.getName() != null ? device.getName() : device.getAddress()));
                // Posted to the main thread, where the timers that connectIapDevice cancels also
                // live.
                handler.post(() -> connectIapDevice(device));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            addLog("IAP 扫描失败 code=" + errorCode + " (" + scanFailText(errorCode) + ")");
            // 扫描不可用：立即改为直连固定地址
            if (!iapReady && enteringIap && !iapScanStopped) {
                // A failed IAP scan falls back to a direct connect right away, once, and only
                // during an attempt.
                iapScanStopped = true;
                scheduleIapDirectConnect(0);
            }
        }
    };

    // ===== IAP GATT（FEE0/FEE1）=====
    private final BluetoothGattCallback iapGattCallback = new BluetoothGattCallback() {
        // On disconnect the ready state and characteristic are dropped; a drop during an attempt
        // triggers a limited rescan.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                addLog("IAP 已连接");
                // Discovery waits 500 ms after connecting.
                handler.postDelayed(() -> gatt.discoverServices(), 500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                addLog("IAP 已断开");
                // Clearing iapReady makes writeIap and startUpgrade refuse work on this dead link.
                iapReady = false;
                if (bluetoothGatt == gatt) bluetoothGatt = null;
                otaChar = null;
                BleGattRegistry.release(gatt);
                // 未就绪前断开：重新扫描重试
                if (enteringIap && !iapReady && bluetoothGatt == null) scheduleScanRetry();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Missing service or characteristic returns silently; the watchdog later fails the
            // attempt.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            BluetoothGattService otaSvc = gatt.getService(UUID.fromString(OTA_SERVICE_UUID));
            if (otaSvc == null) return;
            BluetoothGattCharacteristic otaCharacteristic = otaSvc.getCharacteristic(UUID.fromString(OTA_CHAR_UUID));
            if (otaCharacteristic == null) return;
            otaChar = otaCharacteristic;
            // Writes are set to no-response, yet writeIap still waits for onCharacteristicWrite
            // with a 2 s limit.
            otaChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // 启用 FEE1 notify
            gatt.setCharacteristicNotification(otaChar, true);
            // Standard Client Characteristic Configuration descriptor; writing
            // ENABLE_NOTIFICATION_VALUE turns on FEE1 notifications.
            BluetoothGattDescriptor cccd = otaChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
            // High connection priority shortens the connection interval for the bulk packet
            // stream.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            addLog("OTA: write=" + otaChar.getProperties());
            // The MTU request is the last setup step; readiness is declared in onMtuChanged.
            gatt.requestMtu(MTU_TARGET);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A failed negotiation falls back to the default 23, giving a 20-byte dataLen.
            currentMtu = status == BluetoothGatt.GATT_SUCCESS ? mtu : 23;
            // 3 bytes of ATT header are taken off; for example, MTU 247 gives 244 and, in
            // startUpgrade, a 240-byte chunk.
            dataLen = currentMtu - 3;
            addLog("MTU:" + currentMtu + " DATA_LEN:" + dataLen);
            // Cleared before setIapReadyState, so the watchdog and other enter runnables see the
            // attempt as over.
            enteringIap = false;
            setIapReadyState();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // A failed read stores nothing, so readIap times out and returns null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = c.getValue();
                addLog("READ: " + bytesToHex(data));
                // Stored and published under responseLock, which readIap waits on.
                synchronized (responseLock) {
                    lastIapResponse = data;
                    responseLock.notifyAll();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // 唤醒 writeIap 中等待写回调的线程
            synchronized (writeLock) {
                // Any write callback on this link counts, whatever its status.
                writeCompleted = true;
                writeLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Notifications are only logged; command results are taken with explicit reads.
            byte[] data = c.getValue();
            addLog("RX: " + bytesToHex(data));
        }
    };

    // ===== 退出 IAP 模式 =====
    private void exitIapMode() {
        // The end command goes out only when a characteristic and a link still exist.
        if (otaChar != null && bluetoothGatt != null) {
            // 发送结束指令
            byte[] reset = new byte[IAP_LEN];
            reset[0] = CMD_END;
            reset[1] = 0x12;
            writeIap(reset);
        }
        // cleanup already resets the flags; they are set again below for readability of the final
        // state.
        cleanup();
        iapReady = false;
        enteringIap = false;
        updateWizard(1);
        handler.post(() -> {
            btnEnterIapText.setText("进入升级模式");
            btnEnterIap.setEnabled(true);
            setStep3Visible(false);
            btnGetFirmware.setBackgroundTintList(csl(R.color.buttonDisabled));
            btnGetFirmware.setEnabled(false);
            btnStartUpgrade.setVisibility(View.GONE);
            btnStartUpgrade.setBackgroundTintList(csl(R.color.buttonDisabled));
            btnStartUpgrade.setEnabled(false);
            firmwareInfo.setVisibility(View.GONE);
            setStatus("已退出升级模式");
        });
        addLog("已退出升级模式");
    }

    // ===== 固件 =====
    private void checkUpdate() {
        // The button stays disabled until the dialog is cancelled, the fetch fails, or a download
        // finishes or fails.
        btnGetFirmware.setEnabled(false);
        setButtonText(btnGetFirmware, "获取中...");
        setStatus("获取固件列表...");
        addLog("获取固件列表...");
        // Network work runs on the single executor, queued behind any download, HEX parse or
        // upgrade.
        singleExecutor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(FIRMWARE_URL).openConnection();
                // 5 s to connect and 5 s per read.
                conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally { conn.disconnect(); }
                JSONArray list;
                // Accepts either a bare JSON array or an object whose "firmwares" array holds the
                // entries; anything else yields an empty list.
                try {
                    list = new JSONArray(sb.toString());
                } catch (Exception e) {
                    list = new JSONObject(sb.toString()).optJSONArray("firmwares");
                    if (list == null) list = new JSONArray();
                }
                // An empty prefix, when no device is selected, lists every firmware; otherwise
                // only entries that match the model.
                String device = modelPrefix != null ? modelPrefix.toUpperCase() : "";
                List<JSONObject> matched = new ArrayList<>();
                if (device.isEmpty()) {
                    for (int i = 0; i < list.length(); i++) matched.add(list.getJSONObject(i));
                } else {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject fw = list.getJSONObject(i);
                        if (firmwareMatchesDevice(fw, device)) matched.add(fw);
                    }
                }
                addLog("型号: " + (device.isEmpty() ? "全部" : device) + "  固件: " + matched.size() + " 个");
                // The list, possibly empty, goes to the main thread; showFirmwareDialog handles
                // the empty case.
                handler.post(() -> showFirmwareDialog(matched));
            } catch (Exception e) {
                addLog("获取失败: " + e.getMessage());
                handler.post(() -> {
                    setStatus("获取失败");
                    setButtonText(btnGetFirmware, "获取固件列表");
                    btnGetFirmware.setEnabled(true);
                });
            }
        });
    }

    /** 固件条目是否适配当前型号：优先 JSON device 字段，缺省时按文件名（name 或 url）匹配 */
    private static boolean firmwareMatchesDevice(JSONObject fw, String deviceUpper) {
        // A non-empty "device" field decides alone, by exact match after trim and upper-casing.
        String dev = fw.isNull("device") ? "" : fw.optString("device", "");
        dev = dev == null ? "" : dev.trim().toUpperCase();
        if (!dev.isEmpty()) return dev.equals(deviceUpper);
        // 无 device 字段时按文件名推断
        String name = fw.isNull("name") ? "" : fw.optString("name", "");
        // Without a name, the url is used, so a path prefix keeps it from matching the anchored
        // patterns below.
        if (name == null || name.isEmpty()) name = fw.isNull("url") ? "" : fw.optString("url", "");
        name = (name == null ? "" : name).toUpperCase();
        // ".HEX" is stripped so the optional suffix group can end the match.
        if (name.endsWith(".HEX")) name = name.substring(0, name.length() - 4);
        // A leading "BPM-" is removed and the rest quoted. For prefix "BPM-XYZ" the base is "XYZ",
        // which accepts "BPM-XYZ", "BPM-XYZ_2" or six to eight digits plus "_BPM-XYZ", but not
        // "BPM-XYZW".
        String base = Pattern.quote(deviceUpper.replaceFirst("^BPM-", ""));
        return name.matches("BPM-" + base + "([_-].*)?") // 文件名以型号开头
                || name.matches("\\d{6,8}[_-]BPM[_-]" + base + "([_-].*)?"); // 日期前缀 + 型号
    }

    /**
     * Lowercase hex digest; on failure it returns "", which downloadFirmware logs as a failed
     * calculation and treats as a mismatch.
     */
    private static String md5Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Joins the non-empty device (upper-cased), variant, display and build with "_", for example
     * device "a" and build "7" give "A_7". Failing that, it uses name, then url, then "?".
     */
    private static String firmwareLabel(JSONObject fw) {
        StringBuilder label = new StringBuilder();
        appendLabelPart(label, fw.isNull("device") ? "" : fw.optString("device", "").toUpperCase());
        appendLabelPart(label, fw.isNull("variant") ? "" : fw.optString("variant", ""));
        appendLabelPart(label, fw.isNull("display") ? "" : fw.optString("display", ""));
        appendLabelPart(label, fw.isNull("build") ? "" : fw.optString("build", ""));
        if (label.length() > 0) return label.toString();
        String name = fw.isNull("name") ? "" : fw.optString("name", "");
        if (name == null || name.isEmpty()) name = fw.isNull("url") ? "?" : fw.optString("url", "?");
        return name;
    }

    /**
     * Null and blank parts are skipped, so no doubled separators appear.
     */
    private static void appendLabelPart(StringBuilder label, String part) {
        if (part == null) return;
        String v = part.trim();
        if (v.isEmpty()) return;
        if (label.length() > 0) label.append("_");
        label.append(v);
    }

    /**
     * Runs on the main thread; it returns quietly if the activity is going away.
     */
    private void showFirmwareDialog(List<JSONObject> fws) {
        if (isFinishing() || isDestroyed()) return;
        // No match means no list at all, so firmware for another model cannot be offered.
        if (fws == null || fws.isEmpty()) {
            // 未找到适配固件时不提供其它型号固件
            String modelLabel = (modelPrefix != null && !modelPrefix.isEmpty()) ? modelPrefix : "本机";
            addLog("未找到适配 " + modelLabel + " 的固件，请勿使用其它型号固件");
            handler.post(() -> {
                setStatus("未找到适配 " + modelLabel + " 的固件");
                setButtonText(btnGetFirmware, "获取固件列表");
                btnGetFirmware.setEnabled(true);
            });
            return;
        }
        String[] items = new String[fws.size()];
        for (int i = 0; i < fws.size(); i++) {
            JSONObject fw = fws.get(i);
            long size = fw.optLong("size", 0);
            // The size is shown in whole kilobytes, for example 150000 bytes show as 146KB; a
            // missing or zero size shows nothing.
            items[i] = firmwareLabel(fw) + (size > 0 ? " (" + (size / 1024) + "KB)" : "");
        }
        String title = (modelPrefix != null && !modelPrefix.isEmpty())
                ? "选择固件 (" + modelPrefix + ")" : "选择固件 (全部型号)";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, (dialog, which) -> { try { downloadFirmware(fws.get(which)); } catch (Exception e) { addLog("下载异常: " + e.getMessage()); } })
                .setNegativeButton("取消", (dialog, which) -> {
                    setButtonText(btnGetFirmware, "获取固件列表");
                    btnGetFirmware.setEnabled(true);
                })
                .show();
    }

    /**
     * Download, integrity check and HEX parse run on the executor; success ends in
     * applyFirmwareReady, failure restores the fetch button.
     */
    private void downloadFirmware(JSONObject fw) {
        try {
            if (isFinishing() || isDestroyed()) return;
            String fwUrl = fw.optString("url", "");
            String fwName = firmwareLabel(fw);
            setButtonText(btnGetFirmware, "下载中...");
            btnGetFirmware.setEnabled(false);
            setStatus("下载中...");
            addLog("下载: " + fwName);
            // Cleared so that a failed download cannot leave the previous image ready to flash.
            fwBuffer = null; // 释放上次固件
            singleExecutor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(fwUrl).openConnection();
                // Longer timeouts than for the list: 15 s to connect and 30 s per read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
                } finally { conn.disconnect(); }
                byte[] raw = bos.toByteArray();
                // 固件完整性校验：JSON 附带 size(>0)/md5 则必须匹配，不符则中止
                long expSize = fw.optLong("size", 0);
                // A null or missing md5 becomes ""; the compare is on trimmed lowercase hex.
                String expMd5 = fw.isNull("md5") ? "" : fw.optString("md5", "").trim().toLowerCase();
                // A positive size must match exactly; this runs before the md5 and the parse.
                if (expSize > 0 && raw.length != expSize) {
                    addLog("固件大小不符: 期望 " + expSize + " 实际 " + raw.length + "，已中止");
                    handler.post(() -> { setStatus("固件校验未通过"); setButtonText(btnGetFirmware, "获取固件列表"); btnGetFirmware.setEnabled(true); });
                    return;
                }
                // An md5 is checked only when one is given; otherwise only the size check, if any,
                // applies.
                if (!expMd5.isEmpty()) {
                    String actualMd5 = md5Hex(raw);
                    if (!expMd5.equals(actualMd5)) {
                        addLog("固件 md5 不符: 期望 " + expMd5 + " 实际 " + (actualMd5.isEmpty() ? "计算失败" : actualMd5) + "，已中止");
                        handler.post(() -> { setStatus("固件校验未通过"); setButtonText(btnGetFirmware, "获取固件列表"); btnGetFirmware.setEnabled(true); });
                        return;
                    }
                    addLog("固件 md5 校验通过");
                }
                // The bytes are read as UTF-8 text; parseHex sets fwBuffer, or leaves it null when
                // no data record is found.
                parseHex(new String(raw, StandardCharsets.UTF_8));
                if (fwBuffer != null && fwBuffer.length > 0) {
                    addLog("下载完成: " + fwBuffer.length + "B");
                    applyFirmwareReady(fwName);
                } else {
                    handler.post(() -> { setStatus("固件解析失败"); setButtonText(btnGetFirmware, "获取固件列表"); btnGetFirmware.setEnabled(true); });
                }
            } catch (OutOfMemoryError oom) {
                // On OutOfMemoryError the partial buffer is dropped so memory can be reclaimed.
                fwBuffer = null;
                addLog("下载失败: 内存不足");
                handler.post(() -> { setStatus("内存不足"); setButtonText(btnGetFirmware, "获取固件列表"); btnGetFirmware.setEnabled(true); });
            } catch (Exception e) {
                addLog("下载失败: " + e.getMessage());
                handler.post(() -> { setStatus("下载失败"); setButtonText(btnGetFirmware, "获取固件列表"); btnGetFirmware.setEnabled(true); });
            }
        });
        } catch (Exception e) { addLog("下载异常: " + e.getMessage()); handler.post(() -> { setStatus("下载失败"); setButtonText(btnGetFirmware, "获取固件列表"); btnGetFirmware.setEnabled(true); }); }
    }

    /**
     * Reads fwBuffer on the main thread when the post runs; it is used after both downloads and
     * local files.
     */
    private void applyFirmwareReady(String displayName) {
        handler.post(() -> {
            fwNameText.setText(displayName + " (" + (fwBuffer.length / 1024) + "KB)");
            firmwareInfo.setVisibility(View.VISIBLE);
            setButtonText(btnGetFirmware, "获取固件列表");
            btnGetFirmware.setEnabled(true);
            setButtonText(btnLocalHex, "本地HEX文件");
            btnLocalHex.setEnabled(true);
            setButtonText(btnStartUpgrade, "开始升级");
            btnStartUpgrade.setVisibility(View.VISIBLE);
            btnStartUpgrade.setBackgroundTintList(csl(R.color.buttonEnabled));
            btnStartUpgrade.setEnabled(true);
            updateWizard(4);
            setStatus("固件就绪，点击「开始升级」");
            markStepDone(3);
        });
    }

    // ===== 本地 HEX 文件 =====
    /** 预置本地固件: getExternalFilesDir(null)/ota_local.hex */
    private File autoLocalHexFile() {
        // Null when external storage is unavailable; the caller then skips the preset.
        File dir = getExternalFilesDir(null);
        return dir != null ? new File(dir, LOCAL_HEX_NAME) : null;
    }

    /**
     * File name looked for in the app's external files directory.
     */
    private static final String LOCAL_HEX_NAME = "ota_local.hex";

    /**
     * Any MIME type is allowed, because HEX files rarely carry a specific one.
     */
    private void pickLocalHex() {
        try {
            localHexPicker.launch(new String[]{"*/*"});
        } catch (Exception e) {
            addLog("无法打开文件选择器: " + e.getMessage());
        }
    }

    /** 选择器返回的 content Uri：异步读取后交给 onLocalHexBytes */
    private void loadLocalHex(Uri uri) {
        // The picked file is read on the executor; the label comes from the URI's last path
        // segment.
        setButtonText(btnLocalHex, "读取中...");
        btnLocalHex.setEnabled(false);
        setStatus("读取本地固件...");
        addLog("本地固件: " + uri);
        // The stream is closed in finally whether the read succeeds or not.
        singleExecutor.execute(() -> {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
                // readAll throws for inputs over 1 MB, and failLocalHex reports it.
                onLocalHexBytes(readAll(in), localHexLabel(uri));
            } catch (Exception e) {
                failLocalHex(e.getMessage());
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }
        });
    }

    /** 按文件路径读取本地固件 */
    private void loadLocalHexPath(String path) {
        // Same flow as loadLocalHex, but for a plain file path, as used by the startup preset.
        setButtonText(btnLocalHex, "读取中...");
        btnLocalHex.setEnabled(false);
        setStatus("读取本地固件...");
        addLog("本地固件: " + path);
        singleExecutor.execute(() -> {
            InputStream in = null;
            try {
                in = new FileInputStream(path);
                onLocalHexBytes(readAll(in), new File(path).getName());
            } catch (Exception e) {
                failLocalHex(e.getMessage());
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }
        });
    }

    /** 读取整个流，超过 1MB 报错 */
    private static byte[] readAll(InputStream in) throws Exception {
        // Reads in 4 KB pieces and checks the running total before each write, so exactly 1048576
        // bytes pass and one more byte throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int total = 0, n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            if (total > 1048576) throw new Exception("文件过大(>1MB)，不是固件 HEX");
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static String localHexLabel(Uri uri) {
        // Falls back to a generic label when the URI has no last segment.
        String seg = uri.getLastPathSegment();
        return (seg == null || seg.isEmpty()) ? "本地固件" : seg;
    }

    /** 按 Intel HEX 解析本地文件内容 */
    private void onLocalHexBytes(byte[] raw, String label) {
        // An empty file fails before parsing.
        if (raw == null || raw.length == 0) { failLocalHex("文件为空"); return; }
        parseHex(new String(raw, StandardCharsets.UTF_8));
        if (fwBuffer == null || fwBuffer.length == 0) {
            failLocalHex("不是有效的 Intel HEX");
            return;
        }
        // The log shows the lowest address, so an image outside the allowed range is visible
        // before the upgrade.
        addLog("本地固件就绪: " + label + " " + fwBuffer.length + "B min=0x" + Integer.toHexString(fwMinAddr));
        applyFirmwareReady(label);
    }

    /**
     * Drops any buffer so a failed local load cannot leave an older image ready.
     */
    private void failLocalHex(String msg) {
        fwBuffer = null;
        addLog("本地固件读取失败: " + msg);
        handler.post(() -> {
            setButtonText(btnLocalHex, "本地HEX文件");
            btnLocalHex.setEnabled(true);
            setStatus("本地固件读取失败");
        });
    }

    /** 解析 Intel HEX 文件内容到 fwBuffer */
    private void parseHex(String content) {
        // fwBuffer is cleared first, so every early return below leaves it null.
        fwBuffer = null; // 无数据记录时不留上次的固件
        List<int[]> data = new ArrayList<>();
        // Splits on LF or CRLF; each line is trimmed before parsing.
        String[] lines = content.split("\\r?\\n");
        int minAddr = -1, maxAddr = -1, lastDataLen = 0, extOffset = 0, extMode = 0;

        for (String line : lines) {
            line = line.trim();
            // Lines not starting with ':' or shorter than 11 characters (colon, length, address,
            // type and checksum) are skipped.
            if (!line.startsWith(":") || line.length() < 11) continue;
            try {
                // Length, 16-bit address and record type as hex pairs.
                int dataLen = Integer.parseInt(line.substring(1, 3), 16);
                int addr = Integer.parseInt(line.substring(3, 7), 16);
                int recType = Integer.parseInt(line.substring(7, 9), 16);

                // The end-of-file record (type 1) stops parsing; later lines are ignored.
                if (recType == 1) break;
                else if (recType == 2 && dataLen == 2) {
                    // 扩展段地址：偏移 = 值 * 16
                    extOffset = (Integer.parseInt(line.substring(9, 11), 16) << 8 | Integer.parseInt(line.substring(11, 13), 16)) << 4;
                    // Type 2 shifts later data addresses by value*16, for example 0x1000 gives
                    // 0x10000.
                    extMode = 2;
                    continue;
                } else if (recType == 4 && dataLen == 2) {
                    // 扩展线性地址：偏移 = 值 * 65536
                    extOffset = (Integer.parseInt(line.substring(9, 11), 16) << 8 | Integer.parseInt(line.substring(11, 13), 16)) << 16;
                    // Type 4 shifts later data addresses by value*65536, for example 0x0001 gives
                    // 0x10000.
                    extMode = 4;
                    continue;
                } else if (recType != 0) continue;

                // Example: after a type 4 record with 0x0001, a data record at 0x0100 lands at
                // 0x10100.
                if (extMode == 2) addr += extOffset;
                else if (extMode == 4) addr += extOffset;

                // rec[0] holds the absolute address; rec[1..dataLen] hold the byte values.
                int[] rec = new int[dataLen + 1];
                rec[0] = addr;
                for (int i = 0; i < dataLen; i++) {
                    rec[i + 1] = Integer.parseInt(line.substring(9 + i * 2, 11 + i * 2), 16);
                }
                data.add(rec);

                // The smallest address becomes fwBuffer[0] and fwMinAddr.
                if (minAddr < 0) minAddr = addr; else minAddr = Math.min(minAddr, addr);
                // The length of the highest-addressed record closes the span.
                if (maxAddr < 0 || addr > maxAddr) { maxAddr = addr; lastDataLen = dataLen; }
            } catch (Exception e) { continue; }
        }

        // With no data records, fwBuffer stays null, which callers report as an invalid HEX file.
        if (data.isEmpty()) return;
        // Example: min 0x1000, max 0x1FF0 and last length 16 give span 0x1000 = 4096 bytes.
        int span = maxAddr - minAddr + lastDataLen; // 地址跨度
        // 实际数据字节数（按记录累加）
        int written = 0; for (int[] r : data) written += r.length - 1;
        // The larger of span and byte count is used, so overlapping records still fit.
        int bufSize = Math.max(span, written);
        // Images over 512 KB are refused and fwBuffer stays null.
        if (bufSize > 512 * 1024) { addLog("HEX: 固件过大, bufSize=" + bufSize); return; }

        addLog("HEX: span=" + span + " total=" + written + " bufSize=" + bufSize
                + " min=0x" + Integer.toHexString(minAddr) + " max=0x" + Integer.toHexString(maxAddr));
        // Gaps between records stay zero in the new array.
        fwBuffer = new byte[bufSize];
        fwMinAddr = minAddr;

        // Each byte goes to its address minus minAddr; bytes that would fall past bufSize are
        // dropped.
        for (int[] rec : data) {
            int offset = rec[0] - minAddr;
            for (int i = 1; i < rec.length; i++) {
                int idx = offset + (i - 1);
                if (idx >= bufSize) break;
                fwBuffer[idx] = (byte) rec[i];
            }
        }
    }

    // Intel HEX 最低地址（fwBuffer[0] 对应的 Flash 地址）
    private int fwMinAddr;

    // ===== IAP 升级流程 =====
    private void startUpgrade() {
        // Needs IAP mode from onMtuChanged and a parsed image. The UI is locked and all flash work
        // runs on the executor, ending in showUpgradeSuccess or in the reset handler.
        if (upgrading) return;
        if (!iapReady) {
            addLog("请先「进入升级模式」再开始升级");
            setStatus("请先进入升级模式");
            return;
        }
        if (fwBuffer == null) {
            addLog("请先选择固件");
            setStatus("请先选择固件");
            return;
        }
        // Set on the main thread before the job is queued, so a double tap cannot queue a second
        // upgrade.
        upgrading = true;
        btnScan.setEnabled(false);
        btnEnterIap.setEnabled(false);
        btnGetFirmware.setEnabled(false);
        btnStartUpgrade.setEnabled(false);
        btnLocalHex.setEnabled(false);
        btnBack.setEnabled(false);
        progressCard.setVisibility(View.VISIBLE);

        // The erase, program and verify steps block on writeIap and readIap, which is why they run
        // off the main thread.
        singleExecutor.execute(() -> {
            try {
                // 1. 地址范围校验：固件须落在 [IMAGE_A_START, IMAGE_B_START) 内
                int fwSize = fwBuffer.length;
                // Taken into a local for the range check; later steps read the field again.
                int fwMinAddr = this.fwMinAddr;
                // The image must lie inside Image A: min 0x1000 with size 0x3A000 ends exactly at
                // 0x3B000 and passes, while one more byte fails.
                if (fwSize <= 0 || fwMinAddr < IMAGE_A_START || fwMinAddr + fwSize > IMAGE_B_START) {
                    throw new Exception("固件地址越界(需 0x1000~0x3B000)，已在擦除前中止");
                }

                // 2. 每包数据长度（16 字节对齐）与耗时预估，超出预算则在擦除前中止
                int payload = dataLen - 4;
                // The payload is dataLen minus the 4-byte header, rounded down to a multiple of
                // 16, with at least 16. Example: MTU 185 gives dataLen 182, payload 178 and chunk
                // 176.
                int chunk = Math.max(16, payload - payload % 16);
                // Ceiling division, for example 200000 bytes in 240-byte chunks is 834 packets.
                int packets = (fwSize + chunk - 1) / chunk;
                // The factor 2 covers the program and verify passes. Example: 834 packets give
                // 834*40+8000 = 41360 ms, within the budget.
                long estimateMs = packets * 2 * PROGRAM_MS_PER_PACKET + 8000L;
                addLog("预估: 每包" + chunk + "B 共" + packets + "包 约" + estimateMs / 1000L + "s (设备窗口180s)");
                if (estimateMs > PROGRAM_BUDGET_MS) {
                    throw new Exception("蓝牙包长过小(" + chunk + "B)：预计约" + estimateMs / 1000L
                            + "s 才能完成，可能超过设备180s限时。请靠近设备断开重连后重试（设备尚未擦除）");
                }

                setStep("擦除 Flash");
                // Erase count in 4 KB blocks, rounded up, for example 10000 bytes need 3.
                int nBlocks = (fwSize + 4095) / 4096;
                // Addresses on the wire are in 16-byte units, for example 0x1000 becomes 0x100.
                int addrWord = this.fwMinAddr / ADDRESS_BASE;
                addLog("擦除: addr=0x" + Integer.toHexString(this.fwMinAddr) + " nBlocks=" + nBlocks);

                // 3. IAP 信息预检（0x84）：有回读则参数必须全部匹配，无回读则跳过
                setStep("读取 IAP 参数");
                byte[] queryCmd = new byte[IAP_LEN];
                queryCmd[0] = CMD_INFO;
                queryCmd[1] = 0x12;
                addLog("发送 IAP 信息查询(0x84)...");
                // The reply is read only if the query write was confirmed; otherwise the check is
                // skipped without a log line.
                if (writeIap(queryCmd)) {
                    // Gives the device 400 ms to prepare its reply before the read.
                    try { Thread.sleep(400); } catch (Exception e) {}
                    byte[] info = readIap();
                    // Little-endian reply: flag at byte 0, imgB at 1..4, block at 5..6, chip at
                    // 7..8; shorter replies skip the check.
                    if (info != null && info.length >= 9) {
                        int flag = info[0] & 0xFF;
                        int imgB = (info[1] & 0xFF) | ((info[2] & 0xFF) << 8) | ((info[3] & 0xFF) << 16) | ((info[4] & 0xFF) << 24);
                        int block = (info[5] & 0xFF) | ((info[6] & 0xFF) << 8);
                        int chip = (info[7] & 0xFF) | ((info[8] & 0xFF) << 8);
                        addLog(String.format("IAP 信息: flag=0x%02x imgB=0x%08x block=%d chip=0x%04x", flag, imgB, block, chip));
                        if (flag != IAP_INFO_EXPECT_FLAG || imgB != IAP_INFO_EXPECT_IMG_B
                                || block != IAP_INFO_EXPECT_BLOCK || chip != IAP_INFO_EXPECT_CHIP) {
                            throw new Exception("设备 IAP 参数不匹配(flag/imgB/block/chip)，已中止升级以保护设备");
                        }
                    } else {
                        addLog("0x84 回读不可用，跳过参数预检（兼容旧 IAP）");
                    }
                }

                // 4. 擦除
                setStep("擦除 Flash");
                byte[] cmd = new byte[IAP_LEN];
                cmd[0] = CMD_ERASE;
                // Erase frame: start address word at 2..3 and block count at 4..5, both
                // little-endian, in the fixed 20-byte frame.
                cmd[1] = 0;
                cmd[2] = (byte) (addrWord & 0xFF);
                cmd[3] = (byte) ((addrWord >> 8) & 0xFF);
                cmd[4] = (byte) (nBlocks & 0xFF);
                cmd[5] = (byte) ((nBlocks >> 8) & 0xFF);
                if (!writeIap(cmd)) throw new Exception("擦除指令发送失败");
                // A 1 s pause before reading the erase status.
                try { Thread.sleep(1000); } catch (Exception e) {}
                byte[] eraseResp = readIap();
                // The first byte of the reply must be 0 and the reply at least 2 bytes; a missing
                // read also counts as failure.
                if (eraseResp == null || eraseResp.length < 2 || eraseResp[0] != 0) {
                    throw new Exception("擦除失败");
                }
                addLog("擦除成功");

                // 5. 编程
                setProgress("0%");
                setStep("写入固件");
                addLog("编程: " + fwSize + "B 每包" + chunk + "B");
                long programStart = System.currentTimeMillis();
                int pos = 0;
                // Each packet waits for its write callback in writeIap, so packets go out strictly
                // one at a time.
                while (pos < fwSize && !stopFlag) {
                    int count = Math.min(chunk, fwSize - pos);
                    byte[] pkt = new byte[count + 4];
                    pkt[0] = CMD_PROGRAM;
                    // Length as one byte; the last packet may be shorter than chunk.
                    pkt[1] = (byte) count;
                    // Example: fwMinAddr 0x1000 and pos 480 give (4096+480)/16 = 286.
                    int addr = (this.fwMinAddr + pos) / ADDRESS_BASE;
                    pkt[2] = (byte) (addr & 0xFF);
                    pkt[3] = (byte) ((addr >> 8) & 0xFF);
                    System.arraycopy(fwBuffer, pos, pkt, 4, count);
                    // Any unconfirmed write aborts the job with the byte offset reached; there is
                    // no resend.
                    if (!writeIap(pkt)) throw new Exception("编程失败 at " + pos);
                    pos += count;
                    // Progress in whole percent, for example 100000 of 200000 shows 50%.
                    setProgress(pos * 100 / fwSize + "%");
                }
                addLog("编程完成 (" + (System.currentTimeMillis() - programStart) + "ms, " + packets
                        + "包, 每包" + chunk + "B)");

                // 6. 校验：按同样分包发送校验数据，最后读回结果
                setStep("校验中");
                long verifyStart = System.currentTimeMillis();
                int vpos = 0;
                // The same bytes, addresses and sizes are resent under CMD_VERIFY; success is
                // judged only by the read after the loop.
                while (vpos < fwSize && !stopFlag) {
                    int count = Math.min(chunk, fwSize - vpos);
                    byte[] vpkt = new byte[count + 4];
                    vpkt[0] = CMD_VERIFY;
                    vpkt[1] = (byte) count;
                    int addr = (this.fwMinAddr + vpos) / ADDRESS_BASE;
                    vpkt[2] = (byte) (addr & 0xFF);
                    vpkt[3] = (byte) ((addr >> 8) & 0xFF);
                    System.arraycopy(fwBuffer, vpos, vpkt, 4, count);
                    if (!writeIap(vpkt)) throw new Exception("校验失败 at " + vpos);
                    vpos += count;
                    int percent = vpos * 100 / fwSize;
                    // percent is a fresh local per iteration, so the lambda captures that value.
                    handler.post(() -> progressText.setText(percent + "%"));
                }
                // A 1 s pause before reading the verify status.
                try { Thread.sleep(1000); } catch (Exception e) {}
                byte[] verifyResp = readIap();
                // Same status rule as the erase: byte 0 must be 0 and the reply at least 2 bytes
                // long.
                if (verifyResp == null || verifyResp.length < 2 || verifyResp[0] != 0) {
                    throw new Exception("校验失败");
                }
                addLog("校验完成 (" + (System.currentTimeMillis() - verifyStart) + "ms 含固定等待)");

                // 7. 结束指令
                setStep("发送结束指令");
                byte[] resetCmd = new byte[IAP_LEN];
                resetCmd[0] = CMD_END;
                resetCmd[1] = 0x12;
                // The end command's result is ignored; success is already settled by the verify.
                writeIap(resetCmd);
                addLog("重启指令已发送，写入与校验已完成，升级完成");
                showUpgradeSuccess();
            } catch (Exception e) {
                addLog("升级失败: " + e.getMessage());
                // On failure the link is dropped and the wizard returns to step 1; the image stays
                // loaded, but a new enter is needed before flashing.
                handler.post(() -> {
                    disconnectGatt();
                    setStep("失败: " + e.getMessage());
                    setStatus("升级失败");
                    logCard.setVisibility(View.VISIBLE);
                    updateWizard(1);
                    upgrading = false;
                    iapReady = false;
                    btnScan.setEnabled(true);
                    setButtonText(btnScan, "扫描设备");
                    btnEnterIapText.setText("进入升级模式");
                    btnEnterIap.setEnabled(true);
                    setStep3Visible(false);
                    btnGetFirmware.setBackgroundTintList(csl(R.color.buttonDisabled));
                    btnGetFirmware.setEnabled(false);
                    setButtonText(btnGetFirmware, "下载固件");
                    setButtonText(btnLocalHex, "本地HEX文件");
                    btnLocalHex.setEnabled(true);
                    btnStartUpgrade.setVisibility(View.GONE);
                    btnStartUpgrade.setBackgroundTintList(csl(R.color.buttonDisabled));
                    btnStartUpgrade.setEnabled(false);
                    btnBack.setEnabled(true);
                });
            }
        });
    }

    /**
     * Drops the link, resets the wizard and schedules the return to the device page; fwBuffer is
     * kept.
     */
    private void showUpgradeSuccess() {
        handler.post(() -> {
            disconnectGatt();
            setStep("升级完成，设备将重启");
            setProgress("100%");
            setStatus("升级完成!");
            Toast.makeText(this, "升级完成!", Toast.LENGTH_LONG).show();
            upgrading = false;
            iapReady = false;
            updateWizard(1);
            progressCard.setVisibility(View.GONE);
            logCard.setVisibility(View.GONE);
            firmwareInfo.setVisibility(View.GONE);
            btnScan.setEnabled(true);
            setButtonText(btnScan, "扫描设备");
            btnEnterIapText.setText("进入升级模式");
            btnEnterIap.setEnabled(true);
            setStep3Visible(false);
            btnGetFirmware.setBackgroundTintList(csl(R.color.buttonDisabled));
            btnGetFirmware.setEnabled(false);
            setButtonText(btnGetFirmware, "下载固件");
            setButtonText(btnLocalHex, "本地HEX文件");
            btnLocalHex.setEnabled(true);
            btnStartUpgrade.setVisibility(View.GONE);
            btnStartUpgrade.setBackgroundTintList(csl(R.color.buttonDisabled));
            btnStartUpgrade.setEnabled(false);
            btnBack.setEnabled(true);
            setStatus("升级完成！设备即将重启...");
            markStepDone(4);
            // 延时后自动回设备页
            returnToDeviceRunnable = this::returnToDevicePage;
            // cleanup cancels this if the user leaves first.
            handler.postDelayed(returnToDeviceRunnable, RETURN_TO_DEVICE_DELAY_MS);
            // 5s 后恢复初始提示
            handler.postDelayed(() -> setStatus("点击「进入升级模式」开始"), 5000);
        });
    }

    /** 升级完成后回设备页，按型号分发 BpmControlActivity / Bpm15Activity */
    private void returnToDevicePage() {
        // Skipped without a selected address or once the activity is finishing.
        if (selDeviceId == null || selDeviceId.isEmpty() || isFinishing() || isDestroyed()) return;
        String name = selDeviceName != null ? selDeviceName : "";
        Intent intent;
        // Names starting with these three prefixes open BpmControlActivity with page type BPMA;
        // all others open Bpm15Activity.
        if (name.startsWith("BPM-15C") || name.startsWith("BPM-A") || name.startsWith("BPM-300")) {
            intent = new Intent(this, BpmControlActivity.class);
            intent.putExtra("page_type", "BPMA");
        } else {
            intent = new Intent(this, Bpm15Activity.class);
        }
        if (selDeviceName != null) intent.putExtra("device_name", selDeviceName);
        intent.putExtra("device_address", selDeviceId);
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // ===== IAP 通信 =====
    private BluetoothGattCharacteristic otaChar;
    /**
     * Set by the IAP onCharacteristicWrite and read by writeIap, both under writeLock.
     */
    private boolean writeCompleted; // 写回调完成标志（受 writeLock 保护）
    /**
     * Last negotiated MTU; 23 is the default until onMtuChanged runs.
     */
    private int currentMtu = 23;
    /**
     * Starts at 20, matching MTU 23 minus 3, until onMtuChanged sets it.
     */
    private int dataLen = IAP_LEN;

    /**
     * Returns true only when a write callback arrives within 2 s. Returns false when connPermOk is
     * unset, the characteristic or link is missing, the write is not queued, the wait times out or
     * the thread is interrupted.
     */
    private boolean writeIap(byte[] data) {
        // Checks only the cached connPermOk rather than asking again, so writes from the worker
        // thread never start a permission request.
        if (!connPermOk || otaChar == null || bluetoothGatt == null) return false;
        synchronized (writeLock) {
            // Cleared before writing so that an earlier callback cannot satisfy this wait.
            writeCompleted = false;
            try {
                otaChar.setValue(data);
                if (!bluetoothGatt.writeCharacteristic(otaChar)) return false;
                // 等待写回调，最多 WRITE_CALLBACK_TIMEOUT_MS
                long deadline = System.currentTimeMillis() + WRITE_CALLBACK_TIMEOUT_MS;
                // Waits against a fixed deadline in a loop, so spurious wakeups cannot cut the 2 s
                // wait short.
                while (!writeCompleted) {
                    long rem = deadline - System.currentTimeMillis();
                    if (rem <= 0) break;
                    writeLock.wait(rem);
                }
                if (!writeCompleted) addLog("写回调超时 " + WRITE_CALLBACK_TIMEOUT_MS + "ms");
                return writeCompleted;
            } catch (Exception e) { return false; }
        }
    }

    /**
     * Queues a read and waits up to 2 s for onCharacteristicRead; returns null on any failure or
     * timeout.
     */
    private byte[] readIap() {
        if (!checkConnPerm() || otaChar == null || bluetoothGatt == null) return null;
        synchronized (responseLock) {
            // Cleared first so that an older reply is never returned for this read.
            lastIapResponse = null;
            if (!bluetoothGatt.readCharacteristic(otaChar)) return null;
            if (lastIapResponse != null) return lastIapResponse;
            try {
                // 等待 onCharacteristicRead，最多 2s
                responseLock.wait(2000);
            } catch (Exception ignored) {}
            // Still null if the read callback did not arrive within the wait.
            return lastIapResponse;
        }
    }

    /**
     * Releases whichever link is current through BleGattRegistry.
     */
    private void disconnectGatt() {
        BluetoothGatt g = bluetoothGatt;
        // The field is cleared before release, so the GATT callbacks' identity checks see that the
        // link is no longer current.
        bluetoothGatt = null; // 先清空引用，再释放
        otaChar = null;
        if (g == null) return;
        BleGattRegistry.release(g);
    }

    /** 清理计时器、扫描与连接，并重置状态 */
    private void cleanup() {
        // Stops scans, releases the link, cancels every timer including the return-to-device task,
        // and resets the progress flags.
        stopScan();
        disconnectGatt();
        clearEnterTimers();
        if (returnToDeviceRunnable != null) {
            handler.removeCallbacks(returnToDeviceRunnable);
            returnToDeviceRunnable = null;
        }
        iapReady = false;
        enteringIap = false;
        upgrading = false;
        iapJumpRetries = 0;
        iapConnectRetries = 0;
    }

    /**
     * Guards against a layout without step3_row.
     */
    private void setStep3Visible(boolean v) {
        if (step3Row != null) step3Row.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    /** 更新按钮内的 TextView 文字（按钮是以 TextView 为首个子视图的容器） */
    private void setButtonText(View button, String text) {
        // The buttons are containers whose first child is the label; any other view is left
        // unchanged.
        if (button instanceof ViewGroup) {
            View child = ((ViewGroup) button).getChildAt(0);
            if (child instanceof TextView) ((TextView) child).setText(text);
        }
    }

    // ===== 工具 =====
    private void addLog(String msg) {
        // Callable from any thread: the buffer is synchronised and the view update is posted.
        Log.d(TAG, msg);
        synchronized (logBuffer) {
            logBuffer.add(msg);
            // Keeps the newest 500 lines by dropping the oldest one.
            if (logBuffer.size() > 500) logBuffer.remove(0);
        }
        handler.post(() -> {
            StringBuilder sb = new StringBuilder();
            synchronized (logBuffer) { for (String l : logBuffer) sb.append(l).append("\n"); }
            logText.setText(sb.toString());
        });
    }

    /**
     * Only the first 32 bytes are printed as spaced hex, with "..." after longer arrays.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(bytes.length, 32); i++) sb.append(String.format("%02X ", bytes[i] & 0xFF));
        if (bytes.length > 32) sb.append("...");
        return sb.toString().trim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running upgrade, whose wait() calls then throw
        // InterruptedException, so writeIap returns false and the job ends.
        singleExecutor.shutdownNow();
        // Cancels scans, the link and every pending timer, so no posted task touches this activity
        // after it is gone.
        cleanup();
    }

    // 跳转指令是否仍在重发中：存在活跃 GATT 且已发送但未达重发上限
    private boolean iapJumpRetriesPending() {
        // True between the first jump write and the sixth, while a link exists; stopIapJumpRetries
        // and clearEnterTimers both make it false.
        return bluetoothGatt != null && iapJumpWrites > 0 && iapJumpWrites <= IAP_JUMP_EXTRA_WRITES;
    }

    /** ScanCallback 错误码 -> 可读字符串 */
    private static String scanFailText(int code) {
        // Maps the ScanCallback error constants to short labels for the log; any other code reads
        // "unknown".
        switch (code) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: return "already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: return "app registration failed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: return "internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: return "feature unsupported";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES: return "out of hardware resources";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY: return "scanning too frequently";
            default: return "unknown";
        }
    }

}
