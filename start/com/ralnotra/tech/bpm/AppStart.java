/*
 * Drives the app from launcher to a bound device page in one test, advancing Robolectric's
 * main-looper clock between steps so that posted work (the splash countdown, scan results, BLE
 * callbacks) runs. Each step builds the next activity from the intent the previous one started,
 * then calls show, which prints the shown texts and saves a PNG per screen. A BpmDevice is
 * attached before the scan starts so the search can find it. The PIN typed later must equal the
 * PIN that device was built with. The local servers are started first and stopped last.
 */
package com.ralnotra.tech.bpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.widget.EditText;
import android.widget.ListView;

import com.ralnotra.tech.bpm.stub.BpmDevice;
import com.ralnotra.tech.bpm.stub.LocalServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as a phone would run it, hosted by Robolectric: the launcher opens the splash,
 * the user agrees to the privacy prompt, the countdown runs on to the device list. Each screen's
 * visible texts are printed and a PNG of it is written under target/screens/. With the
 * nearby-devices permission granted, a BPM-15A stand-in (factory PIN 9527) is found by the search,
 * opened with a tap and bound with its PIN. The broker and the vendor's endpoints run on this
 * machine (LocalServers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnotra.tech.bpm")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The vendor's endpoints and the broker, on this machine; the published version is the app's own.
        LocalServers servers = LocalServers.start(new File("target/served"));
        servers.put("version.php", "{\"version\":\"" + Constants.APP_VERSION + "\"}");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(HelloActivity.class, launcher).setup().get();
        // Taken right after setup, so the latest dialog is the one the splash opened while
        // starting; screen 2 draws it over the same splash.
        Dialog privacy = ShadowDialog.getLatestDialog();
        show("1-splash", splash, null);
        show("2-privacy", splash, privacy);

        ((AlertDialog) privacy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three seconds of looper time lets the countdown started by agreeing finish and start the
        // next screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Granted before MainActivity is built, so its setup already sees both permissions.
        shadowOf(splash.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show("3-devices", main, null);

        // Registers its scan result and connection handler before the scan button is pressed;
        // attaching later would leave the search empty.
        new BpmDevice("BPM-15A-0A1B", "C8:47:8C:00:0A:1B", 9527, "BPM-15A").attach();
        main.findViewById(R.id.scan_button).performClick();
        // Advancing by the app's own scan duration lets the search run to its end before screen 4
        // is captured.
        idle(Constants.TIMEOUT_SCAN_DURATION);
        show("4-search", main, null);

        ((ListView) main.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        Activity page = Robolectric.buildActivity(Bpm15Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // 600 ms lets the posted connection come up and the PIN prompt open before it is fetched.
        idle(600);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        show("5-pin", page, pin);
        // 9527 matches the PIN given to the BpmDevice above; a different value leaves the device
        // unbound.
        findEditText(pin.getWindow().getDecorView()).setText("9527");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three seconds for the bind frame's answer, posted as notifications, to reach the page
        // before screen 6.
        idle(3000);
        show("6-device", page, null);
        servers.stop();
    }

    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void show(String name, Activity activity, Dialog dialog) throws Exception {
        // Texts come from the dialog's tree when there is one, otherwise from the activity's.
        View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + texts);

        View window = activity.getWindow().getDecorView();
        // The image always has the activity window's size; a dialog is painted over it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog != null) {
            // Centers the dialog: a 1080x1920 window with a 900x600 dialog shifts the canvas by
            // (90, 660).
            canvas.translate((window.getWidth() - root.getWidth()) / 2f, (window.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Writes target/screens/<name>.png, replacing the file from an earlier run.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth first, children in order; returns the first EditText or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // EditText is a TextView, so typed text is printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
