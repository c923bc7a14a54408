/*
 * Gives typed, final references to the views of the activity_catalog layout, the category column
 * and poster grid that the Movies and Series screens share. inflate creates the layout and hands
 * its root to bind. bind finds each view by id and builds the binding through the private
 * constructor, or throws naming the first absent view. getRoot returns the same LinearLayout that
 * bind received.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;
import com.velvolin.iptv.ui.LoadingStatusView;

public final class ActivityCatalogBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as the layout's LinearLayout root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * An AppCompatButton, so callers can both set its label and listen for clicks.
   */
  @NonNull
  public final AppCompatButton btnSort;

  /**
   * The in-screen search field; bind does not change its visibility, so the layout decides whether
   * it starts shown.
   */
  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvPosters;

  @NonNull
  public final TextView screenTitle;

  /**
   * A LoadingStatusView from this app, so callers get showLoading as well as a text property; bind
   * throws ClassCastException if the element with id status is a plain TextView.
   */
  @NonNull
  public final LoadingStatusView status;

  private ActivityCatalogBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull AppCompatButton btnSort, @NonNull EditText etSearch,
      @NonNull RecyclerView rvCategories, @NonNull RecyclerView rvPosters,
      @NonNull TextView screenTitle, @NonNull LoadingStatusView status) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSort = btnSort;
    this.etSearch = etSearch;
    this.rvCategories = rvCategories;
    this.rvPosters = rvPosters;
    this.screenTitle = screenTitle;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's parent-dependent layout attributes are dropped and it stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it returns the layout's own root; parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_catalog, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCatalogBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // The checks run in field order, so if both rv_posters and status are absent, the exception
    // names rv_posters.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_sort;
      AppCompatButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rv_posters;
      RecyclerView rvPosters = ViewBindings.findChildViewById(rootView, id);
      if (rvPosters == null) {
        break missingId;
      }

      id = R.id.screen_title;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.status;
      LoadingStatusView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout and runs only once all seven lookups have
      // succeeded.
      return new ActivityCatalogBinding((LinearLayout) rootView, btnBack, btnSort, etSearch,
          rvCategories, rvPosters, screenTitle, status);
    }
    // If status is absent, for example, the resource name ends in id/status, after the fixed
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
