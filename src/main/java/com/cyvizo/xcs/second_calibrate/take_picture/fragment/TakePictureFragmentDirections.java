/*
 * Provides the navigation actions that leave the take-picture screen. One is a plain action to the
 * permissions screen. The other carries the required photo_path argument to the photo viewer. That
 * argument is checked for non-null, kept in a map, and written into a fresh Bundle whenever the
 * navigation runtime asks for the arguments.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class TakePictureFragmentDirections {
  private TakePictureFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionCameraToPermissions() {
    // This action has no arguments, so the action id alone describes it.
    return new ActionOnlyNavDirections(R.id.action_camera_to_permissions);
  }

  @NonNull
  public static ActionTakePictureToPhotoViewer actionTakePictureToPhotoViewer(
      @NonNull String photoPath) {
    // The path is validated in the constructor, so a null value throws before any navigation
    // starts.
    return new ActionTakePictureToPhotoViewer(photoPath);
  }

  public static class ActionTakePictureToPhotoViewer implements NavDirections {
    /**
     * Map from argument name to value; photo_path is set on construction and replaced by
     * setPhotoPath.
     */
    private final HashMap arguments = new HashMap();

    private ActionTakePictureToPhotoViewer(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public ActionTakePictureToPhotoViewer setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
      // Returns this so the call can be chained before navigating.
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Each call builds a new Bundle from the current map, so a later setPhotoPath shows up in
      // the next call.
      Bundle __result = new Bundle();
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        __result.putString("photo_path", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_take_picture_to_photo_viewer;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }

    @SuppressWarnings({"unchecked", "unchecked unboxing"})
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionTakePictureToPhotoViewer that = (ActionTakePictureToPhotoViewer) object;
      if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
        return false;
      }
      if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
        return false;
      }
      // Equal paths with different action ids would compare unequal, though this class always
      // reports the same id.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      // For a path with hash h, the result is 31 × (31 + h) + the action id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTakePictureToPhotoViewer(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}
