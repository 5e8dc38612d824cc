/*
 * Gives typed access to the dialog_debug layout: a ConstraintLayout root with a close button, a
 * SwitchCompat and a TextView. inflate loads the layout and delegates to bind. bind finds the
 * three children in order inside a labeled block, breaks out with the first missing id for a
 * single throw site, and otherwise casts the root and returns the holder.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogDebugBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btClose;

  @NonNull
  public final SwitchCompat swStatusBar;

  @NonNull
  public final TextView tvStatusBar;

  private DialogDebugBinding(@NonNull ConstraintLayout rootView, @NonNull Button btClose,
      @NonNull SwitchCompat swStatusBar, @NonNull TextView tvStatusBar) {
    this.rootView = rootView;
    this.btClose = btClose;
    this.swStatusBar = swStatusBar;
    this.tvStatusBar = tvStatusBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater only derives layout params from the parent. The manual
    // addView requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDebugBinding bind(@NonNull View rootView) {
    // id stays unassigned until a lookup fails. Each break sets it first, so the code after the
    // block always has a value.
    int id;
    missingId: {
      Button btClose = ViewBindings.findChildViewById(rootView, R.id.bt_close);
      if (btClose == null) {
        id = R.id.bt_close;
        break missingId;
      }

      // The result is cast to SwitchCompat at this assignment, so a view with this id of an
      // unrelated class throws ClassCastException.
      SwitchCompat swStatusBar = ViewBindings.findChildViewById(rootView, R.id.sw_status_bar);
      if (swStatusBar == null) {
        id = R.id.sw_status_bar;
        break missingId;
      }

      // If sw_status_bar and tv_status_bar are both absent, only sw_status_bar is reported,
      // because lookups stop at the first failure.
      TextView tvStatusBar = ViewBindings.findChildViewById(rootView, R.id.tv_status_bar);
      if (tvStatusBar == null) {
        id = R.id.tv_status_bar;
        break missingId;
      }

      return new DialogDebugBinding((ConstraintLayout) rootView, btClose, swStatusBar, tvStatusBar);
    }
    // Reached only through a break. The message carries the full resource name of the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
