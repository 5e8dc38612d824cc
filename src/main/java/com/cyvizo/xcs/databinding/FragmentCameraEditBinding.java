/*
 * Gives typed access to the camera-edit layout's PreviewView, take_photo image, tips text and
 * toolbar. Both inflate overloads build the view tree and pass it to bind. bind finds each
 * required child by id in a fixed order and constructs the binding only when all four exist.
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

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_camera_edit.
 */
public final class FragmentCameraEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final ImageView takePhoto;

  @NonNull
  public final TextView takePhotoTips;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private FragmentCameraEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewView cameraPreview,
      @NonNull ImageView takePhoto,
      @NonNull TextView takePhotoTips,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.takePhoto = takePhoto;
    this.takePhotoTips = takePhotoTips;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only to shape the root's layout params; attaching is always done separately
    // below.
    View root = inflater.inflate(R.layout.fragment_camera_edit, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraEditBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup stores its id and breaks out of this block, skipping later lookups, so only
    // the first missing view is named.
    missingId: {
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, R.id.camera_preview);
      if (cameraPreview == null) {
        id = R.id.camera_preview;
        break missingId;
      }

      ImageView takePhoto = ViewBindings.findChildViewById(rootView, R.id.take_photo);
      if (takePhoto == null) {
        id = R.id.take_photo;
        break missingId;
      }

      TextView takePhotoTips = ViewBindings.findChildViewById(rootView, R.id.take_photo_tips);
      if (takePhotoTips == null) {
        id = R.id.take_photo_tips;
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentCameraEditBinding((ConstraintLayout) rootView, cameraPreview, takePhoto, takePhotoTips, toolbar);
    }
    // Example: with take_photo absent, id is R.id.take_photo and the message ends in its full
    // resource name, such as package:id/take_photo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
