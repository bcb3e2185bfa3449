package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Stand-in for AndroidX's viewbinding library, which no registry serves: the type every generated
 * binding class implements.
 */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
