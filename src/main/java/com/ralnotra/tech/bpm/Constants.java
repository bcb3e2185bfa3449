/*
 * Holds shared configuration values, plus static helpers that map device and model names to frame
 * lengths and page families and that locate frames in received bytes. getModelNameFromDevice picks
 * a model name from a device name by prefix, and getPacketLength maps a name to 16, 32 or 60
 * bytes. isBpmaModel and pageTypeForModel split models into the 60-byte BPMA family and the
 * 16/32-byte BPM15 family. findFrameIndex and frameLengthOrder use the protocol head, tail and RX
 * length constants to search for frames of a given length.
 */
package com.ralnotra.tech.bpm;

public class Constants {
    public static final String ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";
    /**
     * AppUpdateChecker compares this after stripping the leading V, so the endpoint may publish
     * 3.4.8 or v3.4.8.
     */
    public static final String APP_VERSION = "V3.4.7";
    /**
     * The *_MASK values are the distinct single bits 1 through 128, so they can be combined and
     * tested with bitwise AND.
     */
    public static final int BLE_MASK = 4;
    public static final String BLUETOOTH_RX_UUID = "0000FFE1-0000-1000-8000-00805F9B34FB";
    public static final String BLUETOOTH_RX_UUID2 = "0000FFE2-0000-1000-8000-00805F9B34FB";
    public static final String BLUETOOTH_SERVICE_UUID = "0000FFE0-0000-1000-8000-00805F9B34FB";
    public static final String BLUETOOTH_TX_UUID = "0000FFE1-0000-1000-8000-00805F9B34FB";
    public static final int BPMA_FRAME_LENGTH = 60;
    public static final int BPM_CONNECTED = 2;
    public static final int BPM_CONNECTING = 1;
    public static final int BPM_DISCONNECTED = 0;
    public static final float CURRENT_MAX = 100.0f;
    public static final int DCDC_MASK = 16;
    public static final int DEFAULT_PIN = 9527;
    public static final int DELAY_MAX = 3600;
    public static final int DELAY_MIN = 0;
    /**
     * Standard Bluetooth SIG 16-bit UUIDs on the base UUID: 0x180A Device Information, 0x2A00
     * Device Name, 0x1800 Generic Access, 0x2A24 Model Number String.
     */
    public static final String DEVICE_INFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String[] DEVICE_NAME_KEYWORDS = {"APS"};
    public static final String DEVICE_NAME_PREFIX = "BPM-";
    public static final String[] DEVICE_NAME_SKIP_PREFIXES = {"BPM-UPGRADE"};
    public static final String DEVICE_NAME_UUID = "00002A00-0000-1000-8000-00805F9B34FB";
    public static final String DOWNLOAD_PAGE_URL = "https://vendor.example/index.php/downloads/";
    public static final int ENGINEERING_PIN = 4133;
    public static final int EXTEND_FRAME_MAGIC = 4133;
    public static final String EXTRA_HANDOVER_DEPTH = "page_handover_depth";
    public static final int FIFO_BUFFER_SIZE = 2048;
    public static final String GAP_SERVICE_UUID = "00001800-0000-1000-8000-00805F9B34FB";
    /**
     * Kept in descending order. frameLengthOrder lists the non-preferred lengths in this order,
     * and MAX_RX_FRAME_LENGTH and MIN_RX_FRAME_LENGTH match its two ends.
     */
    public static final int[] RX_FRAME_LENGTHS = {60, 32, 16};
    public static final String INVALID_ICCID = "00000000000000000000";
    public static final int LED_MASK = 8;
    public static final int MAX_HANDOVER_DEPTH = 2;
    public static final int MAX_RX_FRAME_LENGTH = 60;
    public static final int MIN_RX_FRAME_LENGTH = 16;
    public static final String MODEL_BPM_12H = "BPM-12H";
    public static final String MODEL_BPM_12P = "BPM-12P";
    public static final String MODEL_BPM_15A = "BPM-15A";
    public static final String MODEL_BPM_15C = "BPM-15C";
    public static final String MODEL_BPM_15H = "BPM-15H";
    public static final String MODEL_BPM_15I = "BPM-15I";
    public static final String MODEL_BPM_300 = "BPM-300";
    public static final String MODEL_BPM_A10 = "BPM-A10";
    public static final String MODEL_BPM_A20 = "BPM-A20";
    public static final String MODEL_NUMBER_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String MSG_DEVICE_CONNECTED = "com.ralnotra.tech.bpm.MSG_DEVICE_CONNECTED";
    public static final String MSG_DEVICE_DATA_RECEIVED = "com.ralnotra.tech.bpm.MSG_DEVICE_DATA_RECEIVED";
    public static final String MSG_DEVICE_DISCONNECTED = "com.ralnotra.tech.bpm.MSG_DEVICE_DISCONNECTED";
    /**
     * Read only by isKnownModelName, which matches these as prefixes of the uppercased name.
     */
    private static final String[] MODEL_NAME_PREFIXES = {"BPM-12P", "BPM-12H", "BPM-15A", "BPM-15H", "BPM-15C", "BPM-15I", "BPM-A10", "BPM-A20", "BPM-300"};
    public static final int NEAR_BLE_MASK = 64;
    public static final int NEAR_MASK = 2;
    public static final int PHY_MASK = 128;
    public static final int PIN_RESPONSE_TIMEOUT_MS = 8000;
    public static final int POLLING_BLE_QUERY_MAX = 1000;
    public static final int POLLING_BLE_QUERY_MIN = 500;
    public static final int POLLING_DATA_TIMEOUT = 8000;
    public static final int POLLING_DISCONNECT_STATE_QUERY = 500;
    public static final int POLLING_HEARTBEAT_INTERVAL = 100;
    public static final int POLLING_MQTT_QUERY_MAX = 1000;
    public static final int POLLING_MQTT_QUERY_MIN = 500;
    public static final int POLLING_WATCHDOG_INTERVAL = 800;
    public static final String PREFS_NAME = "BPM_PREFS";
    public static final String PREF_ADMIN_PASSWORD = "admin_pw";
    public static final String PREF_BLE_DEVICES = "ble_devices";
    public static final String PREF_BLE_EXTEND = "ble_extend";
    public static final String PREF_LANG = "lang";
    public static final String PREF_PRIVACY_ACCEPTED = "privacy_accepted";
    public static final String PREF_SCAN_PERM_DENIED = "scan_perm_denied";
    public static final String PREF_UPDATE_DISMISSED = "update_dismissed_version";
    public static final String PRIVACY_POLICY_URL = "https://vendor.example/privacy.html";
    public static final byte PROTOCOL_HEAD = 65;
    public static final byte PROTOCOL_HEAD2 = 84;
    public static final int PROTOCOL_PACKET_LENGTH = 60;
    public static final byte PROTOCOL_TAIL = 35;
    public static final int RECONNECT_MAX_ATTEMPTS = 8;
    public static final int RECONNECT_ROUND_COOLDOWN = 30000;
    public static final int RECONNECT_ROUND_COOLDOWN_FAST = 5000;
    public static final int RECONNECT_ROUND_COOLDOWN_FAST_WINDOW = 600000;
    public static final int REMOTE_MASK = 1;
    public static final int RX_MISMATCH_CONFIRM_FRAMES = 3;
    public static final int SLEEP_MASK = 32;
    /**
     * STATE_* encodes connecting as -1 while BPM_* encodes it as 1, so values from the two sets
     * are not interchangeable.
     */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int TEMPERATURE_MAX = 60;
    public static final int TEMPERATURE_MIN = -20;
    public static final int TIMEOUT_ATTACHED_NOT_READY = 15000;
    public static final int TIMEOUT_BLE_CONNECTION = 5000;
    public static final int TIMEOUT_BLE_READY = 4000;
    public static final int TIMEOUT_CONNECTION = 2000;
    public static final int TIMEOUT_MODEL_PROBE = 1200;
    public static final int TIMEOUT_MQTT_DELAY = 500;
    public static final int TIMEOUT_OPEN_ADAPTER_DELAY = 150;
    public static final int TIMEOUT_RECONNECT_DELAY_BASE = 100;
    public static final int TIMEOUT_RECONNECT_DELAY_MAX = 800;
    public static final int TIMEOUT_SCAN_DURATION = 10000;
    public static final int TIMEOUT_WATCHDOG_START_DELAY = 1000;
    public static final String VERSION_CHECK_URL = "https://vendor.example/wp-downloads/version.php";
    public static final float VOLTAGE_MAX = 30.0f;
    public static final float VOLTAGE_MIN = 0.0f;

    /**
     * Returns the first offset where a frameLen-byte window starts with PROTOCOL_HEAD then
     * PROTOCOL_HEAD2 and ends with PROTOCOL_TAIL, or -1 if there is none; the bytes in between are
     * not checked. frameLen below 2 is rejected because two head bytes are tested. The loop bound
     * keeps the whole window inside the buffer, so a 20-byte buffer with frameLen 16 tries offsets
     * 0 to 4.
     */
    public static int findFrameIndex(byte[] buffer, int frameLen) {
        if (buffer == null || frameLen < 2) {
            return -1;
        }
        for (int i = 0; i + frameLen <= buffer.length; i++) {
            if (buffer[i] == PROTOCOL_HEAD && buffer[i + 1] == PROTOCOL_HEAD2 && buffer[(i + frameLen) - 1] == PROTOCOL_TAIL) {
                return i;
            }
        }
        return -1;
    }

    // Preferred length first, followed by the other known lengths in their usual order.
    public static int[] frameLengthOrder(int preferredLength) {
        // Decides whether the result needs an extra slot for a preferredLength that is not in
        // RX_FRAME_LENGTHS.
        boolean isKnownLength = false;
        for (int length : RX_FRAME_LENGTHS) {
            if (length == preferredLength) {
                isKnownLength = true;
            }
        }
        // For example, 32 gives [32, 60, 16], while an unknown 20 gives [20, 60, 32, 16].
        int[] order = new int[RX_FRAME_LENGTHS.length + (isKnownLength ? 0 : 1)];
        order[0] = preferredLength;
        int lengthIndex = 1;
        for (int length : RX_FRAME_LENGTHS) {
            if (length != preferredLength) {
                order[lengthIndex] = length;
                lengthIndex++;
            }
        }
        return order;
    }

    public static int[] frameLengthOrder(int preferredLength, int rxCap) {
        // When rxCap is below the preferred length only that length is returned, so (60, 32) gives
        // [60]. Otherwise the full order is returned and its other lengths are not checked against
        // rxCap, so (16, 20) gives [16, 60, 32].
        if (rxCap >= preferredLength) {
            return frameLengthOrder(preferredLength);
        }
        return new int[]{preferredLength};
    }

    /**
     * Null, or a name under seven characters, gives 16, and A10, A20 or 300 prefixes give 60. The
     * switch on the first seven characters is case-sensitive, and unknown prefixes fall back to
     * searching the whole name, so "XBPM-15C-2" gives 60 and "BPM-99Z" gives 16.
     */
    public static int getPacketLength(String modelName) {
        if (modelName == null) {
            return 16;
        }
        if (modelName.startsWith("BPM-A10") || modelName.startsWith("BPM-A20") || modelName.startsWith("BPM-300")) {
            return 60;
        }
        if (modelName.length() < 7) {
            return 16;
        }
        String pfx = modelName.substring(0, 7);
        switch (pfx) {
            case "BPM-12H":
            case "BPM-12P":
                return 16;
            case "BPM-15A":
            case "BPM-15H":
                return 32;
            case "BPM-15C":
            case "BPM-15I":
                return 60;
            default:
                if (modelName.contains("15C") || modelName.contains("15I") || modelName.contains("A10") || modelName.contains("A20")) {
                    return 60;
                }
                return (modelName.contains("15A") || modelName.contains("15H")) ? 32 : 16;
        }
    }

    /**
     * Case-insensitive: "bpm-15h-01" is uppercased and matches the BPM-15H prefix.
     */
    public static boolean isKnownModelName(String modelName) {
        if (modelName == null) {
            return false;
        }
        String u = modelName.toUpperCase();
        for (String prefix : MODEL_NAME_PREFIXES) {
            if (u.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The final getPacketLength call on the uppercased name also catches 15C, 15I, A10 or A20
     * anywhere in a name of seven or more characters. So "DEV-15I-X" counts as BPMA, while the
     * five-character "MY15I" does not.
     */
    public static boolean isBpmaModel(String modelName) {
        if (modelName == null) {
            return false;
        }
        String u = modelName.toUpperCase();
        return u.startsWith("BPM-15C") || u.startsWith("BPM-15I") || u.startsWith("BPM-A10") || u.startsWith("BPM-A20") || u.startsWith("BPM-300") || getPacketLength(u) == 60;
    }

    /**
     * Null and unrecognized names fall into BPM15.
     */
    public static String pageTypeForModel(String modelName) {
        return isBpmaModel(modelName) ? "BPMA" : "BPM15";
    }

    /**
     * Every case returns its own label, so the result equals the input, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static String getModelDisplayName(String modelName) {
        switch (modelName) {
            case "BPM-12P":
                return "BPM-12P";
            case "BPM-15A":
                return "BPM-15A";
            case "BPM-15H":
                return "BPM-15H";
            default:
                return modelName;
        }
    }

    /**
     * Unlike getPacketLength there is no substring fallback, and matching is case-sensitive. Null,
     * names under seven characters and unknown prefixes all give BPM-12P; for example,
     * "BPM-15H-01" gives BPM-15H and "APS-1" gives BPM-12P.
     */
    public static String getModelNameFromDevice(String deviceName) {
        if (deviceName == null) {
            return "BPM-12P";
        }
        if (deviceName.startsWith("BPM-A10")) {
            return "BPM-A10";
        }
        if (deviceName.startsWith("BPM-A20")) {
            return "BPM-A20";
        }
        if (deviceName.startsWith("BPM-300")) {
            return "BPM-300";
        }
        if (deviceName.length() < 7) {
            return "BPM-12P";
        }
        String prefix = deviceName.substring(0, 7);
        switch (prefix) {
            case "BPM-12H":
            case "BPM-12P":
            case "BPM-15A":
            case "BPM-15C":
            case "BPM-15H":
            case "BPM-15I":
                return prefix;
            default:
                return "BPM-12P";
        }
    }

    /**
     * 16 and 32 are the BPM15 frame lengths and 60 is the BPMA one, matching the split
     * pageTypeForModel makes.
     */
    public static boolean isBpm15FrameLength(int packetLen) {
        return packetLen == 16 || packetLen == 32;
    }

    public static boolean isBpmaFrameLength(int packetLen) {
        return packetLen == 60;
    }
}
