/*
 * Checks a remote JSON endpoint for a newer app version and shows an update dialog. checkIfNeeded
 * limits checks across the whole process and starts a background thread that runs runCheck.
 * runCheck downloads the JSON, compares its version with Constants.APP_VERSION through
 * compareVersions, and posts show to the caller's Handler when an update should be offered.
 * Choosing later, or cancelling the dialog, stores that version in SharedPreferences so later
 * checks skip it unless the endpoint sets forceUpdate. The static lastCheckMs and shown are shared
 * by every caller in the process and guarded by the class lock.
 */
package com.ralnotra.tech.bpm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

final class AppUpdateChecker {
    private static final long CHECK_THROTTLE_MS = 30000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static long lastCheckMs = 0;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final String TAG = "AppUpdate";
    /**
     * Versions already prompted in this process. Nothing here removes entries, so each version is
     * shown at most once until the process restarts, forced updates included.
     */
    private static final Set<String> shown = new HashSet<>();

    private AppUpdateChecker() {
    }

    /**
     * Returns at once for a finishing or destroyed activity and otherwise does the network work
     * off the calling thread. handler must belong to a thread that can show dialogs, because show
     * is posted to it.
     */
    static void checkIfNeeded(final Activity activity, final Handler handler) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The timestamp is claimed under the lock before the thread starts. Two near-simultaneous
        // calls therefore start only one check, and a check that fails still uses up the 30 s
        // window.
        synchronized (AppUpdateChecker.class) {
            if (now - lastCheckMs < CHECK_THROTTLE_MS) {
                return;
            }
            lastCheckMs = now;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCheck(activity, handler);
            }
        }, "app-update-check").start();
    }

    // Fetches the published version and, if newer and not dismissed, posts the prompt to the UI thread.
    private static void runCheck(final Activity activity, final Handler handler) {
        try {
            // Any failure from here on, including timeouts and an error response whose
            // getInputStream throws, lands in the final catch and is only logged.
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(Constants.VERSION_CHECK_URL).openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which keeps JSON intact because a line break is
            // only whitespace outside its strings.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else {
                        sb.append(line);
                    }
                }
            } finally {
                httpURLConnection.disconnect();
            }
            final JSONObject json = new JSONObject(sb.toString());
            final String published = normalized(json.optString("version", ""));
            if (published.isEmpty()) {
                Log.i(TAG, "skip: endpoint has no version");
                return;
            }
            String local = normalized(Constants.APP_VERSION);
            // Equal or older published versions stop here; for example, 3.4.7 published against
            // local V3.4.7 compares equal.
            if (!isNewer(published, local)) {
                Log.i(TAG, "up to date: local=" + normalized(local) + " published=" + published);
                return;
            }
            final boolean force = json.optBoolean("forceUpdate", false);
            String url = json.optString("url", "").trim();
            // A missing or blank url falls back to the fixed download page.
            final String downloadUrl = url.isEmpty() ? Constants.DOWNLOAD_PAGE_URL : url;
            final SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // forceUpdate bypasses the stored dismissal. Otherwise the prompt appears only when
            // the published version differs from the one the user last put off, so an even newer
            // release prompts again.
            if (force || !published.equals(sharedPreferences.getString(Constants.PREF_UPDATE_DISMISSED, ""))) {
                Log.i(TAG, "prompting " + published + " (local=" + normalized(local) + ", force=" + force + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(activity, published, force, downloadUrl, sharedPreferences);
                    }
                });
                return;
            }
            Log.i(TAG, "skip: " + published + " dismissed by the user");
        } catch (Exception e) {
            Log.w(TAG, "version check skipped: " + e);
        }
    }

    /**
     * Compares dot-separated versions numerically, segment by segment, padding the shorter one
     * with zeros. For example, 3.4.10 against V3.4.7 gives [3,4,10] and [3,4,7], so 1, and 3.4
     * against 3.4.0 gives 0. The result is only ever -1, 0 or 1.
     */
    static int compareVersions(String left, String right) {
        int[] leftSegments = segments(left);
        int[] rightSegments = segments(right);
        int count = Math.max(leftSegments.length, rightSegments.length);
        for (int i = 0; i < count; i++) {
            int leftValue = i < leftSegments.length ? leftSegments[i] : 0;
            int rightValue = i < rightSegments.length ? rightSegments[i] : 0;
            if (leftValue != rightValue) {
                return leftValue < rightValue ? -1 : 1;
            }
        }
        return 0;
    }

    static boolean isNewer(String candidate, String current) {
        return compareVersions(candidate, current) > 0;
    }

    /**
     * Trims, drops one leading v or V, then trims again: " v 3.4 " becomes "3.4", and null becomes
     * empty.
     */
    static String normalized(String version) {
        if (version == null) {
            return "";
        }
        String trimmed = version.trim();
        if (!trimmed.isEmpty() && (trimmed.charAt(0) == 'v' || trimmed.charAt(0) == 'V')) {
            trimmed = trimmed.substring(1);
        }
        return trimmed.trim();
    }

    private static int[] segments(String version) {
        String text = normalized(version);
        if (text.isEmpty()) {
            return new int[0];
        }
        // An empty middle segment, as in "3..4", parses as 0, while split drops trailing empty
        // strings, so "3.4." gives [3,4].
        String[] parts = text.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = leadingInt(parts[i]);
        }
        return values;
    }

    /**
     * Reads only the leading digits: "7b" gives 7, "rc1" gives 0, and a digit run too large for an
     * int, such as 99999999999, also gives 0.
     */
    private static int leadingInt(String segment) {
        int i = 0;
        while (i < segment.length() && Character.isDigit(segment.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(segment.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs on the handler's thread, by which time the activity may have gone, hence the second
     * lifecycle check.
     */
    private static void show(final Activity activity, final String version, final boolean force, final String downloadUrl, final SharedPreferences sharedPreferences) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        synchronized (AppUpdateChecker.class) {
            // Set.add returns false for a version already shown, so duplicate posts from
            // overlapping checks produce one dialog.
            if (!shown.add(version)) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_BpmBatteryProtector_Dialog).setTitle(activity.getString(R.string.update_available_title)).setMessage(activity.getString(R.string.update_available_message, version, normalized(Constants.APP_VERSION)));
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openDownloadPage(activity, downloadUrl);
            }
        }).setCancelable(!force);
        // A forced dialog has no later button and cannot be cancelled, which leaves only the
        // update button, and nothing records a dismissal for it.
        if (!force) {
            builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    rememberDismissed(sharedPreferences, version);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // For an optional prompt, a back press or an outside tap counts as later and is remembered
        // the same way.
        if (!force) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    rememberDismissed(sharedPreferences, version);
                }
            });
        }
        dialog.show();
    }

    /**
     * Only a missing handler activity is caught; any other exception from startActivity reaches
     * the caller.
     */
    private static void openDownloadPage(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no browser for " + url);
        }
    }

    private static void rememberDismissed(SharedPreferences sharedPreferences, String version) {
        Log.i(TAG, "later: remembering " + version);
        // apply writes asynchronously; the stored value is what runCheck compares against the
        // published version.
        sharedPreferences.edit().putString(Constants.PREF_UPDATE_DISMISSED, version).apply();
    }
}
