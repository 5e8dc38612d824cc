/*
 * Builds the navigation actions that lead away from the QR code scan screen: one to a photo
 * correction destination carrying a photo path string, and one to a picture transmit destination
 * carrying an UploadPicData. Each static factory constructs an action object that keeps its
 * argument in a raw HashMap, rejects null in both its constructor and its setter, and reports a
 * fixed action id from R. The navigation framework reads getActionId to choose the route and
 * getArguments to get a Bundle keyed exactly like the map. equals and hashCode combine the
 * argument with the action id, so two actions are equal only when both match.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.data.UploadPicData;

import java.io.Serializable;
import java.util.HashMap;

public class QrCodeScanFragmentDirections {
  /**
   * Private so the class serves only as a holder for the static factory methods.
   */
  private QrCodeScanFragmentDirections() {
  }

  @NonNull
  public static ActionQrCodeScanFragmentToCorrectPhotoFragment actionQrCodeScanFragmentToCorrectPhotoFragment(
      @NonNull String photoPath) {
    return new ActionQrCodeScanFragmentToCorrectPhotoFragment(photoPath);
  }

  @NonNull
  public static ActionQrCodeScanFragmentToPicTransmitFragment actionQrCodeScanFragmentToPicTransmitFragment(
      @NonNull UploadPicData uploadPicData) {
    return new ActionQrCodeScanFragmentToPicTransmitFragment(uploadPicData);
  }

  @SuppressWarnings("unchecked")
  public static class ActionQrCodeScanFragmentToCorrectPhotoFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionQrCodeScanFragmentToCorrectPhotoFragment(@NonNull String photoPath) {
      // @NonNull is only an annotation and is not enforced at runtime, so this explicit check
      // makes a null path fail right away with IllegalArgumentException.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public ActionQrCodeScanFragmentToCorrectPhotoFragment setPhotoPath(
        @NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      // Replaces the stored path and returns this, so the call can be chained before the action is
      // passed to navigation.
      this.arguments.put("photo_path", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor and the setter both store the key and nothing removes it, so the bundle
      // always carries "photo_path" as a string.
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        __result.putString("photo_path", photoPath);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      // Never null, because every write is null-checked.
      return (String) arguments.get("photo_path");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionQrCodeScanFragmentToCorrectPhotoFragment that = (ActionQrCodeScanFragmentToCorrectPhotoFragment) object;
      if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
        return false;
      }
      // Compares the paths by content, treating two nulls as equal.
      if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
      int result = 1;
      // With path hash h and action id a, the result is 31 * (31 + h) + a.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public String toString() {
      return "ActionQrCodeScanFragmentToCorrectPhotoFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }

    @Override
    public int getActionId() {
      // Fixed id resolved from R that names this route in the navigation graph; equals and
      // hashCode both include it.
      return R.id.action_qrCodeScanFragment_to_correct_photo_fragment;
    }
  }

  @SuppressWarnings("unchecked")
  public static class ActionQrCodeScanFragmentToPicTransmitFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionQrCodeScanFragmentToPicTransmitFragment(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
    }

    @NonNull
    public ActionQrCodeScanFragmentToPicTransmitFragment setUploadPicData(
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
        // The branch is chosen from UploadPicData's declared class, not from the instance, so
        // every call takes the same path: Parcelable first, then Serializable. A null value goes
        // to putParcelable because casting null succeeds.
        if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
          __result.putParcelable("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
        } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
          __result.putSerializable("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
        } else {
          // Reached only when UploadPicData implements neither interface; the failure then shows
          // up when navigation asks for the arguments, not when the action is built.
          throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public UploadPicData getUploadPicData() {
      // Never null, because the constructor and the setter both reject null.
      return (UploadPicData) arguments.get("uploadPicData");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionQrCodeScanFragmentToPicTransmitFragment that = (ActionQrCodeScanFragmentToPicTransmitFragment) object;
      if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
        return false;
      }
      // If UploadPicData does not override equals, this falls back to Object.equals and compares
      // by identity.
      if (getUploadPicData() != null ? !getUploadPicData().equals(that.getUploadPicData()) : that.getUploadPicData() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
      int result = 1;
      // Uses UploadPicData.hashCode, which must agree with its equals for this hash to agree with
      // the equals above.
      result = 31 * result + (getUploadPicData() != null ? getUploadPicData().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public String toString() {
      return "ActionQrCodeScanFragmentToPicTransmitFragment(actionId=" + getActionId() + "){"
          + "uploadPicData=" + getUploadPicData()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_qrCodeScanFragment_to_pic_transmit_fragment;
    }
  }
}
