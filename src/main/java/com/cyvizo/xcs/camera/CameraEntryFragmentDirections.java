/*
 * Builds the navigation actions for the camera entry screen: one to the permission screen with no
 * arguments, and one to the photo edit screen carrying a photo path. The path action keeps its
 * value in a private map, and getArguments turns it into a new Bundle under the key "photoPath".
 * equals and hashCode compare that path together with the action id.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class CameraEntryFragmentDirections {
  private CameraEntryFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionCameraEntryFragmentToCameraPermissionFragment() {
    // ActionOnlyNavDirections carries only the action id and an empty argument Bundle.
    return new ActionOnlyNavDirections(R.id.action_cameraEntryFragment_to_cameraPermissionFragment);
  }

  @NonNull
  public static ActionCameraEntryFragmentToPhotoEditFragment actionCameraEntryFragmentToPhotoEditFragment(
      String photoPath) {
    return new ActionCameraEntryFragmentToPhotoEditFragment(photoPath);
  }

  public static class ActionCameraEntryFragmentToPhotoEditFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * A null path is accepted here; it is stored in the map and later written to the Bundle as a
     * null string.
     */
    private ActionCameraEntryFragmentToPhotoEditFragment(String photoPath) {
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public ActionCameraEntryFragmentToPhotoEditFragment setPhotoPath(String photoPath) {
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // A new Bundle is built on each call, so changes a caller makes to it do not alter this
      // action.
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        __result.putString("photoPath", photoPath);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public String getPhotoPath() {
      return (String) arguments.get("photoPath");
    }

    @Override
    public int getActionId() {
      return R.id.action_cameraEntryFragment_to_photoEditFragment;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCameraEntryFragmentToPhotoEditFragment that = (ActionCameraEntryFragmentToPhotoEditFragment) object;
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
        return false;
      }
      // Null-safe comparison: two null paths are equal, and a null path never equals a non-null
      // one.
      if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // A null path contributes 0, so the result is 31 * 31 + actionId, that is 961 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraEntryFragmentToPhotoEditFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}
