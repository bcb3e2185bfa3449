/*
 * Drives BpmControlActivity under Robolectric against BpmDevice objects that answer its frames.
 * Each test checks what the page shows, what reaches the device and what DeviceStorage keeps. A
 * test seeds storage with bound, attaches a device, opens the page through open and then advances
 * the main looper with run, so the connection, probe, PIN exchange and polling all happen in
 * looper time. Dialogs are found with tap and filled or confirmed with enter and confirm, which
 * wait 1500 ms for the send and the answer. Singletons.reset in setUp gives each test a
 * DeviceStorage built on its own application.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralnotra.tech.bpm.stub.BpmDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The BPMA page (BPM-15C/15I/A10/A20/300) against the BPM device stand-in, opened as MainActivity opens it. The
 * app's package is instrumented so that its System.currentTimeMillis() (which paces the query loop) follows the
 * looper clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnotra.tech.bpm")
public class BpmControlActivityTest {
    /**
     * Every device and storage entry in this class uses this address, so a test's page, stored
     * entry and BpmDevice all meet on one address.
     */
    private static final String ADDR = "C4:7F:51:0A:EE:FF";
    private Application app;
    /**
     * Fetched after Singletons.reset, so it is the instance whose changes the page's actions are
     * checked against.
     */
    private DeviceStorage storage;

    @Before
    public void setUp() throws Exception {
        // Runs first so that DeviceStorage.getInstance below builds a new instance on this test's
        // application rather than reusing one from an earlier test.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Grants both runtime Bluetooth permissions up front, so the tests here exercise the
        // connection rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        storage = DeviceStorage.getInstance(app);
    }

    // ---------- helpers ----------

    private static BpmDevice device(String name, String model, int pin) {
        // Reorders the arguments: BpmDevice takes name, address, PIN and model, while callers pass
        // name, model and PIN. The name is what the device advertises, and the model is what it
        // answers to the probe.
        return new BpmDevice(name, ADDR, pin, model);
    }

    /** The device as the device list keeps it once bound. */
    private void bound(String name, int pin) {
        // The name goes in as both name and local name. Tests that call this before open expect no
        // PIN dialog, while tests that skip it see the PIN dialog first.
        storage.addOrUpdateDevice(new DeviceStorage.BleDeviceInfo(ADDR, name, name, pin, -50));
    }

    /**
     * Opens the page as a BPMA page. Depth 0 leaves out the hand-over extra altogether, as a first
     * open from the device list does, and a positive depth marks the page as reached by that many
     * hand-overs.
     */
    private ActivityController<BpmControlActivity> open(String name, int depth) {
        Intent intent = new Intent(app, BpmControlActivity.class)
                .putExtra("device_name", name)
                .putExtra("device_address", ADDR)
                .putExtra("page_type", "BPMA");
        if (depth > 0) intent.putExtra(Constants.EXTRA_HANDOVER_DEPTH, depth);
        // setup() runs create, start and resume, so the page has begun connecting before run lets
        // the looper move.
        ActivityController<BpmControlActivity> c = Robolectric.buildActivity(BpmControlActivity.class, intent).setup();
        // Two seconds of looper time covers the connection, the probe and the first readings in
        // these tests, and any PIN dialog is showing when this returns.
        run(2000);
        return c;
    }

    private static void run(long ms) {
        // idleFor moves the main looper's clock forward and runs every task due in that span. The
        // app's currentTimeMillis follows that clock, so the page's query loop advances by the
        // same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(BpmControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog tap(BpmControlActivity a, int id) {
        // Kept to tell a newly shown dialog from one left over by an earlier step.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        a.findViewById(id).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Compares by identity. When the click showed no new dialog this returns null, so enter
        // fails with its no dialog message rather than typing into a stale dialog.
        return d != before && d != null && d.isShowing() ? d : null;
    }

    private static <T extends View> List<T> views(View v, Class<T> cls, List<T> out) {
        // Depth-first, parent before children, so the list is in layout order: get(0) is the first
        // match and get(1) the next.
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), cls, out);
        }
        return out;
    }

    private static <T extends View> List<T> views(AlertDialog d, Class<T> cls) {
        // Starts from the decor view so the title, message, custom view and buttons are all
        // searched.
        return views(d.getWindow().getDecorView(), cls, new ArrayList<>());
    }

    /** Types {@code value} into the dialog's field and confirms, then lets the page send it and the device answer. */
    private static void enter(AlertDialog d, String value) {
        assertNotNull("no dialog", d);
        // Assumes the wanted field is the first EditText in the dialog's tree.
        views(d, EditText.class).get(0).setText(value);
        confirm(d);
    }

    private static void confirm(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1500 ms lets the page send the value and lets the device's next answer reach the screen,
        // since the asserts that follow read both.
        run(1500);
    }

    private static void assertStarted(BpmControlActivity a, Class<?> page) {
        // peek leaves the intent queued, so a caller can still take it with getNextStartedActivity
        // to read its extras.
        Intent next = shadowOf(a).peekNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(page.getName(), next.getComponent().getClassName());
    }

    // ---------- jobs ----------

    /**
     * An unbound device: the PIN dialog, the probe correcting a stale saved name (the module answers its bare
     * model name), the readings on that model's card, and the device saved with its PIN and reported name.
     * Then the two other cards: dual (15C/A10, with output voltage) and BPM-300.
     */
    @Test
    public void connectProbeAndPinShowTheReadingsOnTheModelsCard() {
        // The device has the factory PIN and reports BPM-A20. The page is opened below under a
        // BPM-15C name with nothing stored, so the PIN dialog appears.
        BpmDevice a20 = device("BPM-A20", "BPM-A20", BpmDevice.FACTORY_PIN).attach();
        ActivityController<BpmControlActivity> c = open("BPM-15C-EEFF", 0);
        BpmControlActivity a = c.get();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // Frames have already gone to the device while the PIN dialog is up.
        assertTrue(a20.frames.size() > 0);
        assertFalse("no answer before the PIN", a20.bound);
        enter(pin, "9527");

        // The card follows the model the device reported, not the BPM-15C name the page was opened
        // with, and the dual card stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.data_card_bpm_a20).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.data_card_bpm15c_a10).getVisibility());
        // Voltage is shown to two decimals and temperature to one.
        assertEquals("12.50", text(a, R.id.bpm_voltage_single));
        assertEquals("25.0", text(a, R.id.bpm_temperature_single));
        assertEquals(a.getString(R.string.bpma_engage_auto), text(a, R.id.bpm_state));
        // The sub-state line joins the mode label, " @ ", the battery label and the percentage.
        assertEquals(a.getString(R.string.bpma_ble_mode) + " @ " + a.getString(R.string.bpma_batt) + " 90%",
                text(a, R.id.bpm_sub_state_single));
        DeviceStorage.BleDeviceInfo saved = storage.findDeviceById(ADDR);
        assertEquals(9527, saved.pin);
        // The stored name takes the reported model in place of BPM-15C and keeps the -EEFF suffix.
        assertEquals("BPM-A20-EEFF", saved.name);
        // The first page is torn down before the next device is attached and another page is
        // opened.
        c.pause().stop().destroy();

        // The entry saved above already holds PIN 9527, which this device also has, so this second
        // open shows no PIN dialog.
        BpmDevice c15 = device("BPM-15C-EEFF", "BPM-15C", 9527);
        // Set before attach, so the values are in place when the page first queries.
        c15.outputVoltage = 12.04f;
        c15.current = -1.5f;
        c15.attach();
        c = open("BPM-15C-EEFF", 0);
        a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.data_card_bpm15c_a10).getVisibility());
        assertEquals("12.50", text(a, R.id.bpm_voltage_dual));
        assertEquals("12.04", text(a, R.id.bpm_voltage_out_dual));
        // A negative current keeps its sign and two decimals.
        assertEquals("-1.50", text(a, R.id.bpm_current_dual));
        c.pause().stop().destroy();

        // Name and reported model agree here, so the page shows the BPM-300 card and the A20 card
        // is hidden.
        device("BPM-300-EEFF", "BPM-300", 9527).attach();
        a = open("BPM-300-EEFF", 0).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.data_card_bpm_300).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.data_card_bpm_a20).getVisibility());
        assertEquals("12.50", text(a, R.id.bpm_voltage_bpm300));
    }

    /** Cancel on the PIN dialog: the page uses the factory PIN, so a device that has it answers. */
    @Test
    public void cancelOnThePinDialogUsesTheFactoryPin() {
        BpmDevice dev = device("BPM-15C-EEFF", "BPM-15C", BpmDevice.FACTORY_PIN).attach();
        BpmControlActivity a = open("BPM-15C-EEFF", 0).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(1500);
        assertTrue(dev.bound);
        // BPM-15C readings land on the dual card.
        assertEquals("12.50", text(a, R.id.bpm_voltage_dual));
    }

    /** Off and on, then the three settings dialogs with values past their maximum (12 V battery, byte 5 = 1). */
    @Test
    public void switchAndSettingsDialogsSendClampedValues() {
        bound("BPM-15C-EEFF", 9527);
        BpmDevice dev = device("BPM-15C-EEFF", "BPM-15C", 9527).attach();
        BpmControlActivity a = open("BPM-15C-EEFF", 0).get();

        // The return value is ignored: the asserts read the device's work state after 1500 ms,
        // whether or not the tap showed a dialog.
        tap(a, R.id.btn_switch_off);
        run(1500);
        // Off leaves the device in work state 2 with the manual-disconnect text. On, below,
        // returns it to 0 with the automatic-engage text.
        assertEquals(2, dev.workState);
        assertEquals(a.getString(R.string.bpma_disconnected_manual), text(a, R.id.bpm_state));
        tap(a, R.id.btn_switch_on);
        run(1500);
        assertEquals(0, dev.workState);
        assertEquals(a.getString(R.string.bpma_engage_auto), text(a, R.id.bpm_state));

        // 99 is above both voltage limits, so the page sends its maximum instead: 15.0 for auto-on
        // and 14.5 for auto-off. 99999 likewise ends as 9999 seconds.
        enter(tap(a, R.id.btn_auto_on_voltage), "99");
        assertEquals(15.0f, dev.autoOnVoltage, 0.001f);
        enter(tap(a, R.id.btn_auto_off_voltage), "99");
        assertEquals(14.5f, dev.autoOffVoltage, 0.001f);
        enter(tap(a, R.id.btn_cutoff_time), "99999");
        assertEquals(9999, dev.cutOffDelay);
        // The value labels show voltages to one decimal with a trailing v, and the delay with a
        // trailing s.
        assertEquals("14.5v", text(a, R.id.tv_auto_off_val));
        assertEquals("15.0v", text(a, R.id.tv_auto_on_val));
        assertEquals("9999s", text(a, R.id.tv_cutoff_val));
        enter(tap(a, R.id.btn_auto_off_voltage), "9.9"); // within range: rounded, not truncated, to hundredths
        assertEquals(9.9f, dev.autoOffVoltage, 0.001f);
    }

    /** The page as a BPM15 page (no page type): once the device's 32-byte frames come in, off and on reach it. */
    @Test
    public void bpm15PageSwitchesTheDevice() {
        bound("BPM-15A-EEFF", 9527);
        BpmDevice dev = device("BPM-15A-EEFF", "BPM-15A", 9527).attach();
        // No page_type extra, so open cannot be used here because it always adds BPMA; without it
        // the page runs as a BPM15 page.
        Intent intent = new Intent(app, BpmControlActivity.class)
                .putExtra("device_name", "BPM-15A-EEFF").putExtra("device_address", ADDR);
        BpmControlActivity a = Robolectric.buildActivity(BpmControlActivity.class, intent).setup().get();
        run(2000);
        // This layout shows a single voltage field with its unit, unlike the BPMA cards' bare
        // numbers.
        assertEquals("12.50 V", text(a, R.id.bpm_voltage));

        tap(a, R.id.btn_switch_off);
        run(1500);
        assertEquals(2, dev.workState);
        tap(a, R.id.btn_switch_on);
        run(1500);
        assertEquals(0, dev.workState);
    }

    /** The 0x28 frame from both dialogs (each keeps the other's bits); the remote-service dialog copies the ICCID. */
    @Test
    public void motionProximityAndRemoteServiceDialogs() {
        bound("BPM-15C-EEFF", 9527);
        BpmDevice dev = device("BPM-15C-EEFF", "BPM-15C", 9527);
        dev.functionFlags = 0x62; // proximity, remote (4G), motion
        dev.iccid = "89860412345678901234";
        dev.attach();
        BpmControlActivity a = open("BPM-15C-EEFF", 0).get();
        // Before either dialog is used, the motion line reads deactivated.
        assertEquals(a.getString(R.string.bpma_deactivated), text(a, R.id.tv_motion_value));

        AlertDialog motion = tap(a, R.id.btn_motion_detect);
        // Every box in the motion dialog is ticked, and the device receives this as 0x03.
        for (CheckBox box : views(motion, CheckBox.class)) box.setChecked(true);
        confirm(motion);
        assertEquals(0x03, dev.motionProximity);
        assertEquals(a.getString(R.string.bpma_connect_secure), text(a, R.id.tv_motion_value));
        // The device now reports motion, and after the next poll the state line shows the motion
        // lock.
        dev.motionDetected = true;
        run(1500);
        assertEquals(a.getString(R.string.bpma_engage_motion_lock), text(a, R.id.bpm_state));

        AlertDialog near = tap(a, R.id.btn_proximity_detect);
        views(near, CheckBox.class).get(1).setChecked(true); // cut off on departure
        confirm(near);
        // 0x0B is 0x08 added to the 0x03 from the motion dialog. Setting proximity left the motion
        // bits as they were, and the motion label is unchanged.
        assertEquals(0x0B, dev.motionProximity);
        assertEquals(a.getString(R.string.bpma_departure_cut_off), text(a, R.id.tv_proximity_value));
        assertEquals(a.getString(R.string.bpma_connect_secure), text(a, R.id.tv_motion_value));

        AlertDialog remote = tap(a, R.id.btn_remote_service);
        boolean shown = false;
        // Looks for a TextView whose whole text is the ICCID, wherever it sits in the dialog.
        for (TextView t : views(remote, TextView.class)) shown |= dev.iccid.equals(t.getText().toString());
        assertTrue("ICCID shown", shown);
        // Confirming the remote-service dialog copies the ICCID, and the clip's first item holds
        // it.
        confirm(remote);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(dev.iccid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Rename; 886888 in the unbind dialog opens the OTA page; the PIN unbinds (device reset, entry gone on leaving). */
    @Test
    public void renameOtaCodeAndUnbind() {
        bound("BPM-15C-EEFF", 4321);
        BpmDevice dev = device("BPM-15C-EEFF", "BPM-15C", 4321).attach();
        ActivityController<BpmControlActivity> c = open("BPM-15C-EEFF", 0);
        BpmControlActivity a = c.get();

        enter(tap(a, R.id.btn_rename_device), "Garage");
        // The new name shows at once in the action bar and is stored as the local name.
        assertEquals("Garage", a.getSupportActionBar().getTitle().toString());
        assertEquals("Garage", storage.findDeviceById(ADDR).localName);

        // This code is not treated as a PIN: the OTA page opens and no 0x25 frame reaches the
        // device.
        enter(tap(a, R.id.btn_unbind_device), "886888");
        assertStarted(a, OtaActivity.class);
        Intent ota = shadowOf(a).getNextStartedActivity();
        assertEquals(ADDR, ota.getStringExtra("device_address"));
        // The OTA page gets the PIN stored for the device, 4321.
        assertEquals(4321, ota.getIntExtra("device_pin", 0));
        assertNull(dev.lastFrame(0x25));

        // pause then resume is what the page sees on return from the OTA page, and 2000 ms lets it
        // reconnect.
        c.pause().resume(); // back from the OTA page: the page reconnects
        run(2000);
        // The stored PIN unbinds: the 0x25 frame goes out, the device returns to its factory PIN
        // and the page shows a toast.
        enter(tap(a, R.id.btn_unbind_device), "4321");
        assertNotNull(dev.lastFrame(0x25));
        assertEquals(BpmDevice.FACTORY_PIN, dev.pin);
        assertEquals(a.getString(R.string.bpma_device_unbound), ShadowToast.getTextOfLatestToast());
        // The entry is checked only after finish, the point at which the page is expected to drop
        // it.
        a.finish();
        assertNull(storage.findDeviceById(ADDR));
    }

    /** Admin mode: device flags (read-only boxes) and the stored ExtendConfig (inputs); save sends 0x5E and stores. */
    @Test
    public void adminExtendSectionSendsAndStoresTheConfig() throws Exception {
        bound("BPM-15C-EEFF", 9527);
        // Admin mode and the stored config are set before open, so the admin section is shown and
        // its inputs are filled from cfg.
        storage.setAdmin(true);
        DeviceStorage.ExtendConfig cfg = new DeviceStorage.ExtendConfig();
        cfg.modelSet = 3;
        cfg.funcSet = 0x46;
        cfg.tempretureSet = 30;
        cfg.voltageSet = 24.0f;
        cfg.currentSet = 5.5f;
        storage.setExtendConfig(cfg);
        BpmDevice dev = device("BPM-15C-EEFF", "BPM-15C", 9527);
        // These flags drive the read-only boxes, while the settable boxes follow cfg.funcSet.
        dev.functionFlags = 0x05;
        dev.attach();
        BpmControlActivity a = open("BPM-15C-EEFF", 0).get();

        assertEquals(View.VISIBLE, a.findViewById(R.id.admin_extend_section).getVisibility());
        assertTrue(((CheckBox) a.findViewById(R.id.cb_readonly_remoter)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cb_readonly_ble)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.cb_readonly_near)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.cb_set_remoter)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cb_set_near)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cb_set_vibrate)).isChecked());
        assertEquals("3", text(a, R.id.et_model_set));
        // Floats from the config are shown with one decimal.
        assertEquals("24.0", text(a, R.id.et_voltage_set));
        assertEquals("5.5", text(a, R.id.et_current_set));
        assertEquals("30", text(a, R.id.et_temp_set));

        ((CheckBox) a.findViewById(R.id.cb_set_phy)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_temp_set)).setText("45");
        // Save takes the inputs as they stand, including the ticked phy box and the new
        // temperature.
        a.findViewById(R.id.btn_save_extend).performClick();
        run(1500);
        assertNotNull(dev.lastFrame(0x5E));
        assertEquals(3, dev.extendModel);
        assertEquals(45, dev.extendTemperature);
        assertEquals(24.0f, dev.extendVoltage, 0.001f);
        assertEquals(5.5f, dev.extendCurrent, 0.001f);
        // 0xC6 is the stored 0x46 with bit 0x80 added by ticking cb_set_phy, and the device takes
        // it as its new flags.
        assertEquals(0xC6, dev.functionFlags);
        assertTrue("device's next frame", ((CheckBox) a.findViewById(R.id.cb_readonly_phy)).isChecked());

        Singletons.reset(); // a new process reads the stored config
        // getInstance after the reset is a new instance, so these values come from what save wrote
        // to the preferences. The save was written even though admin mode is on.
        DeviceStorage.ExtendConfig stored = DeviceStorage.getInstance(app).getExtendConfig();
        assertEquals(0xC6, stored.funcSet);
        assertEquals(45, stored.tempretureSet);
        assertEquals(5.5f, stored.currentSet, 0.001f);

        ((EditText) a.findViewById(R.id.et_temp_set)).setText("-20"); // the lowest the page takes, sent as 0xFFEC
        a.findViewById(R.id.btn_save_extend).performClick();
        run(1500);
        // The negative value survives the send and reaches the device as -20.
        assertEquals(-20, dev.extendTemperature);
    }

    /**
     * A 16/32-byte device goes to Bpm15Activity: by the probe (a BPM-15A answers) and by its frames (16-byte frames
     * under a BPM-15C name), each one hop deeper; at the depth limit the page stays and its channel is not ready.
     */
    @Test
    public void handOverToBpm15PageWithinTheDepthLimit() {
        // The device reports BPM-15A to the probe, so the page hands over even though it was
        // opened as BPM-15C.
        device("BPM-15A-EEFF", "BPM-15A", 9527).attach();
        BpmControlActivity a = open("BPM-15C-EEFF", 0).get();
        assertStarted(a, Bpm15Activity.class);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The next page gets the reported name, not the one the page was opened with.
        assertEquals("BPM-15A-EEFF", next.getStringExtra("device_name"));
        assertEquals(ADDR, next.getStringExtra("device_address"));
        // Depth goes from 0 to 1, and the page finishes itself.
        assertEquals(1, next.getIntExtra(Constants.EXTRA_HANDOVER_DEPTH, 0));
        assertTrue(a.isFinishing());

        bound("BPM-15C-EEFF", 9527);
        // The device is stored, so no PIN dialog appears. It reports BPM-12P, whose frames are 16
        // bytes, under a BPM-15C name.
        device("BPM-15C-EEFF", "BPM-12P", 9527).attach();
        a = open("BPM-15C-EEFF", 1).get();
        // The extra time lets several 16-byte frames arrive before the hand-over is checked. The
        // page was opened at depth 1, so the next page gets 2.
        run(8000);
        assertStarted(a, Bpm15Activity.class);
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra(Constants.EXTRA_HANDOVER_DEPTH, 0));
        assertNull("one hand-over, not one per frame in the buffer", shadowOf(a).getNextStartedActivity());
        assertNotNull("hand-over keeps the entry", storage.findDeviceById(ADDR));

        BpmDevice dev = device("BPM-15A-EEFF", "BPM-15A", 9527).attach();
        // At MAX_HANDOVER_DEPTH the page neither starts another page nor finishes.
        a = open("BPM-15C-EEFF", Constants.MAX_HANDOVER_DEPTH).get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        // A command at this depth gets the channel-not-ready toast at once, and nothing is sent
        // even after waiting.
        tap(a, R.id.btn_switch_on);
        assertEquals(a.getString(R.string.bpma_channel_not_ready), ShadowToast.getTextOfLatestToast());
        run(1500);
        assertNull(dev.lastFrame(0x40));
    }

    /** The device drops out of range: once the page shows it as connecting, a tap gives the offline toast and no frame. */
    @Test
    public void commandWhileTheDeviceIsUnreachableGivesTheOfflineToast() {
        bound("BPM-15C-EEFF", 9527);
        BpmDevice dev = device("BPM-15C-EEFF", "BPM-15C", 9527).attach();
        BpmControlActivity a = open("BPM-15C-EEFF", 0).get();
        // The page is connected and reading before the link is dropped.
        assertEquals("12.50", text(a, R.id.bpm_voltage_dual));

        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        shadowOf(radio).setGattConnectionInterceptor(null); // no new link comes up
        // Tells the page its link is down, and ten seconds later it shows the connecting state.
        shadowOf(radio).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        run(10000);
        assertEquals(a.getString(R.string.msg_connecting), text(a, R.id.bpm_state));
        // While the page is connecting, the tap yields the offline toast instead of queuing the
        // command.
        tap(a, R.id.btn_switch_off);
        assertEquals(a.getString(R.string.bpma_device_offline_action), ShadowToast.getTextOfLatestToast());

        dev.attach(); // back in range: the dropped command is not sent late
        // 8000 ms lets the page reconnect and poll again.
        run(8000);
        assertEquals(a.getString(R.string.bpma_engage_auto), text(a, R.id.bpm_state));
        assertNull(dev.lastFrame(0x40));
    }
}
