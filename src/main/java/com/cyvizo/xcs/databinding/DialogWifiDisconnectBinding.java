/*
 * Binds R.layout.dialog_wifi_disconnect. inflate builds the tree, and bind looks up bt_go_connect
 * and then tv_wifi_disconnect, returning a binding with the ConstraintLayout root or throwing for
 * the first id not found.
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

/**
 * Holds the views of R.layout.dialog_wifi_disconnect: the Wi-Fi notice and its connect button, all required.
 */
public final class DialogWifiDisconnectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btGoConnect;

  @NonNull
  public final TextView tvWifiDisconnect;

  private DialogWifiDisconnectBinding(@NonNull ConstraintLayout rootView, @NonNull Button btGoConnect, @NonNull TextView tvWifiDisconnect) {
    this.rootView = rootView;
    this.btGoConnect = btGoConnect;
    this.tvWifiDisconnect = tvWifiDisconnect;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWifiDisconnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWifiDisconnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; attaching happens on the next line,
    // so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_wifi_disconnect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWifiDisconnectBinding bind(@NonNull View rootView) {
    int id;
    // If bt_go_connect is missing, id is set to it and the tv_wifi_disconnect lookup is skipped,
    // so the error names just one view.
    missingId: {
      Button btGoConnect = ViewBindings.findChildViewById(rootView, R.id.bt_go_connect);
      if (btGoConnect == null) {
        id = R.id.bt_go_connect;
        break missingId;
      }

      TextView tvWifiDisconnect = ViewBindings.findChildViewById(rootView, R.id.tv_wifi_disconnect);
      if (tvWifiDisconnect == null) {
        id = R.id.tv_wifi_disconnect;
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws.
      return new DialogWifiDisconnectBinding((ConstraintLayout) rootView, btGoConnect, tvWifiDisconnect);
    }
    // The readable resource name, not the int id, goes into the NullPointerException text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
