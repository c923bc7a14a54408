/*
 * Gives typed, final references to the views of the activity_guide layout that the guide code
 * (GuideSurface) uses, so it skips its own id lookups. inflate creates the layout from its resource
 * and hands the root to bind. bind finds every view by id and builds the binding through the
 * private constructor, or throws naming the first absent view. getRoot returns the same
 * FrameLayout object that bind received.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

/**
 * Each view field is final and set once through bind, so a binding stays tied to the one inflated
 * layout it was built from.
 */
public final class ActivityGuideBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as FrameLayout, the class that bind casts the root to.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView gCat;

  @NonNull
  public final TextView gChan;

  @NonNull
  public final LinearLayout gLeft;

  @NonNull
  public final TextView gLive;

  @NonNull
  public final TextView gNowDesc;

  @NonNull
  public final TextView gNowTime;

  @NonNull
  public final TextView gNowTitle;

  /**
   * Typed as the media3 PlayerView, so callers reach its player methods without a cast; bind
   * requires it like every other view here.
   */
  @NonNull
  public final PlayerView gPlayer;

  @NonNull
  public final ProgressBar gProg;

  @NonNull
  public final RecyclerView gRv;

  @NonNull
  public final ScrollView guidePanel;

  @NonNull
  public final LinearLayout rulerCells;

  @NonNull
  public final TextView rulerClock;

  /**
   * Private, so only bind creates instances, after every lookup has returned a view; the
   * constructor stores the references without checking them.
   */
  private ActivityGuideBinding(@NonNull FrameLayout rootView, @NonNull TextView gCat,
      @NonNull TextView gChan, @NonNull LinearLayout gLeft, @NonNull TextView gLive,
      @NonNull TextView gNowDesc, @NonNull TextView gNowTime, @NonNull TextView gNowTitle,
      @NonNull PlayerView gPlayer, @NonNull ProgressBar gProg, @NonNull RecyclerView gRv,
      @NonNull ScrollView guidePanel, @NonNull LinearLayout rulerCells,
      @NonNull TextView rulerClock) {
    this.rootView = rootView;
    this.gCat = gCat;
    this.gChan = gChan;
    this.gLeft = gLeft;
    this.gLive = gLive;
    this.gNowDesc = gNowDesc;
    this.gNowTime = gNowTime;
    this.gNowTitle = gNowTitle;
    this.gPlayer = gPlayer;
    this.gProg = gProg;
    this.gRv = gRv;
    this.guidePanel = guidePanel;
    this.rulerCells = rulerCells;
    this.rulerClock = rulerClock;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object bind received, so layout changes made through it affect the inflated
    // view tree directly.
    return rootView;
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's parent-dependent attributes are not turned into LayoutParams
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout's own root and bind gets
    // that root; parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_guide, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so a true flag needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuideBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // Lookups run in field order and stop at the first absent view; if g_rv and ruler_clock are
    // both absent, the message names g_rv.
    missingId: {
      id = R.id.g_cat;
      TextView gCat = ViewBindings.findChildViewById(rootView, id);
      if (gCat == null) {
        break missingId;
      }

      id = R.id.g_chan;
      TextView gChan = ViewBindings.findChildViewById(rootView, id);
      if (gChan == null) {
        break missingId;
      }

      id = R.id.g_left;
      // The view under g_left must be a LinearLayout or a subclass, or this assignment throws
      // ClassCastException instead of the missing-view exception.
      LinearLayout gLeft = ViewBindings.findChildViewById(rootView, id);
      if (gLeft == null) {
        break missingId;
      }

      id = R.id.g_live;
      TextView gLive = ViewBindings.findChildViewById(rootView, id);
      if (gLive == null) {
        break missingId;
      }

      id = R.id.g_now_desc;
      TextView gNowDesc = ViewBindings.findChildViewById(rootView, id);
      if (gNowDesc == null) {
        break missingId;
      }

      id = R.id.g_now_time;
      TextView gNowTime = ViewBindings.findChildViewById(rootView, id);
      if (gNowTime == null) {
        break missingId;
      }

      id = R.id.g_now_title;
      TextView gNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (gNowTitle == null) {
        break missingId;
      }

      id = R.id.g_player;
      PlayerView gPlayer = ViewBindings.findChildViewById(rootView, id);
      if (gPlayer == null) {
        break missingId;
      }

      id = R.id.g_prog;
      ProgressBar gProg = ViewBindings.findChildViewById(rootView, id);
      if (gProg == null) {
        break missingId;
      }

      id = R.id.g_rv;
      RecyclerView gRv = ViewBindings.findChildViewById(rootView, id);
      if (gRv == null) {
        break missingId;
      }

      id = R.id.guide_panel;
      ScrollView guidePanel = ViewBindings.findChildViewById(rootView, id);
      if (guidePanel == null) {
        break missingId;
      }

      id = R.id.ruler_cells;
      LinearLayout rulerCells = ViewBindings.findChildViewById(rootView, id);
      if (rulerCells == null) {
        break missingId;
      }

      id = R.id.ruler_clock;
      TextView rulerClock = ViewBindings.findChildViewById(rootView, id);
      if (rulerClock == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all thirteen lookups succeed, so a root of another
      // class still reports a missing view first when one is absent.
      return new ActivityGuideBinding((FrameLayout) rootView, gCat, gChan, gLeft, gLive, gNowDesc,
          gNowTime, gNowTitle, gPlayer, gProg, gRv, guidePanel, rulerCells, rulerClock);
    }
    // The resource name has the package:type/entry form, so an absent ruler_clock yields a message
    // ending in id/ruler_clock, after the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
