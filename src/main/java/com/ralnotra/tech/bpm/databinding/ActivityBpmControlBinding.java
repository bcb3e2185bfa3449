/*
 * Holds direct, typed references to the views of the activity_bpm_control layout so calling code
 * can reach each child without its own ID lookups. Construction goes through inflate, which
 * creates the view tree from that layout, or through bind, which starts from an existing tree.
 * bind looks up every required ID under the root, in a fixed order. It stops at the first ID that
 * has no matching view and throws with that ID's resource name. Only when every lookup succeeds
 * does it pass all the views, in one long positional argument list, to the private constructor,
 * which stores them in final fields. After that the binding holds no other state, and each field
 * keeps pointing at the same view for the life of the instance.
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
 * A binding that bind has returned always has every field non-null, because bind only reaches the
 * constructor after each lookup has passed its null check; no partial binding is ever handed out.
 */
public final class ActivityBpmControlBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout because bind casts the view it is given to FrameLayout
   * before building the binding; callers reach it only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field from here on is final and is set once by the constructor. It refers to a
   * view found by its ID somewhere under the root, so it may sit at any depth, not only among the
   * root's direct children.
   */
  @NonNull
  public final LinearLayout adminExtendSection;

  @NonNull
  public final LinearLayout bpm15DataSection;

  @NonNull
  public final LinearLayout bpm15ExtendSection;

  @NonNull
  public final LinearLayout bpm15FeatureButtons;

  /**
   * bpmCurrent, bpmCurrentDual and bpmCurrentSingle are three separate views with separate IDs;
   * the binding does not link them, so code that writes a reading must choose which of them to
   * update.
   */
  @NonNull
  public final TextView bpmCurrent;

  @NonNull
  public final TextView bpmCurrentDual;

  @NonNull
  public final TextView bpmCurrentSingle;

  /**
   * Container fields such as this one hold the enclosing LinearLayout; the TextViews shown inside
   * are bound separately, so changing visibility here affects the children while their own fields
   * stay valid.
   */
  @NonNull
  public final LinearLayout bpmCurrentTempContainer;

  @NonNull
  public final LinearLayout bpmInputVoltageContainer;

  @NonNull
  public final LinearLayout bpmOutputVoltageContainer;

  @NonNull
  public final TextView bpmPercent;

  @NonNull
  public final TextView bpmState;

  @NonNull
  public final TextView bpmSubState;

  /**
   * The Bpm300, Dual and Single suffixed views each have their own ID and field; updating
   * bpmSubState does not touch any of them.
   */
  @NonNull
  public final TextView bpmSubStateBpm300;

  @NonNull
  public final TextView bpmSubStateDual;

  @NonNull
  public final TextView bpmSubStateSingle;

  @NonNull
  public final TextView bpmTemperature;

  @NonNull
  public final TextView bpmTemperatureBpm300;

  @NonNull
  public final TextView bpmTemperatureDual;

  @NonNull
  public final TextView bpmTemperatureSingle;

  @NonNull
  public final TextView bpmVoltage;

  @NonNull
  public final TextView bpmVoltageBpm300;

  @NonNull
  public final TextView bpmVoltageDual;

  /**
   * bpmVoltageOut and bpmVoltageOutDual are distinct views, separate from the bpmVoltage group
   * above.
   */
  @NonNull
  public final TextView bpmVoltageOut;

  @NonNull
  public final TextView bpmVoltageOutDual;

  @NonNull
  public final TextView bpmVoltageSingle;

  @NonNull
  public final LinearLayout bpmaFeatureButtons;

  /**
   * Most btn-prefixed fields are typed LinearLayout rather than Button, so they expose only the
   * LinearLayout and View API, such as click listeners and child views, with no Button-specific
   * methods.
   */
  @NonNull
  public final LinearLayout btnAutoOffVoltage;

  @NonNull
  public final LinearLayout btnAutoOnVoltage;

  @NonNull
  public final LinearLayout btnBtFeature;

  @NonNull
  public final LinearLayout btnConnectIccid;

  /**
   * The label of btnConnectIccid is bound as its own TextView, so changing that label goes through
   * this field and not through the LinearLayout above.
   */
  @NonNull
  public final TextView btnConnectIccidText;

  @NonNull
  public final LinearLayout btnCutoffTime;

  @NonNull
  public final LinearLayout btnMotionDetect;

  @NonNull
  public final LinearLayout btnOta;

  @NonNull
  public final LinearLayout btnProximityDetect;

  @NonNull
  public final LinearLayout btnProximityToggle;

  @NonNull
  public final LinearLayout btnRcFeature;

  @NonNull
  public final LinearLayout btnRemoteService;

  @NonNull
  public final LinearLayout btnRenameDevice;

  @NonNull
  public final LinearLayout btnSaveExtend;

  /**
   * Unlike btnSaveExtend, which is a LinearLayout, this field is a real Button; code that treats
   * the two alike must keep this type difference in mind.
   */
  @NonNull
  public final Button btnSaveExtendBpm15;

  @NonNull
  public final LinearLayout btnSearchDevice;

  @NonNull
  public final LinearLayout btnSwitchOff;

  @NonNull
  public final LinearLayout btnSwitchOn;

  @NonNull
  public final LinearLayout btnUnbindDevice;

  @NonNull
  public final CheckBox cbBle;

  @NonNull
  public final CheckBox cbDcdc;

  @NonNull
  public final CheckBox cbLed;

  @NonNull
  public final CheckBox cbNear;

  /**
   * The cbReadonly* checkboxes and the matching cbSet* checkboxes further down are separate views
   * with separate IDs. The binding keeps no link between a pair, so any syncing of their checked
   * states has to be done by the calling code.
   */
  @NonNull
  public final CheckBox cbReadonlyBle;

  @NonNull
  public final CheckBox cbReadonlyMqtt;

  @NonNull
  public final CheckBox cbReadonlyNear;

  @NonNull
  public final CheckBox cbReadonlyPhy;

  @NonNull
  public final CheckBox cbReadonlyRemoter;

  /**
   * Both Unknown4 and Unknown5 appear as a readonly and a set checkbox, the same pairing as the
   * other cbReadonly and cbSet fields.
   */
  @NonNull
  public final CheckBox cbReadonlyUnknown4;

  @NonNull
  public final CheckBox cbReadonlyUnknown5;

  @NonNull
  public final CheckBox cbReadonlyVibrate;

  @NonNull
  public final CheckBox cbRemote;

  @NonNull
  public final CheckBox cbSetBle;

  @NonNull
  public final CheckBox cbSetMqtt;

  @NonNull
  public final CheckBox cbSetNear;

  @NonNull
  public final CheckBox cbSetPhy;

  @NonNull
  public final CheckBox cbSetRemoter;

  @NonNull
  public final CheckBox cbSetUnknown4;

  @NonNull
  public final CheckBox cbSetUnknown5;

  @NonNull
  public final CheckBox cbSetVibrate;

  @NonNull
  public final CheckBox cbSleep;

  /**
   * The three data-card fields are separate LinearLayouts, each bound to its own ID; showing or
   * hiding one leaves the others as they are.
   */
  @NonNull
  public final LinearLayout dataCardBpm15cA10;

  @NonNull
  public final LinearLayout dataCardBpm300;

  @NonNull
  public final LinearLayout dataCardBpmA20;

  @NonNull
  public final TextView devicesTitle;

  /**
   * The et-prefixed fields are EditTexts. Their text is whatever the user typed or the code set,
   * and the binding does no parsing or checking of it.
   */
  @NonNull
  public final EditText etCurrentSet;

  @NonNull
  public final EditText etIccidInput;

  @NonNull
  public final EditText etModelSet;

  @NonNull
  public final EditText etPinInput;

  @NonNull
  public final EditText etTempSet;

  @NonNull
  public final EditText etVoltageSet;

  @NonNull
  public final LinearLayout iccidInputSection;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final Button modalCancel;

  @NonNull
  public final Button modalConfirm;

  /**
   * modalDialog, modalOverlay, modalMask and the modal buttons and texts are each bound on their
   * own; the binding treats them as independent views and does not show or hide them together.
   */
  @NonNull
  public final LinearLayout modalDialog;

  @NonNull
  public final TextView modalHint;

  @NonNull
  public final EditText modalInput;

  /**
   * Typed as plain View, so only View-level methods such as visibility and click listeners are
   * available here without a cast.
   */
  @NonNull
  public final View modalMask;

  @NonNull
  public final LinearLayout modalOverlay;

  @NonNull
  public final TextView modalTitle;

  @NonNull
  public final TextView tvAutoOffVal;

  @NonNull
  public final TextView tvAutoOnVal;

  @NonNull
  public final TextView tvBtFeature;

  @NonNull
  public final TextView tvCurrentLabel;

  @NonNull
  public final TextView tvCutoffVal;

  @NonNull
  public final TextView tvMotionValue;

  @NonNull
  public final TextView tvProximityToggle;

  @NonNull
  public final TextView tvProximityValue;

  @NonNull
  public final TextView tvRcFeature;

  @NonNull
  public final TextView tvRemoteValue;

  @NonNull
  public final LinearLayout voltageSettingsRow;

  /**
   * Private, so the only way to get an instance is through bind. Arguments are positional and many
   * share a type, so two TextViews passed in the wrong order would still compile and would
   * silently bind each field to the other view; the order here, the field order and the order in
   * bind's return call must stay aligned.
   */
  private ActivityBpmControlBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout adminExtendSection, @NonNull LinearLayout bpm15DataSection,
      @NonNull LinearLayout bpm15ExtendSection, @NonNull LinearLayout bpm15FeatureButtons,
      @NonNull TextView bpmCurrent, @NonNull TextView bpmCurrentDual,
      @NonNull TextView bpmCurrentSingle, @NonNull LinearLayout bpmCurrentTempContainer,
      @NonNull LinearLayout bpmInputVoltageContainer,
      @NonNull LinearLayout bpmOutputVoltageContainer, @NonNull TextView bpmPercent,
      @NonNull TextView bpmState, @NonNull TextView bpmSubState,
      @NonNull TextView bpmSubStateBpm300, @NonNull TextView bpmSubStateDual,
      @NonNull TextView bpmSubStateSingle, @NonNull TextView bpmTemperature,
      @NonNull TextView bpmTemperatureBpm300, @NonNull TextView bpmTemperatureDual,
      @NonNull TextView bpmTemperatureSingle, @NonNull TextView bpmVoltage,
      @NonNull TextView bpmVoltageBpm300, @NonNull TextView bpmVoltageDual,
      @NonNull TextView bpmVoltageOut, @NonNull TextView bpmVoltageOutDual,
      @NonNull TextView bpmVoltageSingle, @NonNull LinearLayout bpmaFeatureButtons,
      @NonNull LinearLayout btnAutoOffVoltage, @NonNull LinearLayout btnAutoOnVoltage,
      @NonNull LinearLayout btnBtFeature, @NonNull LinearLayout btnConnectIccid,
      @NonNull TextView btnConnectIccidText, @NonNull LinearLayout btnCutoffTime,
      @NonNull LinearLayout btnMotionDetect, @NonNull LinearLayout btnOta,
      @NonNull LinearLayout btnProximityDetect, @NonNull LinearLayout btnProximityToggle,
      @NonNull LinearLayout btnRcFeature, @NonNull LinearLayout btnRemoteService,
      @NonNull LinearLayout btnRenameDevice, @NonNull LinearLayout btnSaveExtend,
      @NonNull Button btnSaveExtendBpm15, @NonNull LinearLayout btnSearchDevice,
      @NonNull LinearLayout btnSwitchOff, @NonNull LinearLayout btnSwitchOn,
      @NonNull LinearLayout btnUnbindDevice, @NonNull CheckBox cbBle, @NonNull CheckBox cbDcdc,
      @NonNull CheckBox cbLed, @NonNull CheckBox cbNear, @NonNull CheckBox cbReadonlyBle,
      @NonNull CheckBox cbReadonlyMqtt, @NonNull CheckBox cbReadonlyNear,
      @NonNull CheckBox cbReadonlyPhy, @NonNull CheckBox cbReadonlyRemoter,
      @NonNull CheckBox cbReadonlyUnknown4, @NonNull CheckBox cbReadonlyUnknown5,
      @NonNull CheckBox cbReadonlyVibrate, @NonNull CheckBox cbRemote, @NonNull CheckBox cbSetBle,
      @NonNull CheckBox cbSetMqtt, @NonNull CheckBox cbSetNear, @NonNull CheckBox cbSetPhy,
      @NonNull CheckBox cbSetRemoter, @NonNull CheckBox cbSetUnknown4,
      @NonNull CheckBox cbSetUnknown5, @NonNull CheckBox cbSetVibrate, @NonNull CheckBox cbSleep,
      @NonNull LinearLayout dataCardBpm15cA10, @NonNull LinearLayout dataCardBpm300,
      @NonNull LinearLayout dataCardBpmA20, @NonNull TextView devicesTitle,
      @NonNull EditText etCurrentSet, @NonNull EditText etIccidInput,
      @NonNull EditText etModelSet, @NonNull EditText etPinInput, @NonNull EditText etTempSet,
      @NonNull EditText etVoltageSet, @NonNull LinearLayout iccidInputSection,
      @NonNull LinearLayout mainLayout, @NonNull Button modalCancel, @NonNull Button modalConfirm,
      @NonNull LinearLayout modalDialog, @NonNull TextView modalHint,
      @NonNull EditText modalInput, @NonNull View modalMask, @NonNull LinearLayout modalOverlay,
      @NonNull TextView modalTitle, @NonNull TextView tvAutoOffVal,
      @NonNull TextView tvAutoOnVal, @NonNull TextView tvBtFeature,
      @NonNull TextView tvCurrentLabel, @NonNull TextView tvCutoffVal,
      @NonNull TextView tvMotionValue, @NonNull TextView tvProximityToggle,
      @NonNull TextView tvProximityValue, @NonNull TextView tvRcFeature,
      @NonNull TextView tvRemoteValue, @NonNull LinearLayout voltageSettingsRow) {
    // Only the root is stored in a private field; every other argument is exposed through a public
    // final field of the same name.
    this.rootView = rootView;
    this.adminExtendSection = adminExtendSection;
    this.bpm15DataSection = bpm15DataSection;
    this.bpm15ExtendSection = bpm15ExtendSection;
    this.bpm15FeatureButtons = bpm15FeatureButtons;
    this.bpmCurrent = bpmCurrent;
    this.bpmCurrentDual = bpmCurrentDual;
    this.bpmCurrentSingle = bpmCurrentSingle;
    this.bpmCurrentTempContainer = bpmCurrentTempContainer;
    this.bpmInputVoltageContainer = bpmInputVoltageContainer;
    this.bpmOutputVoltageContainer = bpmOutputVoltageContainer;
    this.bpmPercent = bpmPercent;
    this.bpmState = bpmState;
    this.bpmSubState = bpmSubState;
    this.bpmSubStateBpm300 = bpmSubStateBpm300;
    this.bpmSubStateDual = bpmSubStateDual;
    this.bpmSubStateSingle = bpmSubStateSingle;
    this.bpmTemperature = bpmTemperature;
    this.bpmTemperatureBpm300 = bpmTemperatureBpm300;
    this.bpmTemperatureDual = bpmTemperatureDual;
    this.bpmTemperatureSingle = bpmTemperatureSingle;
    this.bpmVoltage = bpmVoltage;
    this.bpmVoltageBpm300 = bpmVoltageBpm300;
    this.bpmVoltageDual = bpmVoltageDual;
    this.bpmVoltageOut = bpmVoltageOut;
    this.bpmVoltageOutDual = bpmVoltageOutDual;
    this.bpmVoltageSingle = bpmVoltageSingle;
    this.bpmaFeatureButtons = bpmaFeatureButtons;
    this.btnAutoOffVoltage = btnAutoOffVoltage;
    this.btnAutoOnVoltage = btnAutoOnVoltage;
    this.btnBtFeature = btnBtFeature;
    this.btnConnectIccid = btnConnectIccid;
    this.btnConnectIccidText = btnConnectIccidText;
    this.btnCutoffTime = btnCutoffTime;
    this.btnMotionDetect = btnMotionDetect;
    this.btnOta = btnOta;
    this.btnProximityDetect = btnProximityDetect;
    this.btnProximityToggle = btnProximityToggle;
    this.btnRcFeature = btnRcFeature;
    this.btnRemoteService = btnRemoteService;
    this.btnRenameDevice = btnRenameDevice;
    this.btnSaveExtend = btnSaveExtend;
    this.btnSaveExtendBpm15 = btnSaveExtendBpm15;
    this.btnSearchDevice = btnSearchDevice;
    this.btnSwitchOff = btnSwitchOff;
    this.btnSwitchOn = btnSwitchOn;
    this.btnUnbindDevice = btnUnbindDevice;
    this.cbBle = cbBle;
    this.cbDcdc = cbDcdc;
    this.cbLed = cbLed;
    this.cbNear = cbNear;
    this.cbReadonlyBle = cbReadonlyBle;
    this.cbReadonlyMqtt = cbReadonlyMqtt;
    this.cbReadonlyNear = cbReadonlyNear;
    this.cbReadonlyPhy = cbReadonlyPhy;
    this.cbReadonlyRemoter = cbReadonlyRemoter;
    this.cbReadonlyUnknown4 = cbReadonlyUnknown4;
    this.cbReadonlyUnknown5 = cbReadonlyUnknown5;
    this.cbReadonlyVibrate = cbReadonlyVibrate;
    this.cbRemote = cbRemote;
    this.cbSetBle = cbSetBle;
    this.cbSetMqtt = cbSetMqtt;
    this.cbSetNear = cbSetNear;
    this.cbSetPhy = cbSetPhy;
    this.cbSetRemoter = cbSetRemoter;
    this.cbSetUnknown4 = cbSetUnknown4;
    this.cbSetUnknown5 = cbSetUnknown5;
    this.cbSetVibrate = cbSetVibrate;
    this.cbSleep = cbSleep;
    this.dataCardBpm15cA10 = dataCardBpm15cA10;
    this.dataCardBpm300 = dataCardBpm300;
    this.dataCardBpmA20 = dataCardBpmA20;
    this.devicesTitle = devicesTitle;
    this.etCurrentSet = etCurrentSet;
    this.etIccidInput = etIccidInput;
    this.etModelSet = etModelSet;
    this.etPinInput = etPinInput;
    this.etTempSet = etTempSet;
    this.etVoltageSet = etVoltageSet;
    this.iccidInputSection = iccidInputSection;
    this.mainLayout = mainLayout;
    this.modalCancel = modalCancel;
    this.modalConfirm = modalConfirm;
    this.modalDialog = modalDialog;
    this.modalHint = modalHint;
    this.modalInput = modalInput;
    this.modalMask = modalMask;
    this.modalOverlay = modalOverlay;
    this.modalTitle = modalTitle;
    this.tvAutoOffVal = tvAutoOffVal;
    this.tvAutoOnVal = tvAutoOnVal;
    this.tvBtFeature = tvBtFeature;
    this.tvCurrentLabel = tvCurrentLabel;
    this.tvCutoffVal = tvCutoffVal;
    this.tvMotionValue = tvMotionValue;
    this.tvProximityToggle = tvProximityToggle;
    this.tvProximityValue = tvProximityValue;
    this.tvRcFeature = tvRcFeature;
    this.tvRemoteValue = tvRemoteValue;
    this.voltageSettingsRow = voltageSettingsRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout instance on every call. It is the view to hand to
    // setContentView or to return from a view-creating callback, and it is the same object that
    // bind received.
    return rootView;
  }

  @NonNull
  public static ActivityBpmControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching. With no parent, LayoutInflater has nothing to
    // generate LayoutParams from, so the layout_ attributes on the layout's root element are not
    // applied until some later parent assigns params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBpmControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when the caller asked to attach.
    // LayoutInflater returns the parent instead of the new view when attaching, which would make
    // bind search the wrong tree and fail the FrameLayout cast; passing the parent still lets it
    // build matching LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_bpm_control, parent, false);
    // Attaching is done by hand after inflation. A caller that passes true must also pass a
    // non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated root is passed to bind, so any required ID absent from the layout
    // surfaces here as the exception thrown by bind.
    return bind(root);
  }

  @NonNull
  public static ActivityBpmControlBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its ID kept for the error message.
    int id;
    // Every lookup writes its ID to id before searching. When a search returns null, the break
    // leaves the block with id still holding the ID that failed, and control falls through to the
    // code after the block. The successful path returns from inside the block and never reaches
    // that code.
    missingId: {
      // Lookups run in the same order as the fields. When several views are absent, only the first
      // absent one in this order is reported, for example admin_extend_section before bpm_current.
      id = R.id.admin_extend_section;
      // findChildViewById is generic, so the result is cast to the declared type on assignment. A
      // view that exists under this ID but has a different class fails with a ClassCastException
      // here, not with the missing-view error.
      LinearLayout adminExtendSection = ViewBindings.findChildViewById(rootView, id);
      if (adminExtendSection == null) {
        break missingId;
      }

      id = R.id.bpm15_data_section;
      LinearLayout bpm15DataSection = ViewBindings.findChildViewById(rootView, id);
      if (bpm15DataSection == null) {
        break missingId;
      }

      id = R.id.bpm15_extend_section;
      LinearLayout bpm15ExtendSection = ViewBindings.findChildViewById(rootView, id);
      if (bpm15ExtendSection == null) {
        break missingId;
      }

      id = R.id.bpm15_feature_buttons;
      LinearLayout bpm15FeatureButtons = ViewBindings.findChildViewById(rootView, id);
      if (bpm15FeatureButtons == null) {
        break missingId;
      }

      id = R.id.bpm_current;
      TextView bpmCurrent = ViewBindings.findChildViewById(rootView, id);
      if (bpmCurrent == null) {
        break missingId;
      }

      id = R.id.bpm_current_dual;
      TextView bpmCurrentDual = ViewBindings.findChildViewById(rootView, id);
      if (bpmCurrentDual == null) {
        break missingId;
      }

      id = R.id.bpm_current_single;
      TextView bpmCurrentSingle = ViewBindings.findChildViewById(rootView, id);
      if (bpmCurrentSingle == null) {
        break missingId;
      }

      id = R.id.bpm_current_temp_container;
      LinearLayout bpmCurrentTempContainer = ViewBindings.findChildViewById(rootView, id);
      if (bpmCurrentTempContainer == null) {
        break missingId;
      }

      id = R.id.bpm_input_voltage_container;
      LinearLayout bpmInputVoltageContainer = ViewBindings.findChildViewById(rootView, id);
      if (bpmInputVoltageContainer == null) {
        break missingId;
      }

      id = R.id.bpm_output_voltage_container;
      LinearLayout bpmOutputVoltageContainer = ViewBindings.findChildViewById(rootView, id);
      if (bpmOutputVoltageContainer == null) {
        break missingId;
      }

      // Each step follows the same three-part pattern: record the ID, look it up, and break on
      // null. A new view is added by copying this pattern, adding the field, and adding the
      // argument to the constructor and to the return call in matching positions.
      id = R.id.bpm_percent;
      TextView bpmPercent = ViewBindings.findChildViewById(rootView, id);
      if (bpmPercent == null) {
        break missingId;
      }

      id = R.id.bpm_state;
      TextView bpmState = ViewBindings.findChildViewById(rootView, id);
      if (bpmState == null) {
        break missingId;
      }

      id = R.id.bpm_sub_state;
      TextView bpmSubState = ViewBindings.findChildViewById(rootView, id);
      if (bpmSubState == null) {
        break missingId;
      }

      id = R.id.bpm_sub_state_bpm300;
      TextView bpmSubStateBpm300 = ViewBindings.findChildViewById(rootView, id);
      if (bpmSubStateBpm300 == null) {
        break missingId;
      }

      id = R.id.bpm_sub_state_dual;
      TextView bpmSubStateDual = ViewBindings.findChildViewById(rootView, id);
      if (bpmSubStateDual == null) {
        break missingId;
      }

      id = R.id.bpm_sub_state_single;
      TextView bpmSubStateSingle = ViewBindings.findChildViewById(rootView, id);
      if (bpmSubStateSingle == null) {
        break missingId;
      }

      id = R.id.bpm_temperature;
      TextView bpmTemperature = ViewBindings.findChildViewById(rootView, id);
      if (bpmTemperature == null) {
        break missingId;
      }

      id = R.id.bpm_temperature_bpm300;
      TextView bpmTemperatureBpm300 = ViewBindings.findChildViewById(rootView, id);
      if (bpmTemperatureBpm300 == null) {
        break missingId;
      }

      id = R.id.bpm_temperature_dual;
      TextView bpmTemperatureDual = ViewBindings.findChildViewById(rootView, id);
      if (bpmTemperatureDual == null) {
        break missingId;
      }

      id = R.id.bpm_temperature_single;
      TextView bpmTemperatureSingle = ViewBindings.findChildViewById(rootView, id);
      if (bpmTemperatureSingle == null) {
        break missingId;
      }

      id = R.id.bpm_voltage;
      TextView bpmVoltage = ViewBindings.findChildViewById(rootView, id);
      if (bpmVoltage == null) {
        break missingId;
      }

      id = R.id.bpm_voltage_bpm300;
      TextView bpmVoltageBpm300 = ViewBindings.findChildViewById(rootView, id);
      if (bpmVoltageBpm300 == null) {
        break missingId;
      }

      id = R.id.bpm_voltage_dual;
      TextView bpmVoltageDual = ViewBindings.findChildViewById(rootView, id);
      if (bpmVoltageDual == null) {
        break missingId;
      }

      id = R.id.bpm_voltage_out;
      TextView bpmVoltageOut = ViewBindings.findChildViewById(rootView, id);
      if (bpmVoltageOut == null) {
        break missingId;
      }

      id = R.id.bpm_voltage_out_dual;
      TextView bpmVoltageOutDual = ViewBindings.findChildViewById(rootView, id);
      if (bpmVoltageOutDual == null) {
        break missingId;
      }

      id = R.id.bpm_voltage_single;
      TextView bpmVoltageSingle = ViewBindings.findChildViewById(rootView, id);
      if (bpmVoltageSingle == null) {
        break missingId;
      }

      id = R.id.bpma_feature_buttons;
      LinearLayout bpmaFeatureButtons = ViewBindings.findChildViewById(rootView, id);
      if (bpmaFeatureButtons == null) {
        break missingId;
      }

      id = R.id.btn_auto_off_voltage;
      LinearLayout btnAutoOffVoltage = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoOffVoltage == null) {
        break missingId;
      }

      id = R.id.btn_auto_on_voltage;
      LinearLayout btnAutoOnVoltage = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoOnVoltage == null) {
        break missingId;
      }

      id = R.id.btn_bt_feature;
      LinearLayout btnBtFeature = ViewBindings.findChildViewById(rootView, id);
      if (btnBtFeature == null) {
        break missingId;
      }

      id = R.id.btn_connect_iccid;
      LinearLayout btnConnectIccid = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectIccid == null) {
        break missingId;
      }

      // The text view that belongs to btn_connect_iccid is looked up from the root like every
      // other view, not from inside btnConnectIccid, so it is found even if it sits elsewhere in
      // the tree.
      id = R.id.btn_connect_iccid_text;
      TextView btnConnectIccidText = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectIccidText == null) {
        break missingId;
      }

      id = R.id.btn_cutoff_time;
      LinearLayout btnCutoffTime = ViewBindings.findChildViewById(rootView, id);
      if (btnCutoffTime == null) {
        break missingId;
      }

      id = R.id.btn_motion_detect;
      LinearLayout btnMotionDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnMotionDetect == null) {
        break missingId;
      }

      id = R.id.btn_ota;
      LinearLayout btnOta = ViewBindings.findChildViewById(rootView, id);
      if (btnOta == null) {
        break missingId;
      }

      id = R.id.btn_proximity_detect;
      LinearLayout btnProximityDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnProximityDetect == null) {
        break missingId;
      }

      id = R.id.btn_proximity_toggle;
      LinearLayout btnProximityToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnProximityToggle == null) {
        break missingId;
      }

      id = R.id.btn_rc_feature;
      LinearLayout btnRcFeature = ViewBindings.findChildViewById(rootView, id);
      if (btnRcFeature == null) {
        break missingId;
      }

      id = R.id.btn_remote_service;
      LinearLayout btnRemoteService = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoteService == null) {
        break missingId;
      }

      id = R.id.btn_rename_device;
      LinearLayout btnRenameDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnRenameDevice == null) {
        break missingId;
      }

      id = R.id.btn_save_extend;
      LinearLayout btnSaveExtend = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveExtend == null) {
        break missingId;
      }

      // This lookup is checked as a Button, unlike the LinearLayout buttons around it, so the view
      // under btn_save_extend_bpm15 must be a Button or one of its subclasses.
      id = R.id.btn_save_extend_bpm15;
      Button btnSaveExtendBpm15 = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveExtendBpm15 == null) {
        break missingId;
      }

      id = R.id.btn_search_device;
      LinearLayout btnSearchDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchDevice == null) {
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

      id = R.id.btn_unbind_device;
      LinearLayout btnUnbindDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbindDevice == null) {
        break missingId;
      }

      id = R.id.cb_ble;
      CheckBox cbBle = ViewBindings.findChildViewById(rootView, id);
      if (cbBle == null) {
        break missingId;
      }

      id = R.id.cb_dcdc;
      CheckBox cbDcdc = ViewBindings.findChildViewById(rootView, id);
      if (cbDcdc == null) {
        break missingId;
      }

      id = R.id.cb_led;
      CheckBox cbLed = ViewBindings.findChildViewById(rootView, id);
      if (cbLed == null) {
        break missingId;
      }

      id = R.id.cb_near;
      CheckBox cbNear = ViewBindings.findChildViewById(rootView, id);
      if (cbNear == null) {
        break missingId;
      }

      // The readonly checkboxes are looked up one after another before the set checkboxes. An
      // absent cb_readonly_* view is therefore reported ahead of any absent cb_set_* view.
      id = R.id.cb_readonly_ble;
      CheckBox cbReadonlyBle = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyBle == null) {
        break missingId;
      }

      id = R.id.cb_readonly_mqtt;
      CheckBox cbReadonlyMqtt = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyMqtt == null) {
        break missingId;
      }

      id = R.id.cb_readonly_near;
      CheckBox cbReadonlyNear = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyNear == null) {
        break missingId;
      }

      id = R.id.cb_readonly_phy;
      CheckBox cbReadonlyPhy = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyPhy == null) {
        break missingId;
      }

      id = R.id.cb_readonly_remoter;
      CheckBox cbReadonlyRemoter = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyRemoter == null) {
        break missingId;
      }

      id = R.id.cb_readonly_unknown4;
      CheckBox cbReadonlyUnknown4 = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyUnknown4 == null) {
        break missingId;
      }

      id = R.id.cb_readonly_unknown5;
      CheckBox cbReadonlyUnknown5 = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyUnknown5 == null) {
        break missingId;
      }

      id = R.id.cb_readonly_vibrate;
      CheckBox cbReadonlyVibrate = ViewBindings.findChildViewById(rootView, id);
      if (cbReadonlyVibrate == null) {
        break missingId;
      }

      id = R.id.cb_remote;
      CheckBox cbRemote = ViewBindings.findChildViewById(rootView, id);
      if (cbRemote == null) {
        break missingId;
      }

      id = R.id.cb_set_ble;
      CheckBox cbSetBle = ViewBindings.findChildViewById(rootView, id);
      if (cbSetBle == null) {
        break missingId;
      }

      id = R.id.cb_set_mqtt;
      CheckBox cbSetMqtt = ViewBindings.findChildViewById(rootView, id);
      if (cbSetMqtt == null) {
        break missingId;
      }

      id = R.id.cb_set_near;
      CheckBox cbSetNear = ViewBindings.findChildViewById(rootView, id);
      if (cbSetNear == null) {
        break missingId;
      }

      id = R.id.cb_set_phy;
      CheckBox cbSetPhy = ViewBindings.findChildViewById(rootView, id);
      if (cbSetPhy == null) {
        break missingId;
      }

      id = R.id.cb_set_remoter;
      CheckBox cbSetRemoter = ViewBindings.findChildViewById(rootView, id);
      if (cbSetRemoter == null) {
        break missingId;
      }

      id = R.id.cb_set_unknown4;
      CheckBox cbSetUnknown4 = ViewBindings.findChildViewById(rootView, id);
      if (cbSetUnknown4 == null) {
        break missingId;
      }

      id = R.id.cb_set_unknown5;
      CheckBox cbSetUnknown5 = ViewBindings.findChildViewById(rootView, id);
      if (cbSetUnknown5 == null) {
        break missingId;
      }

      id = R.id.cb_set_vibrate;
      CheckBox cbSetVibrate = ViewBindings.findChildViewById(rootView, id);
      if (cbSetVibrate == null) {
        break missingId;
      }

      id = R.id.cb_sleep;
      CheckBox cbSleep = ViewBindings.findChildViewById(rootView, id);
      if (cbSleep == null) {
        break missingId;
      }

      // The data-card IDs use their own spellings, data_card_bpm15c_a10, data_card_bpm_300 and
      // data_card_bpm_a20, which differ from the field names in underscores and case; renaming a
      // field does not change which ID is searched.
      id = R.id.data_card_bpm15c_a10;
      LinearLayout dataCardBpm15cA10 = ViewBindings.findChildViewById(rootView, id);
      if (dataCardBpm15cA10 == null) {
        break missingId;
      }

      id = R.id.data_card_bpm_300;
      LinearLayout dataCardBpm300 = ViewBindings.findChildViewById(rootView, id);
      if (dataCardBpm300 == null) {
        break missingId;
      }

      id = R.id.data_card_bpm_a20;
      LinearLayout dataCardBpmA20 = ViewBindings.findChildViewById(rootView, id);
      if (dataCardBpmA20 == null) {
        break missingId;
      }

      id = R.id.devices_title;
      TextView devicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (devicesTitle == null) {
        break missingId;
      }

      id = R.id.et_current_set;
      EditText etCurrentSet = ViewBindings.findChildViewById(rootView, id);
      if (etCurrentSet == null) {
        break missingId;
      }

      id = R.id.et_iccid_input;
      EditText etIccidInput = ViewBindings.findChildViewById(rootView, id);
      if (etIccidInput == null) {
        break missingId;
      }

      id = R.id.et_model_set;
      EditText etModelSet = ViewBindings.findChildViewById(rootView, id);
      if (etModelSet == null) {
        break missingId;
      }

      id = R.id.et_pin_input;
      EditText etPinInput = ViewBindings.findChildViewById(rootView, id);
      if (etPinInput == null) {
        break missingId;
      }

      id = R.id.et_temp_set;
      EditText etTempSet = ViewBindings.findChildViewById(rootView, id);
      if (etTempSet == null) {
        break missingId;
      }

      id = R.id.et_voltage_set;
      EditText etVoltageSet = ViewBindings.findChildViewById(rootView, id);
      if (etVoltageSet == null) {
        break missingId;
      }

      id = R.id.iccid_input_section;
      LinearLayout iccidInputSection = ViewBindings.findChildViewById(rootView, id);
      if (iccidInputSection == null) {
        break missingId;
      }

      // main_layout is required like every other ID; if it were the root element itself rather
      // than a descendant of it, the search from the root would not return it.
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

      // modal_mask is accepted as any View subclass, so it never fails the type check that applies
      // to the more specific lookups.
      id = R.id.modal_mask;
      View modalMask = ViewBindings.findChildViewById(rootView, id);
      if (modalMask == null) {
        break missingId;
      }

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

      id = R.id.tv_auto_off_val;
      TextView tvAutoOffVal = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoOffVal == null) {
        break missingId;
      }

      id = R.id.tv_auto_on_val;
      TextView tvAutoOnVal = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoOnVal == null) {
        break missingId;
      }

      id = R.id.tv_bt_feature;
      TextView tvBtFeature = ViewBindings.findChildViewById(rootView, id);
      if (tvBtFeature == null) {
        break missingId;
      }

      id = R.id.tv_current_label;
      TextView tvCurrentLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentLabel == null) {
        break missingId;
      }

      id = R.id.tv_cutoff_val;
      TextView tvCutoffVal = ViewBindings.findChildViewById(rootView, id);
      if (tvCutoffVal == null) {
        break missingId;
      }

      id = R.id.tv_motion_value;
      TextView tvMotionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvMotionValue == null) {
        break missingId;
      }

      id = R.id.tv_proximity_toggle;
      TextView tvProximityToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityToggle == null) {
        break missingId;
      }

      id = R.id.tv_proximity_value;
      TextView tvProximityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityValue == null) {
        break missingId;
      }

      id = R.id.tv_rc_feature;
      TextView tvRcFeature = ViewBindings.findChildViewById(rootView, id);
      if (tvRcFeature == null) {
        break missingId;
      }

      id = R.id.tv_remote_value;
      TextView tvRemoteValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRemoteValue == null) {
        break missingId;
      }

      // voltage_settings_row is the last required ID. If this check passes, every earlier check
      // has passed as well, and control goes on to the return.
      id = R.id.voltage_settings_row;
      LinearLayout voltageSettingsRow = ViewBindings.findChildViewById(rootView, id);
      if (voltageSettingsRow == null) {
        break missingId;
      }

      // The cast to FrameLayout only happens once all lookups have succeeded. A root of another
      // type therefore first has all its IDs checked and is only rejected here, with a
      // ClassCastException rather than the missing-view error.
      return new ActivityBpmControlBinding((FrameLayout) rootView, adminExtendSection,
          bpm15DataSection, bpm15ExtendSection, bpm15FeatureButtons, bpmCurrent, bpmCurrentDual,
          bpmCurrentSingle, bpmCurrentTempContainer, bpmInputVoltageContainer,
          bpmOutputVoltageContainer, bpmPercent, bpmState, bpmSubState, bpmSubStateBpm300,
          bpmSubStateDual, bpmSubStateSingle, bpmTemperature, bpmTemperatureBpm300,
          bpmTemperatureDual, bpmTemperatureSingle, bpmVoltage, bpmVoltageBpm300, bpmVoltageDual,
          bpmVoltageOut, bpmVoltageOutDual, bpmVoltageSingle, bpmaFeatureButtons, btnAutoOffVoltage,
          btnAutoOnVoltage, btnBtFeature, btnConnectIccid, btnConnectIccidText, btnCutoffTime,
          btnMotionDetect, btnOta, btnProximityDetect, btnProximityToggle, btnRcFeature,
          btnRemoteService, btnRenameDevice, btnSaveExtend, btnSaveExtendBpm15, btnSearchDevice,
          btnSwitchOff, btnSwitchOn, btnUnbindDevice, cbBle, cbDcdc, cbLed, cbNear,
          cbReadonlyBle, cbReadonlyMqtt, cbReadonlyNear, cbReadonlyPhy, cbReadonlyRemoter,
          cbReadonlyUnknown4, cbReadonlyUnknown5, cbReadonlyVibrate, cbRemote, cbSetBle, cbSetMqtt,
          cbSetNear, cbSetPhy, cbSetRemoter, cbSetUnknown4, cbSetUnknown5, cbSetVibrate,
          cbSleep, dataCardBpm15cA10, dataCardBpm300, dataCardBpmA20, devicesTitle, etCurrentSet,
          etIccidInput, etModelSet, etPinInput, etTempSet, etVoltageSet, iccidInputSection,
          mainLayout, modalCancel, modalConfirm, modalDialog, modalHint, modalInput, modalMask,
          modalOverlay, modalTitle, tvAutoOffVal, tvAutoOnVal, tvBtFeature, tvCurrentLabel,
          tvCutoffVal, tvMotionValue, tvProximityToggle, tvProximityValue, tvRcFeature,
          tvRemoteValue, voltageSettingsRow);
    }
    // Reached only through a break, so id is the ID of the first view not found. getResourceName
    // turns the int into a name of the form package:id/entry name, and it throws
    // Resources.NotFoundException if the int matches no resource.
    String missingId = rootView.getResources().getResourceName(id);
    // If tv_cutoff_val were absent, the message would read "Missing required view with ID: "
    // followed by that view's full resource name ending in id/tv_cutoff_val. Callers that want to
    // catch this failure must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
