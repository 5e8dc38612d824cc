/*
 * Gives typed access to the dialog_code_error layout: a ConstraintLayout root with cancel and
 * switch-device buttons, two dividers, an error text, a RelativeLayout content area and a title.
 * inflate loads the layout and passes the root to bind. bind checks the seven children in
 * declaration order within a labeled block, breaking out with the id of the first one missing.
 * Only when all are found does it cast the root and return the holder.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogCodeErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCodeCancel;

  @NonNull
  public final Button btnSwitchDevice;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView errorTips;

  /**
   * rlContent is found independently of the other children. Views inside it are still reachable by
   * findChildViewById, since that search covers every depth below the root.
   */
  @NonNull
  public final RelativeLayout rlContent;

  @NonNull
  public final TextView tvTitle;

  private DialogCodeErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCodeCancel, @NonNull Button btnSwitchDevice, @NonNull View divider1,
      @NonNull View divider2, @NonNull TextView errorTips, @NonNull RelativeLayout rlContent,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCodeCancel = btnCodeCancel;
    this.btnSwitchDevice = btnSwitchDevice;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.errorTips = errorTips;
    this.rlContent = rlContent;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCodeErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCodeErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater reads the parent only for layout params. Attaching happens in the addView
    // below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_code_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCodeErrorBinding bind(@NonNull View rootView) {
    // No initial value is needed. The code after the block runs only through a break, and each
    // break assigns id just before it.
    int id;
    missingId: {
      // Order matters for reporting. If error_tips and rl_content are both missing, the message
      // names error_tips, because its check runs first.
      Button btnCodeCancel = ViewBindings.findChildViewById(rootView, R.id.btn_code_cancel);
      if (btnCodeCancel == null) {
        id = R.id.btn_code_cancel;
        break missingId;
      }

      Button btnSwitchDevice = ViewBindings.findChildViewById(rootView, R.id.btn_switch_device);
      if (btnSwitchDevice == null) {
        id = R.id.btn_switch_device;
        break missingId;
      }

      // The divider fields are typed as View, so any widget class carrying this id is accepted.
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

      TextView errorTips = ViewBindings.findChildViewById(rootView, R.id.error_tips);
      if (errorTips == null) {
        id = R.id.error_tips;
        break missingId;
      }

      // The generic lookup is cast to RelativeLayout at this assignment. A view with this id but
      // another class throws ClassCastException, not the missing-view exception.
      RelativeLayout rlContent = ViewBindings.findChildViewById(rootView, R.id.rl_content);
      if (rlContent == null) {
        id = R.id.rl_content;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      // Every child is present at this point. The root cast can still throw ClassCastException if
      // the root is not a ConstraintLayout.
      return new DialogCodeErrorBinding((ConstraintLayout) rootView, btnCodeCancel, btnSwitchDevice,
          divider1, divider2, errorTips, rlContent, tvTitle);
    }
    // Only a break reaches here. getResourceName turns the recorded id into the full resource name
    // shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
