/*
 * Binds the item_episode layout, whose root is a LinearLayout, to five typed fields for episode
 * text, progress and a watched image. inflate creates the layout and passes its root to bind. bind
 * finds each child by id and either constructs the binding or throws, naming the first absent
 * view. The fields are final, so a binding always refers to the same views.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ItemEpisodeBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, the same object that bind received.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epMeta;

  @NonNull
  public final TextView epNumber;

  /**
   * A ProgressBar that bind only locates; bind does not set its progress or maximum.
   */
  @NonNull
  public final ProgressBar epProgress;

  @NonNull
  public final TextView epTitle;

  @NonNull
  public final ImageView epWatched;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull TextView epMeta,
      @NonNull TextView epNumber, @NonNull ProgressBar epProgress, @NonNull TextView epTitle,
      @NonNull ImageView epWatched) {
    this.rootView = rootView;
    this.epMeta = epMeta;
    this.epNumber = epNumber;
    this.epProgress = epProgress;
    this.epTitle = epTitle;
    this.epWatched = epWatched;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so parent-dependent layout attributes on the root are discarded and it
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root rather than the parent; parent,
    // if given, supplies LayoutParams only.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // The block exits at the first absent view in field order; if ep_number and ep_title are both
    // absent, the message names ep_number.
    missingId: {
      id = R.id.ep_meta;
      TextView epMeta = ViewBindings.findChildViewById(rootView, id);
      if (epMeta == null) {
        break missingId;
      }

      id = R.id.ep_number;
      TextView epNumber = ViewBindings.findChildViewById(rootView, id);
      if (epNumber == null) {
        break missingId;
      }

      id = R.id.ep_progress;
      ProgressBar epProgress = ViewBindings.findChildViewById(rootView, id);
      if (epProgress == null) {
        break missingId;
      }

      id = R.id.ep_title;
      TextView epTitle = ViewBindings.findChildViewById(rootView, id);
      if (epTitle == null) {
        break missingId;
      }

      id = R.id.ep_watched;
      ImageView epWatched = ViewBindings.findChildViewById(rootView, id);
      if (epWatched == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout and runs only after all five lookups
      // succeed.
      return new ItemEpisodeBinding((LinearLayout) rootView, epMeta, epNumber, epProgress, epTitle,
          epWatched);
    }
    // The resource name has the package:type/entry form, so an absent watched image yields a
    // message ending in id/ep_watched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
