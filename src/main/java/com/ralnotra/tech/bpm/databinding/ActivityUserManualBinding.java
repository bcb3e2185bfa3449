/*
 * Wraps the activity_user_manual layout, a LinearLayout root that holds one WebView, so callers
 * reach the WebView as manualWebview. inflate creates the tree, and bind checks for the single
 * required ID. bind then returns a new instance or throws a NullPointerException that names the
 * missing ID.
 */
package com.ralnotra.tech.bpm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

public final class ActivityUserManualBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView manualWebview;

  private ActivityUserManualBinding(@NonNull LinearLayout rootView,
      @NonNull WebView manualWebview) {
    this.rootView = rootView;
    this.manualWebview = manualWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserManualBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserManualBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView call below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_user_manual, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserManualBinding bind(@NonNull View rootView) {
    // Looks up the required view; if it is missing, breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.manual_webview;
      WebView manualWebview = ViewBindings.findChildViewById(rootView, id);
      if (manualWebview == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other top view type fails this cast even when the
      // WebView was found.
      return new ActivityUserManualBinding((LinearLayout) rootView, manualWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
