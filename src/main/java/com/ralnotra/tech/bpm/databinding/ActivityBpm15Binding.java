/*
 * Gives typed access to the views of the activity_bpm15 layout, so callers can reach each child
 * without looking it up by id again. There are two ways in: the inflate methods build the view
 * tree from the layout and pass its root to bind, or bind is called directly on a root that is
 * already inflated. bind looks up every child by id and feeds the results to the private
 * constructor, which only stores them. If any child is absent, no instance is made and a
 * NullPointerException names that id, so every returned binding has all of its fields set. The
 * root itself must be a FrameLayout.
 */
package com.ralnotra.tech.bpm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnotra.tech.bpm.R;

/**
 * Every field is final and is set once by the private constructor. The references therefore always
 * point into the tree that was handed to bind, and inflating again produces a new instance instead
 * of updating this one. Implementing ViewBinding obliges the class to provide getRoot and nothing
 * more.
 */
public final class ActivityBpm15Binding implements ViewBinding {
  /**
   * Stays private and is exposed only through getRoot. Its FrameLayout type rests on the cast in
   * bind, not on any check made here.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout adminExtendSection;

  @NonNull
  public final TextView bpm15StateText;

  @NonNull
  public final TextView bpm15Title;

  /**
   * Each btn* field is a LinearLayout rather than a Button, so a listener set on one of them
   * covers the whole layout. Only modalCancel and modalConfirm are declared as Button.
   */
  @NonNull
  public final LinearLayout btnGotoBack;

  @NonNull
  public final LinearLayout btnOta;

  @NonNull
  public final LinearLayout btnRename;

  @NonNull
  public final LinearLayout btnSaveExtend;

  @NonNull
  public final LinearLayout btnSwitchOff;

  @NonNull
  public final LinearLayout btnSwitchOn;

  @NonNull
  public final LinearLayout btnUnbind;

  @NonNull
  public final LinearLayout card12p;

  @NonNull
  public final LinearLayout card15a;

  @NonNull
  public final LinearLayout card15h;

  /**
   * The cbRo* and cbSet* fields pair up over the same eight suffixes: Ble, Dc, Led, Near, Ph,
   * Remote, Self and Sleep. Each side of a pair is a separate CheckBox with its own id, and
   * nothing in this class links their checked states.
   */
  @NonNull
  public final CheckBox cbRoBle;

  @NonNull
  public final CheckBox cbRoDc;

  @NonNull
  public final CheckBox cbRoLed;

  @NonNull
  public final CheckBox cbRoNear;

  @NonNull
  public final CheckBox cbRoPh;

  @NonNull
  public final CheckBox cbRoRemote;

  @NonNull
  public final CheckBox cbRoSelf;

  @NonNull
  public final CheckBox cbRoSleep;

  @NonNull
  public final CheckBox cbSetBle;

  @NonNull
  public final CheckBox cbSetDc;

  /**
   * This is the only cb-prefixed field that is a LinearLayout. Its type here must match the
   * element in the layout, because the generic lookup in bind casts whatever view it finds to this
   * type.
   */
  @NonNull
  public final LinearLayout cbSetGroup;

  @NonNull
  public final CheckBox cbSetLed;

  @NonNull
  public final CheckBox cbSetNear;

  @NonNull
  public final CheckBox cbSetPh;

  @NonNull
  public final CheckBox cbSetRemote;

  @NonNull
  public final CheckBox cbSetSelf;

  @NonNull
  public final CheckBox cbSetSleep;

  @NonNull
  public final LinearLayout colAutoOffV;

  @NonNull
  public final LinearLayout colAutoOnV;

  @NonNull
  public final LinearLayout colBtFeature;

  @NonNull
  public final LinearLayout colConfirmTime;

  @NonNull
  public final LinearLayout colProximity;

  @NonNull
  public final LinearLayout colRcFeature;

  @NonNull
  public final EditText etCurrent;

  @NonNull
  public final EditText etModel;

  @NonNull
  public final EditText etTemp;

  @NonNull
  public final EditText etVoltage;

  @NonNull
  public final LinearLayout featureRow;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final Button modalCancel;

  @NonNull
  public final Button modalConfirm;

  @NonNull
  public final LinearLayout modalDialog;

  @NonNull
  public final TextView modalHint;

  @NonNull
  public final EditText modalInput;

  /**
   * Declared as a plain View, so any view class placed at modal_mask satisfies the lookup. Callers
   * get only View methods on it unless they cast.
   */
  @NonNull
  public final View modalMask;

  @NonNull
  public final LinearLayout modalOverlay;

  @NonNull
  public final TextView modalTitle;

  @NonNull
  public final TextView tvAutoOffVVal;

  @NonNull
  public final TextView tvAutoOnVVal;

  @NonNull
  public final TextView tvBtStatus;

  @NonNull
  public final TextView tvBtTitle;

  @NonNull
  public final TextView tvConfirmTimeVal;

  @NonNull
  public final TextView tvCurrent15a;

  @NonNull
  public final TextView tvCurrent15h;

  @NonNull
  public final TextView tvInputV15a;

  @NonNull
  public final TextView tvInputV15h;

  @NonNull
  public final TextView tvOutputV15a;

  @NonNull
  public final TextView tvPercent12p;

  @NonNull
  public final TextView tvPercent15a;

  @NonNull
  public final TextView tvPercent15h;

  @NonNull
  public final TextView tvProximityStatus;

  @NonNull
  public final TextView tvProximityTitle;

  @NonNull
  public final TextView tvRcStatus;

  @NonNull
  public final TextView tvRcTitle;

  @NonNull
  public final TextView tvTemp15a;

  @NonNull
  public final TextView tvTemp15h;

  @NonNull
  public final TextView tvVoltage12p;

  /**
   * Private, so bind is the only way to create an instance, and bind passes a non-null reference
   * for every parameter. The constructor only assigns. Many neighbouring parameters share a type,
   * such as the runs of TextView and CheckBox, so a swapped argument in bind would still compile
   * and leave a field pointing at the wrong view.
   */
  private ActivityBpm15Binding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout adminExtendSection, @NonNull TextView bpm15StateText,
      @NonNull TextView bpm15Title, @NonNull LinearLayout btnGotoBack, @NonNull LinearLayout btnOta,
      @NonNull LinearLayout btnRename, @NonNull LinearLayout btnSaveExtend,
      @NonNull LinearLayout btnSwitchOff, @NonNull LinearLayout btnSwitchOn,
      @NonNull LinearLayout btnUnbind, @NonNull LinearLayout card12p, @NonNull LinearLayout card15a,
      @NonNull LinearLayout card15h, @NonNull CheckBox cbRoBle, @NonNull CheckBox cbRoDc,
      @NonNull CheckBox cbRoLed, @NonNull CheckBox cbRoNear, @NonNull CheckBox cbRoPh,
      @NonNull CheckBox cbRoRemote, @NonNull CheckBox cbRoSelf, @NonNull CheckBox cbRoSleep,
      @NonNull CheckBox cbSetBle, @NonNull CheckBox cbSetDc, @NonNull LinearLayout cbSetGroup,
      @NonNull CheckBox cbSetLed, @NonNull CheckBox cbSetNear, @NonNull CheckBox cbSetPh,
      @NonNull CheckBox cbSetRemote, @NonNull CheckBox cbSetSelf, @NonNull CheckBox cbSetSleep,
      @NonNull LinearLayout colAutoOffV, @NonNull LinearLayout colAutoOnV,
      @NonNull LinearLayout colBtFeature, @NonNull LinearLayout colConfirmTime,
      @NonNull LinearLayout colProximity, @NonNull LinearLayout colRcFeature,
      @NonNull EditText etCurrent, @NonNull EditText etModel, @NonNull EditText etTemp,
      @NonNull EditText etVoltage, @NonNull LinearLayout featureRow,
      @NonNull LinearLayout mainLayout, @NonNull Button modalCancel, @NonNull Button modalConfirm,
      @NonNull LinearLayout modalDialog, @NonNull TextView modalHint,
      @NonNull EditText modalInput, @NonNull View modalMask, @NonNull LinearLayout modalOverlay,
      @NonNull TextView modalTitle, @NonNull TextView tvAutoOffVVal,
      @NonNull TextView tvAutoOnVVal, @NonNull TextView tvBtStatus, @NonNull TextView tvBtTitle,
      @NonNull TextView tvConfirmTimeVal, @NonNull TextView tvCurrent15a,
      @NonNull TextView tvCurrent15h, @NonNull TextView tvInputV15a, @NonNull TextView tvInputV15h,
      @NonNull TextView tvOutputV15a, @NonNull TextView tvPercent12p,
      @NonNull TextView tvPercent15a, @NonNull TextView tvPercent15h,
      @NonNull TextView tvProximityStatus, @NonNull TextView tvProximityTitle,
      @NonNull TextView tvRcStatus, @NonNull TextView tvRcTitle, @NonNull TextView tvTemp15a,
      @NonNull TextView tvTemp15h, @NonNull TextView tvVoltage12p) {
    this.rootView = rootView;
    this.adminExtendSection = adminExtendSection;
    this.bpm15StateText = bpm15StateText;
    this.bpm15Title = bpm15Title;
    this.btnGotoBack = btnGotoBack;
    this.btnOta = btnOta;
    this.btnRename = btnRename;
    this.btnSaveExtend = btnSaveExtend;
    this.btnSwitchOff = btnSwitchOff;
    this.btnSwitchOn = btnSwitchOn;
    this.btnUnbind = btnUnbind;
    this.card12p = card12p;
    this.card15a = card15a;
    this.card15h = card15h;
    this.cbRoBle = cbRoBle;
    this.cbRoDc = cbRoDc;
    this.cbRoLed = cbRoLed;
    this.cbRoNear = cbRoNear;
    this.cbRoPh = cbRoPh;
    this.cbRoRemote = cbRoRemote;
    this.cbRoSelf = cbRoSelf;
    this.cbRoSleep = cbRoSleep;
    this.cbSetBle = cbSetBle;
    this.cbSetDc = cbSetDc;
    this.cbSetGroup = cbSetGroup;
    this.cbSetLed = cbSetLed;
    this.cbSetNear = cbSetNear;
    this.cbSetPh = cbSetPh;
    this.cbSetRemote = cbSetRemote;
    this.cbSetSelf = cbSetSelf;
    this.cbSetSleep = cbSetSleep;
    this.colAutoOffV = colAutoOffV;
    this.colAutoOnV = colAutoOnV;
    this.colBtFeature = colBtFeature;
    this.colConfirmTime = colConfirmTime;
    this.colProximity = colProximity;
    this.colRcFeature = colRcFeature;
    this.etCurrent = etCurrent;
    this.etModel = etModel;
    this.etTemp = etTemp;
    this.etVoltage = etVoltage;
    this.featureRow = featureRow;
    this.mainLayout = mainLayout;
    this.modalCancel = modalCancel;
    this.modalConfirm = modalConfirm;
    this.modalDialog = modalDialog;
    this.modalHint = modalHint;
    this.modalInput = modalInput;
    this.modalMask = modalMask;
    this.modalOverlay = modalOverlay;
    this.modalTitle = modalTitle;
    this.tvAutoOffVVal = tvAutoOffVVal;
    this.tvAutoOnVVal = tvAutoOnVVal;
    this.tvBtStatus = tvBtStatus;
    this.tvBtTitle = tvBtTitle;
    this.tvConfirmTimeVal = tvConfirmTimeVal;
    this.tvCurrent15a = tvCurrent15a;
    this.tvCurrent15h = tvCurrent15h;
    this.tvInputV15a = tvInputV15a;
    this.tvInputV15h = tvInputV15h;
    this.tvOutputV15a = tvOutputV15a;
    this.tvPercent12p = tvPercent12p;
    this.tvPercent15a = tvPercent15a;
    this.tvPercent15h = tvPercent15h;
    this.tvProximityStatus = tvProximityStatus;
    this.tvProximityTitle = tvProximityTitle;
    this.tvRcStatus = tvRcStatus;
    this.tvRcTitle = tvRcTitle;
    this.tvTemp15a = tvTemp15a;
    this.tvTemp15h = tvTemp15h;
    this.tvVoltage12p = tvVoltage12p;
  }

  /**
   * Returns the same FrameLayout that was passed to bind. The return type narrows the View that
   * ViewBinding declares, so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching. With a null parent, LayoutInflater cannot build
   * layout params for the root, so the layout_ attributes on the root element of activity_bpm15
   * have no effect on the returned tree.
   */
  @NonNull
  public static ActivityBpm15Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent lets the inflater build layout params for the root from the parent's type.
   * Passing true for attachToParent requires a non-null parent, because the parent is then added
   * to directly.
   */
  @NonNull
  public static ActivityBpm15Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout's own root instead of the
    // parent. bind needs that root, and the attaching is done explicitly on the next step when it
    // is requested.
    View root = inflater.inflate(R.layout.activity_bpm15, parent, false);
    // Attaching happens before bind runs, so a missing view still throws from bind after the root
    // is already in the parent. In that case the exception leaves the root attached.
    if (attachToParent) {
      parent.addView(root);
    }
    // inflate adds no checks of its own. Everything about missing views and the root's type is
    // decided in bind, and any exception from it propagates to the caller of inflate.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a FrameLayout and that contains every required id as a
   * descendant, whether or not it came from inflate. Lookups run in alphabetical order of id name.
   * When several views are missing, only the first in that order is named.
   */
  @NonNull
  public static ActivityBpm15Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // The labelled block is what splits success from failure. The return statement at its end is
    // reached only when every lookup finds a view. Any break jumps past that return to the code
    // that builds the exception message. id is declared before the block so it survives the break
    // and still holds the id that failed.
    missingId: {
      // id is assigned before each lookup, so it always names the lookup in progress. If
      // admin_extend_section is missing, the break happens with id equal to
      // R.id.admin_extend_section, and that is the id the message reports.
      id = R.id.admin_extend_section;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants but
      // not rootView itself, so an id placed on the root would not be found here. The method is
      // generic, so a view of the wrong class at this id fails with a ClassCastException at the
      // assignment rather than with the NullPointerException below.
      LinearLayout adminExtendSection = ViewBindings.findChildViewById(rootView, id);
      if (adminExtendSection == null) {
        break missingId;
      }

      id = R.id.bpm15_state_text;
      TextView bpm15StateText = ViewBindings.findChildViewById(rootView, id);
      if (bpm15StateText == null) {
        break missingId;
      }

      id = R.id.bpm15_title;
      TextView bpm15Title = ViewBindings.findChildViewById(rootView, id);
      if (bpm15Title == null) {
        break missingId;
      }

      id = R.id.btn_goto_back;
      LinearLayout btnGotoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGotoBack == null) {
        break missingId;
      }

      id = R.id.btn_ota;
      LinearLayout btnOta = ViewBindings.findChildViewById(rootView, id);
      if (btnOta == null) {
        break missingId;
      }

      id = R.id.btn_rename;
      LinearLayout btnRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRename == null) {
        break missingId;
      }

      id = R.id.btn_save_extend;
      LinearLayout btnSaveExtend = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveExtend == null) {
        break missingId;
      }

      id = R.id.btn_switch_off;
      LinearLayout btnSwitchOff = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchOff == null) {
        break missingId;
      }

      id = R.id.btn_switch_on;
      LinearLayout btnSwitchOn = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchOn == null) {
        break missingId;
      }

      id = R.id.btn_unbind;
      LinearLayout btnUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbind == null) {
        break missingId;
      }

      id = R.id.card_12p;
      LinearLayout card12p = ViewBindings.findChildViewById(rootView, id);
      if (card12p == null) {
        break missingId;
      }

      id = R.id.card_15a;
      LinearLayout card15a = ViewBindings.findChildViewById(rootView, id);
      if (card15a == null) {
        break missingId;
      }

      id = R.id.card_15h;
      LinearLayout card15h = ViewBindings.findChildViewById(rootView, id);
      if (card15h == null) {
        break missingId;
      }

      id = R.id.cb_ro_ble;
      CheckBox cbRoBle = ViewBindings.findChildViewById(rootView, id);
      if (cbRoBle == null) {
        break missingId;
      }

      id = R.id.cb_ro_dc;
      CheckBox cbRoDc = ViewBindings.findChildViewById(rootView, id);
      if (cbRoDc == null) {
        break missingId;
      }

      id = R.id.cb_ro_led;
      CheckBox cbRoLed = ViewBindings.findChildViewById(rootView, id);
      if (cbRoLed == null) {
        break missingId;
      }

      id = R.id.cb_ro_near;
      CheckBox cbRoNear = ViewBindings.findChildViewById(rootView, id);
      if (cbRoNear == null) {
        break missingId;
      }

      id = R.id.cb_ro_ph;
      CheckBox cbRoPh = ViewBindings.findChildViewById(rootView, id);
      if (cbRoPh == null) {
        break missingId;
      }

      id = R.id.cb_ro_remote;
      CheckBox cbRoRemote = ViewBindings.findChildViewById(rootView, id);
      if (cbRoRemote == null) {
        break missingId;
      }

      id = R.id.cb_ro_self;
      CheckBox cbRoSelf = ViewBindings.findChildViewById(rootView, id);
      if (cbRoSelf == null) {
        break missingId;
      }

      id = R.id.cb_ro_sleep;
      CheckBox cbRoSleep = ViewBindings.findChildViewById(rootView, id);
      if (cbRoSleep == null) {
        break missingId;
      }

      id = R.id.cb_set_ble;
      CheckBox cbSetBle = ViewBindings.findChildViewById(rootView, id);
      if (cbSetBle == null) {
        break missingId;
      }

      id = R.id.cb_set_dc;
      CheckBox cbSetDc = ViewBindings.findChildViewById(rootView, id);
      if (cbSetDc == null) {
        break missingId;
      }

      // cb_set_group sorts between cb_set_dc and cb_set_led, which is why this LinearLayout lookup
      // sits among the CheckBox lookups. If cb_set_dc is missing, cb_set_group is never checked.
      id = R.id.cb_set_group;
      LinearLayout cbSetGroup = ViewBindings.findChildViewById(rootView, id);
      if (cbSetGroup == null) {
        break missingId;
      }

      id = R.id.cb_set_led;
      CheckBox cbSetLed = ViewBindings.findChildViewById(rootView, id);
      if (cbSetLed == null) {
        break missingId;
      }

      id = R.id.cb_set_near;
      CheckBox cbSetNear = ViewBindings.findChildViewById(rootView, id);
      if (cbSetNear == null) {
        break missingId;
      }

      id = R.id.cb_set_ph;
      CheckBox cbSetPh = ViewBindings.findChildViewById(rootView, id);
      if (cbSetPh == null) {
        break missingId;
      }

      id = R.id.cb_set_remote;
      CheckBox cbSetRemote = ViewBindings.findChildViewById(rootView, id);
      if (cbSetRemote == null) {
        break missingId;
      }

      id = R.id.cb_set_self;
      CheckBox cbSetSelf = ViewBindings.findChildViewById(rootView, id);
      if (cbSetSelf == null) {
        break missingId;
      }

      id = R.id.cb_set_sleep;
      CheckBox cbSetSleep = ViewBindings.findChildViewById(rootView, id);
      if (cbSetSleep == null) {
        break missingId;
      }

      id = R.id.col_auto_off_v;
      LinearLayout colAutoOffV = ViewBindings.findChildViewById(rootView, id);
      if (colAutoOffV == null) {
        break missingId;
      }

      id = R.id.col_auto_on_v;
      LinearLayout colAutoOnV = ViewBindings.findChildViewById(rootView, id);
      if (colAutoOnV == null) {
        break missingId;
      }

      id = R.id.col_bt_feature;
      LinearLayout colBtFeature = ViewBindings.findChildViewById(rootView, id);
      if (colBtFeature == null) {
        break missingId;
      }

      id = R.id.col_confirm_time;
      LinearLayout colConfirmTime = ViewBindings.findChildViewById(rootView, id);
      if (colConfirmTime == null) {
        break missingId;
      }

      id = R.id.col_proximity;
      LinearLayout colProximity = ViewBindings.findChildViewById(rootView, id);
      if (colProximity == null) {
        break missingId;
      }

      id = R.id.col_rc_feature;
      LinearLayout colRcFeature = ViewBindings.findChildViewById(rootView, id);
      if (colRcFeature == null) {
        break missingId;
      }

      id = R.id.et_current;
      EditText etCurrent = ViewBindings.findChildViewById(rootView, id);
      if (etCurrent == null) {
        break missingId;
      }

      id = R.id.et_model;
      EditText etModel = ViewBindings.findChildViewById(rootView, id);
      if (etModel == null) {
        break missingId;
      }

      id = R.id.et_temp;
      EditText etTemp = ViewBindings.findChildViewById(rootView, id);
      if (etTemp == null) {
        break missingId;
      }

      id = R.id.et_voltage;
      EditText etVoltage = ViewBindings.findChildViewById(rootView, id);
      if (etVoltage == null) {
        break missingId;
      }

      id = R.id.feature_row;
      LinearLayout featureRow = ViewBindings.findChildViewById(rootView, id);
      if (featureRow == null) {
        break missingId;
      }

      // main_layout is looked up like any other descendant. Because the root is skipped by the
      // search, this id has to sit on a child of the FrameLayout, not on the FrameLayout itself.
      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.modal_cancel;
      Button modalCancel = ViewBindings.findChildViewById(rootView, id);
      if (modalCancel == null) {
        break missingId;
      }

      id = R.id.modal_confirm;
      Button modalConfirm = ViewBindings.findChildViewById(rootView, id);
      if (modalConfirm == null) {
        break missingId;
      }

      id = R.id.modal_dialog;
      LinearLayout modalDialog = ViewBindings.findChildViewById(rootView, id);
      if (modalDialog == null) {
        break missingId;
      }

      id = R.id.modal_hint;
      TextView modalHint = ViewBindings.findChildViewById(rootView, id);
      if (modalHint == null) {
        break missingId;
      }

      id = R.id.modal_input;
      EditText modalInput = ViewBindings.findChildViewById(rootView, id);
      if (modalInput == null) {
        break missingId;
      }

      // Any view at modal_mask passes, since the target type is View. For this field, only a
      // missing view stops the binding, never a view of an unexpected class.
      id = R.id.modal_mask;
      View modalMask = ViewBindings.findChildViewById(rootView, id);
      if (modalMask == null) {
        break missingId;
      }

      // modal_overlay and modal_dialog are separate lookups. Both are searched from the root, so
      // their nesting in the layout does not matter here as long as each is somewhere below the
      // root.
      id = R.id.modal_overlay;
      LinearLayout modalOverlay = ViewBindings.findChildViewById(rootView, id);
      if (modalOverlay == null) {
        break missingId;
      }

      id = R.id.modal_title;
      TextView modalTitle = ViewBindings.findChildViewById(rootView, id);
      if (modalTitle == null) {
        break missingId;
      }

      id = R.id.tv_auto_off_v_val;
      TextView tvAutoOffVVal = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoOffVVal == null) {
        break missingId;
      }

      id = R.id.tv_auto_on_v_val;
      TextView tvAutoOnVVal = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoOnVVal == null) {
        break missingId;
      }

      id = R.id.tv_bt_status;
      TextView tvBtStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBtStatus == null) {
        break missingId;
      }

      id = R.id.tv_bt_title;
      TextView tvBtTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBtTitle == null) {
        break missingId;
      }

      id = R.id.tv_confirm_time_val;
      TextView tvConfirmTimeVal = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmTimeVal == null) {
        break missingId;
      }

      id = R.id.tv_current_15a;
      TextView tvCurrent15a = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent15a == null) {
        break missingId;
      }

      id = R.id.tv_current_15h;
      TextView tvCurrent15h = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent15h == null) {
        break missingId;
      }

      id = R.id.tv_input_v_15a;
      TextView tvInputV15a = ViewBindings.findChildViewById(rootView, id);
      if (tvInputV15a == null) {
        break missingId;
      }

      id = R.id.tv_input_v_15h;
      TextView tvInputV15h = ViewBindings.findChildViewById(rootView, id);
      if (tvInputV15h == null) {
        break missingId;
      }

      id = R.id.tv_output_v_15a;
      TextView tvOutputV15a = ViewBindings.findChildViewById(rootView, id);
      if (tvOutputV15a == null) {
        break missingId;
      }

      id = R.id.tv_percent_12p;
      TextView tvPercent12p = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent12p == null) {
        break missingId;
      }

      id = R.id.tv_percent_15a;
      TextView tvPercent15a = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent15a == null) {
        break missingId;
      }

      id = R.id.tv_percent_15h;
      TextView tvPercent15h = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent15h == null) {
        break missingId;
      }

      id = R.id.tv_proximity_status;
      TextView tvProximityStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityStatus == null) {
        break missingId;
      }

      id = R.id.tv_proximity_title;
      TextView tvProximityTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityTitle == null) {
        break missingId;
      }

      id = R.id.tv_rc_status;
      TextView tvRcStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRcStatus == null) {
        break missingId;
      }

      id = R.id.tv_rc_title;
      TextView tvRcTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRcTitle == null) {
        break missingId;
      }

      id = R.id.tv_temp_15a;
      TextView tvTemp15a = ViewBindings.findChildViewById(rootView, id);
      if (tvTemp15a == null) {
        break missingId;
      }

      id = R.id.tv_temp_15h;
      TextView tvTemp15h = ViewBindings.findChildViewById(rootView, id);
      if (tvTemp15h == null) {
        break missingId;
      }

      // This is the last lookup in the chain. Reaching the return below means every earlier lookup
      // in the block found a view.
      id = R.id.tv_voltage_12p;
      TextView tvVoltage12p = ViewBindings.findChildViewById(rootView, id);
      if (tvVoltage12p == null) {
        break missingId;
      }

      // The cast runs only after every lookup has succeeded. A root that is not a FrameLayout
      // therefore throws ClassCastException here, and only when all children are present. The
      // argument order must follow the constructor's parameter list exactly, because the compiler
      // cannot tell same-typed views apart.
      return new ActivityBpm15Binding((FrameLayout) rootView, adminExtendSection, bpm15StateText,
          bpm15Title, btnGotoBack, btnOta, btnRename, btnSaveExtend, btnSwitchOff, btnSwitchOn,
          btnUnbind, card12p, card15a, card15h, cbRoBle, cbRoDc, cbRoLed, cbRoNear, cbRoPh,
          cbRoRemote, cbRoSelf, cbRoSleep, cbSetBle, cbSetDc, cbSetGroup, cbSetLed, cbSetNear,
          cbSetPh, cbSetRemote, cbSetSelf, cbSetSleep, colAutoOffV, colAutoOnV, colBtFeature,
          colConfirmTime, colProximity, colRcFeature, etCurrent, etModel, etTemp, etVoltage,
          featureRow, mainLayout, modalCancel, modalConfirm, modalDialog, modalHint, modalInput,
          modalMask, modalOverlay, modalTitle, tvAutoOffVVal, tvAutoOnVVal, tvBtStatus, tvBtTitle,
          tvConfirmTimeVal, tvCurrent15a, tvCurrent15h, tvInputV15a, tvInputV15h, tvOutputV15a,
          tvPercent12p, tvPercent15a, tvPercent15h, tvProximityStatus, tvProximityTitle, tvRcStatus,
          tvRcTitle, tvTemp15a, tvTemp15h, tvVoltage12p);
    }
    // Turns the numeric id into its full resource name for the message. For btn_ota that would
    // read like com.ralnotra.tech.bpm:id/btn_ota, in the package:type/entry form. getResourceName
    // throws Resources.NotFoundException if the id has no name in rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported by throwing, never by returning null, so no caller can receive a
    // partly filled binding. The label and this local variable share the name missingId, which
    // Java allows because labels live in their own namespace. For example, if every view up to
    // modal_input exists but modal_mask does not, id equals R.id.modal_mask when control reaches
    // this line.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
