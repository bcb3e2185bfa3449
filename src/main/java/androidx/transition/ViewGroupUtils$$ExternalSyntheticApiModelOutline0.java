/*
 * Static pass-through helpers, each forwarding to one Android framework or Java TLS member for
 * Material views, ViewPager2, resource loaders or TLS host names. None keep state or depend on
 * call order. Overloads share the name m and differ by parameters, and m$1 and m_2 are further
 * names.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import javax.net.ssl.SNIHostName;

public final class ViewGroupUtils$$ExternalSyntheticApiModelOutline0 {
    public static void m$1() {
    }

    public static void m_2() {
    }

    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        // When the flag is true, the app bar becomes a keyboard navigation cluster, grouping its
        // children for cluster-level focus moves.
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    /**
     * Unlike the overload above, this adds virtual child views to the autofill structure, passing
     * flags through unchanged.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }

    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * A null name raises NullPointerException, and an invalid name raises
     * IllegalArgumentException, which propagates to the caller.
     */
    public static SNIHostName m(String hostName) {
        return new SNIHostName(hostName);
    }
}
