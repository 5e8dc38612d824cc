/*
 * Binds the QR-code-scan layout's seven required views to public final fields: two ImageViews, a
 * Lottie animation view, a Toolbar, two TextViews and a CameraX PreviewView. inflate builds the
 * tree and calls bind. bind looks up each id in field order and returns a binding only when every
 * view exists under a ConstraintLayout root. The first absent id ends the lookups with a
 * NullPointerException naming it.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_qr_code_scan.
 */
public final class FragmentQrCodeScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivScanHint;

  /**
   * Typed as LottieAnimationView, so the lottie_animation_view element must be that class or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView tvQrScanTips;

  /**
   * A PreviewView bound from the view_finder id; this class only holds the reference and starts no
   * camera.
   */
  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private; only bind creates instances, after all seven lookups succeed.
   */
  private FragmentQrCodeScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivBack,
      @NonNull ImageView ivScanHint,
      @NonNull LottieAnimationView lottieAnimationView,
      @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitle,
      @NonNull TextView tvQrScanTips,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivScanHint = ivScanHint;
    this.lottieAnimationView = lottieAnimationView;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.tvQrScanTips = tvQrScanTips;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrCodeScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrCodeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false whatever the caller asked; parent only supplies layout
    // params at this point.
    View root = inflater.inflate(R.layout.fragment_qr_code_scan, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrCodeScanBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any null lookup stores its id and breaks out, so views after the first
    // missing one are not searched.
    missingId: {
      ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
      if (ivBack == null) {
        id = R.id.iv_back;
        break missingId;
      }

      ImageView ivScanHint = ViewBindings.findChildViewById(rootView, R.id.iv_scan_hint);
      if (ivScanHint == null) {
        id = R.id.iv_scan_hint;
        break missingId;
      }

      LottieAnimationView lottieAnimationView = ViewBindings.findChildViewById(rootView, R.id.lottie_animation_view);
      if (lottieAnimationView == null) {
        id = R.id.lottie_animation_view;
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }

      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, R.id.toolbar_title);
      if (toolbarTitle == null) {
        id = R.id.toolbar_title;
        break missingId;
      }

      TextView tvQrScanTips = ViewBindings.findChildViewById(rootView, R.id.tv_qr_scan_tips);
      if (tvQrScanTips == null) {
        id = R.id.tv_qr_scan_tips;
        break missingId;
      }

      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, R.id.view_finder);
      if (viewFinder == null) {
        id = R.id.view_finder;
        break missingId;
      }

      // Reached only with all seven views found; the root cast throws ClassCastException for a
      // non-ConstraintLayout root.
      return new FragmentQrCodeScanBinding((ConstraintLayout) rootView, ivBack, ivScanHint, lottieAnimationView, toolbar, toolbarTitle, tvQrScanTips, viewFinder);
    }
    // Example: without view_finder, the six earlier lookups pass, id becomes R.id.view_finder, and
    // the message ends in package:id/view_finder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
