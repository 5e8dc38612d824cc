/*
 * Binds R.layout.fragment_camera. bind finds tv_bottom_tips and then the CameraX PreviewView
 * view_finder, and builds the binding with the ConstraintLayout root. The first of them not found
 * ends in a NullPointerException naming it.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_camera.
 */
public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvBottomTips;

  /**
   * The camera preview surface; because the local in bind is typed PreviewView, a view_finder of
   * another class fails there with a ClassCastException.
   */
  @NonNull
  public final PreviewView viewFinder;

  private FragmentCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvBottomTips,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.tvBottomTips = tvBottomTips;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; the root is attached on the next line, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    int id;
    // The checks run in field order: with only view_finder missing, tv_bottom_tips is found, id
    // becomes R.id.view_finder, and the break leads to the throw.
    missingId: {
      TextView tvBottomTips = ViewBindings.findChildViewById(rootView, R.id.tv_bottom_tips);
      if (tvBottomTips == null) {
        id = R.id.tv_bottom_tips;
        break missingId;
      }

      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, R.id.view_finder);
      if (viewFinder == null) {
        id = R.id.view_finder;
        break missingId;
      }

      return new FragmentCameraBinding((ConstraintLayout) rootView, tvBottomTips, viewFinder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
