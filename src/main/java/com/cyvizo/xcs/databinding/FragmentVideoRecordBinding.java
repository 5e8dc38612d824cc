/*
 * Gives typed access to the video-record layout's back_button image, btn_record view, PreviewView,
 * scan_box_view and the tv_time and tv_tips texts. Either inflate overload produces the tree and
 * passes it to bind. bind resolves the six ids in a fixed order and throws a NullPointerException
 * naming the first one missing, so a returned binding holds no null views.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.view.CircleProgressButtonView;
import com.cyvizo.xcs.view.ScanBoxView;

/**
 * Holds the views of R.layout.fragment_video_record.
 */
public final class FragmentVideoRecordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backButton;

  /**
   * Declared as the app's CircleProgressButtonView, so the btn_record element must be that class;
   * any other type makes bind fail with ClassCastException.
   */
  @NonNull
  public final CircleProgressButtonView btnRecord;

  @NonNull
  public final PreviewView previewView;

  /**
   * Likewise typed as ScanBoxView; the scan_box_view element must match it.
   */
  @NonNull
  public final ScanBoxView scanBoxView;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTips;

  /**
   * Only bind invokes this, passing views it has already checked for null.
   */
  private FragmentVideoRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backButton,
      @NonNull CircleProgressButtonView btnRecord,
      @NonNull PreviewView previewView,
      @NonNull ScanBoxView scanBoxView,
      @NonNull TextView tvTime,
      @NonNull TextView tvTips) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.btnRecord = btnRecord;
    this.previewView = previewView;
    this.scanBoxView = scanBoxView;
    this.tvTime = tvTime;
    this.tvTips = tvTips;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root from parent without
    // adding it; the explicit add below is the only attachment.
    View root = inflater.inflate(R.layout.fragment_video_record, parent, false);
    if (attachToParent) {
      // With attachToParent true and parent null, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoRecordBinding bind(@NonNull View rootView) {
    int id;
    // On the first null lookup its id is saved and control leaves the block, skipping the rest.
    missingId: {
      ImageView backButton = ViewBindings.findChildViewById(rootView, R.id.back_button);
      if (backButton == null) {
        id = R.id.back_button;
        break missingId;
      }

      CircleProgressButtonView btnRecord = ViewBindings.findChildViewById(rootView, R.id.btn_record);
      if (btnRecord == null) {
        id = R.id.btn_record;
        break missingId;
      }

      PreviewView previewView = ViewBindings.findChildViewById(rootView, R.id.preview_view);
      if (previewView == null) {
        id = R.id.preview_view;
        break missingId;
      }

      ScanBoxView scanBoxView = ViewBindings.findChildViewById(rootView, R.id.scan_box_view);
      if (scanBoxView == null) {
        id = R.id.scan_box_view;
        break missingId;
      }

      TextView tvTime = ViewBindings.findChildViewById(rootView, R.id.tv_time);
      if (tvTime == null) {
        id = R.id.tv_time;
        break missingId;
      }

      TextView tvTips = ViewBindings.findChildViewById(rootView, R.id.tv_tips);
      if (tvTips == null) {
        id = R.id.tv_tips;
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentVideoRecordBinding((ConstraintLayout) rootView, backButton, btnRecord, previewView, scanBoxView, tvTime, tvTips);
    }
    // Example: a missing tv_time reports package:id/tv_time; tv_tips is never looked up in that
    // case.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
