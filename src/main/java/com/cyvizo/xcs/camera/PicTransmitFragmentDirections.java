/*
 * Creates the navigation action that leads from the picture-transmit screen to the
 * photo-correction screen with a required photo path. The path is stored and written under the key
 * "photo_path", unlike the "photoPath" key used by the photo-confirm and photo-edit arguments, so
 * any reader of this Bundle finds the value only under "photo_path".
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class PicTransmitFragmentDirections {
  private PicTransmitFragmentDirections() {
  }

  @NonNull
  public static ActionPicTransmitFragmentToCorrectPhotoFragment actionPicTransmitFragmentToCorrectPhotoFragment(
      @NonNull String photoPath) {
    // Passing null throws an IllegalArgumentException at creation, so the action never exists
    // without a path.
    return new ActionPicTransmitFragmentToCorrectPhotoFragment(photoPath);
  }

  public static class ActionPicTransmitFragmentToCorrectPhotoFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionPicTransmitFragmentToCorrectPhotoFragment(@NonNull String photoPath) {
      // The error message names the Bundle key "photo_path", not the Java parameter name.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public ActionPicTransmitFragmentToCorrectPhotoFragment setPhotoPath(@NonNull String photoPath) {
      // Replacing the path keeps the same non-null rule as the constructor.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outArguments = new Bundle();
      // Always true once constructed, so the Bundle always carries "photo_path".
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        __outArguments.putString("photo_path", photoPath);
      }
      return __outArguments;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }

    @Override
    public int getActionId() {
      return R.id.action_pic_transmit_fragment_to_correct_photo_fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionPicTransmitFragmentToCorrectPhotoFragment that = (ActionPicTransmitFragmentToCorrectPhotoFragment) object;
      // Equality needs the same key presence, equal path strings and the same action id.
      if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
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
      // The result is 31 * (31 + path.hashCode()) + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionPicTransmitFragmentToCorrectPhotoFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}
