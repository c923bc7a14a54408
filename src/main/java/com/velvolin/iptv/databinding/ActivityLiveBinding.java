/*
 * Gives typed, final references to the views of the activity_live layout that the code reads:
 * the category list rv_categories, the channel list rv_channels, which loadChannelsAndShow
 * scrolls, and the empty-list message. inflate creates
 * the layout from its resource and hands the root to bind. bind finds every view by id and builds
 * the binding through the private constructor, or throws naming the first absent view. getRoot
 * returns the same View object that bind received, whatever its layout class.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivityLiveBinding implements ViewBinding {
  /**
   * Private; reached through getRoot. Typed as View, so the layout's root may be any view class.
   */
  @NonNull
  private final View rootView;

  /**
   * Typed as RecyclerView, so bind throws ClassCastException if the element with id rv_channels
   * is some other view type.
   */
  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvChannels;

  /** Shown in place of the channel list when the chosen category has no channels. */
  @NonNull
  public final TextView empty;

  private ActivityLiveBinding(@NonNull View rootView, @NonNull RecyclerView rvCategories,
      @NonNull RecyclerView rvChannels, @NonNull TextView empty) {
    this.rootView = rootView;
    this.rvCategories = rvCategories;
    this.rvChannels = rvChannels;
    this.empty = empty;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's parent-dependent layout attributes are dropped and the result
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so the inflater returns the layout's own root instead of
    // the parent; parent is used only to build LayoutParams.
    View root = inflater.inflate(R.layout.activity_live, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    missingId: {
      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rv_channels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      return new ActivityLiveBinding(rootView, rvCategories, rvChannels, empty);
    }
    // For example, with rv_channels absent the message ends in id/rv_channels.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
