/*
 * Binds R.layout.activity_debug_test. inflate creates the tree from the layout and hands it to
 * bind, which finds seven views in a fixed order and builds the binding with the LinearLayout
 * root. The first view not found stops the lookups and becomes a NullPointerException naming its
 * resource. A root that is not a LinearLayout fails on the cast.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.activity_debug_test: back, title, the timeout value and the test buttons, all required.
 */
public final class ActivityDebugTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvBtn1;

  @NonNull
  public final TextView tvBtn11;

  @NonNull
  public final TextView tvBtn2;

  @NonNull
  public final TextView tvBtn3;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvValue1;

  /**
   * The fields are final and set only here, and instances come only from bind.
   */
  private ActivityDebugTestBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull TextView tvBtn1, @NonNull TextView tvBtn11, @NonNull TextView tvBtn2, @NonNull TextView tvBtn3, @NonNull TextView tvTitle, @NonNull TextView tvValue1) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.tvBtn1 = tvBtn1;
    this.tvBtn11 = tvBtn11;
    this.tvBtn2 = tvBtn2;
    this.tvBtn3 = tvBtn3;
    this.tvTitle = tvTitle;
    this.tvValue1 = tvValue1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDebugTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here; the root is added to it below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_debug_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugTestBinding bind(@NonNull View rootView) {
    int id;
    // The order of checks decides which id the error names: if both tv_btn2 and tv_title are
    // missing, the three earlier checks pass, id becomes R.id.tv_btn2, and the tv_title check
    // never runs.
    missingId: {
      ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
      if (ivBack == null) {
        id = R.id.iv_back;
        break missingId;
      }

      TextView tvBtn1 = ViewBindings.findChildViewById(rootView, R.id.tv_btn1);
      if (tvBtn1 == null) {
        id = R.id.tv_btn1;
        break missingId;
      }

      TextView tvBtn11 = ViewBindings.findChildViewById(rootView, R.id.tv_btn11);
      if (tvBtn11 == null) {
        id = R.id.tv_btn11;
        break missingId;
      }

      TextView tvBtn2 = ViewBindings.findChildViewById(rootView, R.id.tv_btn2);
      if (tvBtn2 == null) {
        id = R.id.tv_btn2;
        break missingId;
      }

      TextView tvBtn3 = ViewBindings.findChildViewById(rootView, R.id.tv_btn3);
      if (tvBtn3 == null) {
        id = R.id.tv_btn3;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      TextView tvValue1 = ViewBindings.findChildViewById(rootView, R.id.tv_value1);
      if (tvValue1 == null) {
        id = R.id.tv_value1;
        break missingId;
      }

      // Reached only once all seven lookups have found their views.
      return new ActivityDebugTestBinding((LinearLayout) rootView, ivBack, tvBtn1, tvBtn11, tvBtn2, tvBtn3, tvTitle, tvValue1);
    }
    // getResourceName gives the full package:type/entry name, so in the example above the message
    // ends with the id/tv_btn2 name of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
