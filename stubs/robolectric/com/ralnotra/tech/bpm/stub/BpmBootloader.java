package com.ralnotra.tech.bpm.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the BPM device's bootloader (IAP), the firmware a device restarts into on the app's
 * 0x29 jump frame (a device is not rebuilt: a plain object that lets OtaActivity's upgrade run),
 * driven through Robolectric's BLE shadows. What it does is read off OtaActivity:
 * <ul>
 * <li>advertised as {@code BPM-UPGRADE} at {@code 84:C2:E4:03:02:02} (IAP_MAC);</li>
 * <li>serves service FEE0 with characteristic FEE1 (read, write without response, notify, CCCD 2902)
 * and answers the MTU request;</li>
 * <li>takes the 20-byte IAP commands and leaves its answer as FEE1's value, which readIap reads:
 * 0x84 info (9 bytes: flag 0x02, image B start 0x3B000 as 4 bytes, block 0x1000 as 2 bytes and
 * chip 0x83 as 2 bytes, little endian, as startUpgrade reads them); 0x81 erase, 0x80 program,
 * 0x82 verify and 0x83 end answer a status whose byte 0 is 0 on success (startUpgrade reads at
 * least 2 bytes). Addresses are in 16-byte units (ADDRESS_BASE), little endian in bytes 2-3;
 * erase takes the block count in bytes 4-5, program and verify their data length in byte 1 and
 * the data from byte 4. Verify compares with what was programmed.</li>
 * </ul>
 * Its program memory is {@link #flash}, which a test reads; every command is kept in
 * {@link #commands}.
 */
public class BpmBootloader {
    public static final String NAME = "BPM-UPGRADE";
    public static final String ADDRESS = "84:C2:E4:03:02:02";
    public static final UUID IAP_SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID IAP_CHAR = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int FLAG = 0x02;
    public static final int IMAGE_B_START = 0x3B000;
    public static final int BLOCK = 0x1000;
    public static final int CHIP = 0x83;
    public static final int ADDRESS_BASE = 16;

    /** Program memory below image B. */
    public final byte[] flash = new byte[IMAGE_B_START];
    /** Every IAP command the app wrote, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    /** The MTU the app asked for, 0 before. */
    public int mtu;
    /** True once 0x83 came in: the device restarts into its program memory. */
    public boolean ended;
    private boolean verifyFailed;
    private boolean attached;

    private final Handler main = new Handler(Looper.getMainLooper());

    // ================= protocol =================

    /** Applies one IAP command; returns FEE1's new value, or null for an unknown command. */
    public byte[] respond(byte[] cmd) {
        if (cmd == null || cmd.length < 2) return null;
        commands.add(cmd.clone());
        int op = cmd[0] & 0xFF;
        if (op == 0x84) {
            byte[] info = new byte[9];
            info[0] = FLAG;
            put(info, 1, IMAGE_B_START, 4);
            put(info, 5, BLOCK, 2);
            put(info, 7, CHIP, 2);
            return info;
        }
        if (op == 0x83) {
            ended = true;
            return status(true);
        }
        if (cmd.length < 4) return null;
        int addr = ((cmd[2] & 0xFF) | (cmd[3] & 0xFF) << 8) * ADDRESS_BASE;
        if (op == 0x81) {
            int end = addr + (cmd.length < 6 ? 0 : ((cmd[4] & 0xFF) | (cmd[5] & 0xFF) << 8) * BLOCK);
            if (end > flash.length) return status(false);
            Arrays.fill(flash, addr, end, (byte) 0xFF);
            verifyFailed = false;
            return status(true);
        }
        if (op != 0x80 && op != 0x82) return null;
        int count = cmd[1] & 0xFF;
        if (cmd.length < 4 + count || addr + count > flash.length) return status(false);
        byte[] data = Arrays.copyOfRange(cmd, 4, 4 + count);
        if (op == 0x80) {
            System.arraycopy(data, 0, flash, addr, count);
            return status(true);
        }
        if (!Arrays.equals(data, Arrays.copyOfRange(flash, addr, addr + count))) verifyFailed = true;
        return status(!verifyFailed);
    }

    private static byte[] status(boolean ok) {
        return new byte[] {(byte) (ok ? 0 : 1), 0};
    }

    private static void put(byte[] b, int i, int v, int n) {
        for (int k = 0; k < n; k++) b[i + k] = (byte) (v >> (8 * k));
    }

    // ================= radio (Robolectric) =================

    /** Switches the phone's Bluetooth on, advertises BPM-UPGRADE and serves every GATT connection to its address. */
    public BpmBootloader attach() {
        if (attached) return this;
        attached = true;
        BpmDevice.advertise(NAME, ADDRESS, this::onConnect);
        return this;
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService svc = new BluetoothGattService(IAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fee1 = new BluetoothGattCharacteristic(IAP_CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        fee1.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(fee1);
        shadow.addDiscoverableService(svc);
        shadow.allowCharacteristicNotification(fee1);
        // The shadow calls this callback; the stand-in answers writes before the app hears of them.
        shadow.setGattCallback(new BpmDevice.Relay(app) {
            @Override
            public void onMtuChanged(BluetoothGatt g, int m, int status) {
                mtu = m;
                app.onMtuChanged(g, m, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (IAP_CHAR.equals(c.getUuid())) {
                    byte[] answer = respond(c.getValue());
                    if (answer != null) c.setValue(answer);
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The app adopts the handle connectGatt returns; the link comes up after that.
        main.post(() -> shadow.notifyConnection(ADDRESS));
    }
}
