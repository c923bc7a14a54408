/*
 * Binds the item_playlist layout, rooted in a LinearLayout, to five final fields: one plain View
 * and four TextViews. inflate builds the layout and passes its root to bind. bind finds every view
 * by id and returns a complete binding, or throws for the first absent view.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ItemPlaylistBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout, the same object that bind was given.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so bind accepts a view of any class under the id active_dot.
   */
  @NonNull
  public final View activeDot;

  /**
   * Declared as TextView, so the element with id btn_delete must be a TextView or a subclass, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView playlistExpiry;

  @NonNull
  public final TextView subtitle;

  private ItemPlaylistBinding(@NonNull LinearLayout rootView, @NonNull View activeDot,
      @NonNull TextView btnDelete, @NonNull TextView name, @NonNull TextView playlistExpiry,
      @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.activeDot = activeDot;
    this.btnDelete = btnDelete;
    this.name = name;
    this.playlistExpiry = playlistExpiry;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so parent-dependent layout attributes on the root are dropped and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater, so it returns the layout root; parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.item_playlist, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaylistBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // Lookups run in field order and stop at the first absent view, so if name and subtitle are
    // both absent, name is reported.
    missingId: {
      id = R.id.active_dot;
      View activeDot = ViewBindings.findChildViewById(rootView, id);
      if (activeDot == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.playlist_expiry;
      TextView playlistExpiry = ViewBindings.findChildViewById(rootView, id);
      if (playlistExpiry == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast runs only once all five lookups have succeeded.
      return new ItemPlaylistBinding((LinearLayout) rootView, activeDot, btnDelete, name,
          playlistExpiry, subtitle);
    }
    // For example, if subtitle is absent, the resource name ends in id/subtitle and follows the
    // fixed message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked throw means a caller never gets a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
