/*
 * Inflates each of the app's generated view bindings once, under the app theme. A layout that
 * lacks a view its binding expects, or gives that view another class, fails this test. No activity
 * is needed, because a themed LayoutInflater is enough for each binding's inflate.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import com.ralnotra.tech.bpm.databinding.ActivityBpm15Binding;
import com.ralnotra.tech.bpm.databinding.ActivityBpmControlBinding;
import com.ralnotra.tech.bpm.databinding.ActivityHelloBinding;
import com.ralnotra.tech.bpm.databinding.ActivityMainBinding;
import com.ralnotra.tech.bpm.databinding.ActivityOtaBinding;
import com.ralnotra.tech.bpm.databinding.ActivityUserManualBinding;
import com.ralnotra.tech.bpm.databinding.DialogPrivacyBinding;
import com.ralnotra.tech.bpm.databinding.ItemAnnouncementBinding;
import com.ralnotra.tech.bpm.databinding.ItemDeviceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutBindingTest {

    /** Each binding finds every view it binds, of its class, in its layout (bind throws otherwise). */
    @Test
    public void everyBindingInflatesItsLayout() {
        // The app theme is applied so that the theme attributes the layouts use resolve as they
        // would in an activity.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_BpmBatteryProtector));
        // Each inflate returns only after bind has found all its views, so a non-null root is the
        // whole check.
        assertNotNull(ActivityHelloBinding.inflate(inflater).getRoot());
        assertNotNull(DialogPrivacyBinding.inflate(inflater).getRoot());
        assertNotNull(ActivityUserManualBinding.inflate(inflater).getRoot());
        assertNotNull(ActivityMainBinding.inflate(inflater).getRoot());
        assertNotNull(ItemDeviceBinding.inflate(inflater).getRoot());
        assertNotNull(ItemAnnouncementBinding.inflate(inflater).getRoot());
        assertNotNull(ActivityBpm15Binding.inflate(inflater).getRoot());
        assertNotNull(ActivityBpmControlBinding.inflate(inflater).getRoot());
        assertNotNull(ActivityOtaBinding.inflate(inflater).getRoot());
    }
}
