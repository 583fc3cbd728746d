/*
 * Wraps the activity_settings layout in a typed holder rooted at a LinearLayout. It has fifteen
 * public fields: seven row containers, five text views, a toolbar, a button and a switch. The
 * inflate overloads create the tree and pass its root to bind, which resolves all fifteen ids in
 * declaration order. bind either constructs the holder or throws naming the first id that is
 * absent, so no field of a returned instance is null.
 */
package com.hrms.payroll.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.hrms.payroll.mobile.R;

/**
 * Fields are final and assigned once, so the holder stays bound to the tree given to bind, and a
 * freshly inflated layout needs a new holder from inflate or bind.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView batteryValue;

  @NonNull
  public final TextView dndValue;

  @NonNull
  public final LinearLayout rowBattery;

  @NonNull
  public final LinearLayout rowDnd;

  @NonNull
  public final LinearLayout rowServer;

  @NonNull
  public final LinearLayout rowSound;

  @NonNull
  public final LinearLayout rowSystem;

  @NonNull
  public final LinearLayout rowUpdate;

  @NonNull
  public final LinearLayout rowVibrate;

  @NonNull
  public final TextView serverValue;

  @NonNull
  public final Toolbar settingsToolbar;

  @NonNull
  public final TextView soundValue;

  @NonNull
  public final MaterialButton testButton;

  @NonNull
  public final TextView updateValue;

  @NonNull
  public final SwitchMaterial vibrateSwitch;

  /**
   * Arguments must come in the same order as the fields. Seven are LinearLayouts and five are
   * TextViews, so swapping two of the same type would still compile but point those fields at the
   * wrong views.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView batteryValue,
      @NonNull TextView dndValue, @NonNull LinearLayout rowBattery,
      @NonNull LinearLayout rowDnd, @NonNull LinearLayout rowServer,
      @NonNull LinearLayout rowSound, @NonNull LinearLayout rowSystem,
      @NonNull LinearLayout rowUpdate, @NonNull LinearLayout rowVibrate,
      @NonNull TextView serverValue, @NonNull Toolbar settingsToolbar,
      @NonNull TextView soundValue, @NonNull MaterialButton testButton,
      @NonNull TextView updateValue, @NonNull SwitchMaterial vibrateSwitch) {
    this.rootView = rootView;
    this.batteryValue = batteryValue;
    this.dndValue = dndValue;
    this.rowBattery = rowBattery;
    this.rowDnd = rowDnd;
    this.rowServer = rowServer;
    this.rowSound = rowSound;
    this.rowSystem = rowSystem;
    this.rowUpdate = rowUpdate;
    this.rowVibrate = rowVibrate;
    this.serverValue = serverValue;
    this.settingsToolbar = settingsToolbar;
    this.soundValue = soundValue;
    this.testButton = testButton;
    this.updateValue = updateValue;
    this.vibrateSwitch = vibrateSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root comes back detached, and the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so that inflate returns the layout root rather than parent. Attachment,
    // when it is requested, happens separately below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break skips every later lookup. For example, if rowDnd and vibrateSwitch were both
    // missing, id stays at R.id.rowDnd and only that id is named.
    missingId: {
      id = R.id.batteryValue;
      TextView batteryValue = ViewBindings.findChildViewById(rootView, id);
      if (batteryValue == null) {
        break missingId;
      }

      id = R.id.dndValue;
      TextView dndValue = ViewBindings.findChildViewById(rootView, id);
      if (dndValue == null) {
        break missingId;
      }

      id = R.id.rowBattery;
      LinearLayout rowBattery = ViewBindings.findChildViewById(rootView, id);
      if (rowBattery == null) {
        break missingId;
      }

      id = R.id.rowDnd;
      LinearLayout rowDnd = ViewBindings.findChildViewById(rootView, id);
      if (rowDnd == null) {
        break missingId;
      }

      id = R.id.rowServer;
      LinearLayout rowServer = ViewBindings.findChildViewById(rootView, id);
      if (rowServer == null) {
        break missingId;
      }

      id = R.id.rowSound;
      LinearLayout rowSound = ViewBindings.findChildViewById(rootView, id);
      if (rowSound == null) {
        break missingId;
      }

      id = R.id.rowSystem;
      LinearLayout rowSystem = ViewBindings.findChildViewById(rootView, id);
      if (rowSystem == null) {
        break missingId;
      }

      id = R.id.rowUpdate;
      LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdate == null) {
        break missingId;
      }

      id = R.id.rowVibrate;
      LinearLayout rowVibrate = ViewBindings.findChildViewById(rootView, id);
      if (rowVibrate == null) {
        break missingId;
      }

      id = R.id.serverValue;
      TextView serverValue = ViewBindings.findChildViewById(rootView, id);
      if (serverValue == null) {
        break missingId;
      }

      id = R.id.settingsToolbar;
      // The view under this id is cast to the AndroidX Toolbar. A platform android.widget.Toolbar
      // there would throw ClassCastException instead of being reported as missing.
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      id = R.id.soundValue;
      TextView soundValue = ViewBindings.findChildViewById(rootView, id);
      if (soundValue == null) {
        break missingId;
      }

      id = R.id.testButton;
      MaterialButton testButton = ViewBindings.findChildViewById(rootView, id);
      if (testButton == null) {
        break missingId;
      }

      id = R.id.updateValue;
      TextView updateValue = ViewBindings.findChildViewById(rootView, id);
      if (updateValue == null) {
        break missingId;
      }

      id = R.id.vibrateSwitch;
      SwitchMaterial vibrateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vibrateSwitch == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, batteryValue, dndValue,
          rowBattery, rowDnd, rowServer, rowSound, rowSystem, rowUpdate, rowVibrate, serverValue,
          settingsToolbar, soundValue, testButton, updateValue, vibrateSwitch);
    }
    // Reached only by a break, so id is the first view that was not found, turned into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
