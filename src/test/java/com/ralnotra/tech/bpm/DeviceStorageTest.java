/*
 * Checks DeviceStorage's device list and its persistence under Robolectric. Entries are kept
 * newest first with one per device id, and each change is written to the BPM_PREFS preferences as
 * JSON. Admin mode keeps device edits in memory while the extend config is still written. setUp
 * resets the singletons and opens the same preferences directly, so each assert can compare memory
 * with what was stored.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {
    private DeviceStorage storage;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Context app = RuntimeEnvironment.getApplication();
        storage = DeviceStorage.getInstance(app);
        // The file DeviceStorage writes, opened here to see what is persisted.
        prefs = app.getSharedPreferences("BPM_PREFS", Context.MODE_PRIVATE);
    }

    @Test
    public void newestDeviceComesFirstOncePerIdAndReachesThePrefs() {
        storage.addOrUpdateDevice(new DeviceStorage.BleDeviceInfo("AA:01", "BPM-15A-01", "Car", 1111, -50));
        storage.addOrUpdateDevice(new DeviceStorage.BleDeviceInfo("AA:02", "BPM-12P-02", "Boat", 2222, -60));
        // A second add for AA:01 replaces the Car entry and moves it to the front, so two entries
        // remain and Van is current.
        storage.addOrUpdateDevice(new DeviceStorage.BleDeviceInfo("AA:01", "BPM-15A-01", "Van", 1111, -40));

        assertEquals(2, storage.getDevices().size());
        assertEquals("Van", storage.getCurrentDevice().localName);
        assertEquals("AA:02", storage.getDevices().get(1).deviceId);
        String saved = prefs.getString("ble_devices", "");
        // The stored JSON holds the new local name and no trace of the replaced one.
        assertTrue(saved.contains("\"localName\":\"Van\"") && !saved.contains("Car"));

        storage.updateDevicePin("AA:02", 3333);
        storage.removeDevice("AA:01");
        // Removing AA:01 leaves AA:02 current, carrying the PIN set above.
        assertEquals(3333, storage.getCurrentDevice().pin);
        assertFalse(prefs.getString("ble_devices", "").contains("AA:01"));
    }

    @Test
    public void adminModeKeepsDeviceChangesInMemoryOnly() {
        storage.addOrUpdateDevice(new DeviceStorage.BleDeviceInfo("AA:01", "BPM-15A-01", "Car", 1111, -50));
        storage.setAdmin(true);
        storage.updateDeviceName("AA:01", "Admin test");
        storage.setExtendConfig(new DeviceStorage.ExtendConfig());

        assertEquals("Admin test", storage.getCurrentDevice().localName);
        // The rename shows in memory, but the saved list still holds Car.
        assertTrue(prefs.getString("ble_devices", "").contains("Car"));
        assertTrue(prefs.contains("ble_extend"));
    }
}
