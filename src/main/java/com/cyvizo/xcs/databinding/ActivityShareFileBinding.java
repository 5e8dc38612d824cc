/*
 * Gives typed access to the activity_share_file layout, a ConstraintLayout root holding a
 * ProgressBar. inflate loads the layout and hands the root to bind, which requires the progress
 * bar and returns a holder exposing it alongside the root.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class ActivityShareFileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityShareFileBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, the parent only supplies layout params. The manual addView below does the
    // attaching and throws NullPointerException if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.activity_share_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareFileBinding bind(@NonNull View rootView) {
    // A null here means no view with this id exists below the root. The exception text uses
    // getResourceName, so it shows the id's full resource name rather than its integer value.
    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progressBar);
    if (progressBar == null) {
      String missingId = rootView.getResources().getResourceName(R.id.progressBar);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast only after the progress bar is found. A root of a different class therefore
    // throws ClassCastException rather than the missing-view error.
    return new ActivityShareFileBinding((ConstraintLayout) rootView, progressBar);
  }
}
