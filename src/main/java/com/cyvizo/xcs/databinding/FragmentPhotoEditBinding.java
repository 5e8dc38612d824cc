/*
 * Exposes the photo-edit layout's cancel and confirm texts, ClipView, iv_vector image, tips text
 * and toolbar as typed fields. inflate produces the view tree and delegates to bind. bind resolves
 * the six ids in order and returns a binding only when all are found under a ConstraintLayout
 * root.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.view.ClipView;

/**
 * Holds the views of R.layout.fragment_photo_edit.
 */
public final class FragmentPhotoEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cancel;

  /**
   * Declared with the app's own ClipView type, so the clip_view element must be that class or a
   * subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final ClipView clipView;

  @NonNull
  public final TextView confirm;

  @NonNull
  public final ImageView ivVector;

  @NonNull
  public final TextView tips;

  @NonNull
  public final Toolbar toolbar;

  private FragmentPhotoEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cancel,
      @NonNull ClipView clipView,
      @NonNull TextView confirm,
      @NonNull ImageView ivVector,
      @NonNull TextView tips,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.clipView = clipView;
    this.confirm = confirm;
    this.ivVector = ivVector;
    this.tips = tips;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, without layout params from a container.
   */
  @NonNull
  public static FragmentPhotoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the branch below adds the root to parent at most once.
    View root = inflater.inflate(R.layout.fragment_photo_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoEditBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block on the first null skips the remaining lookups and jumps to the
    // error path with that id.
    missingId: {
      TextView cancel = ViewBindings.findChildViewById(rootView, R.id.cancel);
      if (cancel == null) {
        id = R.id.cancel;
        break missingId;
      }

      ClipView clipView = ViewBindings.findChildViewById(rootView, R.id.clip_view);
      if (clipView == null) {
        id = R.id.clip_view;
        break missingId;
      }

      TextView confirm = ViewBindings.findChildViewById(rootView, R.id.confirm);
      if (confirm == null) {
        id = R.id.confirm;
        break missingId;
      }

      ImageView ivVector = ViewBindings.findChildViewById(rootView, R.id.iv_vector);
      if (ivVector == null) {
        id = R.id.iv_vector;
        break missingId;
      }

      TextView tips = ViewBindings.findChildViewById(rootView, R.id.tips);
      if (tips == null) {
        id = R.id.tips;
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }

      // All six views exist here; casting the root assumes the layout's top element is a
      // ConstraintLayout.
      return new FragmentPhotoEditBinding((ConstraintLayout) rootView, cancel, clipView, confirm, ivVector, tips, toolbar);
    }
    // getResourceName turns the numeric id into a readable name, e.g. package:id/confirm when
    // confirm was the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
