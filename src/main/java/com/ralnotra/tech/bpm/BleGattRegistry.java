/*
 * Keeps at most one registered BluetoothGatt client per device name and closes clients that a
 * newer one replaces. adopt registers a client and closes any different client it replaced.
 * closePrevious closes and forgets the client for a name, and release unregisters a client by
 * identity and closes it. The static map has its own lock, and disconnect and close run after that
 * lock is released.
 */
package com.ralnotra.tech.bpm;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class BleGattRegistry {
    private static final Map<String, BluetoothGatt> OPEN = new HashMap<>();
    private static final String TAG = "BPM";

    private BleGattRegistry() {
    }

    static void closePrevious(String deviceName) {
        if (deviceName == null) {
            return;
        }
        BluetoothGatt superseded;
        synchronized (OPEN) {
            superseded = OPEN.remove(deviceName);
        }
        if (superseded == null) {
            return;
        }
        Log.w(TAG, "closing the superseded GATT client for " + deviceName);
        close(superseded);
    }

    static BluetoothGatt adopt(String deviceName, BluetoothGatt gatt) {
        if (gatt == null || deviceName == null) {
            return gatt;
        }
        BluetoothGatt superseded;
        synchronized (OPEN) {
            superseded = OPEN.put(deviceName, gatt);
        }
        // Adopting the same client again leaves it open; only a different previous client is
        // closed.
        if (superseded != null && superseded != gatt) {
            Log.w(TAG, "closing a still-registered GATT client for " + deviceName);
            close(superseded);
        }
        return gatt;
    }

    static void release(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        String adoptedUnder = null;
        synchronized (OPEN) {
            for (Map.Entry<String, BluetoothGatt> entry : OPEN.entrySet()) {
                if (entry.getValue() == gatt) {
                    adoptedUnder = entry.getKey();
                    break;
                }
            }
            if (adoptedUnder != null) {
                OPEN.remove(adoptedUnder);
            }
        }
        // The client is closed even when it was never adopted or has already been replaced in the
        // map.
        close(gatt);
    }

    /**
     * Each call is guarded separately, so close still runs when disconnect throws.
     */
    private static void close(BluetoothGatt gatt) {
        try {
            gatt.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "disconnect() refused (" + e.getClass().getSimpleName() + ")");
        }
        try {
            gatt.close();
        } catch (Exception e) {
            Log.w(TAG, "close() failed (" + e.getClass().getSimpleName() + ")");
        }
    }
}
