/*
 * Gives typed access to the camera_ui_container layout: a ConstraintLayout root with three
 * ImageButtons for capture, light switching and photo viewing. inflate loads the layout and passes
 * the root to bind. bind resolves each button in a fixed order inside a labeled block and returns
 * the holder from inside it. The first lookup that fails records its id and breaks out, and the
 * shared code after the block turns that id into the exception.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class CameraUiContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton cameraCaptureButton;

  @NonNull
  public final ConstraintLayout cameraUiContainer;

  @NonNull
  public final ImageButton lightSwitchButton;

  @NonNull
  public final ImageButton photoViewButton;

  private CameraUiContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton cameraCaptureButton, @NonNull ConstraintLayout cameraUiContainer,
      @NonNull ImageButton lightSwitchButton, @NonNull ImageButton photoViewButton) {
    this.rootView = rootView;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cameraUiContainer = cameraUiContainer;
    this.lightSwitchButton = lightSwitchButton;
    this.photoViewButton = photoViewButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflater only uses the parent for layout params. The addView
    // below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.camera_ui_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraUiContainerBinding bind(@NonNull View rootView) {
    // id is left unassigned on purpose. The code after the block runs only through a break, and
    // every break sets id first, so Java's definite-assignment check passes.
    int id;
    missingId: {
      // Lookup order decides what is reported. If light_switch_button and photo_view_button are
      // both missing, only light_switch_button appears in the message, because its break comes
      // first.
      ImageButton cameraCaptureButton = ViewBindings.findChildViewById(rootView, R.id.camera_capture_button);
      if (cameraCaptureButton == null) {
        id = R.id.camera_capture_button;
        break missingId;
      }

      // cameraUiContainer is the root itself. The cast sits between lookups, so a root of another
      // class throws ClassCastException only after the capture button has been found.
      ConstraintLayout cameraUiContainer = (ConstraintLayout) rootView;

      ImageButton lightSwitchButton = ViewBindings.findChildViewById(rootView, R.id.light_switch_button);
      if (lightSwitchButton == null) {
        id = R.id.light_switch_button;
        break missingId;
      }

      ImageButton photoViewButton = ViewBindings.findChildViewById(rootView, R.id.photo_view_button);
      if (photoViewButton == null) {
        id = R.id.photo_view_button;
        break missingId;
      }

      return new CameraUiContainerBinding((ConstraintLayout) rootView, cameraCaptureButton,
          cameraUiContainer, lightSwitchButton, photoViewButton);
    }
    // Reached only by a break. getResourceName turns the recorded id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
