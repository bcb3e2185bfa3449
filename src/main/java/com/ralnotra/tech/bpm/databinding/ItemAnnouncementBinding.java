/*
 * Holds the two child views of one item_announcement view, an ImageView and a TextView under a
 * LinearLayout root. inflate builds a new copy from the layout, and bind can also be applied to a
 * view that is already inflated. Either way, the result is returned only once both IDs are found;
 * otherwise a NullPointerException names the missing one.
 */
package com.ralnotra.tech.bpm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

public final class ItemAnnouncementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView announceImage;

  @NonNull
  public final TextView announceTitle;

  private ItemAnnouncementBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView announceImage, @NonNull TextView announceTitle) {
    this.rootView = rootView;
    this.announceImage = announceImage;
    this.announceTitle = announceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a container with attachToParent false gives the new view that container's layout
   * parameters but leaves it unattached. Passing true makes addView run at once and requires a
   * non-null parent.
   */
  @NonNull
  public static ItemAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_announcement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnnouncementBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.announce_image;
      ImageView announceImage = ViewBindings.findChildViewById(rootView, id);
      if (announceImage == null) {
        break missingId;
      }

      id = R.id.announce_title;
      TextView announceTitle = ViewBindings.findChildViewById(rootView, id);
      if (announceTitle == null) {
        break missingId;
      }

      // rootView must itself be the LinearLayout, not one of its ancestors, or this cast throws
      // ClassCastException after both lookups have passed.
      return new ItemAnnouncementBinding((LinearLayout) rootView, announceImage, announceTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
