/*
 * Drives the firmware-upgrade page through whole upgrades under Robolectric and reads the results
 * back from the simulated device and bootloader. Each test opens the page with an attached
 * BpmDevice, puts it into upgrade mode and picks an image from the served list, a preset file or a
 * picked document. The helpers build Intel HEX text for those images. waitFor lets the page's
 * worker thread finish, and the test then compares the bootloader's flash with the bytes it sent.
 * The main looper's clock moves only in idle, click and the long idle before the page hands back
 * to the device page.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralnotra.tech.bpm.stub.BpmBootloader;
import com.ralnotra.tech.bpm.stub.BpmDevice;
import com.ralnotra.tech.bpm.stub.LocalServers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The OTA page against the BPM device stand-in, its bootloader and the firmware list of the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
    private static final String ADDRESS = "C8:47:8C:00:0A:1B";
    private static final String NAME = "BPM-15A-0A1B";
    private static final int PIN = 1234;
    /**
     * Load address of the HEX images built here. The picked document in the local-file test sits
     * 0x100 above it, and programmed reads flash back from this offset.
     */
    private static final int IMAGE_A = 0x1000;
    /**
     * Started once for the whole class in startServers and shared by every test.
     */
    private static LocalServers servers;

    private Application app;
    private ActivityController<OtaActivity> controller;
    private OtaActivity page;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = LocalServers.start(new File("target/served/ota"));
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Deletes every file in the served folder before each test, so firmware put by one test
        // does not appear in the next test's list.
        for (File f : servers.folder.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        // controller is still null when a test fails before building a page.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The device page: enter upgrade mode, pick this model's firmware from the list, download, upgrade, back. */
    @Test
    public void listedFirmwareIsDownloadedCheckedAndUpgradedThenTheDevicePageReturns() throws Exception {
        // Forty bytes become three data records of 16, 16 and 8 bytes.
        byte[] fw = firmware(40, 3);
        servers.put("BPM-15A_V2.hex", hex(IMAGE_A, fw));
        // A firmware for another model is served alongside, so the single-entry list below shows
        // that the page keeps only this device's model.
        servers.put("BPM-15C_V9.hex", hex(IMAGE_A, firmware(20, 9)));
        BpmDevice device = openFromDevicePage();
        enterUpgradeMode();

        ListView list = firmwareList();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("BPM-15A"));
        list.performItemClick(null, 0, 0);
        // The worker thread downloads and checks the file, so the test waits for the start button
        // rather than idling a set time.
        waitFor(() -> visible(R.id.btn_start_upgrade));
        assertTrue(text(R.id.ota_fw_name).startsWith("BPM-15A"));

        upgrade();
        assertEquals("升级完成!", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(fw, programmed(device.bootloader, fw.length));
        assertTrue(device.bootloader.ended);

        // Advances the looper clock a full minute, so a delayed hand-back to the device page has
        // run before its intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(Bpm15Activity.class.getName(), back.getComponent().getClassName());
        assertEquals(ADDRESS, back.getStringExtra("device_address"));
        assertEquals(NAME, back.getStringExtra("device_name"));
        assertTrue(page.isFinishing());
    }

    /** A download whose md5 is not the list's is refused: nothing reaches the bootloader, nothing to start. */
    @Test
    public void firmwareWithAnotherMd5IsRefusedBeforeErase() throws Exception {
        String listed = hex(IMAGE_A, firmware(32, 1));
        servers.put("BPM-15A_V3.hex", listed);
        BpmDevice device = openFromDevicePage();
        enterUpgradeMode();

        ListView list = firmwareList();
        // Each record opens with a colon and 2+4+2 hex digits of count, address and type, so index
        // 9 is the first data digit.
        char first = listed.charAt(9); // the first data digit: same size, other bytes
        // The served file is changed only after the list was fetched, so the list keeps the old
        // md5. With seed 1 the first byte is 01, and its leading 0 becomes 1, which gives 11 with
        // the same file length.
        servers.put("BPM-15A_V3.hex", listed.substring(0, 9) + (first == '0' ? '1' : '0') + listed.substring(10));
        list.performItemClick(null, 0, 0);
        waitFor(() -> "固件校验未通过".equals(text(R.id.ota_info_status)));
        // Clicks start even though the check failed, to prove the page does not start the upgrade.
        click(R.id.btn_start_upgrade);
        idle(3000);

        assertTrue(text(R.id.ota_log).contains("固件 md5 不符"));
        assertEquals(View.GONE, page.findViewById(R.id.btn_start_upgrade).getVisibility());
        assertEquals(0, device.bootloader.commands.size());
    }

    /** ota_local.hex preset in the external files folder, then a HEX picked as a document; a non-HEX file is refused. */
    @Test
    public void localHexFilesAreParsedAndUpgradedAndNonHexIsRefused() throws Exception {
        byte[] preset = firmware(24, 5);
        // Written before the page opens, so the page finds the preset file while it starts up,
        // with no pick.
        Files.write(new File(app.getExternalFilesDir(null), "ota_local.hex").toPath(), hex(IMAGE_A, preset).getBytes());
        BpmDevice device = openFromDevicePage();
        waitFor(() -> text(R.id.ota_fw_name).startsWith("ota_local.hex"));
        enterUpgradeMode();
        upgrade();
        assertArrayEquals(preset, programmed(device.bootloader, preset.length));

        byte[] picked = firmware(48, 7);
        enterUpgradeMode();
        // Loaded 0x100 above IMAGE_A, so the check at 149 reads flash the first upgrade did not
        // touch.
        pick("fw.hex", hex(IMAGE_A + 0x100, picked));
        waitFor(() -> text(R.id.ota_fw_name).startsWith("fw.hex"));
        upgrade();
        assertArrayEquals(picked, Arrays.copyOfRange(device.bootloader.flash, IMAGE_A + 0x100, IMAGE_A + 0x100 + 48));

        // Records the bootloader's command count, so the refused text file can be shown to send
        // nothing more.
        int sent = device.bootloader.commands.size();
        enterUpgradeMode();
        // The second line starts with a colon like a HEX record but holds no hex digits.
        pick("notes.txt", "firmware notes\n:not hex\n");
        waitFor(() -> "本地固件读取失败".equals(text(R.id.ota_info_status)));
        click(R.id.btn_start_upgrade);
        idle(3000);
        assertEquals(sent, device.bootloader.commands.size());
    }

    /** An APS device's list offers its own model's firmwares, told apart by the version in their names. */
    @Test
    public void apsDeviceListsItsFirmwaresByVersion() throws Exception {
        servers.put("APS-15C_V2.0.hex", hex(IMAGE_A, firmware(20, 1)));
        servers.put("APS-15C_V2.1.hex", hex(IMAGE_A, firmware(20, 2)));
        servers.put("BPM-15H_V2.1.hex", hex(IMAGE_A, firmware(20, 3)));
        // The name carries the APS prefix while the reported model is BPM-15C. The list keeps both
        // APS-15C files and leaves out the BPM-15H one.
        openFromDevicePage("APS-15C-0C0D", "BPM-15C");
        enterUpgradeMode();

        ListView list = firmwareList();
        assertEquals(2, list.getAdapter().getCount());
        // Files this small show as 0KB in the list entry.
        assertEquals("APS-15C_V2.0 (0KB)", list.getAdapter().getItem(0));
        assertEquals("APS-15C_V2.1 (0KB)", list.getAdapter().getItem(1));
    }

    /** Bluetooth switched on from the scan's prompt, the scan lists BPM-/APS- devices only and a tap selects one; BPM-UPGRADE found by a scan is connected at once. */
    @Test
    public void scanListsBpmDevicesAndConnectsAnUpgradeDeviceDirectly() {
        new BpmDevice(NAME, ADDRESS, PIN, "BPM-15A").attach();
        new BpmDevice("APS-300-0C0D", "C8:47:8C:00:0C:0D", PIN, "BPM-300").attach();
        // Has a BPM model but a name without the BPM- or APS- prefix, so the scan list holds two
        // devices, not three.
        new BpmDevice("Speaker", "C8:47:8C:00:0E:0F", PIN, "BPM-15A").attach();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false); // opened with Bluetooth off, switched on from the scan's prompt
        // With scanning unavailable while the adapter is off, the scan button has to ask for
        // Bluetooth first.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        controller = Robolectric.buildActivity(OtaActivity.class).setup();
        page = controller.get();

        click(R.id.btn_scan);
        Intent enable = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // Answers the enable request as if the user agreed, after turning the adapter on.
        shadowOf(page).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        idle(300);
        ListView list = page.findViewById(R.id.ota_device_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The test does not rely on the order the scan found the devices in, so it finds the APS
        // entry by its prefix.
        int aps = list.getAdapter().getItem(0).toString().startsWith("APS") ? 0 : 1;
        list.performItemClick(null, aps, 0);
        idle(0);
        assertEquals("APS-300", text(R.id.ota_info_title));
        assertEquals("已选择 APS-300-0C0D", text(R.id.ota_info_status));

        // A bootloader now advertising alongside; the second scan finds it and connects straight
        // away.
        BpmBootloader boot = new BpmBootloader().attach();
        click(R.id.btn_scan);
        idle(1500);
        // The page asked the bootloader for a 247-byte MTU as part of that direct connect.
        assertEquals(247, boot.mtu);
        assertEquals("退出升级模式", text(R.id.btn_enter_iap_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.step3_row).getVisibility());
    }

    // ===== steps =====

    private BpmDevice openFromDevicePage() {
        return openFromDevicePage(NAME, "BPM-15A");
    }

    /**
     * Attaches the device before the page is built, so it is already reachable when the page uses
     * the address and PIN from the intent.
     */
    private BpmDevice openFromDevicePage(String name, String model) {
        BpmDevice device = new BpmDevice(name, ADDRESS, PIN, model).attach();
        Intent intent = new Intent(app, OtaActivity.class).putExtra("device_address", ADDRESS)
                .putExtra("device_name", name).putExtra("device_pin", PIN);
        controller = Robolectric.buildActivity(OtaActivity.class, intent).setup();
        page = controller.get();
        return device;
    }

    /** The jump frame, the bootloader's link and MTU: the page offers the firmware buttons. */
    private void enterUpgradeMode() {
        click(R.id.btn_enter_iap);
        // Moves the looper clock 2 s for the jump frame, the reconnect to the bootloader and the
        // MTU exchange.
        idle(2000);
        assertEquals("退出升级模式", text(R.id.btn_enter_iap_text));
    }

    private ListView firmwareList() throws Exception {
        click(R.id.btn_get_firmware);
        // The list arrives from the server on another thread, so the test polls until the dialog
        // is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void pick(String name, String content) {
        click(R.id.btn_local_hex);
        Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The file name is the last path segment of the document URI, and ota_fw_name is later
        // expected to start with it.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + name);
        // Registers the content for the URI before the result is delivered, because the page reads
        // the stream when it gets the result.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        shadowOf(page).receiveResult(open, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void upgrade() throws Exception {
        click(R.id.btn_start_upgrade);
        waitFor(() -> text(R.id.ota_info_status).startsWith("升级完成"));
    }

    // ===== helpers =====

    private static byte[] programmed(BpmBootloader boot, int length) {
        return Arrays.copyOfRange(boot.flash, IMAGE_A, IMAGE_A + length);
    }

    /**
     * Byte i is seed + 7i cut to 8 bits. With seed 3 the bytes run 3, 10, 17 and so on, and i = 36
     * gives 255, stored as -1.
     */
    private static byte[] firmware(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (seed + i * 7);
        return b;
    }

    /** Intel HEX: 16-byte data records from addr, then the end-of-file record. */
    private static String hex(int addr, byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            int n = Math.min(16, data.length - i);
            int a = addr + i;
            // Starts the record checksum from the count plus both address bytes. Only the low 8
            // bits of the sum count in the end, so the high bits carried in a do no harm.
            int sum = n + (a >> 8) + a;
            // Only the low 16 bits of the address are written. No extended-address records are
            // emitted, and every image here lies below 0x10000.
            sb.append(String.format(":%02X%04X00", n, a & 0xFFFF));
            for (int k = 0; k < n; k++) {
                // Formatter adds 2^8 to a negative Byte for %X, so -1 prints as FF, with two
                // digits.
                sb.append(String.format("%02X", data[i + k]));
                sum += data[i + k];
            }
            // Two's complement of the sum. One byte 03 at 0x1000 gives sum 1 + 0x10 + 0x1000 + 3 =
            // 0x1014 and checksum 0xEC, so the record reads :0110000003EC.
            sb.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        return sb.append(":00000001FF\r\n").toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        // Zero milliseconds runs the tasks the click posted without moving the clock.
        idle(0);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (without moving its clock) while the page's worker thread does its part. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1500 rounds of about 10 ms of real time each, roughly 15 s, and puts the
        // page's log in the failure message.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; the page's log:\n" + text(R.id.ota_log));
    }
}
