/*
 * Binds the video-viewer layout's eight required views to public final fields: a plain View, two
 * ImageViews, a LinearLayout, three TextViews and a VideoView. inflate builds the tree and calls
 * bind. bind checks the ids in field order and either returns a fully populated binding or throws
 * NullPointerException naming the first id it could not find.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_video_viewer.
 */
public final class FragmentVideoViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so the blurview element can be any view class; no narrower cast is
   * applied.
   */
  @NonNull
  public final View blurview;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final LinearLayout llCover;

  @NonNull
  public final TextView tvComplete;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvRetry;

  /**
   * The platform VideoView; this class only holds it and starts no playback.
   */
  @NonNull
  public final VideoView videoView;

  /**
   * Private constructor reached only from bind, with every argument already checked non-null.
   */
  private FragmentVideoViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull View blurview,
      @NonNull ImageView ivCover,
      @NonNull ImageView ivPlay,
      @NonNull LinearLayout llCover,
      @NonNull TextView tvComplete,
      @NonNull TextView tvLoading,
      @NonNull TextView tvRetry,
      @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.blurview = blurview;
    this.ivCover = ivCover;
    this.ivPlay = ivPlay;
    this.llCover = llCover;
    this.tvComplete = tvComplete;
    this.tvLoading = tvLoading;
    this.tvRetry = tvRetry;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment; the caller must add getRoot to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached; parent only contributes layout params, and the root is attached
    // below at most once.
    View root = inflater.inflate(R.layout.fragment_video_viewer, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoViewerBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup assigns its id and breaks out, so the views after it are not searched.
    missingId: {
      View blurview = ViewBindings.findChildViewById(rootView, R.id.blurview);
      if (blurview == null) {
        id = R.id.blurview;
        break missingId;
      }

      ImageView ivCover = ViewBindings.findChildViewById(rootView, R.id.iv_cover);
      if (ivCover == null) {
        id = R.id.iv_cover;
        break missingId;
      }

      ImageView ivPlay = ViewBindings.findChildViewById(rootView, R.id.iv_play);
      if (ivPlay == null) {
        id = R.id.iv_play;
        break missingId;
      }

      LinearLayout llCover = ViewBindings.findChildViewById(rootView, R.id.ll_cover);
      if (llCover == null) {
        id = R.id.ll_cover;
        break missingId;
      }

      TextView tvComplete = ViewBindings.findChildViewById(rootView, R.id.tv_complete);
      if (tvComplete == null) {
        id = R.id.tv_complete;
        break missingId;
      }

      TextView tvLoading = ViewBindings.findChildViewById(rootView, R.id.tv_loading);
      if (tvLoading == null) {
        id = R.id.tv_loading;
        break missingId;
      }

      TextView tvRetry = ViewBindings.findChildViewById(rootView, R.id.tv_retry);
      if (tvRetry == null) {
        id = R.id.tv_retry;
        break missingId;
      }

      VideoView videoView = ViewBindings.findChildViewById(rootView, R.id.video_view);
      if (videoView == null) {
        id = R.id.video_view;
        break missingId;
      }

      // All eight views found; the cast fails with ClassCastException unless the root is a
      // ConstraintLayout.
      return new FragmentVideoViewerBinding((ConstraintLayout) rootView, blurview, ivCover, ivPlay, llCover, tvComplete, tvLoading, tvRetry, videoView);
    }
    // Example: if only video_view is absent, seven lookups pass, id is R.id.video_view, and the
    // message ends in package:id/video_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
