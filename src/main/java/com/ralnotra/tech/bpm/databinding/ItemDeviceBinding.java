/*
 * Wraps a device list row layout in typed references to its root LinearLayout and four TextViews.
 * The inflate overloads always inflate without attaching, optionally add the root to the parent
 * themselves, then pass it to bind. bind looks up each child by id and throws naming the first id
 * it cannot find, so a binding exists only when all four views are present.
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

/**
 * 设备列表项的视图绑定
 */
public final class ItemDeviceBinding implements ViewBinding {

  /**
   * Root of the row layout, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final TextView deviceModel;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceRssi;

  @NonNull
  public final TextView deviceStatus;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceModel,
      @NonNull TextView deviceName, @NonNull TextView deviceRssi, @NonNull TextView deviceStatus) {
    this.rootView = rootView;
    this.deviceModel = deviceModel;
    this.deviceName = deviceName;
    this.deviceRssi = deviceRssi;
    this.deviceStatus = deviceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has no container to build layout params for the root, so its
    // XML layout attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while inflating with false still applies the root's layout params, and
    // the root, not the parent, is returned; attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      id = R.id.device_model;
      TextView deviceModel = ViewBindings.findChildViewById(rootView, id);
      if (deviceModel == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.device_rssi;
      TextView deviceRssi = ViewBindings.findChildViewById(rootView, id);
      if (deviceRssi == null) {
        break missingId;
      }

      id = R.id.device_status;
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, otherwise a ClassCastException
      // is thrown.
      return new ItemDeviceBinding((LinearLayout) rootView, deviceModel, deviceName, deviceRssi,
          deviceStatus);
    }
    // The id left by the block is the first missing one, turned into its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
