/*
 * Gives typed access to the dialog_scan_tip layout: a ConstraintLayout root with a ScrollView, two
 * step images, three step texts and a TextView field named btGotIt. inflate loads the layout and
 * passes the root to bind. bind searches for all seven children in declaration order inside a
 * labeled block and stops at the first one missing. Its id is reported from one throw site after
 * the block, while success casts the root and returns the holder.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogScanTipBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a TextView, so the layout's view with this id must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView btGotIt;

  @NonNull
  public final ImageView ivStep1;

  @NonNull
  public final ImageView ivStep2;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvStep1;

  @NonNull
  public final TextView tvStep2;

  @NonNull
  public final TextView tvStep3;

  private DialogScanTipBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btGotIt,
      @NonNull ImageView ivStep1, @NonNull ImageView ivStep2, @NonNull ScrollView scrollView,
      @NonNull TextView tvStep1, @NonNull TextView tvStep2, @NonNull TextView tvStep3) {
    this.rootView = rootView;
    this.btGotIt = btGotIt;
    this.ivStep1 = ivStep1;
    this.ivStep2 = ivStep2;
    this.scrollView = scrollView;
    this.tvStep1 = tvStep1;
    this.tvStep2 = tvStep2;
    this.tvStep3 = tvStep3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScanTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScanTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can make layout params. The addView below does the
    // attaching and throws NullPointerException if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.dialog_scan_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScanTipBinding bind(@NonNull View rootView) {
    // No initializer is needed. Any path out of the block other than the return sets id just
    // before breaking.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss. If iv_step2 and tv_step3 are both
      // absent, the message names iv_step2.
      TextView btGotIt = ViewBindings.findChildViewById(rootView, R.id.bt_got_it);
      if (btGotIt == null) {
        id = R.id.bt_got_it;
        break missingId;
      }

      ImageView ivStep1 = ViewBindings.findChildViewById(rootView, R.id.iv_step1);
      if (ivStep1 == null) {
        id = R.id.iv_step1;
        break missingId;
      }

      ImageView ivStep2 = ViewBindings.findChildViewById(rootView, R.id.iv_step2);
      if (ivStep2 == null) {
        id = R.id.iv_step2;
        break missingId;
      }

      // findChildViewById searches every depth below the root, so the step views are found whether
      // or not they sit inside this ScrollView.
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, R.id.scroll_view);
      if (scrollView == null) {
        id = R.id.scroll_view;
        break missingId;
      }

      TextView tvStep1 = ViewBindings.findChildViewById(rootView, R.id.tv_step1);
      if (tvStep1 == null) {
        id = R.id.tv_step1;
        break missingId;
      }

      TextView tvStep2 = ViewBindings.findChildViewById(rootView, R.id.tv_step2);
      if (tvStep2 == null) {
        id = R.id.tv_step2;
        break missingId;
      }

      // The generic lookup result is cast to TextView at this assignment. A view with this id but
      // an incompatible class throws ClassCastException instead of the missing-view error.
      TextView tvStep3 = ViewBindings.findChildViewById(rootView, R.id.tv_step3);
      if (tvStep3 == null) {
        id = R.id.tv_step3;
        break missingId;
      }

      // All seven children were found. The root cast still throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new DialogScanTipBinding((ConstraintLayout) rootView, btGotIt, ivStep1, ivStep2,
          scrollView, tvStep1, tvStep2, tvStep3);
    }
    // Only a break reaches here. getResourceName gives the full name of the first missing id for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
