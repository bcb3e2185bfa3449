/*
 * Binds the activity_main layout, whose top view is a LinearLayout, to ten typed fields: a
 * ListView, a ViewFlipper, a SwipeRefreshLayout, and several LinearLayouts and TextViews. Either
 * inflate overload builds the tree and passes it to bind. bind resolves each ID in a fixed order
 * and builds the object only if all ten are present; otherwise it throws a NullPointerException
 * that carries the missing view's resource name. The fields are final and assigned once, so the
 * references stay fixed for the life of the instance.
 */
package com.ralnotra.tech.bpm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view to LinearLayout before it reaches the constructor.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ListView deviceList;

  @NonNull
  public final TextView deviceSummary;

  @NonNull
  public final ViewFlipper flipper;

  @NonNull
  public final TextView permHint;

  @NonNull
  public final LinearLayout privacyBar;

  @NonNull
  public final TextView privacyLink;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final LinearLayout scanButton;

  @NonNull
  public final TextView scanButtonText;

  /**
   * Takes the root plus one argument per field, in the same order bind passes them. Adding a view
   * means changing this list, the fields and bind together.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ListView deviceList, @NonNull TextView deviceSummary, @NonNull ViewFlipper flipper,
      @NonNull TextView permHint, @NonNull LinearLayout privacyBar, @NonNull TextView privacyLink,
      @NonNull SwipeRefreshLayout refresh, @NonNull LinearLayout scanButton,
      @NonNull TextView scanButtonText) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.deviceList = deviceList;
    this.deviceSummary = deviceSummary;
    this.flipper = flipper;
    this.permHint = permHint;
    this.privacyBar = privacyBar;
    this.privacyLink = privacyLink;
    this.refresh = refresh;
    this.scanButton = scanButton;
    this.scanButtonText = scanButtonText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no container, so the returned root is detached and its XML layout parameters are
   * not applied until it is added somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false here and attaching is left to the check below, so a null
    // parent works only when attachToParent is false.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every lookup in bind starts from this root. A failed lookup throws from here even if the
    // view has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and its ID is reported.
    int id;
    // The labeled block lets each failed check jump to the shared error code below. The only
    // normal exit is the return at its end.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.device_list;
      ListView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.device_summary;
      TextView deviceSummary = ViewBindings.findChildViewById(rootView, id);
      if (deviceSummary == null) {
        break missingId;
      }

      id = R.id.flipper;
      ViewFlipper flipper = ViewBindings.findChildViewById(rootView, id);
      if (flipper == null) {
        break missingId;
      }

      id = R.id.perm_hint;
      TextView permHint = ViewBindings.findChildViewById(rootView, id);
      if (permHint == null) {
        break missingId;
      }

      id = R.id.privacy_bar;
      LinearLayout privacyBar = ViewBindings.findChildViewById(rootView, id);
      if (privacyBar == null) {
        break missingId;
      }

      id = R.id.privacy_link;
      TextView privacyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyLink == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.scan_button;
      LinearLayout scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.scan_button_text;
      TextView scanButtonText = ViewBindings.findChildViewById(rootView, id);
      if (scanButtonText == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if rootView is not a LinearLayout, and this check
      // comes only after all ten lookups.
      return new ActivityMainBinding((LinearLayout) rootView, bottomBar, deviceList, deviceSummary,
          flipper, permHint, privacyBar, privacyLink, refresh, scanButton, scanButtonText);
    }
    // getResourceName yields "package:type/entry", for example "com.ralnotra.tech.bpm:id/bottom_bar",
    // which names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
