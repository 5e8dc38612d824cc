/*
 * Wraps the layout_debug_view layout in an object with a typed reference to each of its ten
 * required child views, so callers skip per-view lookups. Both inflate overloads build the view
 * tree detached, add it to the parent only when asked, and then pass the root to bind. bind looks
 * up the children in a fixed order. It either builds the holder or throws naming the first id it
 * could not find. The root must be a ConstraintLayout, because bind casts it after all lookups
 * succeed.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class LayoutDebugViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back;

  @NonNull
  public final Button btn01;

  @NonNull
  public final Button btn02;

  @NonNull
  public final Button btn03;

  @NonNull
  public final Button btn04;

  @NonNull
  public final Button btn05;

  @NonNull
  public final Button btn06;

  @NonNull
  public final Button btn07;

  @NonNull
  public final ScrollView containerBtns;

  @NonNull
  public final View viewDoor;

  private LayoutDebugViewBinding(@NonNull ConstraintLayout rootView, @NonNull Button back,
      @NonNull Button btn01, @NonNull Button btn02, @NonNull Button btn03, @NonNull Button btn04,
      @NonNull Button btn05, @NonNull Button btn06, @NonNull Button btn07,
      @NonNull ScrollView containerBtns, @NonNull View viewDoor) {
    this.rootView = rootView;
    this.back = back;
    this.btn01 = btn01;
    this.btn02 = btn02;
    this.btn03 = btn03;
    this.btn04 = btn04;
    this.btn05 = btn05;
    this.btn06 = btn06;
    this.btn07 = btn07;
    this.containerBtns = containerBtns;
    this.viewDoor = viewDoor;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDebugViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false yields a detached tree whose root gets no layout params from
    // any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDebugViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that inflate returns the inflated root rather than the
    // parent. A non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.layout_debug_view, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDebugViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this labelled block with id still holding the id that
    // failed, so the constructor call is skipped.
    missingId: {
      id = R.id.back;
      Button back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.btn01;
      Button btn01 = ViewBindings.findChildViewById(rootView, id);
      if (btn01 == null) {
        break missingId;
      }

      id = R.id.btn02;
      Button btn02 = ViewBindings.findChildViewById(rootView, id);
      if (btn02 == null) {
        break missingId;
      }

      id = R.id.btn03;
      Button btn03 = ViewBindings.findChildViewById(rootView, id);
      if (btn03 == null) {
        break missingId;
      }

      id = R.id.btn04;
      Button btn04 = ViewBindings.findChildViewById(rootView, id);
      if (btn04 == null) {
        break missingId;
      }

      id = R.id.btn05;
      Button btn05 = ViewBindings.findChildViewById(rootView, id);
      if (btn05 == null) {
        break missingId;
      }

      id = R.id.btn06;
      Button btn06 = ViewBindings.findChildViewById(rootView, id);
      if (btn06 == null) {
        break missingId;
      }

      id = R.id.btn07;
      Button btn07 = ViewBindings.findChildViewById(rootView, id);
      if (btn07 == null) {
        break missingId;
      }

      id = R.id.container_btns;
      ScrollView containerBtns = ViewBindings.findChildViewById(rootView, id);
      if (containerBtns == null) {
        break missingId;
      }

      id = R.id.view_door;
      View viewDoor = ViewBindings.findChildViewById(rootView, id);
      if (viewDoor == null) {
        break missingId;
      }

      // The cast runs only after every lookup has succeeded, so a root of the wrong type surfaces
      // as a ClassCastException rather than a missing-view error.
      return new LayoutDebugViewBinding((ConstraintLayout) rootView, back, btn01, btn02, btn03,
          btn04, btn05, btn06, btn07, containerBtns, viewDoor);
    }
    // If btn03 is absent, back, btn01 and btn02 were found and id stops at R.id.btn03, so the
    // message carries that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
