/*
 * Holds typed references to the views of the activity_movie_detail layout, so callers can reach
 * its images, buttons, loading view, text fields and trailer WebView without doing their own
 * lookups. A caller gets an instance either from inflate, which builds the layout and passes its
 * root to bind, or by calling bind directly on an existing root. bind resolves every view by id
 * and either returns a complete binding or throws. Every reference is final and set once by the
 * private constructor, so all fields stay non-null and unchanged for the binding's lifetime.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;
import com.velvolin.iptv.ui.BrandLoadingView;

public final class ActivityMovieDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows ViewBinding's View to
   * ConstraintLayout, so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final AppCompatButton btnPlay;

  @NonNull
  public final AppCompatButton btnReport;

  @NonNull
  public final AppCompatButton btnTrailer;

  @NonNull
  public final BrandLoadingView loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView plot;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView trailer;

  /**
   * Private, so instances come only from bind, which has already found every argument; the
   * constructor only stores references and checks nothing itself.
   */
  private ActivityMovieDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backdrop, @NonNull ImageView btnBack, @NonNull AppCompatButton btnPlay,
      @NonNull AppCompatButton btnReport, @NonNull AppCompatButton btnTrailer,
      @NonNull BrandLoadingView loading, @NonNull TextView meta, @NonNull TextView plot,
      @NonNull TextView title, @NonNull WebView trailer) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.btnBack = btnBack;
    this.btnPlay = btnPlay;
    this.btnReport = btnReport;
    this.btnTrailer = btnTrailer;
    this.loading = loading;
    this.meta = meta;
    this.plot = plot;
    this.title = title;
    this.trailer = trailer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes that depend on a parent are not turned into
    // LayoutParams, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed but the inflater is never told to attach, so parent only supplies
    // LayoutParams for the root. Attaching happens below, so bind receives the layout's own root
    // and not the parent, which the inflater would return if it attached.
    View root = inflater.inflate(R.layout.activity_movie_detail, parent, false);
    // A true flag requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // The lookups run in a fixed order and stop at the first absent view, so only that one is
    // reported. For example, if both btn_play and title are absent, the message names btn_play.
    missingId: {
      id = R.id.backdrop;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment.
      // An element with this id but of another type throws ClassCastException and never reaches
      // the missing-view path.
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_play;
      AppCompatButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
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

      id = R.id.loading;
      BrandLoadingView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.plot;
      TextView plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trailer;
      WebView trailer = ViewBindings.findChildViewById(rootView, id);
      if (trailer == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a ConstraintLayout; it runs only after all ten
      // lookups succeed.
      return new ActivityMovieDetailBinding((ConstraintLayout) rootView, backdrop, btnBack, btnPlay,
          btnReport, btnTrailer, loading, meta, plot, title, trailer);
    }
    // getResourceName returns the package:type/entry form, so the message ends in id/ followed by
    // the entry name, for example id/trailer when the WebView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception is thrown instead of returning null, so a caller never receives a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
