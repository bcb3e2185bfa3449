/*
 * Keeps one process-wide list of previously connected BLE devices and one block of extended
 * settings, both stored as JSON strings in the BPM_PREFS shared preferences. The single instance
 * loads both when it is constructed. Each change to the device list rewrites the whole list
 * through saveDevices, and setExtendConfig rewrites the settings through saveExtend. The list is
 * ordered most recent first, so index 0 is treated as the current device. While the admin flag is
 * set, device-list changes stay in memory and are not written back.
 */
package com.ralnotra.tech.bpm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备存储管理类 - 负责存储已连接过的设备信息
 */
public class DeviceStorage {

    private static final String PREFS_NAME = "BPM_PREFS";
    /**
     * Created lazily by getInstance and kept for the life of the process, so a context passed on a
     * later call is ignored.
     */
    private static DeviceStorage instance;
    /**
     * When true, saveDevices returns without writing; saveExtend does not check this flag.
     */
    private boolean setAdmin = false;
    private Context context;
    private SharedPreferences prefs;

    // 存储所有已连接的BLE设备
    private List<BleDeviceInfo> bleDevices = new ArrayList<>();

    // 扩展配置
    private ExtendConfig extendConfig = new ExtendConfig();

    private DeviceStorage(Context context) {
        // Stores the application context, so the long-lived singleton does not keep the passed-in
        // activity or service.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both loads run only here; preference changes made elsewhere afterwards are not read back
        // into memory.
        loadDevices();
        loadExtend();
    }

    /**
     * 获取存储实例
     */
    public static synchronized DeviceStorage getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStorage(context);
        }
        return instance;
    }

    /**
     * 获取设备列表（最近添加或更新的在前面）
     */
    public List<BleDeviceInfo> getDevices() {
        synchronized (bleDevices) {
            // Returns a copy taken while locked on the list, so callers can iterate over it or
            // modify it without changing the stored order.
            return new ArrayList<>(bleDevices);
        }
    }

    /**
     * 获取当前设备（列表第一条）
     */
    public BleDeviceInfo getCurrentDevice() {
        if (bleDevices.isEmpty()) {
            return null;
        }
        // Index 0 is the device most recently passed to addOrUpdateDevice.
        return bleDevices.get(0);
    }

    /**
     * 根据deviceId查找设备
     */
    public BleDeviceInfo findDeviceById(String deviceId) {
        for (BleDeviceInfo device : bleDevices) {
            // Matches on the exact deviceId and returns the stored object itself, so
            // updateDevicePin and updateDeviceName change the in-memory record directly before
            // saving.
            if (device.deviceId.equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 添加或更新设备
     */
    public void addOrUpdateDevice(BleDeviceInfo device) {
        // 移除同deviceId的旧记录
        for (int i = 0; i < bleDevices.size(); i++) {
            // Entries are compared by deviceId, and only the first match is removed before
            // re-insertion at the front. Example: the list [A, B, C] updated with a new B becomes
            // [B, A, C].
            if (bleDevices.get(i).deviceId.equals(device.deviceId)) {
                bleDevices.remove(i);
                break;
            }
        }
        // 添加到最前面
        bleDevices.add(0, device);
        // Writes the full list synchronously through commit, unless the admin flag is set.
        saveDevices();
    }

    /**
     * 删除设备
     */
    public void removeDevice(String deviceId) {
        for (int i = 0; i < bleDevices.size(); i++) {
            if (bleDevices.get(i).deviceId.equals(deviceId)) {
                bleDevices.remove(i);
                break;
            }
        }
        // Saves even when no entry matched the id.
        saveDevices();
    }

    /**
     * 更新设备PIN
     */
    public void updateDevicePin(String deviceId, int pin) {
        BleDeviceInfo device = findDeviceById(deviceId);
        // An unknown id is ignored and nothing is written.
        if (device != null) {
            device.pin = pin;
            saveDevices();
        }
    }

    /**
     * 更新设备名称
     */
    public void updateDeviceName(String deviceId, String name) {
        BleDeviceInfo device = findDeviceById(deviceId);
        if (device != null) {
            device.localName = name;
            saveDevices();
        }
    }

    /**
     * 保存扩展配置
     */
    public void setExtendConfig(ExtendConfig config) {
        this.extendConfig = config;
        saveExtend();
    }

    /**
     * ========== 内部方法 ==========
     */

    private void loadDevices() {
        // A missing key reads as an empty array, so the first run starts with no devices.
        String json = prefs.getString("ble_devices", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            bleDevices.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                BleDeviceInfo device = BleDeviceInfo.fromJson(obj);
                bleDevices.add(device);
            }
        } catch (JSONException e) {
            // One malformed stored entry discards the whole list rather than keeping the entries
            // parsed before it.
            bleDevices.clear();
        }
    }

    private void saveDevices() {
        if(setAdmin){return;}
        try {
            JSONArray arr = new JSONArray();
            for (BleDeviceInfo device : bleDevices) {
                arr.put(device.toJson());
            }
            // commit blocks until the write finishes; a toJson failure skips the write and leaves
            // the previously stored value.
            prefs.edit().putString("ble_devices", arr.toString()).commit();
        } catch (JSONException e) {
        }
    }

    private void loadExtend() {
        String json = prefs.getString("ble_extend", "{}");
        try {
            JSONObject obj = new JSONObject(json);
            // fromJson fills each missing key with its default, so the empty object read on first
            // run gives a default config.
            extendConfig = ExtendConfig.fromJson(obj);
        } catch (JSONException e) {
            extendConfig = new ExtendConfig();
        }
    }

    private void saveExtend() {
        try {
            // Unlike saveDevices, this writes regardless of the admin flag.
            prefs.edit().putString("ble_extend", extendConfig.toJson().toString()).commit();
        } catch (JSONException e) {
        }
    }

    /**
     * 获取扩展配置
     */
    public ExtendConfig getExtendConfig() {
        return extendConfig;
    }

    public boolean isAdmin(){
        return setAdmin;
    }

    public void setAdmin(boolean isSetAdmin){
        setAdmin = isSetAdmin;
    }

    /**
     * ========== 数据模型 ==========
     */

    /**
     * 设备信息
     */
    public static class BleDeviceInfo {
        public String deviceId;     // 设备标识
        public String name;         // 设备名称
        public String iccid;
        public String localName;    // 本地名称
        public int pin;             // PIN密码
        public int rssi;            // 信号强度

        public BleDeviceInfo() {
        }

        public BleDeviceInfo(String deviceId, String name, String localName, int pin, int rssi) {
            this.deviceId = deviceId;
            this.name = name;
            this.localName = localName;
            this.pin = pin;
            this.rssi = rssi;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceId);
            obj.put("name", name);
            obj.put("localName", localName);
            obj.put("pin", pin);
            obj.put("rssi", rssi);
            if (iccid != null) obj.put("iccid", iccid);
            return obj;
        }

        public static BleDeviceInfo fromJson(JSONObject obj) throws JSONException {
            BleDeviceInfo device = new BleDeviceInfo();
            // Missing strings become empty strings and a missing rssi becomes -100, so loaded
            // records hold no null fields. As a result, iccid comes back as an empty string when
            // it was not saved, even though toJson omits it only when it is null.
            device.deviceId = obj.optString("deviceId", "");
            device.name = obj.optString("name", "");
            device.localName = obj.optString("localName", "");
            device.pin = obj.optInt("pin", 0);
            device.rssi = obj.optInt("rssi", -100);
            device.iccid = obj.optString("iccid", "");
            return device;
        }
    }

    /**
     * 扩展配置
     */
    public static class ExtendConfig {
        public int modelSet = 1;
        public int funcSet = 0;
        public int tempretureSet = 20;
        public float voltageSet = 12.0f;
        public float currentSet = 0.0f;

        public ExtendConfig() {
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("model_set", modelSet);
            obj.put("func_set", funcSet);
            obj.put("tempreture_set", tempretureSet);
            // The floats are widened to double for JSONObject and narrowed back to float in
            // fromJson.
            obj.put("voltage_set", (double) voltageSet);
            obj.put("current_set", (double) currentSet);
            return obj;
        }

        public static ExtendConfig fromJson(JSONObject obj) {
            ExtendConfig config = new ExtendConfig();
            config.modelSet = obj.optInt("model_set", 1);
            config.funcSet = obj.optInt("func_set", 0);
            config.tempretureSet = obj.optInt("tempreture_set", 20);
            config.voltageSet = (float) obj.optDouble("voltage_set", 12.0);
            config.currentSet = (float) obj.optDouble("current_set", 0.0);
            return config;
        }
    }
}
