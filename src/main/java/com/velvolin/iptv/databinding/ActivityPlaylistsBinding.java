/*
 * Gives typed, final references to the views of the activity_playlists layout, so callers skip
 * their own id lookups. inflate creates the layout from its resource and hands the root to bind.
 * bind finds every view by id and builds the binding through the private constructor, or throws
 * naming the first absent view. getRoot returns the same ConstraintLayout object that bind
 * received.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivityPlaylistsBinding implements ViewBinding {
  /**
   * Private; reached through getRoot, which returns it as a ConstraintLayout rather than a plain
   * View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final AppCompatButton btnHome;

  @NonNull
  public final AppCompatButton btnPair;

  @NonNull
  public final TextView empty;

  /**
   * A LinearLayout container; bind only checks that it exists under the root, not which children
   * it holds.
   */
  @NonNull
  public final LinearLayout playlistActions;

  /**
   * Typed as RecyclerView, so bind throws ClassCastException if the element with id rv is some
   * other view type.
   */
  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView title;

  private ActivityPlaylistsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull AppCompatButton btnHome, @NonNull AppCompatButton btnPair, @NonNull TextView empty,
      @NonNull LinearLayout playlistActions, @NonNull RecyclerView rv, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnHome = btnHome;
    this.btnPair = btnPair;
    this.empty = empty;
    this.playlistActions = playlistActions;
    this.rv = rv;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's parent-dependent layout attributes are dropped and the result
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so the inflater returns the layout's own root instead of
    // the parent; parent is used only to build LayoutParams.
    View root = inflater.inflate(R.layout.activity_playlists, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistsBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // The checks run in field order, so if both empty and rv are absent, the exception names
    // empty.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_home;
      AppCompatButton btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btn_pair;
      AppCompatButton btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.playlist_actions;
      LinearLayout playlistActions = ViewBindings.findChildViewById(rootView, id);
      if (playlistActions == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout and runs only once every lookup has
      // succeeded.
      return new ActivityPlaylistsBinding((ConstraintLayout) rootView, btnBack, btnHome, btnPair,
          empty, playlistActions, rv, title);
    }
    // If title is absent, for example, the resource name ends in id/title, and the message is the
    // fixed prefix followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
