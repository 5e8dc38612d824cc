/*
 * Gives typed access to the activity_take_picture layout, whose only view is a
 * FragmentContainerView root. No child lookups are needed: bind checks the root and stores it
 * under both the root field and fragmentContainer.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.cyvizo.xcs.R;

public final class ActivityTakePictureBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  /**
   * This field holds the same object as rootView and getRoot().
   */
  @NonNull
  public final FragmentContainerView fragmentContainer;

  private ActivityTakePictureBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTakePictureBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a holder whose root has no parent. The caller must attach it, for example as an
    // activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTakePictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_take_picture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTakePictureBinding bind(@NonNull View rootView) {
    // This explicit null check gives a clear NullPointerException naming rootView; the other
    // holders have no such check and would fail inside their first lookup instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FragmentContainerView throws ClassCastException here.
    FragmentContainerView fragmentContainer = (FragmentContainerView) rootView;

    return new ActivityTakePictureBinding((FragmentContainerView) rootView, fragmentContainer);
  }
}
