/*
 * Gives typed access to four TextViews of the pic-transmit layout: tv_cancel, tv_load, tv_loading
 * and tv_title. Inflation always goes through bind. bind checks the ids in that order and builds
 * the binding only when all are present beneath a ConstraintLayout root.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_pic_transmit.
 */
public final class FragmentPicTransmitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvLoad;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private constructor; bind is the sole caller and passes only non-null views.
   */
  private FragmentPicTransmitBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvCancel,
      @NonNull TextView tvLoad,
      @NonNull TextView tvLoading,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvCancel = tvCancel;
    this.tvLoad = tvLoad;
    this.tvLoading = tvLoading;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPicTransmitBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPicTransmitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, leaving the optional attach to the branch below so the root
    // joins parent only once.
    View root = inflater.inflate(R.layout.fragment_pic_transmit, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPicTransmitBinding bind(@NonNull View rootView) {
    int id;
    // The first null lookup records its id and exits here; tv_load and tv_loading are distinct ids
    // and each must exist.
    missingId: {
      TextView tvCancel = ViewBindings.findChildViewById(rootView, R.id.tv_cancel);
      if (tvCancel == null) {
        id = R.id.tv_cancel;
        break missingId;
      }

      TextView tvLoad = ViewBindings.findChildViewById(rootView, R.id.tv_load);
      if (tvLoad == null) {
        id = R.id.tv_load;
        break missingId;
      }

      TextView tvLoading = ViewBindings.findChildViewById(rootView, R.id.tv_loading);
      if (tvLoading == null) {
        id = R.id.tv_loading;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      // Reached only with all four found; the cast requires a ConstraintLayout root.
      return new FragmentPicTransmitBinding((ConstraintLayout) rootView, tvCancel, tvLoad, tvLoading, tvTitle);
    }
    // For instance, if tv_title alone is missing, the exception message ends with
    // package:id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
