/*
 * Gives typed access to the views of the activity_screen layout, whose FrameLayout root holds a
 * CarouselView. Either inflate overload loads the layout and passes the new root to bind, which
 * finds the carousel and builds the holder. bind can also be called on a root that is already
 * inflated.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.view.CarouselView;

public final class ActivityScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout screenFL;

  @NonNull
  public final CarouselView screenSaver;

  private ActivityScreenBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout screenFL,
      @NonNull CarouselView screenSaver) {
    this.rootView = rootView;
    this.screenFL = screenFL;
    this.screenSaver = screenSaver;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can build layout params from
    // it without adding the view. The add happens below, so attachToParent with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenBinding bind(@NonNull View rootView) {
    // screenFL is the root itself, not a child, so it and getRoot() return the same FrameLayout. A
    // root of another class throws ClassCastException here, before the carousel is searched.
    FrameLayout screenFL = (FrameLayout) rootView;

    CarouselView screenSaver = ViewBindings.findChildViewById(rootView, R.id.screenSaver);
    // findChildViewById searches below the root, not the root itself. A null result means the
    // layout has no carousel under this id, and the error names it by its full resource name.
    if (screenSaver == null) {
      String missingId = rootView.getResources().getResourceName(R.id.screenSaver);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ActivityScreenBinding((FrameLayout) rootView, screenFL, screenSaver);
  }
}
