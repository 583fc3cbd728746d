/*
 * Wraps the activity_splash layout in a typed holder rooted at a FrameLayout, exposing an image
 * view, two text views and a linear progress indicator found inside it. Both inflate overloads end
 * in bind. bind checks the four ids in order and throws naming the first missing one, so a
 * returned holder has all four fields set.
 */
package com.hrms.payroll.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.hrms.payroll.mobile.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final TextView splashName;

  @NonNull
  public final LinearProgressIndicator splashProgress;

  @NonNull
  public final TextView splashTagline;

  /**
   * Called only from bind, once all four lookups have returned non-null views.
   */
  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView splashLogo,
      @NonNull TextView splashName, @NonNull LinearProgressIndicator splashProgress,
      @NonNull TextView splashTagline) {
    this.rootView = rootView;
    this.splashLogo = splashLogo;
    this.splashName = splashName;
    this.splashProgress = splashProgress;
    this.splashTagline = splashTagline;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the splash root itself, which bind casts to
    // FrameLayout; returning parent would break that cast.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // If splashLogo is missing, id stays at R.id.splashLogo, none of the other three ids is
    // searched, and the message names splashLogo.
    missingId: {
      id = R.id.splashLogo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.splashName;
      TextView splashName = ViewBindings.findChildViewById(rootView, id);
      if (splashName == null) {
        break missingId;
      }

      id = R.id.splashProgress;
      LinearProgressIndicator splashProgress = ViewBindings.findChildViewById(rootView, id);
      if (splashProgress == null) {
        break missingId;
      }

      id = R.id.splashTagline;
      TextView splashTagline = ViewBindings.findChildViewById(rootView, id);
      if (splashTagline == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; another root type throws
      // ClassCastException.
      return new ActivitySplashBinding((FrameLayout) rootView, splashLogo, splashName,
          splashProgress, splashTagline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
