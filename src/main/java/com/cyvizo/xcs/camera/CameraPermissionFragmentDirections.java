/*
 * Builds three navigation actions: to the photo confirm screen with a required photo path, to the
 * camera entry screen with no arguments, and to the photo edit screen with a path that may be
 * null. Both path actions store the value in a private map under the key "photoPath" and write it
 * into a new Bundle in getArguments. They differ only in the null check and in the action id,
 * which also takes part in equals and hashCode.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class CameraPermissionFragmentDirections {
  private CameraPermissionFragmentDirections() {
  }

  @NonNull
  public static ActionCameraPermissionFragmentToPhotoConfirmFragment actionCameraPermissionFragmentToPhotoConfirmFragment(
      @NonNull String photoPath) {
    return new ActionCameraPermissionFragmentToPhotoConfirmFragment(photoPath);
  }

  @NonNull
  public static NavDirections actionCameraPermissionFragmentToCameraEntryFragment() {
    return new ActionOnlyNavDirections(R.id.action_cameraPermissionFragment_to_cameraEntryFragment);
  }

  @NonNull
  public static ActionCameraPermissionFragmentToPhotoEditFragment actionCameraPermissionFragmentToPhotoEditFragment(
      String photoPath) {
    return new ActionCameraPermissionFragmentToPhotoEditFragment(photoPath);
  }

  public static class ActionCameraPermissionFragmentToPhotoConfirmFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionCameraPermissionFragmentToPhotoConfirmFragment(@NonNull String photoPath) {
      // Rejects null at once, since the confirm action's path is declared non-null and nothing
      // else here would stop it.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public ActionCameraPermissionFragmentToPhotoConfirmFragment setPhotoPath(
        @NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        __result.putString("photoPath", photoPath);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      // Both the constructor and the setter reject null, so the map always holds a string here and
      // the @NonNull return holds.
      return (String) arguments.get("photoPath");
    }

    @Override
    public int getActionId() {
      return R.id.action_cameraPermissionFragment_to_photoConfirmFragment;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCameraPermissionFragmentToPhotoConfirmFragment that = (ActionCameraPermissionFragmentToPhotoConfirmFragment) object;
      // The key-presence test is kept apart from the value test so that a missing key and a key
      // mapped to null would not count as equal; with this constructor, the key is always set.
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
        return false;
      }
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
      // For a path "a" (hash 97), the result is 31 + 97 = 128, then 128 * 31 = 3968 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraPermissionFragmentToPhotoConfirmFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }

  public static class ActionCameraPermissionFragmentToPhotoEditFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * No null check: the edit action accepts a null path, stores it, and passes it on as a null
     * string.
     */
    private ActionCameraPermissionFragmentToPhotoEditFragment(String photoPath) {
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public ActionCameraPermissionFragmentToPhotoEditFragment setPhotoPath(
        String photoPath) {
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        // A null path still creates the "photoPath" entry, so the receiving side finds the key but
        // reads null from it.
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
      return R.id.action_cameraPermissionFragment_to_photoEditFragment;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCameraPermissionFragmentToPhotoEditFragment that = (ActionCameraPermissionFragmentToPhotoEditFragment) object;
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
        return false;
      }
      // Null-safe comparison: two actions whose paths are both null are equal.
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
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraPermissionFragmentToPhotoEditFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}
