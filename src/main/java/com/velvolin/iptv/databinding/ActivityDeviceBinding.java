/*
 * Gives typed, final references to the views of the activity_device layout: the pairing half
 * (logo, QR code, device id and key) and the manual line form (name, host, username, password and
 * the submit button). inflate creates the layout and hands its root to bind, which finds every
 * view by id and either returns a complete binding or throws naming the first absent view. getRoot
 * returns the LinearLayout root.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivityDeviceBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Required here even though the screen may keep it hidden; bind only checks that it exists, not
   * that it is visible.
   */
  @NonNull
  public final ImageView btnBack;

  /**
   * An AppCompatButton, which is a TextView, so callers can swap its label while a check runs.
   */
  @NonNull
  public final AppCompatButton btnSubmit;

  @NonNull
  public final EditText inHost;

  @NonNull
  public final EditText inName;

  @NonNull
  public final EditText inPass;

  @NonNull
  public final EditText inUser;

  @NonNull
  public final ImageView logo;

  /**
   * Left empty by the layout; the screen sets the QR bitmap after bind.
   */
  @NonNull
  public final ImageView qr;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView valId;

  @NonNull
  public final TextView valKey;

  /**
   * Private, so only bind creates instances, after every lookup has returned a view; the
   * constructor stores the references without checking them.
   */
  private ActivityDeviceBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull AppCompatButton btnSubmit, @NonNull EditText inHost, @NonNull EditText inName,
      @NonNull EditText inPass, @NonNull EditText inUser, @NonNull ImageView logo,
      @NonNull ImageView qr, @NonNull TextView subtitle, @NonNull TextView valId,
      @NonNull TextView valKey) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.inHost = inHost;
    this.inName = inName;
    this.inPass = inPass;
    this.inUser = inUser;
    this.logo = logo;
    this.qr = qr;
    this.subtitle = subtitle;
    this.valId = valId;
    this.valKey = valKey;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent nothing is attached and the root's parent-dependent attributes are not
    // turned into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so bind always receives the layout's own root rather than
    // the parent.
    View root = inflater.inflate(R.layout.activity_device, parent, false);
    if (attachToParent) {
      // addView is called on parent directly, so a true flag needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with id naming the missing view.
    int id;
    // Lookups run in field order and stop at the first absent view; if in_host and qr are both
    // absent, the message names in_host.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      AppCompatButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.in_host;
      // Each text field must be an EditText or a subclass, or this assignment throws
      // ClassCastException.
      EditText inHost = ViewBindings.findChildViewById(rootView, id);
      if (inHost == null) {
        break missingId;
      }

      id = R.id.in_name;
      EditText inName = ViewBindings.findChildViewById(rootView, id);
      if (inName == null) {
        break missingId;
      }

      id = R.id.in_pass;
      EditText inPass = ViewBindings.findChildViewById(rootView, id);
      if (inPass == null) {
        break missingId;
      }

      id = R.id.in_user;
      EditText inUser = ViewBindings.findChildViewById(rootView, id);
      if (inUser == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.qr;
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.val_id;
      TextView valId = ViewBindings.findChildViewById(rootView, id);
      if (valId == null) {
        break missingId;
      }

      id = R.id.val_key;
      TextView valKey = ViewBindings.findChildViewById(rootView, id);
      if (valKey == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast runs only after all eleven lookups succeed.
      return new ActivityDeviceBinding((LinearLayout) rootView, btnBack, btnSubmit, inHost, inName,
          inPass, inUser, logo, qr, subtitle, valId, valKey);
    }
    // The resource name has the package:type/entry form, so an absent key value yields a message
    // ending in id/val_key.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
