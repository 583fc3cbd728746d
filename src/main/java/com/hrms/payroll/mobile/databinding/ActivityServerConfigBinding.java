/*
 * Wraps the activity_server_config layout in a typed holder that is rooted at a ConstraintLayout
 * and has five public fields for views inside it. The inflate overloads build the tree and hand
 * its root to bind. bind checks the five ids in alphabetical order and throws with the resource
 * name of the first one that is absent, so every field of a returned holder is non-null.
 */
package com.hrms.payroll.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hrms.payroll.mobile.R;

public final class ActivityServerConfigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextInputEditText urlInput;

  @NonNull
  public final TextInputLayout urlInputLayout;

  /**
   * Reached only from bind, after all five lookups have succeeded.
   */
  private ActivityServerConfigBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton connectButton, @NonNull TextView helpText,
      @NonNull TextView titleText, @NonNull TextInputEditText urlInput,
      @NonNull TextInputLayout urlInputLayout) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.helpText = helpText;
    this.titleText = titleText;
    this.urlInput = urlInput;
    this.urlInputLayout = urlInputLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false even when attachToParent is true, because inflate would otherwise return
    // parent rather than the layout root that bind casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_server_config, parent, false);
    // parent must be non-null whenever this branch runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerConfigBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // If connectButton is found but helpText is not, id is left at R.id.helpText, the remaining
    // three ids are never searched, and the exception names helpText.
    missingId: {
      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.helpText;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.urlInput;
      TextInputEditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.urlInputLayout;
      TextInputLayout urlInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlInputLayout == null) {
        break missingId;
      }

      return new ActivityServerConfigBinding((ConstraintLayout) rootView, connectButton, helpText,
          titleText, urlInput, urlInputLayout);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
