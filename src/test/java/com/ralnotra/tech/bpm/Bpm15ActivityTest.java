/*
 * Runs Bpm15Activity under Robolectric against a BpmDevice attached at a fixed address, and
 * advances the looper clock with idle(ms) so the page's timed steps run. open() builds the page
 * with the device_name and device_address extras MainActivity sends; it can first save the device
 * with a PIN and can add a handover depth. answerDialog fills in the field of the latest dialog
 * and confirms it. The tests cover PIN binding from the list, a wrong PIN, a saved name overruled
 * by the reported model, switching, settings, proximity, rename, unbind, the admin extend block
 * with OTA, and handover to BpmControlActivity.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralnotra.tech.bpm.stub.BpmDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The BPM-15 page's jobs, run against the BpmDevice stand-in as MainActivity opens the page. The app's
 * package is instrumented so that its System.currentTimeMillis() follows the looper clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnotra.tech.bpm")
public class Bpm15ActivityTest {
    private static final String ADDRESS = "C8:47:8C:00:0A:1B";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset before each test, ahead of any DeviceStorage.getInstance call in it.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Grants the two permissions MainActivity requests on S and later, so the list's scan in
        // the first test can start.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Opens the page as MainActivity does; a PIN other than 0 stores the device as bound first. */
    private Bpm15Activity open(String savedName, int pin, int handoverDepth) {
        // With PIN 0 nothing is saved beforehand, and the page asks for a PIN as it does for an
        // unbound device.
        if (pin != 0) storage().addOrUpdateDevice(new DeviceStorage.BleDeviceInfo(ADDRESS, savedName, savedName, pin, -60));
        Intent intent = new Intent(app, Bpm15Activity.class)
                .putExtra("device_name", savedName)
                .putExtra("device_address", ADDRESS);
        // A depth of 0 leaves the extra out entirely.
        if (handoverDepth > 0) intent.putExtra(Constants.EXTRA_HANDOVER_DEPTH, handoverDepth);
        // setup() drives the activity through create, start and resume before the test continues.
        return Robolectric.buildActivity(Bpm15Activity.class, intent).setup().get();
    }

    private DeviceStorage storage() {
        return DeviceStorage.getInstance(app);
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs the tasks due by then; with the package
        // instrumented, the page's System.currentTimeMillis moves along.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static String text(Bpm15Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's field and confirms it. */
    private static void answerDialog(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Takes the first EditText found depth-first in the dialog's view tree.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the confirm click posted, without advancing time.
        idle(0);
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Found by the list's scan, opened by a tap. */
    @Test
    public void unboundDeviceAsksForPinThenShowsReadingsAndIsSaved() {
        // The constructor takes the advertised name, the address, the PIN the device expects, and
        // the model it reports.
        BpmDevice device = new BpmDevice("BPM-15A-0A1B", ADDRESS, 1234, "BPM-15A").attach();
        device.current = 1.5f;
        device.temperature = 31;
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list's scan finds the attached device, which becomes row 0 because nothing is saved
        // yet.
        list.findViewById(R.id.scan_button).performClick();
        ((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        Bpm15Activity page = Robolectric.buildActivity(Bpm15Activity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // 600 ms is enough for the page to reach the PIN dialog.
        idle(600);
        answerDialog("1234");
        idle(3000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.card_15a).getVisibility());
        // The input voltage is not set above, so 12.50 is BpmDevice's own value; current and
        // temperature come from the fields set above.
        assertEquals("12.50", text(page, R.id.tv_input_v_15a));
        assertEquals("1.50", text(page, R.id.tv_current_15a));
        assertEquals("31\u2103", text(page, R.id.tv_temp_15a));
        // A successful bind stores the entered PIN with the device.
        assertEquals(1234, storage().findDeviceById(ADDRESS).pin);
        assertTrue(device.bound);
    }

    @Test
    public void wrongPinGetsNoAnswerAndTheNoResponseToast() {
        BpmDevice device = new BpmDevice("BPM-15A-0A1B", ADDRESS, 1234, "BPM-15A").attach();
        Bpm15Activity page = open("BPM-15A-0A1B", 0, 0);
        idle(600);
        answerDialog("1111");
        // 9 s with no answer to the PIN query is long enough for the no-response toast.
        idle(9000);
        byte[] query = device.lastFrame(0x00);
        // The PIN query is the last frame with command 0x00, and bytes 12 and 13 carry the entered
        // PIN high byte first: 4 * 256 + 87 = 1111.
        assertEquals(1111, (query[12] & 0xFF) * 256 + (query[13] & 0xFF));
        assertFalse(device.bound);
        assertEquals(page.getString(R.string.bpma_pin_no_response), ShadowToast.getTextOfLatestToast());
        // The entry exists after the attempt but keeps PIN 0.
        assertEquals(0, storage().findDeviceById(ADDRESS).pin);
    }

    @Test
    public void savedDeviceShowsTheModelItReportsOverAStaleName() {
        // The device reports BPM-12P while storage still holds a BPM-15H name.
        new BpmDevice("BPM-12P-0A1B", ADDRESS, 1234, "BPM-12P").attach();
        Bpm15Activity page = open("BPM-15H-0A1B", 1234, 0);
        idle(3000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.card_12p).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.card_15h).getVisibility());
        assertEquals("12.50v", text(page, R.id.tv_voltage_12p));
        // Storage takes over the name the device reports.
        assertEquals("BPM-12P-0A1B", storage().findDeviceById(ADDRESS).name);
    }

    @Test
    public void switchesOffAndOn() {
        BpmDevice device = new BpmDevice("BPM-12P-0A1B", ADDRESS, 1234, "BPM-12P").attach();
        Bpm15Activity page = open("BPM-12P-0A1B", 1234, 0);
        idle(3000);
        page.findViewById(R.id.btn_switch_off).performClick();
        idle(2000);
        // Switch off leaves the device in work state 2; switch on returns it to 0.
        assertEquals(2, device.workState);
        assertEquals(page.getString(R.string.bpma_disconnected_manual), text(page, R.id.bpm15_state_text));
        page.findViewById(R.id.btn_switch_on).performClick();
        idle(2000);
        assertEquals(0, device.workState);
        assertEquals(page.getString(R.string.bpma_engage_auto), text(page, R.id.bpm15_state_text));
    }

    @Test
    public void settingsDialogsReachTheDeviceAndItsNextFrame() {
        BpmDevice device = new BpmDevice("BPM-12P-0A1B", ADDRESS, 1234, "BPM-12P").attach();
        Bpm15Activity page = open("BPM-12P-0A1B", 1234, 0);
        idle(3000);
        page.findViewById(R.id.col_auto_off_v).performClick();
        // Each setting goes through its own dialog to the device, and the values shown afterwards
        // come from the next frame the page reads.
        answerDialog("9.9");
        idle(2000);
        page.findViewById(R.id.col_auto_on_v).performClick();
        answerDialog("13.8");
        idle(2000);
        page.findViewById(R.id.col_confirm_time).performClick();
        answerDialog("120");
        idle(2000);
        assertEquals(9.9f, device.autoOffVoltage, 0.001f);
        assertEquals(13.8f, device.autoOnVoltage, 0.001f);
        assertEquals(120, device.cutOffDelay);
        assertEquals("9.9v", text(page, R.id.tv_auto_off_v_val));
        assertEquals("13.8v", text(page, R.id.tv_auto_on_v_val));
        assertEquals("120s", text(page, R.id.tv_confirm_time_val));
    }

    @Test
    public void proximityToggleOnA32ByteModel() {
        BpmDevice device = new BpmDevice("BPM-15A-0A1B", ADDRESS, 1234, "BPM-15A").attach();
        // With flag 0x02 set, the page shows proximity as on line, and a tap clears it on the
        // device.
        device.functionFlags = 0x02;
        Bpm15Activity page = open("BPM-15A-0A1B", 1234, 0);
        idle(3000);
        assertEquals(page.getString(R.string.bpma_on_line), text(page, R.id.tv_proximity_status));
        page.findViewById(R.id.col_proximity).performClick();
        idle(2000);
        assertFalse(device.bleProximity);
        assertEquals(page.getString(R.string.bpma_off_line), text(page, R.id.tv_proximity_status));
    }

    @Test
    public void renameShowsInTheTitleAndStorage() {
        new BpmDevice("BPM-12P-0A1B", ADDRESS, 1234, "BPM-12P").attach();
        Bpm15Activity page = open("BPM-12P-0A1B", 1234, 0);
        idle(3000);
        page.findViewById(R.id.btn_rename).performClick();
        answerDialog("Boat");
        // The title and localName change straight after confirming, without advancing the clock.
        assertEquals("Boat", page.getSupportActionBar().getTitle().toString());
        assertEquals("Boat", storage().findDeviceById(ADDRESS).localName);
    }

    @Test
    public void unbindWithThePinResetsTheDeviceAndDropsTheEntryOnLeaving() {
        BpmDevice device = new BpmDevice("BPM-12P-0A1B", ADDRESS, 1234, "BPM-12P").attach();
        Bpm15Activity page = open("BPM-12P-0A1B", 1234, 0);
        idle(3000);
        page.findViewById(R.id.btn_unbind).performClick();
        answerDialog("1234");
        idle(2000);
        assertEquals(page.getString(R.string.bpma_device_unbound), ShadowToast.getTextOfLatestToast());
        // Unbinding returns the device to FACTORY_PIN.
        assertFalse(device.bound);
        assertEquals(BpmDevice.FACTORY_PIN, device.pin);
        page.findViewById(R.id.btn_goto_back).performClick();
        // The saved entry disappears only once the page is left through the back button.
        assertNull(storage().findDeviceById(ADDRESS));
    }

    @Test
    public void adminExtendIsSavedAndSentAs0x5EAndOtaOpensWithTheDeviceExtras() {
        BpmDevice device = new BpmDevice("BPM-15A-0A1B", ADDRESS, 1234, "BPM-15A").attach();
        // The admin flag is set before opening so the extend section is shown.
        storage().setAdmin(true);
        Bpm15Activity page = open("BPM-15A-0A1B", 1234, 0);
        idle(3000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.admin_extend_section).getVisibility());
        ((EditText) page.findViewById(R.id.et_model)).setText("2");
        ((EditText) page.findViewById(R.id.et_voltage)).setText("12.5");
        ((EditText) page.findViewById(R.id.et_current)).setText("3.5");
        ((EditText) page.findViewById(R.id.et_temp)).setText("25");
        ((CheckBox) page.findViewById(R.id.cb_set_near)).setChecked(true);
        page.findViewById(R.id.btn_save_extend).performClick();
        idle(2000);
        assertEquals(2, device.extendModel);
        assertEquals(12.5f, device.extendVoltage, 0.001f);
        assertEquals(3.5f, device.extendCurrent, 0.001f);
        assertEquals(25, device.extendTemperature);
        // Ticking cb_set_near sets flag 0x02, which the page reads back into cb_ro_near.
        assertEquals(0x02, device.functionFlags);
        assertTrue(((CheckBox) page.findViewById(R.id.cb_ro_near)).isChecked());
        // The extend values are also kept in DeviceStorage.
        DeviceStorage.ExtendConfig saved = storage().getExtendConfig();
        assertEquals(2, saved.modelSet);
        assertEquals(0x02, saved.funcSet);
        ((EditText) page.findViewById(R.id.et_temp)).setText("-20"); // the lowest the page takes, sent as 0xFFEC
        page.findViewById(R.id.btn_save_extend).performClick();
        idle(2000);
        assertEquals(-20, device.extendTemperature);

        // OTA receives the address, the name and the stored PIN as extras.
        page.findViewById(R.id.btn_ota).performClick();
        Intent ota = shadowOf(page).getNextStartedActivity();
        assertEquals(OtaActivity.class.getName(), ota.getComponent().getClassName());
        assertEquals(ADDRESS, ota.getStringExtra("device_address"));
        assertEquals("BPM-15A-0A1B", ota.getStringExtra("device_name"));
        assertEquals(1234, ota.getIntExtra("device_pin", 0));
    }

    @Test
    public void bpmaProbeHandsTheDeviceToTheBpmaPageUpToTheDepthLimit() {
        // The page was opened with a BPM-15A name but the device reports BPM-15C; it hands over at
        // depth 1 using the advertised name.
        new BpmDevice("BPM-15C-0A1B", ADDRESS, 1234, "BPM-15C").attach();
        Bpm15Activity page = open("BPM-15A-0A1B", 1234, 0);
        idle(3000);
        assertHandedOver(page, "BPM-15C-0A1B", 1);

        // Opened at depth 2, the page keeps the device: nothing is started and the page does not
        // finish.
        Bpm15Activity last = open("BPM-15A-0A1B", 1234, 2);
        idle(3000);
        assertNull(shadowOf(last).getNextStartedActivity());
        assertFalse(last.isFinishing());
    }

    @Test
    public void bpmaFramesHandTheDeviceToTheBpmaPage() {
        // This time the device advertises BPM-15A but reports the BPM-15C model; starting from
        // depth 1, the handover carries depth 2.
        new BpmDevice("BPM-15A-0A1B", ADDRESS, 1234, "BPM-15C").attach();
        Bpm15Activity page = open("BPM-15A-0A1B", 1234, 1);
        idle(3000);
        assertHandedOver(page, "BPM-15A-0A1B", 2);
    }

    private static void assertHandedOver(Bpm15Activity page, String name, int depth) {
        // Checks the target class, the BPMA page type, the name, the address and the increased
        // depth, and that the handing page finishes.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(BpmControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BPMA", next.getStringExtra("page_type"));
        assertEquals(name, next.getStringExtra("device_name"));
        assertEquals(ADDRESS, next.getStringExtra("device_address"));
        assertEquals(depth, next.getIntExtra(Constants.EXTRA_HANDOVER_DEPTH, 0));
        assertTrue(page.isFinishing());
    }
}
