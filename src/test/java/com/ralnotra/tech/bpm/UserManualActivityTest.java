/*
 * Runs UserManualActivity under Robolectric twice, once with a "url" extra and once with an empty
 * intent. webView looks up R.id.manual_webview in each activity's layout so that its shadow's last
 * loaded URL can be checked.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserManualActivityTest {

    private static WebView webView(UserManualActivity activity) {
        return activity.findViewById(R.id.manual_webview);
    }

    @Test
    public void loadsTheGivenUrl() {
        UserManualActivity activity = Robolectric.buildActivity(UserManualActivity.class,
                new Intent().putExtra("url", Constants.PRIVACY_POLICY_URL)).setup().get();
        // The shadow records the URL passed to the WebView, so equality shows the extra reached it
        // unchanged.
        assertEquals(Constants.PRIVACY_POLICY_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.webview_title), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void withoutUrlShowsTheLoadError() {
        UserManualActivity activity = Robolectric.buildActivity(UserManualActivity.class, new Intent()).setup().get();
        // Null means nothing was loaded; the check after it needs the error toast instead.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.webview_load_error), ShadowToast.getTextOfLatestToast());
    }
}
