/*
 * Gives typed access to the dialog_cancel_transmit layout: a ConstraintLayout root with yes and no
 * buttons, a title, a content text and two divider views. inflate loads the layout and passes the
 * root to bind. bind looks up the six children in declaration order inside a labeled block. The
 * first missing one sets id and breaks, so one throw site reports it, and the root is cast only
 * after every child is found.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogCancelTransmitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btNo;

  @NonNull
  public final Button btYes;

  @NonNull
  public final TextView cancelConfirmContent;

  /**
   * Typed as a plain View, so any view class with this id satisfies the binding.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView tvTitle;

  private DialogCancelTransmitBinding(@NonNull ConstraintLayout rootView, @NonNull Button btNo,
      @NonNull Button btYes, @NonNull TextView cancelConfirmContent, @NonNull View divider1,
      @NonNull View divider2, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btNo = btNo;
    this.btYes = btYes;
    this.cancelConfirmContent = cancelConfirmContent;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCancelTransmitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCancelTransmitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, the parent only supplies layout params. A true attachToParent with a null
    // parent throws NullPointerException at the addView below.
    View root = inflater.inflate(R.layout.dialog_cancel_transmit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCancelTransmitBinding bind(@NonNull View rootView) {
    // id needs no initializer. Every path that leaves the block without returning sets it before
    // breaking, which satisfies definite assignment.
    int id;
    missingId: {
      // Each lookup searches anywhere below the root. Because the checks run in a fixed order, if
      // bt_no and tv_title are both absent the message names only bt_no.
      Button btNo = ViewBindings.findChildViewById(rootView, R.id.bt_no);
      if (btNo == null) {
        id = R.id.bt_no;
        break missingId;
      }

      // The lookup's generic return type is cast to Button at this assignment, so a view with this
      // id but an incompatible class throws ClassCastException rather than the missing-view error.
      Button btYes = ViewBindings.findChildViewById(rootView, R.id.bt_yes);
      if (btYes == null) {
        id = R.id.bt_yes;
        break missingId;
      }

      TextView cancelConfirmContent = ViewBindings.findChildViewById(rootView, R.id.cancel_confirm_content);
      if (cancelConfirmContent == null) {
        id = R.id.cancel_confirm_content;
        break missingId;
      }

      View divider1 = ViewBindings.findChildViewById(rootView, R.id.divider1);
      if (divider1 == null) {
        id = R.id.divider1;
        break missingId;
      }

      View divider2 = ViewBindings.findChildViewById(rootView, R.id.divider2);
      if (divider2 == null) {
        id = R.id.divider2;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      // All six lookups succeeded. A root that is not a ConstraintLayout still throws
      // ClassCastException at this cast.
      return new DialogCancelTransmitBinding((ConstraintLayout) rootView, btNo, btYes,
          cancelConfirmContent, divider1, divider2, tvTitle);
    }
    // The integer id becomes its full resource name, so the message shows which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
