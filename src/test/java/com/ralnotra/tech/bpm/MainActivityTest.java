/*
 * Tests the entry screens under Robolectric: HelloActivity with its splash countdown, privacy
 * dialog, language switch and OTA forward, and MainActivity with its device list, scanning, page
 * choice, Bluetooth and permission handling, admin mode and banner. Each test seeds
 * SharedPreferences or DeviceStorage, builds the activity, drives its views or callbacks, then
 * reads the next started intent, dialogs, toasts or preferences. The scan timeout, countdown and
 * banner are advanced by idling the main looper. setUp clears the two singletons and pins the
 * language to English, so the text asserts hold.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotra.tech.bpm.databinding.ActivityMainBinding;
import com.ralnotra.tech.bpm.databinding.ItemAnnouncementBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // The singletons keep the application of an earlier test.
        ReflectionHelpers.setStaticField(DeviceStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(LanguageHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // commit, not apply, so the value is written before any activity reads it. Tests assume
        // English unless they set another language.
        prefs.edit().putString(Constants.PREF_LANG, "en").commit();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts on, and the test of the off state turns it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    private void save(String address, String name, String localName) {
        // Adds through DeviceStorage so the list sees a stored device; a later call goes first in
        // the list.
        DeviceStorage.getInstance(app).addOrUpdateDevice(new DeviceStorage.BleDeviceInfo(address, name, localName, 1234, -70));
    }

    private MainActivity main(Intent intent) {
        // setup() runs create, start and resume, so anything the activity starts while coming up
        // is already queued.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ActivityMainBinding views(Activity activity) {
        // The content view's first child is the root of the activity's layout, so binding it gives
        // typed access to the views the activity uses.
        return ActivityMainBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private HelloActivity hello(Intent intent, boolean privacyAccepted) {
        // Written before the splash is built so its onCreate sees whether to show the privacy
        // dialog.
        prefs.edit().putBoolean(Constants.PREF_PRIVACY_ACCEPTED, privacyAccepted).commit();
        return Robolectric.buildActivity(HelloActivity.class, intent).setup().get();
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // One second at a time, as the splash countdown re-posts itself each second.
    private static void seconds(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ScanResult result(String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // No scan record is given, so the name comes only from the shadowed device.
        return new ScanResult(device, null, rssi, System.nanoTime());
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Job 1: saved devices listed; a pull or the button scans for BPM-/keyword names, each once.
    @Test
    public void scanListsMatchingDevicesOnceAndFollowsTheSummary() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        save("00:00:00:00:00:01", "BPM-15H-01", "Boat");
        MainActivity activity = main(new Intent());
        ActivityMainBinding b = views(activity);
        // Row 0 is built straight from the list adapter to read its texts.
        View row = b.deviceList.getAdapter().getView(0, null, b.deviceList);
        assertEquals("Boat", text(row.findViewById(R.id.device_name)));
        // The model is the name without its -01 suffix.
        assertEquals("BPM-15H", text(row.findViewById(R.id.device_model)));
        assertEquals("No signal", text(row.findViewById(R.id.device_status)));
        // Before any search the summary is empty, even though one device is saved.
        assertEquals("", text(b.deviceSummary));

        // Calls the refresh listener from SwipeRefreshLayout's private mListener, the same call a
        // pull gesture makes.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(b.refresh, "mListener").onRefresh();
        assertEquals("Searching…", text(b.deviceSummary));
        assertEquals("Searching…", text(b.scanButtonText));
        assertTrue(b.refresh.isRefreshing());
        // Once TIMEOUT_SCAN_DURATION of looper time passes with no results, the search ends, the
        // spinner stops and the summary shows the two-line empty message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TIMEOUT_SCAN_DURATION));
        assertEquals(activity.getString(R.string.index_no_device) + "\n" + activity.getString(R.string.index_no_device_hint),
                text(b.deviceSummary));
        assertFalse(b.refresh.isRefreshing());

        // Five results for four addresses: 02 appears twice with different signal strengths, and
        // the other names exercise the name filter.
        for (ScanResult r : new ScanResult[]{result("00:00:00:00:00:02", "BPM-15C-02", -50),
                result("00:00:00:00:00:02", "BPM-15C-02", -40), result("00:00:00:00:00:03", "X-APS-3", -60),
                result("00:00:00:00:00:04", "BPM-UPGRADE", -60), result("00:00:00:00:00:05", "Phone", -60)}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(r);
        }
        b.scanButton.performClick();
        // Read before the timeout: rows are added while scanning, with 02 listed once, so the
        // saved device and two found ones make three.
        assertEquals(3, b.deviceList.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TIMEOUT_SCAN_DURATION));
        // After the timeout the summary counts only devices found in this search, not the saved
        // one.
        assertEquals("Devices found: 2", text(b.deviceSummary));
        assertEquals("Search devices", text(b.scanButtonText));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    // Job 2: the model decides the page.
    @Test
    public void tapOpensThePageOfTheModel() {
        // Saved in this order, the BPM-A20 device is newer and so sits at position 0, with the
        // BPM-15H one at position 1.
        save("00:00:00:00:00:01", "BPM-15H-01", "");
        save("00:00:00:00:00:02", "BPM-A20-02", "");
        MainActivity activity = main(new Intent());
        // performItemClick calls the list's item listener with the position; the view can be null
        // here.
        views(activity).deviceList.performItemClick(null, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertStarted(BpmControlActivity.class, page);
        assertEquals("BPMA", page.getStringExtra("page_type"));
        assertEquals("00:00:00:00:00:02", page.getStringExtra("device_address"));
        // The list finishes once it has opened a page.
        assertTrue(activity.isFinishing());

        activity = main(new Intent());
        views(activity).deviceList.performItemClick(null, 1, 1);
        page = shadowOf(activity).getNextStartedActivity();
        assertStarted(Bpm15Activity.class, page);
        // The BPM15 page gets no page_type extra.
        assertNull(page.getStringExtra("page_type"));
        assertEquals("00:00:00:00:00:01", page.getStringExtra("device_address"));
    }

    // Job 3
    @Test
    public void autoEnterOpensTheSavedDevice() {
        save("00:00:00:00:00:01", "BPM-15H-01", "Boat");
        // With this extra and a saved device, the list opens that device's page at once and
        // finishes.
        MainActivity activity = main(new Intent().putExtra("auto_enter_saved_device", true));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertStarted(Bpm15Activity.class, page);
        assertEquals("BPM-15H-01", page.getStringExtra("device_name"));
        assertTrue(activity.isFinishing());
    }

    // Job 4: Bluetooth off, then the permission path: hint, rationale, request, denial remembered.
    @Test
    public void bluetoothOffAndMissingPermission() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = main(new Intent());
        ActivityMainBinding b = views(activity);
        b.scanButton.performClick();
        // With the adapter off, a search only gives this toast.
        assertEquals("Bluetooth is disabled", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        // Bluetooth is on but no scan permission is granted, so the hint bar shows the Bluetooth
        // text.
        assertEquals(View.VISIBLE, b.permHint.getVisibility());
        assertEquals(app.getString(R.string.perm_hint_bar_bt), text(b.permHint));
        b.scanButton.performClick();
        // The positive button of the rationale dialog asks for the permissions with request code
        // 1002.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Both results are -1, PackageManager.PERMISSION_DENIED. The refusal is stored and the
        // denied dialog is shown.
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, new int[]{-1, -1});
        assertTrue(prefs.getBoolean(Constants.PREF_SCAN_PERM_DENIED, false));
        // Its positive button opens the app's details page in system settings.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Remembered: the next search goes straight to the denied dialog.
        b.scanButton.performClick();
        // The dialog is told apart by its title, read from AppCompat's alertTitle view.
        assertEquals(app.getString(R.string.permission_bt_denied_title),
                text(latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)));
    }

    // Job 5
    @Test
    public void adminModeNeedsThePassword() {
        MainActivity activity = main(new Intent());
        // A RoboMenu filled by onCreateOptionsMenu, whose item 0 is the admin entry.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        // A wrong password first, then the right one; the test needs only the second attempt to
        // end in admin mode.
        for (String password : new String[]{"wrong", Constants.ADMIN_PASSWORD}) {
            activity.onOptionsItemSelected(item);
            AlertDialog dialog = latestDialog();
            // The password field is the first child of the dialog's custom frame.
            FrameLayout custom = dialog.findViewById(androidx.appcompat.R.id.custom);
            ((EditText) custom.getChildAt(0)).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(DeviceStorage.getInstance(app).isAdmin());
        assertEquals("Exit admin mode", item.getTitle().toString());
        // Selecting the item while in admin mode leaves it at once, without any dialog step, and
        // the title switches back.
        activity.onOptionsItemSelected(item);
        assertFalse(DeviceStorage.getInstance(app).isAdmin());
        assertEquals("Admin mode", item.getTitle().toString());
    }

    // Job 6
    @Test
    public void privacyBarOpensThePolicy() {
        MainActivity activity = main(new Intent());
        views(activity).privacyBar.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertStarted(UserManualActivity.class, next);
        // The policy page gets PRIVACY_POLICY_URL as its url extra.
        assertEquals(Constants.PRIVACY_POLICY_URL, next.getStringExtra("url"));
    }

    // Job 7
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the window is shown, so the flipper runs
    public void bannerHasOnePagePerTitleAndTurns() {
        ActivityMainBinding b = views(main(new Intent()));
        String[] titles = app.getResources().getStringArray(R.array.announcement_titles);
        // There is one flipper page per entry of announcement_titles, and the first page shows the
        // first title and an image.
        assertEquals(titles.length, b.flipper.getChildCount());
        ItemAnnouncementBinding first = ItemAnnouncementBinding.bind(b.flipper.getChildAt(0));
        assertEquals(titles[0], text(first.announceTitle));
        assertTrue(first.announceImage.getDrawable() != null);
        assertEquals(0, b.flipper.getDisplayedChild());
        // Four one-second steps are enough for the flipper to move from page 0 to page 1.
        seconds(4);
        assertEquals("the banner turns by itself", 1, b.flipper.getDisplayedChild());
    }

    // ===== Splash =====

    @Test
    public void countdownAndSkipReachTheDeviceList() {
        HelloActivity splash = hello(new Intent(), true);
        // After two seconds nothing has started, and the third second ends the countdown.
        seconds(2);
        assertNull(shadowOf(splash).getNextStartedActivity());
        seconds(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertStarted(MainActivity.class, next);
        // The list is asked to open the saved device on its own.
        assertTrue(next.getBooleanExtra("auto_enter_saved_device", false));
        assertTrue(splash.isFinishing());
        // No saved device: the list stays.
        assertFalse(main(next).isFinishing());

        splash = hello(new Intent(), true);
        // Skip starts the list without waiting for the countdown.
        splash.findViewById(R.id.hello_skip).performClick();
        assertStarted(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void privacyDialogAgreeStartsTheCountdownDisagreeCloses() {
        HelloActivity splash = hello(new Intent(), false);
        // Agree stores the acceptance, and the three-second countdown then runs as it does for an
        // accepted policy.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean(Constants.PREF_PRIVACY_ACCEPTED, false));
        seconds(3);
        assertStarted(MainActivity.class, shadowOf(splash).getNextStartedActivity());

        splash = hello(new Intent(), false);
        // Disagree closes the splash without starting anything.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void privacyDialogIsShownOnceWhenTheUserLeavesAndReturns() {
        prefs.edit().putBoolean(Constants.PREF_PRIVACY_ACCEPTED, false).commit();
        ActivityController<HelloActivity> splash = Robolectric.buildActivity(HelloActivity.class).setup();
        // Leaves and returns through pause, stop, restart, start and resume; afterwards only one
        // dialog is showing.
        splash.pause().stop().restart().start().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void languageSwitchChangesTheTexts() {
        // Starts in Chinese, so the skip label is in Chinese.
        prefs.edit().putString(Constants.PREF_LANG, "zh").commit();
        HelloActivity splash = hello(new Intent(), true);
        assertTrue(text(splash.findViewById(R.id.hello_skip)).startsWith("跳过"));
        // The picker switches from Chinese to English at once, and a list built afterwards is in
        // English.
        splash.findViewById(R.id.hello_lang_picker).performClick();
        idle();
        assertEquals("Search devices", text(views(main(new Intent())).scanButtonText));

        // A new splash now opens in English, and a second tap switches back, so the picker toggles
        // between the two languages.
        splash = hello(new Intent(), true);
        assertTrue(text(splash.findViewById(R.id.hello_skip)).startsWith("Skip"));
        assertEquals("Language: English", text(splash.findViewById(R.id.hello_lang_picker)));
        splash.findViewById(R.id.hello_lang_picker).performClick();
        idle();
        assertEquals("搜索设备", text(views(main(new Intent())).scanButtonText));
    }

    @Test
    public void openOtaForwardsToTheOtaPage() {
        // With open_ota the splash forwards straight to the OTA page, carrying the address and
        // PIN, and finishes without waiting for the countdown.
        HelloActivity splash = hello(new Intent().putExtra("open_ota", true).putExtra("device_name", "BPM-15C-01")
                .putExtra("device_address", "00:00:00:00:00:01").putExtra("device_pin", 1234), true);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertStarted(OtaActivity.class, next);
        assertEquals("00:00:00:00:00:01", next.getStringExtra("device_address"));
        assertEquals(1234, next.getIntExtra("device_pin", 0));
        assertTrue(splash.isFinishing());
    }
}
