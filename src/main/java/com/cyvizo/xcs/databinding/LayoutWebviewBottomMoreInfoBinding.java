/*
 * Wraps the layout_webview_bottom_more_info layout, exposing three LinearLayout rows, their three
 * TextView labels, a cancel TextView, a divider View and the root itself. inflate builds the tree
 * detached, optionally adds it to a parent, and passes it to bind. bind looks up the eight child
 * views in a fixed order and throws naming the first missing id. The root is not looked up but
 * used directly as containerRoot, so it must be a ConstraintLayout.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class LayoutWebviewBottomMoreInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView browserText;

  /**
   * This is the same object as rootView, exposed publicly under its own name.
   */
  @NonNull
  public final ConstraintLayout containerRoot;

  @NonNull
  public final TextView copyLinkText;

  @NonNull
  public final View line;

  @NonNull
  public final LinearLayout llBrowser;

  @NonNull
  public final LinearLayout llCopylink;

  @NonNull
  public final LinearLayout llRefresh;

  @NonNull
  public final TextView refreshText;

  @NonNull
  public final TextView tvCancel;

  private LayoutWebviewBottomMoreInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView browserText, @NonNull ConstraintLayout containerRoot,
      @NonNull TextView copyLinkText, @NonNull View line, @NonNull LinearLayout llBrowser,
      @NonNull LinearLayout llCopylink, @NonNull LinearLayout llRefresh,
      @NonNull TextView refreshText, @NonNull TextView tvCancel) {
    this.rootView = rootView;
    this.browserText = browserText;
    this.containerRoot = containerRoot;
    this.copyLinkText = copyLinkText;
    this.line = line;
    this.llBrowser = llBrowser;
    this.llCopylink = llCopylink;
    this.llRefresh = llRefresh;
    this.refreshText = refreshText;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutWebviewBottomMoreInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutWebviewBottomMoreInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the layout's own root; with attachToParent true and
    // a null parent, addView throws.
    View root = inflater.inflate(R.layout.layout_webview_bottom_more_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutWebviewBottomMoreInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null lookup leaves id set to the failing id and jumps past the constructor call.
    missingId: {
      id = R.id.browser_text;
      TextView browserText = ViewBindings.findChildViewById(rootView, id);
      if (browserText == null) {
        break missingId;
      }

      // The root is reused instead of being searched for, so this step cannot fail the
      // missing-view check and leaves id unchanged. A non-ConstraintLayout root throws
      // ClassCastException here, before the later lookups run.
      ConstraintLayout containerRoot = (ConstraintLayout) rootView;

      id = R.id.copy_link_text;
      TextView copyLinkText = ViewBindings.findChildViewById(rootView, id);
      if (copyLinkText == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.ll_browser;
      LinearLayout llBrowser = ViewBindings.findChildViewById(rootView, id);
      if (llBrowser == null) {
        break missingId;
      }

      id = R.id.ll_copylink;
      LinearLayout llCopylink = ViewBindings.findChildViewById(rootView, id);
      if (llCopylink == null) {
        break missingId;
      }

      id = R.id.ll_refresh;
      LinearLayout llRefresh = ViewBindings.findChildViewById(rootView, id);
      if (llRefresh == null) {
        break missingId;
      }

      id = R.id.refresh_text;
      TextView refreshText = ViewBindings.findChildViewById(rootView, id);
      if (refreshText == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      // rootView is cast again and passed twice: once as the private root and once as
      // containerRoot.
      return new LayoutWebviewBottomMoreInfoBinding((ConstraintLayout) rootView, browserText,
          containerRoot, copyLinkText, line, llBrowser, llCopylink, llRefresh, refreshText,
          tvCancel);
    }
    // If ll_copylink is absent, the message names it, since browser_text, copy_link_text, line and
    // ll_browser were found first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
