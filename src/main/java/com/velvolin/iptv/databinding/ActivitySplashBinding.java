/*
 * Gives typed, final references to the views of the activity_splash layout: the logo, the brand
 * loader, the status line and the device info line. inflate creates the layout and hands its root
 * to bind, which finds every view by id and builds the binding, or throws naming the first absent
 * view. getRoot returns the FrameLayout root.
 */
package com.velvolin.iptv.databinding;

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

import com.velvolin.iptv.R;
import com.velvolin.iptv.ui.BrandLoadingView;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a FrameLayout, the same object that bind was given.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The id is deviceInfo as written, not snake case, so the field keeps the same name.
   */
  @NonNull
  public final TextView deviceInfo;

  /**
   * A BrandLoadingView from this app, so callers can pass it status text with setStatus.
   */
  @NonNull
  public final BrandLoadingView loader;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView status;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull TextView deviceInfo,
      @NonNull BrandLoadingView loader, @NonNull ImageView logo, @NonNull TextView status) {
    this.rootView = rootView;
    this.deviceInfo = deviceInfo;
    this.loader = loader;
    this.logo = logo;
    this.status = status;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so parent-dependent layout attributes on the root are discarded and it
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root rather than the parent; parent, if
    // given, supplies LayoutParams only.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // The block exits at the first absent view in field order; if loader and status are both
    // absent, the message names loader.
    missingId: {
      id = R.id.deviceInfo;
      TextView deviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfo == null) {
        break missingId;
      }

      id = R.id.loader;
      BrandLoadingView loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout and runs only after all four lookups
      // succeed.
      return new ActivitySplashBinding((FrameLayout) rootView, deviceInfo, loader, logo, status);
    }
    // The resource name has the package:type/entry form, so an absent status line yields a message
    // ending in id/status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
