/*
 * Gives typed access to fifteen children of the webview layout, whose root is a LinearLayout: five
 * ImageViews, two FrameLayouts, three LinearLayouts, three TextViews, a ProgressBar and the
 * platform WebView. inflate builds the tree and hands it to bind. bind looks up every id in field
 * order and returns a binding only when all fifteen exist. The first missing id stops the lookups
 * and is reported in a NullPointerException.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

/**
 * Holds the views of R.layout.fragment_webview: the in-app browser's two headers, progress bar, WebView, reload panel and full-screen video holder, all required.
 */
public final class FragmentWebviewBinding implements ViewBinding {
  /**
   * The root is a LinearLayout, and getRoot returns it with that type; bind casts the passed view
   * accordingly.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeIv;

  /**
   * header is a FrameLayout while header1 and header2 are LinearLayouts; each has its own id and
   * bind requires all three as distinct views.
   */
  @NonNull
  public final FrameLayout header;

  @NonNull
  public final LinearLayout header1;

  @NonNull
  public final LinearLayout header2;

  @NonNull
  public final ImageView header2BackBtn;

  @NonNull
  public final TextView header2TitleTv;

  @NonNull
  public final ImageView ivLeft;

  @NonNull
  public final ImageView ivRight;

  @NonNull
  public final ImageView moreIv;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout reloadContainer;

  @NonNull
  public final TextView tvNetworkErrorRetry;

  @NonNull
  public final TextView tvReload;

  @NonNull
  public final FrameLayout videoRoot;

  /**
   * The platform WebView; this class only stores the reference and loads nothing.
   */
  @NonNull
  public final WebView webView;

  /**
   * Takes all fifteen views in the same order bind finds them; only bind calls it, so every
   * argument is non-null.
   */
  private FragmentWebviewBinding(@NonNull LinearLayout rootView, @NonNull ImageView closeIv, @NonNull FrameLayout header, @NonNull LinearLayout header1, @NonNull LinearLayout header2, @NonNull ImageView header2BackBtn, @NonNull TextView header2TitleTv, @NonNull ImageView ivLeft, @NonNull ImageView ivRight, @NonNull ImageView moreIv, @NonNull ProgressBar progressBar, @NonNull LinearLayout reloadContainer, @NonNull TextView tvNetworkErrorRetry, @NonNull TextView tvReload, @NonNull FrameLayout videoRoot, @NonNull WebView webView) {
    this.rootView = rootView;
    this.closeIv = closeIv;
    this.header = header;
    this.header1 = header1;
    this.header2 = header2;
    this.header2BackBtn = header2BackBtn;
    this.header2TitleTv = header2TitleTv;
    this.ivLeft = ivLeft;
    this.ivRight = ivRight;
    this.moreIv = moreIv;
    this.progressBar = progressBar;
    this.reloadContainer = reloadContainer;
    this.tvNetworkErrorRetry = tvNetworkErrorRetry;
    this.tvReload = tvReload;
    this.videoRoot = videoRoot;
    this.webView = webView;
  }

  /**
   * The return type is narrowed to LinearLayout, matching the cast in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller adds getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; parent, when non-null, only supplies the root's layout
    // params, so the root is not added twice.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      // A true attachToParent demands a non-null parent, or this line throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in declaration order; the first null saves its id and breaks out, leaving
    // every later view unchecked.
    missingId: {
      // Ids in this layout use camelCase names such as closeIv, so resource names in error
      // messages look like package:id/closeIv.
      ImageView closeIv = ViewBindings.findChildViewById(rootView, R.id.closeIv);
      if (closeIv == null) {
        id = R.id.closeIv;
        break missingId;
      }

      FrameLayout header = ViewBindings.findChildViewById(rootView, R.id.header);
      if (header == null) {
        id = R.id.header;
        break missingId;
      }

      LinearLayout header1 = ViewBindings.findChildViewById(rootView, R.id.header1);
      if (header1 == null) {
        id = R.id.header1;
        break missingId;
      }

      LinearLayout header2 = ViewBindings.findChildViewById(rootView, R.id.header2);
      if (header2 == null) {
        id = R.id.header2;
        break missingId;
      }

      ImageView header2BackBtn = ViewBindings.findChildViewById(rootView, R.id.header2BackBtn);
      if (header2BackBtn == null) {
        id = R.id.header2BackBtn;
        break missingId;
      }

      TextView header2TitleTv = ViewBindings.findChildViewById(rootView, R.id.header2TitleTv);
      if (header2TitleTv == null) {
        id = R.id.header2TitleTv;
        break missingId;
      }

      ImageView ivLeft = ViewBindings.findChildViewById(rootView, R.id.ivLeft);
      if (ivLeft == null) {
        id = R.id.ivLeft;
        break missingId;
      }

      ImageView ivRight = ViewBindings.findChildViewById(rootView, R.id.ivRight);
      if (ivRight == null) {
        id = R.id.ivRight;
        break missingId;
      }

      ImageView moreIv = ViewBindings.findChildViewById(rootView, R.id.moreIv);
      if (moreIv == null) {
        id = R.id.moreIv;
        break missingId;
      }

      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progressBar);
      if (progressBar == null) {
        id = R.id.progressBar;
        break missingId;
      }

      LinearLayout reloadContainer = ViewBindings.findChildViewById(rootView, R.id.reloadContainer);
      if (reloadContainer == null) {
        id = R.id.reloadContainer;
        break missingId;
      }

      TextView tvNetworkErrorRetry = ViewBindings.findChildViewById(rootView, R.id.tvNetworkErrorRetry);
      if (tvNetworkErrorRetry == null) {
        id = R.id.tvNetworkErrorRetry;
        break missingId;
      }

      TextView tvReload = ViewBindings.findChildViewById(rootView, R.id.tvReload);
      if (tvReload == null) {
        id = R.id.tvReload;
        break missingId;
      }

      FrameLayout videoRoot = ViewBindings.findChildViewById(rootView, R.id.videoRoot);
      if (videoRoot == null) {
        id = R.id.videoRoot;
        break missingId;
      }

      WebView webView = ViewBindings.findChildViewById(rootView, R.id.webView);
      if (webView == null) {
        id = R.id.webView;
        break missingId;
      }

      // Reached only after all fifteen lookups succeed; the cast throws ClassCastException unless
      // the root is a LinearLayout.
      return new FragmentWebviewBinding((LinearLayout) rootView, closeIv, header, header1, header2, header2BackBtn, header2TitleTv, ivLeft, ivRight, moreIv, progressBar, reloadContainer, tvNetworkErrorRetry, tvReload, videoRoot, webView);
    }
    // Example: if header2TitleTv is missing but the five views before it exist, id is
    // R.id.header2TitleTv and the message ends in package:id/header2TitleTv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
