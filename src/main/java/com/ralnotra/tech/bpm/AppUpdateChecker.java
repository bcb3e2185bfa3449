package com.ralnotra.tech.bpm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Checks a published version endpoint in the background. Shows at most one update prompt per
 * version per process.
 */
final class AppUpdateChecker {
    private static final long CHECK_THROTTLE_MS = 30000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static long lastCheckMs = 0;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final String TAG = "AppUpdate";
    private static final Set<String> shown = new HashSet<>();

    private AppUpdateChecker() {
    }

    static void checkIfNeeded(final Activity activity, final Handler handler) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The timestamp is taken inside the lock before the thread starts, so calls within 30 s of
        // each other start only one check. A failed check still uses up that window.
        long jCurrentTimeMillis = System.currentTimeMillis();
        synchronized (AppUpdateChecker.class) {
            if (jCurrentTimeMillis - lastCheckMs < CHECK_THROTTLE_MS) {
                return;
            }
            lastCheckMs = jCurrentTimeMillis;
        }
        // Network work runs off the calling thread. The handler must post to the UI thread, since
        // show builds a dialog.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                AppUpdateChecker.runCheck(activity, handler);
            }
        }, "app-update-check").start();
    }

    // Fetches the published version and, if newer and not dismissed, posts the prompt to the UI thread.
    private static void runCheck(final Activity activity, final Handler handler) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(Constants.VERSION_CHECK_URL).openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else {
                        // readLine drops line breaks, so the JSON is parsed from the joined lines.
                        sb.append(line);
                    }
                }
            } finally {
                httpURLConnection.disconnect();
            }
            final JSONObject jSONObject = new JSONObject(sb.toString());
            final String strNormalized = normalized(jSONObject.optString("version", ""));
            // A missing or blank "version" normalizes to "", so nothing is prompted.
            if (strNormalized.isEmpty()) {
                Log.i(TAG, "skip: endpoint has no version");
                return;
            }
            String strNormalized2 = normalized(Constants.APP_VERSION);
            // Only a strictly greater published version prompts. Example: "v3.4.10" against
            // "V3.4.7" compares 10 with 7 in the third segment, so it is newer.
            if (!isNewer(strNormalized, strNormalized2)) {
                Log.i(TAG, "up to date: local=" + normalized(strNormalized2) + " published=" + strNormalized);
                return;
            }
            // forceUpdate overrides a remembered dismissal and removes both the Later button and
            // cancelling.
            final boolean zOptBoolean = jSONObject.optBoolean("forceUpdate", false);
            String strTrim = jSONObject.optString("url", "").trim();
            // An absent or blank "url" falls back to DOWNLOAD_PAGE_URL.
            final String str = strTrim.isEmpty() ? Constants.DOWNLOAD_PAGE_URL : strTrim;
            final SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.PREFS_NAME, 0);
            // A dismissal covers exactly one version string, so a later publication prompts again.
            if (zOptBoolean || !strNormalized.equals(sharedPreferences.getString(Constants.PREF_UPDATE_DISMISSED, ""))) {
                Log.i(TAG, "prompting " + strNormalized + " (local=" + normalized(strNormalized2) + ", force=" + zOptBoolean + ")");
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        AppUpdateChecker.show(activity, strNormalized, zOptBoolean, str, sharedPreferences);
                    }
                });
                return;
            }
            Log.i(TAG, "skip: " + strNormalized + " dismissed by the user");
        } catch (Exception e) {
            Log.w(TAG, "version check skipped: " + e);
        }
    }

    /**
     * Compares dot-separated numeric segments and pads the shorter list with zeros. Returns -1, 0
     * or 1. Examples: "1.2" equals "1.2.0", and "1.10" is above "1.9".
     */
    static int compareVersions(String str, String str2) {
        int[] iArrSegments = segments(str);
        int[] iArrSegments2 = segments(str2);
        int iMax = Math.max(iArrSegments.length, iArrSegments2.length);
        for (int i = 0; i < iMax; i++) {
            int i2 = i < iArrSegments.length ? iArrSegments[i] : 0;
            int i3 = i < iArrSegments2.length ? iArrSegments2[i] : 0;
            if (i2 != i3) {
                return i2 < i3 ? -1 : 1;
            }
        }
        return 0;
    }

    static boolean isNewer(String str, String str2) {
        return compareVersions(str, str2) > 0;
    }

    /**
     * Null becomes "". Surrounding whitespace and one leading v or V are removed. Example: " v 3.4
     * " gives "3.4".
     */
    static String normalized(String str) {
        if (str == null) {
            return "";
        }
        String strTrim = str.trim();
        if (!strTrim.isEmpty() && (strTrim.charAt(0) == 'v' || strTrim.charAt(0) == 'V')) {
            strTrim = strTrim.substring(1);
        }
        return strTrim.trim();
    }

    private static int[] segments(String str) {
        String strNormalized = normalized(str);
        if (strNormalized.isEmpty()) {
            return new int[0];
        }
        // split drops trailing empty strings, so "3.4." gives two segments. An empty middle
        // segment becomes 0.
        String[] strArrSplit = strNormalized.split("\\.");
        int[] iArr = new int[strArrSplit.length];
        for (int i = 0; i < strArrSplit.length; i++) {
            iArr[i] = leadingInt(strArrSplit[i]);
        }
        return iArr;
    }

    /**
     * Reads only the leading digits. "7-beta" gives 7 and "rc1" gives 0. A digit run too large for
     * an int also gives 0.
     */
    private static int leadingInt(String str) {
        int i = 0;
        while (i < str.length() && Character.isDigit(str.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(str.substring(0, i));
        } catch (NumberFormatException unused) {
            return 0;
        }
    }

    /**
     * Runs on the UI thread. The activity is checked again because it may have finished while the
     * check ran.
     */
    private static void show(final Activity activity, final String str, final boolean z, final String str2, final SharedPreferences sharedPreferences) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        synchronized (AppUpdateChecker.class) {
            // shown is process-wide, so each version is offered at most once per process, even
            // when prompts race from several activities. This includes forced ones.
            if (!shown.add(str)) {
                return;
            }
        }
        AlertDialog.Builder builderMessage = new AlertDialog.Builder(activity, R.style.ThemeOverlay_BpmBatteryProtector_Dialog).setTitle(activity.getString(R.string.update_available_title)).setMessage(activity.getString(R.string.update_available_message, str, normalized(Constants.APP_VERSION)));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                AppUpdateChecker.openDownloadPage(activity, str2);
            }
        };
        // Forced prompts ignore back presses and outside taps, and they offer only Update now.
        AlertDialog.Builder builderSetCancelable = builderMessage.setPositiveButton(R.string.update_now, onClickListener).setCancelable(!z);
        if (!z) {
            builderSetCancelable.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    AppUpdateChecker.rememberDismissed(sharedPreferences, str);
                }
            });
        }
        AlertDialog alertDialogCreate = builderSetCancelable.create();
        // Cancelling a non-forced prompt counts as Later and records the dismissal.
        if (!z) {
            alertDialogCreate.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    AppUpdateChecker.rememberDismissed(sharedPreferences, str);
                }
            });
        }
        alertDialogCreate.show();
    }

    private static void openDownloadPage(Activity activity, String str) {
        try {
            // If no app can handle the URL, the only result is a log line.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
        } catch (ActivityNotFoundException unused) {
            Log.w(TAG, "no browser for " + str);
        }
    }

    private static void rememberDismissed(SharedPreferences sharedPreferences, String str) {
        Log.i(TAG, "later: remembering " + str);
        sharedPreferences.edit().putString(Constants.PREF_UPDATE_DISMISSED, str).apply();
    }
}
