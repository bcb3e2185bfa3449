/*
 * Exercises AppUpdateChecker.checkIfNeeded under Robolectric against LocalServers, which serves
 * version.php from target/served/update, and checks what kind of prompt appears. check() publishes
 * a JSON body and reopens the checker's time window by zeroing lastCheckMs through reflection. It
 * then idles the main looper until a new dialog is showing, or until a new AppUpdate log line that
 * does not start with prompting signals that no dialog will come. The tests cover Later storing
 * the dismissed version, a forced update without Later, the target of Update now, and versions
 * that are not above the app's.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnotra.tech.bpm.stub.LocalServers;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The update prompt, against version.php served by the vendor's HTTPS stand-in at https://vendor.example. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {
    private static LocalServers servers;
    private AppCompatActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        // A single server set for the whole class, started once here and stopped in stopServers.
        servers = LocalServers.start(new File("target/served/update"));
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUp() {
        // A fresh plain AppCompatActivity for each test hosts the dialog and records the intents
        // it starts.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Publishes {@code json}, runs one check as a device page's onResume does, and returns the prompt or null.
     * The checker allows one check per 30 s of wall-clock time per process; each call here stands for a resume
     * after that window, so the window is opened by resetting its timestamp (the only static state touched; the
     * per-process "shown" set is respected by giving each case its own version).
     */
    private AlertDialog check(String json) throws Exception {
        servers.put("version.php", json);
        Field last = AppUpdateChecker.class.getDeclaredField("lastCheckMs");
        last.setAccessible(true);
        last.setLong(null, 0);
        // Records the latest dialog and the log count before the check, so only a dialog or log
        // line produced by this check counts.
        Dialog before = ShadowDialog.getLatestDialog();
        int logs = ShadowLog.getLogsForTag("AppUpdate").size();
        AppUpdateChecker.checkIfNeeded(activity, new Handler(Looper.getMainLooper()));
        // Waits up to 500 rounds of 20 ms, about 10 s, with real sleeps between looper idles,
        // since the verdict does not arrive within a single idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != before && d != null && d.isShowing()) return (AlertDialog) d;
            java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("AppUpdate");
            // A new last log line that does not start with prompting means the checker decided
            // against a dialog.
            if (items.size() > logs && !items.get(items.size() - 1).msg.startsWith("prompting")) return null;
            Thread.sleep(20);
        }
        // The test fails when neither a dialog nor a verdict log line appears within the rounds.
        throw new AssertionError("no verdict from the update check");
    }

    /**
     * Latest AppUpdate message, used to assert why no dialog appeared.
     */
    private static String lastLog() {
        java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("AppUpdate");
        return items.get(items.size() - 1).msg;
    }

    private Intent clickUpdateNow(AlertDialog d) {
        // Clicks the positive button and returns the ACTION_VIEW intent the checker started.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    @Test
    public void laterRemembersTheVersionAndItIsNotOfferedAgain() throws Exception {
        // A leading V is accepted, and the value stored on Later is the normalized 3.4.8.
        AlertDialog d = check("{\"version\":\"V3.4.8\"}");
        assertNotNull(d);
        View later = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, later.getVisibility());
        later.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.4.8", activity.getSharedPreferences(Constants.PREFS_NAME, 0)
                .getString(Constants.PREF_UPDATE_DISMISSED, ""));
        // The same version is then skipped, and the log line names it as dismissed by the user.
        assertNull(check("{\"version\":\"V3.4.8\"}"));
        assertTrue(lastLog(), lastLog().contains("3.4.8 dismissed by the user"));
    }

    @Test
    public void forcedUpdateHasNoLaterAndOpensTheDownloadPage() throws Exception {
        // forceUpdate removes or hides Later and makes the dialog non-cancelable; with no url in
        // the JSON, the download page constant is opened.
        AlertDialog d = check("{\"version\":\"3.5.0\",\"forceUpdate\":true}");
        assertNotNull(d);
        View later = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(later == null || later.getVisibility() != View.VISIBLE);
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(Constants.DOWNLOAD_PAGE_URL, clickUpdateNow(d).getDataString());
    }

    @Test
    public void updateNowOpensThePublishedUrl() throws Exception {
        // The url field from the JSON becomes the intent's data; 3.4.10 counts as newer because
        // segments compare as numbers.
        AlertDialog d = check("{\"version\":\"v3.4.10\",\"url\":\"https://vendor.example/bpm-3.4.10.apk\"}");
        assertNotNull(d);
        assertEquals("https://vendor.example/bpm-3.4.10.apk", clickUpdateNow(d).getDataString());
    }

    @Test
    public void equalOrLowerVersionShowsNothing() throws Exception {
        // A version that is not above the app's gives no prompt and an up-to-date log line.
        assertNull(check("{\"version\":\"V3.4.7\"}"));
        assertTrue(lastLog(), lastLog().startsWith("up to date"));
        // forceUpdate has no effect when the version is lower.
        assertNull(check("{\"version\":\"3.4.6\",\"forceUpdate\":true}"));
        assertTrue(lastLog(), lastLog().startsWith("up to date"));
    }
}
