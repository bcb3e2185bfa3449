/*
 * Binds the dialog_privacy layout, a LinearLayout root with two TextViews, and exposes them as
 * privacyMessage and privacyTitle. Either inflate overload builds the tree and calls bind. bind
 * requires both IDs and otherwise throws, naming the first one missing. The fields are final once
 * the object is constructed.
 */
package com.ralnotra.tech.bpm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

public final class DialogPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView privacyMessage;

  @NonNull
  public final TextView privacyTitle;

  private DialogPrivacyBinding(@NonNull LinearLayout rootView, @NonNull TextView privacyMessage,
      @NonNull TextView privacyTitle) {
    this.rootView = rootView;
    this.privacyMessage = privacyMessage;
    this.privacyTitle = privacyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The one-argument form leaves the root detached with no parent layout parameters, so the caller
   * must install getRoot() itself.
   */
  @NonNull
  public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, since the addView below is called on
    // it.
    View root = inflater.inflate(R.layout.dialog_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      // privacy_message is checked before privacy_title, so if both are absent the error names
      // privacy_message.
      id = R.id.privacy_message;
      TextView privacyMessage = ViewBindings.findChildViewById(rootView, id);
      if (privacyMessage == null) {
        break missingId;
      }

      id = R.id.privacy_title;
      TextView privacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (privacyTitle == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root is not a LinearLayout.
      return new DialogPrivacyBinding((LinearLayout) rootView, privacyMessage, privacyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
