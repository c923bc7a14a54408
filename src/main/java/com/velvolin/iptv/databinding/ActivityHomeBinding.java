/*
 * Gives typed, final references to the views shared by every home layout: activity_home and each
 * style variant (activity_home_appletv, _backdrop, _cluster, _hero, _list, _showcase, _smarters,
 * _televizo, _tvguide and _xci). The home screen inflates the variant itself and calls bind on its
 * root, so the tiles and buttons are typed as plain View and the root too: each variant may build
 * them from different view classes. btn_support and btn_update are optional and stay null in a
 * variant that does not declare them. inflate uses activity_home.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Typed as plain View, since the variants need not share one root class; callers that add
   * children check for a ViewGroup themselves.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final View btnGuide;

  @NonNull
  public final View btnSearch;

  @NonNull
  public final View btnSettings;

  /**
   * Null when the bound layout has no btn_support; bind does not require it.
   */
  @Nullable
  public final View btnSupport;

  /**
   * Null when the bound layout has no btn_update; bind does not require it.
   */
  @Nullable
  public final View btnUpdate;

  @NonNull
  public final TextView clock;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView expiry;

  /**
   * Declared as plain View, so bind accepts a view of any class under the id footer.
   */
  @NonNull
  public final View footer;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView marquee;

  @NonNull
  public final View tileCatchup;

  /**
   * Any view class satisfies bind; each variant chooses how a tile is drawn.
   */
  @NonNull
  public final View tileLive;

  @NonNull
  public final View tileMovies;

  @NonNull
  public final View tileSeries;

  private ActivityHomeBinding(@NonNull View rootView, @NonNull View btnGuide,
      @NonNull View btnSearch, @NonNull View btnSettings, @Nullable View btnSupport,
      @Nullable View btnUpdate, @NonNull TextView clock, @NonNull TextView date,
      @NonNull TextView expiry, @NonNull View footer, @NonNull ImageView logo,
      @NonNull TextView marquee, @NonNull View tileCatchup, @NonNull View tileLive,
      @NonNull View tileMovies, @NonNull View tileSeries) {
    this.rootView = rootView;
    this.btnGuide = btnGuide;
    this.btnSearch = btnSearch;
    this.btnSettings = btnSettings;
    this.btnSupport = btnSupport;
    this.btnUpdate = btnUpdate;
    this.clock = clock;
    this.date = date;
    this.expiry = expiry;
    this.footer = footer;
    this.logo = logo;
    this.marquee = marquee;
    this.tileCatchup = tileCatchup;
    this.tileLive = tileLive;
    this.tileMovies = tileMovies;
    this.tileSeries = tileSeries;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's parent-dependent layout attributes are dropped and the result
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always the default activity_home layout; a style variant is inflated by the caller and passed
    // to bind instead.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // The required lookups run in field order, so if both clock and tile_live are absent, the
    // exception names clock.
    missingId: {
      id = R.id.btn_guide;
      View btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      id = R.id.btn_search;
      View btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      View btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_support;
      // Optional: a null result is kept as is and does not end the block.
      View btnSupport = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_update;
      // Optional as well; the field stays null when the layout lacks it.
      View btnUpdate = ViewBindings.findChildViewById(rootView, id);

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.expiry;
      TextView expiry = ViewBindings.findChildViewById(rootView, id);
      if (expiry == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.marquee;
      TextView marquee = ViewBindings.findChildViewById(rootView, id);
      if (marquee == null) {
        break missingId;
      }

      id = R.id.tile_catchup;
      View tileCatchup = ViewBindings.findChildViewById(rootView, id);
      if (tileCatchup == null) {
        break missingId;
      }

      id = R.id.tile_live;
      View tileLive = ViewBindings.findChildViewById(rootView, id);
      if (tileLive == null) {
        break missingId;
      }

      id = R.id.tile_movies;
      View tileMovies = ViewBindings.findChildViewById(rootView, id);
      if (tileMovies == null) {
        break missingId;
      }

      id = R.id.tile_series;
      View tileSeries = ViewBindings.findChildViewById(rootView, id);
      if (tileSeries == null) {
        break missingId;
      }

      // The root is passed on uncast, so any view class can be a home layout's root.
      return new ActivityHomeBinding(rootView, btnGuide, btnSearch, btnSettings, btnSupport,
          btnUpdate, clock, date, expiry, footer, logo, marquee, tileCatchup, tileLive, tileMovies,
          tileSeries);
    }
    // If marquee is absent, for example, the resource name ends in id/marquee, after the fixed
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
