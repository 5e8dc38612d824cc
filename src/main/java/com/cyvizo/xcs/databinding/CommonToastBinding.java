/*
 * Gives typed access to the common_toast layout: a LinearLayout root holding an ImageView and a
 * TextView. inflate loads the layout and delegates to bind. bind casts the root, then looks up the
 * image and the text in order, and exits a labeled block with the first missing id so a single
 * throw site reports it.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class CommonToastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout toastContainer;

  @NonNull
  public final ImageView toastImage;

  @NonNull
  public final TextView toastText;

  private CommonToastBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toastContainer, @NonNull ImageView toastImage,
      @NonNull TextView toastText) {
    this.rootView = rootView;
    this.toastContainer = toastContainer;
    this.toastImage = toastImage;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done by hand below, and it requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.common_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonToastBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // toastContainer is the root itself. The cast comes before any lookup, so a root that is not
      // a LinearLayout throws ClassCastException even if both children exist.
      LinearLayout toastContainer = (LinearLayout) rootView;

      // If toast_image and toast_text are both missing, only toast_image is reported, since this
      // check runs first.
      ImageView toastImage = ViewBindings.findChildViewById(rootView, R.id.toast_image);
      if (toastImage == null) {
        id = R.id.toast_image;
        break missingId;
      }

      TextView toastText = ViewBindings.findChildViewById(rootView, R.id.toast_text);
      if (toastText == null) {
        id = R.id.toast_text;
        break missingId;
      }

      return new CommonToastBinding((LinearLayout) rootView, toastContainer, toastImage, toastText);
    }
    // Only a break reaches this point, and each break assigns id, so the message always names the
    // first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
