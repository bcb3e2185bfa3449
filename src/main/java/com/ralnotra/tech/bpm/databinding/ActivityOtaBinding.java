/*
 * Gives typed access to twenty-six views of the activity_ota layout: fourteen LinearLayouts,
 * eleven TextViews and one ListView, all under a LinearLayout root. inflate builds the tree from
 * the layout resource, and bind then resolves the IDs one after another in a fixed order. bind
 * returns a populated instance only when every lookup succeeds. The first failure stops the search
 * and becomes a NullPointerException naming that view, so the views after it are never checked.
 * All references are final and set once by the private constructor, which only bind calls.
 */
package com.ralnotra.tech.bpm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

public final class ActivityOtaBinding implements ViewBinding {
  /**
   * The layout's top view, handed out through getRoot; it is also where every ID search in bind
   * begins.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnBack;

  /**
   * btnEnterIap is a LinearLayout, and its label is a separate TextView field, btnEnterIapText.
   * Changing the label text goes through that TextView, not through this container.
   */
  @NonNull
  public final LinearLayout btnEnterIap;

  @NonNull
  public final TextView btnEnterIapText;

  @NonNull
  public final LinearLayout btnExitIap;

  @NonNull
  public final LinearLayout btnGetFirmware;

  @NonNull
  public final LinearLayout btnLocalHex;

  @NonNull
  public final LinearLayout btnScan;

  @NonNull
  public final LinearLayout btnStartUpgrade;

  @NonNull
  public final LinearLayout otaActions;

  @NonNull
  public final ListView otaDeviceList;

  @NonNull
  public final LinearLayout otaFirmwareInfo;

  @NonNull
  public final TextView otaFwName;

  @NonNull
  public final LinearLayout otaInfoBox;

  @NonNull
  public final TextView otaInfoStatus;

  @NonNull
  public final TextView otaInfoTitle;

  @NonNull
  public final TextView otaLog;

  @NonNull
  public final LinearLayout otaLogCard;

  @NonNull
  public final TextView otaProgress;

  @NonNull
  public final LinearLayout otaProgressCard;

  @NonNull
  public final TextView otaStep;

  /**
   * Of the step rows, only step1Row and step3Row are bound, while the wizStep labels below number
   * four.
   */
  @NonNull
  public final LinearLayout step1Row;

  @NonNull
  public final LinearLayout step3Row;

  @NonNull
  public final TextView wizStep1;

  @NonNull
  public final TextView wizStep2;

  @NonNull
  public final TextView wizStep3;

  @NonNull
  public final TextView wizStep4;

  /**
   * Parameter order matches the fields and the argument list in bind. The views share only three
   * types, so swapping two arguments of the same type would still compile; the order has to be
   * kept in step by hand.
   */
  private ActivityOtaBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnBack,
      @NonNull LinearLayout btnEnterIap, @NonNull TextView btnEnterIapText,
      @NonNull LinearLayout btnExitIap, @NonNull LinearLayout btnGetFirmware,
      @NonNull LinearLayout btnLocalHex, @NonNull LinearLayout btnScan,
      @NonNull LinearLayout btnStartUpgrade, @NonNull LinearLayout otaActions,
      @NonNull ListView otaDeviceList, @NonNull LinearLayout otaFirmwareInfo,
      @NonNull TextView otaFwName, @NonNull LinearLayout otaInfoBox,
      @NonNull TextView otaInfoStatus, @NonNull TextView otaInfoTitle, @NonNull TextView otaLog,
      @NonNull LinearLayout otaLogCard, @NonNull TextView otaProgress,
      @NonNull LinearLayout otaProgressCard, @NonNull TextView otaStep,
      @NonNull LinearLayout step1Row, @NonNull LinearLayout step3Row, @NonNull TextView wizStep1,
      @NonNull TextView wizStep2, @NonNull TextView wizStep3, @NonNull TextView wizStep4) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnEnterIap = btnEnterIap;
    this.btnEnterIapText = btnEnterIapText;
    this.btnExitIap = btnExitIap;
    this.btnGetFirmware = btnGetFirmware;
    this.btnLocalHex = btnLocalHex;
    this.btnScan = btnScan;
    this.btnStartUpgrade = btnStartUpgrade;
    this.otaActions = otaActions;
    this.otaDeviceList = otaDeviceList;
    this.otaFirmwareInfo = otaFirmwareInfo;
    this.otaFwName = otaFwName;
    this.otaInfoBox = otaInfoBox;
    this.otaInfoStatus = otaInfoStatus;
    this.otaInfoTitle = otaInfoTitle;
    this.otaLog = otaLog;
    this.otaLogCard = otaLogCard;
    this.otaProgress = otaProgress;
    this.otaProgressCard = otaProgressCard;
    this.otaStep = otaStep;
    this.step1Row = step1Row;
    this.step3Row = step3Row;
    this.wizStep1 = wizStep1;
    this.wizStep2 = wizStep2;
    this.wizStep3 = wizStep3;
    this.wizStep4 = wizStep4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no container, so the root comes back unattached with its own layout parameters dropped,
   * and the caller places getRoot() itself.
   */
  @NonNull
  public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the addView below does, and only when asked. A true
    // attachToParent with a null parent fails on that call.
    View root = inflater.inflate(R.layout.activity_ota, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new tree whether or not it was attached, so an incomplete layout throws
    // after parent has already received the view.
    return bind(root);
  }

  @NonNull
  public static ActivityOtaBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and its ID is reported.
    int id;
    // Each lookup writes id before searching, so after any break id holds exactly the ID that
    // failed.
    missingId: {
      id = R.id.btn_back;
      LinearLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_enter_iap;
      LinearLayout btnEnterIap = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterIap == null) {
        break missingId;
      }

      id = R.id.btn_enter_iap_text;
      TextView btnEnterIapText = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterIapText == null) {
        break missingId;
      }

      id = R.id.btn_exit_iap;
      LinearLayout btnExitIap = ViewBindings.findChildViewById(rootView, id);
      if (btnExitIap == null) {
        break missingId;
      }

      id = R.id.btn_get_firmware;
      LinearLayout btnGetFirmware = ViewBindings.findChildViewById(rootView, id);
      if (btnGetFirmware == null) {
        break missingId;
      }

      id = R.id.btn_local_hex;
      LinearLayout btnLocalHex = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalHex == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      LinearLayout btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btn_start_upgrade;
      LinearLayout btnStartUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnStartUpgrade == null) {
        break missingId;
      }

      id = R.id.ota_actions;
      LinearLayout otaActions = ViewBindings.findChildViewById(rootView, id);
      if (otaActions == null) {
        break missingId;
      }

      // otaDeviceList is the only ListView here. If a view with this ID has another type,
      // assigning the lookup's generic result raises ClassCastException rather than the
      // missing-view error.
      id = R.id.ota_device_list;
      ListView otaDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (otaDeviceList == null) {
        break missingId;
      }

      id = R.id.ota_firmware_info;
      LinearLayout otaFirmwareInfo = ViewBindings.findChildViewById(rootView, id);
      if (otaFirmwareInfo == null) {
        break missingId;
      }

      id = R.id.ota_fw_name;
      TextView otaFwName = ViewBindings.findChildViewById(rootView, id);
      if (otaFwName == null) {
        break missingId;
      }

      id = R.id.ota_info_box;
      LinearLayout otaInfoBox = ViewBindings.findChildViewById(rootView, id);
      if (otaInfoBox == null) {
        break missingId;
      }

      id = R.id.ota_info_status;
      TextView otaInfoStatus = ViewBindings.findChildViewById(rootView, id);
      if (otaInfoStatus == null) {
        break missingId;
      }

      id = R.id.ota_info_title;
      TextView otaInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (otaInfoTitle == null) {
        break missingId;
      }

      id = R.id.ota_log;
      TextView otaLog = ViewBindings.findChildViewById(rootView, id);
      if (otaLog == null) {
        break missingId;
      }

      id = R.id.ota_log_card;
      LinearLayout otaLogCard = ViewBindings.findChildViewById(rootView, id);
      if (otaLogCard == null) {
        break missingId;
      }

      id = R.id.ota_progress;
      TextView otaProgress = ViewBindings.findChildViewById(rootView, id);
      if (otaProgress == null) {
        break missingId;
      }

      id = R.id.ota_progress_card;
      LinearLayout otaProgressCard = ViewBindings.findChildViewById(rootView, id);
      if (otaProgressCard == null) {
        break missingId;
      }

      id = R.id.ota_step;
      TextView otaStep = ViewBindings.findChildViewById(rootView, id);
      if (otaStep == null) {
        break missingId;
      }

      id = R.id.step1_row;
      LinearLayout step1Row = ViewBindings.findChildViewById(rootView, id);
      if (step1Row == null) {
        break missingId;
      }

      id = R.id.step3_row;
      LinearLayout step3Row = ViewBindings.findChildViewById(rootView, id);
      if (step3Row == null) {
        break missingId;
      }

      // The four wizard labels are each required, so removing any one of them from the layout
      // makes every call to bind fail with that label's name in the message.
      id = R.id.wiz_step1;
      TextView wizStep1 = ViewBindings.findChildViewById(rootView, id);
      if (wizStep1 == null) {
        break missingId;
      }

      id = R.id.wiz_step2;
      TextView wizStep2 = ViewBindings.findChildViewById(rootView, id);
      if (wizStep2 == null) {
        break missingId;
      }

      id = R.id.wiz_step3;
      TextView wizStep3 = ViewBindings.findChildViewById(rootView, id);
      if (wizStep3 == null) {
        break missingId;
      }

      id = R.id.wiz_step4;
      TextView wizStep4 = ViewBindings.findChildViewById(rootView, id);
      if (wizStep4 == null) {
        break missingId;
      }

      // The LinearLayout cast is the last check. A root of any other type passes all 26 lookups
      // and then fails with ClassCastException instead of the missing-view error.
      return new ActivityOtaBinding((LinearLayout) rootView, btnBack, btnEnterIap, btnEnterIapText,
          btnExitIap, btnGetFirmware, btnLocalHex, btnScan, btnStartUpgrade, otaActions,
          otaDeviceList, otaFirmwareInfo, otaFwName, otaInfoBox, otaInfoStatus, otaInfoTitle,
          otaLog, otaLogCard, otaProgress, otaProgressCard, otaStep, step1Row, step3Row, wizStep1,
          wizStep2, wizStep3, wizStep4);
    }
    // id still holds the failing lookup's value when the block is left. The name takes the form
    // "package:type/entry", such as "com.ralnotra.tech.bpm:id/btn_back".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
