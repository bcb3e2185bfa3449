/*
 * Tests the BPMA control page's switch from Bluetooth to MQTT, and its engineering connect by
 * ICCID, against BpmRemote at the local broker. The looper is advanced in 50 ms steps by until,
 * and each step is followed by a short real sleep so broker traffic can arrive. The broker's
 * client list is the test's view of whether the page is connected. tearDown closes the page and
 * the remote and then waits for the page's client to leave, so the next test starts with none.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotra.tech.bpm.stub.BpmDevice;
import com.ralnotra.tech.bpm.stub.BpmRemote;
import com.ralnotra.tech.bpm.stub.LocalServers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The BPMA page's remote (4G) link: the page and the device's remote side (BpmRemote) meet at the Moquette broker
 * on wss://broker.example/mqtt. The app's package follows the looper clock; the broker runs in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnotra.tech.bpm")
public class RemoteLinkTest {
    private static final String ADDRESS = "C8:47:8C:00:0A:1B";
    private static final String NAME = "BPM-A10-0A1B";
    private static LocalServers servers;
    private Application app;
    private BpmDevice device;
    private BpmRemote remote;
    private ActivityController<BpmControlActivity> controller;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = LocalServers.start(new File("target/served/remote"));
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        // Not attached here: the first test attaches it, and the engineering test never does, so
        // the page can reach it only over MQTT.
        device = new BpmDevice(NAME, ADDRESS, 1234, "BPM-A10");
        device.functionFlags = 0x20 | 0x04; // 4G and BLE
    }

    /** Closes the page (its onDestroy closes its MQTT link) and waits until the broker has seen it go. */
    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        if (remote != null) remote.close();
        // Polls for up to 100 × 50 ms, about 5 s, for the page's client to leave the broker.
        for (int i = 0; i < 100 && pageOnBroker(); i++) Thread.sleep(50);
    }

    private BpmControlActivity open() {
        // Stores the device with its PIN before the page opens, so the page has a saved record for
        // this address.
        DeviceStorage.getInstance(app).addOrUpdateDevice(new DeviceStorage.BleDeviceInfo(ADDRESS, NAME, NAME, 1234, -60));
        Intent intent = new Intent(app, BpmControlActivity.class).putExtra("device_name", NAME)
                .putExtra("device_address", ADDRESS).putExtra("page_type", "BPMA");
        controller = Robolectric.buildActivity(BpmControlActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the page's looper in 50 ms steps, letting the network work in real time, until {@code done}. */
    private static void until(BooleanSupplier done, String what) throws InterruptedException {
        // Up to 1000 steps move the looper clock as much as 50 s, with at least 10 s of real time
        // for the broker.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("never: " + what);
    }

    private static String text(BpmControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean pageOnBroker() {
        // The page's client ids begin with the device name and a hyphen.
        return servers.brokerClients().stream().anyMatch(id -> id.startsWith(NAME + "-"));
    }

    /** As on a phone: the adapter goes off and its open GATT links drop. */
    private static void bluetoothOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        for (BluetoothGatt g : shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts()) {
            // Reports a disconnection on each connected GATT, so the page loses its link rather
            // than only seeing the adapter state change.
            if (shadowOf(g).isConnected()) shadowOf(g).notifyDisconnection(ADDRESS);
        }
    }

    @Test
    public void readingsAndCommandsGoOverMqttOnceBluetoothIsOff() throws Exception {
        device.iccid = "89860000000000000001";
        device.attach();
        remote = new BpmRemote(device);
        BpmControlActivity page = open();
        until(RemoteLinkTest::pageOnBroker, "the ICCID of the BLE frame brings the page to the broker");
        // The remote's frame count before Bluetooth goes off, so the later check proves readings
        // arrived over MQTT.
        int viaMqtt = remote.framesIn;
        bluetoothOff();
        device.batteryVoltage = 12.2f;
        // Set after Bluetooth is off, so 12.20 can only reach the page through the remote side.
        until(() -> text(page, R.id.bpm_voltage_dual).equals("12.20"), "a reading over MQTT");
        assertTrue(remote.framesIn > viaMqtt);
        assertTrue(text(page, R.id.bpm_sub_state_dual), text(page, R.id.bpm_sub_state_dual)
                .startsWith(page.getString(R.string.bpma_g4_mode) + " @"));
        page.findViewById(R.id.btn_switch_off).performClick();
        // workState 2 is the value the device shows after the switch-off command.
        until(() -> device.workState == 2, "switch off reaches the device over MQTT");
    }

    @Test
    public void engineeringConnectUsesMqttAloneAndRefusesAWrongLengthIccid() throws Exception {
        device.iccid = "898600000001";
        remote = new BpmRemote(device);
        // Adapter off and the device never attached: the engineering connect has nothing but MQTT.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BpmControlActivity page = open();
        EditText iccid = page.findViewById(R.id.et_iccid_input);
        // Ten digits is neither of the two accepted lengths, so the page refuses with a toast.
        iccid.setText("8986000000");
        page.findViewById(R.id.btn_connect_iccid).performClick();
        assertEquals("ID长度需为12位或20位", ShadowToast.getTextOfLatestToast());
        // Gives any connection the refused input might have started a second of looper time and
        // half a second of real time to show up on the broker.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Thread.sleep(500);
        assertTrue(servers.brokerClients().toString(), !pageOnBroker());
        // The twelve-digit ICCID matches the remote side's, and it is entered with the device's
        // PIN.
        iccid.setText("898600000001");
        ((EditText) page.findViewById(R.id.et_pin_input)).setText("1234");
        page.findViewById(R.id.btn_connect_iccid).performClick();
        until(() -> text(page, R.id.bpm_voltage_dual).equals("12.50"), "readings over MQTT");
        assertTrue(pageOnBroker());
        // The page's connect has left the device marked as bound.
        assertTrue(device.bound);
        assertTrue(remote.framesIn > 0);
    }
}
