/*
 * Holds final references to the views of the activity_hello layout so callers read fields instead
 * of looking views up again. Both inflate overloads turn the layout resource into a view tree and
 * pass it to bind. bind looks up nine child views by ID and either returns a new instance or
 * throws, naming the first ID it could not find. The fields are all assigned once in the private
 * constructor, so each one is non-null for as long as the instance exists.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

public final class ActivityHelloBinding implements ViewBinding {
  /**
   * Top of the inflated tree. It is kept private and reached only through getRoot, whose return
   * type narrows the ViewBinding contract to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomSection;

  @NonNull
  public final Guideline guidelineTop33;

  @NonNull
  public final TextView helloLangPicker;

  @NonNull
  public final ImageView helloLogo;

  @NonNull
  public final TextView helloPrivacy;

  @NonNull
  public final TextView helloSkip;

  @NonNull
  public final TextView helloSubtitle;

  @NonNull
  public final TextView helloTitle;

  @NonNull
  public final TextView helloVersion;

  /**
   * Private, so instances come only from bind, which has already confirmed that each argument was
   * found.
   */
  private ActivityHelloBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomSection, @NonNull Guideline guidelineTop33,
      @NonNull TextView helloLangPicker, @NonNull ImageView helloLogo,
      @NonNull TextView helloPrivacy, @NonNull TextView helloSkip, @NonNull TextView helloSubtitle,
      @NonNull TextView helloTitle, @NonNull TextView helloVersion) {
    this.rootView = rootView;
    this.bottomSection = bottomSection;
    this.guidelineTop33 = guidelineTop33;
    this.helloLangPicker = helloLangPicker;
    this.helloLogo = helloLogo;
    this.helloPrivacy = helloPrivacy;
    this.helloSkip = helloSkip;
    this.helloSubtitle = helloSubtitle;
    this.helloTitle = helloTitle;
    this.helloVersion = helloVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no container, so the root is not attached and its layout_ attributes from XML
   * are not applied. The caller must place getRoot() in a hierarchy itself.
   */
  @NonNull
  public static ActivityHelloBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from attaching, while a non-null parent still supplies layout
    // parameters; the attach below runs only on request. When attachToParent is true, parent must
    // not be null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_hello, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a failed lookup throws even though parent already holds the
    // view.
    return bind(root);
  }

  @NonNull
  public static ActivityHelloBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.bottom_section;
      LinearLayout bottomSection = ViewBindings.findChildViewById(rootView, id);
      if (bottomSection == null) {
        break missingId;
      }

      id = R.id.guideline_top_33;
      Guideline guidelineTop33 = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTop33 == null) {
        break missingId;
      }

      id = R.id.hello_lang_picker;
      TextView helloLangPicker = ViewBindings.findChildViewById(rootView, id);
      if (helloLangPicker == null) {
        break missingId;
      }

      id = R.id.hello_logo;
      ImageView helloLogo = ViewBindings.findChildViewById(rootView, id);
      if (helloLogo == null) {
        break missingId;
      }

      id = R.id.hello_privacy;
      TextView helloPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (helloPrivacy == null) {
        break missingId;
      }

      id = R.id.hello_skip;
      TextView helloSkip = ViewBindings.findChildViewById(rootView, id);
      if (helloSkip == null) {
        break missingId;
      }

      id = R.id.hello_subtitle;
      TextView helloSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (helloSubtitle == null) {
        break missingId;
      }

      id = R.id.hello_title;
      TextView helloTitle = ViewBindings.findChildViewById(rootView, id);
      if (helloTitle == null) {
        break missingId;
      }

      id = R.id.hello_version;
      TextView helloVersion = ViewBindings.findChildViewById(rootView, id);
      if (helloVersion == null) {
        break missingId;
      }

      // The cast requires the bound view to be a ConstraintLayout. Any other root type raises
      // ClassCastException here, after all nine lookups have passed.
      return new ActivityHelloBinding((ConstraintLayout) rootView, bottomSection, guidelineTop33,
          helloLangPicker, helloLogo, helloPrivacy, helloSkip, helloSubtitle, helloTitle,
          helloVersion);
    }
    // This line is reached only through a break, so id is the lookup that failed. For example, if
    // hello_logo is absent, the first three lookups pass and the message ends with its resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
