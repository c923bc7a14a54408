/*
 * Binds the activity_series_detail layout to typed, final fields, so callers can reach its images,
 * buttons, text, episode list, season picker and trailer views directly. Both inflate overloads
 * end in bind. bind looks up each of the thirteen views by id in a fixed order, then either passes
 * them all to the private constructor or throws for the first absent one. The resulting object
 * holds the root and every child for as long as the caller keeps it, and its fields never change
 * after construction.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivitySeriesDetailBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final AppCompatButton btnReport;

  @NonNull
  public final AppCompatButton btnTrailer;

  @NonNull
  public final ImageView cover;

  /**
   * A ConstraintLayout Barrier is a helper that positions other views, yet it still must carry the
   * header_bottom id, or bind throws just as it does for a visible view.
   */
  @NonNull
  public final Barrier headerBottom;

  @NonNull
  public final TextView info;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final Spinner seasonSpinner;

  @NonNull
  public final TextView status;

  @NonNull
  public final WebView trailer;

  /**
   * Typed as plain View, so any view class carrying the id trailer_scrim satisfies bind.
   */
  @NonNull
  public final View trailerScrim;

  /**
   * Private, so only bind creates instances, after every lookup has returned a view; the
   * constructor stores the references without checking them.
   */
  private ActivitySeriesDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backdrop, @NonNull ImageView btnBack, @NonNull AppCompatButton btnReport,
      @NonNull AppCompatButton btnTrailer, @NonNull ImageView cover, @NonNull Barrier headerBottom,
      @NonNull TextView info, @NonNull RecyclerView rvEpisodes, @NonNull TextView screenTitle,
      @NonNull Spinner seasonSpinner, @NonNull TextView status, @NonNull WebView trailer,
      @NonNull View trailerScrim) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.btnBack = btnBack;
    this.btnReport = btnReport;
    this.btnTrailer = btnTrailer;
    this.cover = cover;
    this.headerBottom = headerBottom;
    this.info = info;
    this.rvEpisodes = rvEpisodes;
    this.screenTitle = screenTitle;
    this.seasonSpinner = seasonSpinner;
    this.status = status;
    this.trailer = trailer;
    this.trailerScrim = trailerScrim;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means layout attributes that need a parent are ignored, and the root is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not passed on, so the inflater returns the layout root rather
    // than parent; parent only shapes the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    if (attachToParent) {
      // Calling with true and a null parent fails here, so a true flag needs a real parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // Lookups follow field order; if cover and status are both absent, only cover is named,
    // because the block exits at the first failure.
    missingId: {
      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_report;
      AppCompatButton btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.btn_trailer;
      AppCompatButton btnTrailer = ViewBindings.findChildViewById(rootView, id);
      if (btnTrailer == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.header_bottom;
      // The cast to Barrier happens at this assignment, so an element with id header_bottom of
      // another type throws ClassCastException instead of the missing-view exception.
      Barrier headerBottom = ViewBindings.findChildViewById(rootView, id);
      if (headerBottom == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.screen_title;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.season_spinner;
      Spinner seasonSpinner = ViewBindings.findChildViewById(rootView, id);
      if (seasonSpinner == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.trailer;
      WebView trailer = ViewBindings.findChildViewById(rootView, id);
      if (trailer == null) {
        break missingId;
      }

      id = R.id.trailer_scrim;
      // Because the target type is View, this step can fail only when the view is absent, never
      // because of its type.
      View trailerScrim = ViewBindings.findChildViewById(rootView, id);
      if (trailerScrim == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after all thirteen lookups succeed, and it requires
      // the root to be that class.
      return new ActivitySeriesDetailBinding((ConstraintLayout) rootView, backdrop, btnBack,
          btnReport, btnTrailer, cover, headerBottom, info, rvEpisodes, screenTitle, seasonSpinner,
          status, trailer, trailerScrim);
    }
    // The name comes back as package:type/entry, so an absent scrim gives a message ending in
    // id/trailer_scrim.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing an unchecked exception means no binding with null fields ever escapes this method.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
