/*
 * Builds three navigation actions. Two of them each carry one argument: a non-null photo path
 * under the key "photo_path" and an UploadPicData under "uploadPicData". Each value is kept in a
 * private map, rejected with IllegalArgumentException when null, and turned into a new Bundle by
 * getArguments. The permissions action carries only its id. equals and hashCode of the
 * argument-carrying actions compare the stored value and the action id.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.data.UploadPicData;

import java.io.Serializable;
import java.util.HashMap;

public class CameraFragmentDirections {
  private CameraFragmentDirections() {
  }

  @NonNull
  public static ActionCameraToCorrectPhoto actionCameraToCorrectPhoto(@NonNull String photoPath) {
    return new ActionCameraToCorrectPhoto(photoPath);
  }

  @NonNull
  public static NavDirections actionCameraToPermissions() {
    return new ActionOnlyNavDirections(R.id.action_camera_to_permissions);
  }

  @NonNull
  public static ActionCorrectPhotoFragmentToPicTransmitFragment actionCorrectPhotoFragmentToPicTransmitFragment(
      @NonNull UploadPicData uploadPicData) {
    return new ActionCorrectPhotoFragmentToPicTransmitFragment(uploadPicData);
  }

  /**
   * Uses the snake-case key "photo_path", which is the exact key
   * CorrectPhotoFragmentArgs.fromBundle requires; the "photoPath" key used by the other screens'
   * actions would be rejected there as missing.
   */
  public static class ActionCameraToCorrectPhoto implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionCameraToCorrectPhoto(@NonNull String photoPath) {
      // @NonNull is not enforced at runtime, so this explicit check turns a null from a Java
      // caller into an immediate IllegalArgumentException here. Without it, the failure would come
      // later, in the receiving screen's fromBundle.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public ActionCameraToCorrectPhoto setPhotoPath(@NonNull String photoPath) {
      // The setter repeats the check so the non-null rule still holds after construction.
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
      Bundle __result = new Bundle();
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        __result.putString("photo_path", photoPath);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }

    @Override
    public int getActionId() {
      return R.id.action_camera_to_correct_photo;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCameraToCorrectPhoto that = (ActionCameraToCorrectPhoto) object;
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
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraToCorrectPhoto(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }

  /**
   * Carries a whole UploadPicData object rather than a string, so getArguments must pick a Bundle
   * storage form at run time.
   */
  public static class ActionCorrectPhotoFragmentToPicTransmitFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionCorrectPhotoFragmentToPicTransmitFragment(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
    }

    @NonNull
    public ActionCorrectPhotoFragmentToPicTransmitFragment setUploadPicData(
        @NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("uploadPicData")) {
        UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
        // If UploadPicData implements Parcelable, it goes in with putParcelable; otherwise, if it
        // is Serializable, it goes in with putSerializable; if it is neither, the call throws
        // UnsupportedOperationException when navigation reads the arguments. The null test sends a
        // null value down the Parcelable branch, where casting null succeeds.
        if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
          __result.putParcelable("uploadPicData", Parcelable.class.cast(uploadPicData));
        } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
          __result.putSerializable("uploadPicData", Serializable.class.cast(uploadPicData));
        } else {
          throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public UploadPicData getUploadPicData() {
      return (UploadPicData) arguments.get("uploadPicData");
    }

    @Override
    public int getActionId() {
      return R.id.action_correct_photo_fragment_to_pic_transmit_fragment;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCorrectPhotoFragmentToPicTransmitFragment that = (ActionCorrectPhotoFragmentToPicTransmitFragment) object;
      if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
        return false;
      }
      // Relies on UploadPicData.equals; if that type keeps Object's identity equality, two actions
      // are equal only when they hold the same instance.
      if (getUploadPicData() != null ? !getUploadPicData().equals(that.getUploadPicData()) : that.getUploadPicData() != null) {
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
      // Likewise uses UploadPicData.hashCode, so this hash is only as stable as that method.
      result = 31 * result + (getUploadPicData() != null ? getUploadPicData().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCorrectPhotoFragmentToPicTransmitFragment(actionId=" + getActionId() + "){"
          + "uploadPicData=" + getUploadPicData()
          + "}";
    }
  }
}
