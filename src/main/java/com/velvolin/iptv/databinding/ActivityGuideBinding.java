/*
 * Gives a typed reference to the root of the activity_guide layout. The layout declares no child
 * view with an id, so the binding holds only the root: inflate creates the layout and hands its
 * root to bind, and getRoot returns that FrameLayout. Whatever draws the guide works inside this
 * root.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velvolin.iptv.R;

public final class ActivityGuideBinding implements ViewBinding {
  /**
   * The only view this binding holds; getRoot returns it typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  private ActivityGuideBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so parent-dependent layout attributes on the root are discarded and it
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root rather than the parent; parent, if
    // given, supplies LayoutParams only.
    View root = inflater.inflate(R.layout.activity_guide, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuideBinding bind(@NonNull View rootView) {
    // With no child ids to look up, bind only checks the root itself and casts it, so a root of
    // another type throws ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ActivityGuideBinding((FrameLayout) rootView);
  }
}
