/*
 * Binds the correct-photo layout's fourteen required child views to public final fields: a
 * FrameLayout, six TextViews, three LinearLayouts, two ImageViews, a RecyclerView and a Toolbar.
 * Callers get an instance through either inflate overload, or through bind on an existing tree.
 * bind checks the ids one by one in declaration order. It either returns a fully populated binding
 * or throws NullPointerException naming the first id it could not find. The root must be a
 * ConstraintLayout.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_correct_photo.
 */
public final class FragmentCorrectPhotoBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, which returns it typed as ConstraintLayout
   * rather than plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bgPop;

  @NonNull
  public final TextView btnInsertCanvas;

  @NonNull
  public final TextView btnScanQr;

  @NonNull
  public final TextView changeToComputer;

  @NonNull
  public final LinearLayout idExceptPhoto;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout llCorrectType2;

  @NonNull
  public final LinearLayout llPop;

  @NonNull
  public final ImageView photoView;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView tvMeasureBottomTips;

  @NonNull
  public final TextView tvTipsInfo;

  /**
   * Only bind calls this, after all fourteen lookups have returned non-null views, so no field
   * here is ever null.
   */
  private FragmentCorrectPhotoBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bgPop,
      @NonNull TextView btnInsertCanvas,
      @NonNull TextView btnScanQr,
      @NonNull TextView changeToComputer,
      @NonNull LinearLayout idExceptPhoto,
      @NonNull ImageView ivMore,
      @NonNull LinearLayout llCorrectType2,
      @NonNull LinearLayout llPop,
      @NonNull ImageView photoView,
      @NonNull RecyclerView rv,
      @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitle,
      @NonNull TextView tvMeasureBottomTips,
      @NonNull TextView tvTipsInfo) {
    this.rootView = rootView;
    this.bgPop = bgPop;
    this.btnInsertCanvas = btnInsertCanvas;
    this.btnScanQr = btnScanQr;
    this.changeToComputer = changeToComputer;
    this.idExceptPhoto = idExceptPhoto;
    this.ivMore = ivMore;
    this.llCorrectType2 = llCorrectType2;
    this.llPop = llPop;
    this.photoView = photoView;
    this.rv = rv;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.tvMeasureBottomTips = tvMeasureBottomTips;
    this.tvTipsInfo = tvTipsInfo;
  }

  /**
   * Returning the narrowed type lets callers use ConstraintLayout methods on the root without a
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment; the caller must add getRoot to a
   * container itself.
   */
  @NonNull
  public static FragmentCorrectPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCorrectPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false: parent, when given, only supplies layout params, and the
    // check below handles attaching so the root is added exactly once.
    View root = inflater.inflate(R.layout.fragment_correct_photo, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCorrectPhotoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order written; the first null stores its id and breaks out, so later
    // missing views go unreported until this one is present.
    missingId: {
      FrameLayout bgPop = ViewBindings.findChildViewById(rootView, R.id.bg_pop);
      if (bgPop == null) {
        id = R.id.bg_pop;
        break missingId;
      }

      TextView btnInsertCanvas = ViewBindings.findChildViewById(rootView, R.id.btn_insert_canvas);
      if (btnInsertCanvas == null) {
        id = R.id.btn_insert_canvas;
        break missingId;
      }

      TextView btnScanQr = ViewBindings.findChildViewById(rootView, R.id.btn_scan_qr);
      if (btnScanQr == null) {
        id = R.id.btn_scan_qr;
        break missingId;
      }

      TextView changeToComputer = ViewBindings.findChildViewById(rootView, R.id.change_to_computer);
      if (changeToComputer == null) {
        id = R.id.change_to_computer;
        break missingId;
      }

      LinearLayout idExceptPhoto = ViewBindings.findChildViewById(rootView, R.id.id_except_photo);
      if (idExceptPhoto == null) {
        id = R.id.id_except_photo;
        break missingId;
      }

      ImageView ivMore = ViewBindings.findChildViewById(rootView, R.id.iv_more);
      if (ivMore == null) {
        id = R.id.iv_more;
        break missingId;
      }

      LinearLayout llCorrectType2 = ViewBindings.findChildViewById(rootView, R.id.ll_correct_type2);
      if (llCorrectType2 == null) {
        id = R.id.ll_correct_type2;
        break missingId;
      }

      LinearLayout llPop = ViewBindings.findChildViewById(rootView, R.id.ll_pop);
      if (llPop == null) {
        id = R.id.ll_pop;
        break missingId;
      }

      ImageView photoView = ViewBindings.findChildViewById(rootView, R.id.photo_view);
      if (photoView == null) {
        id = R.id.photo_view;
        break missingId;
      }

      RecyclerView rv = ViewBindings.findChildViewById(rootView, R.id.rv);
      if (rv == null) {
        id = R.id.rv;
        break missingId;
      }

      // Toolbar and toolbarTitle use separate ids, so the title TextView must carry its own id in
      // the layout.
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

      TextView tvMeasureBottomTips = ViewBindings.findChildViewById(rootView, R.id.tv_measure_bottom_tips);
      if (tvMeasureBottomTips == null) {
        id = R.id.tv_measure_bottom_tips;
        break missingId;
      }

      TextView tvTipsInfo = ViewBindings.findChildViewById(rootView, R.id.tv_tips_info);
      if (tvTipsInfo == null) {
        id = R.id.tv_tips_info;
        break missingId;
      }

      // Reached only if every lookup succeeded; the root cast fails with ClassCastException for
      // any other root type.
      return new FragmentCorrectPhotoBinding((ConstraintLayout) rootView, bgPop, btnInsertCanvas, btnScanQr, changeToComputer, idExceptPhoto, ivMore, llCorrectType2, llPop, photoView, rv, toolbar, toolbarTitle, tvMeasureBottomTips, tvTipsInfo);
    }
    // Example: if only tv_tips_info were missing, all thirteen earlier lookups succeed, id becomes
    // R.id.tv_tips_info, and the message names that resource, as package:id/tv_tips_info.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
