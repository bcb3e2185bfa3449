package com.ralnotra.tech.bpm.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for a BPM battery protector (a device is not rebuilt: a plain object that lets the
 * app's code run), driven through Robolectric's BLE shadows.
 *
 * <p>Protocol side, {@link #respond(byte[])}: one 16-byte app frame ("AT" .. '#', PIN in bytes
 * 12-13) in, the status frame of its model out (16 bytes for BPM-12P/12H, 32 for BPM-15A/15H, 60 for
 * BPM-15C/15I/A10/A20/300), laid out as Bpm15Activity.updateData/updateData16/updateData32 and
 * BpmControlActivity.updateData60 read it. No Android in it, so an MQTT link can call it too.
 *
 * <p>Radio side, {@link #attach()}: advertises name and address to scans and, on every GATT
 * connection the app opens to its address, serves FFE0/FFE1 (write + notify, CCCD 2902) and the
 * name characteristic 1800/2A00 of the model probe. The shadow records writes and calls
 * onCharacteristicWrite at once; the stand-in sits between the shadow and the app's callback,
 * answers FFE1 writes through the app's onCharacteristicChanged in 20-byte notifications (the
 * default ATT MTU: the device pages request none) and, like a real stack, delivers read results
 * after the read call has returned.
 *
 * <p>Its state is in public fields: a test sets and reads them at any time; the next status frame reports them.
 */
public class BpmDevice {
    public static final UUID BPM_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID BPM_RXTX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /** Factory PIN ("出厂默认9527"), back after a 0x25 reset. */
    public static final int FACTORY_PIN = 9527;

    public final String name;
    public final String address;
    public final String model;
    /** 16, 32 or 60: the length of its status frames. */
    public final int frameLength;

    public int pin;
    /** True once a frame with its PIN came in, false again after a 0x25 reset. */
    public boolean bound;
    public float batteryVoltage = 12.5f;
    /** Factory settings: the defaults the app's dialogs name (12.1 V, 13.5 V, 300 s). */
    public float autoOffVoltage = 12.1f;
    public float autoOnVoltage = 13.5f;
    public int cutOffDelay = 300;
    /** 0 engaged, 1 cut off (auto), 2 cut off (manual), 3 cut-off countdown, 4-5 cut off (auto). */
    public int workState;
    /** Seconds left in work state 3. */
    public int countdown;
    /** Voltage level: 1 for a 12 V battery (byte 14 of 16/32-byte frames, byte 5 of 60-byte frames). */
    public int voltageLevel = 1;
    public float current;
    public float outputVoltage = 12.5f;
    public int temperature = 25;
    /** Function bits: 0x01 remote, 0x02 proximity, 0x04 BLE, ... 0x40 motion (60) / BLE proximity (32), 0x80 PHY. */
    public int functionFlags;
    /** 32-byte models: byte 30 is 0xAA (function bits valid) and byte 27 the BLE proximity switch. */
    public boolean extend = true;
    public boolean bleProximity = true;
    /** 60-byte models, byte 30 as the 0x28 frame sets it: 0x01 motion lock, 0x02 motion on, 0x04 proximity on, 0x08 departure off. */
    public int motionProximity;
    /** 60-byte models, byte 8: motion detected. */
    public boolean motionDetected;
    /** 60-byte models, bytes 38-57; all zero means no cellular module. */
    public String iccid = "00000000000000000000";
    /** Values of the last accepted 0x5E extend frame, as sent (bytes 3, 6-7 signed, 8-9, 11+14). */
    public int extendModel;
    public int extendTemperature;
    public float extendVoltage;
    public float extendCurrent;
    /** Every frame the app wrote, wrong PIN or not. */
    public final List<byte[]> frames = new ArrayList<>();
    /** What the 0x29 jump frame restarts it as (BPM-UPGRADE); it holds the program memory. */
    public final BpmBootloader bootloader = new BpmBootloader();

    private final Handler main = new Handler(Looper.getMainLooper());

    public BpmDevice(String name, String address, int pin, String model) {
        this.name = name;
        this.address = address;
        this.pin = pin;
        this.model = model;
        this.frameLength = model.startsWith("BPM-12") ? 16 : model.startsWith("BPM-15A") || model.startsWith("BPM-15H") ? 32 : 60;
    }

    // ================= protocol =================

    /** The status frame answering one app frame, or null when the device would not answer. */
    public byte[] respond(byte[] f) {
        if (f == null || f.length != 16 || f[0] != 'A' || f[1] != 'T' || f[15] != '#') return null;
        frames.add(f.clone());
        if (u16(f, 12) != pin) return null;
        bound = true;
        switch (f[2]) {
            case 0x40:
                workState = f[5] == 1 ? 0 : 2;
                break;
            case 0x24:
                autoOffVoltage = u16(f, 6) / 100f;
                autoOnVoltage = u16(f, 8) / 100f;
                cutOffDelay = u16(f, 10);
                bleProximity = f[14] == 1;
                break;
            case 0x25:
                pin = FACTORY_PIN;
                bound = false;
                autoOffVoltage = voltageLevel * 12.1f;
                autoOnVoltage = voltageLevel * 13.5f;
                cutOffDelay = 300;
                break;
            case 0x5E:
                if (f[4] != 0x10 || f[5] != 0x25) break;
                extendModel = f[3] & 0xFF;
                extendTemperature = (short) u16(f, 6);
                extendVoltage = u16(f, 8) / 100f;
                extendCurrent = ((f[11] & 0xFF) * 256 + (f[14] & 0xFF)) / 100f;
                functionFlags = f[10] & 0xFF;
                break;
            case 0x28:
                motionProximity = f[5] & 0x0F;
                break;
            case 0x29: // jump to upgrade mode: restarts as its bootloader, no answer
                bootloader.attach();
                return null;
            default:
                break;
        }
        return status();
    }

    /** The status frame of its model, computed from its state. */
    public byte[] status() {
        byte[] s = new byte[frameLength];
        s[0] = 'A';
        s[1] = 'T';
        s[frameLength - 1] = '#';
        if (frameLength == 60) {
            s[4] = (byte) functionFlags;
            s[5] = (byte) voltageLevel;
            s[6] = (byte) workState;
            s[8] = (byte) (motionDetected ? 1 : 0);
            put16(s, 10, volts(autoOffVoltage));
            put16(s, 12, volts(autoOnVoltage));
            put16(s, 14, cutOffDelay);
            put16(s, 16, volts(batteryVoltage)); // compared with the auto-on voltage ("voltage lock")
            put16(s, 18, volts(outputVoltage));
            put16(s, 20, volts(batteryVoltage));
            put16(s, 22, countdown);
            put16(s, 26, volts(current));
            put16(s, 28, temperature);
            s[30] = (byte) motionProximity;
            byte[] id = iccid.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, s, 38, Math.min(20, id.length));
            return s;
        }
        s[2] = (byte) ((functionFlags & 0x03) << 3 | workState);
        put16(s, 3, volts(batteryVoltage));
        put16(s, 6, volts(autoOffVoltage));
        put16(s, 8, volts(autoOnVoltage));
        put16(s, 10, cutOffDelay);
        put16(s, 12, countdown * 10);
        s[14] = (byte) voltageLevel;
        if (frameLength == 32) {
            put16(s, 17, volts(current));
            put16(s, 19, volts(outputVoltage));
            put16(s, 21, temperature);
            s[27] = (byte) (bleProximity ? 1 : 0);
            s[29] = (byte) functionFlags;
            s[30] = (byte) (extend ? 0xAA : 0);
        }
        return s;
    }

    /** The last frame the app wrote with this command byte (0x00 query, 0x40, 0x24, ...), or null. */
    public byte[] lastFrame(int command) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i)[2] == (byte) command) return frames.get(i);
        }
        return null;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) * 256 + (b[i + 1] & 0xFF);
    }

    private static void put16(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    private static int volts(float v) {
        return Math.round(v * 100);
    }

    // ================= radio (Robolectric) =================

    /** Switches the phone's Bluetooth on, advertises the device and serves every GATT connection to its address. */
    public BpmDevice attach() {
        advertise(name, address, this::onConnect);
        return this;
    }

    /** Switches the phone's Bluetooth on and advertises {@code name} at {@code address}; its connections go to onConnect. */
    static void advertise(String name, String address, ShadowBluetoothDevice.BluetoothGattConnectionInterceptor onConnect) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(onConnect);
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + label.length];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06;
        adv[3] = (byte) (label.length + 1);
        adv[4] = 0x09; // complete local name
        System.arraycopy(label, 0, adv, 5, label.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, System.nanoTime()));
    }

    /** The GATT table each new connection discovers. */
    protected List<BluetoothGattService> services() {
        BluetoothGattService bpm = new BluetoothGattService(BPM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rxtx = new BluetoothGattCharacteristic(BPM_RXTX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rxtx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        bpm.addCharacteristic(rxtx);
        BluetoothGattService gap = new BluetoothGattService(GAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic deviceName = new BluetoothGattCharacteristic(DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        deviceName.setValue(name.getBytes(StandardCharsets.UTF_8));
        gap.addCharacteristic(deviceName);
        return Arrays.asList(bpm, gap);
    }

    /** A write the app made on this connection; FFE1 frames are answered by notification. */
    protected void onWrite(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c) {
        if (!BPM_RXTX.equals(c.getUuid())) return;
        byte[] reply = respond(c.getValue());
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        if (reply == null || cccd == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        main.post(() -> {
            for (int i = 0; i < reply.length; i += 20) {
                byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                c.setValue(chunk);
                app.onCharacteristicChanged(gatt, c, chunk);
            }
        });
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(app) {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                main.post(() -> app.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                onWrite(g, app, c);
            }
        });
        for (BluetoothGattService s : services()) shadow.addDiscoverableService(s);
        // The app adopts the handle connectGatt returns; the link comes up after that.
        main.post(() -> shadow.notifyConnection(address));
    }

    /**
     * Sits between the shadow and the app's callback, passing on what the stand-ins leave as it is. The shadow
     * reports a disconnection from inside disconnect(); a stack does it after disconnect() returns.
     */
    static class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        private final Handler main = new Handler(Looper.getMainLooper());

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == 0) main.post(() -> app.onConnectionStateChange(g, status, newState));
            else app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
