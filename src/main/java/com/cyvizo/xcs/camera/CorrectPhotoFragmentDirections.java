/*
 * Builds the navigation requests that leave the photo-correction screen for one of three
 * destinations: a QR-code scan page, a picture-transmit page that carries an UploadPicData, and
 * the camera. A caller gets an action from one of the static factory methods and may adjust it
 * through its fluent setter. The navigation library then reads getActionId and getArguments from
 * the action. Each action class keeps its values in a private untyped HashMap under the same
 * string keys it writes into the Bundle, so those keys must match the names the destination reads,
 * as PicTransmitFragmentArgs does for "uploadPicData".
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

public class CorrectPhotoFragmentDirections {
  /**
   * The private constructor means this holder is never instantiated; only its static factories are
   * used.
   */
  private CorrectPhotoFragmentDirections() {
  }

  @NonNull
  public static ActionCorrectPhotoFragmentToQrCodeScanFragmentPage actionCorrectPhotoFragmentToQrCodeScanFragmentPage(
      ) {
    // The action starts with an empty map, so show_info stays unset until setShowInfo is called.
    return new ActionCorrectPhotoFragmentToQrCodeScanFragmentPage();
  }

  @NonNull
  public static ActionCorrectPhotoFragmentToPicTransmitFragment actionCorrectPhotoFragmentToPicTransmitFragment(
      @NonNull UploadPicData uploadPicData) {
    return new ActionCorrectPhotoFragmentToPicTransmitFragment(uploadPicData);
  }

  @NonNull
  public static NavDirections actionPhotoToCamera() {
    // ActionOnlyNavDirections carries no arguments, so the camera destination gets an empty
    // Bundle.
    return new ActionOnlyNavDirections(R.id.action_photo_to_camera);
  }

  public static class ActionCorrectPhotoFragmentToQrCodeScanFragmentPage implements NavDirections {
    /**
     * Values are stored boxed and cast back on read; the only key this action uses is "show_info".
     */
    private final HashMap arguments = new HashMap();

    private ActionCorrectPhotoFragmentToQrCodeScanFragmentPage() {
    }

    @NonNull
    public ActionCorrectPhotoFragmentToQrCodeScanFragmentPage setShowInfo(boolean showInfo) {
      // The boolean is autoboxed, and the method returns this so it can be chained onto the
      // factory call.
      this.arguments.put("show_info", showInfo);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outArguments = new Bundle();
      // show_info is always written, so the destination sees an explicit false even when
      // setShowInfo was never called.
      if (arguments.containsKey("show_info")) {
        boolean showInfo = (boolean) arguments.get("show_info");
        __outArguments.putBoolean("show_info", showInfo);
      } else {
        __outArguments.putBoolean("show_info", false);
      }
      return __outArguments;
    }

    public boolean getShowInfo() {
      // The containsKey test short-circuits before the cast, so an absent key reads as false
      // instead of failing to unbox null.
      return arguments.containsKey("show_info") && (boolean) arguments.get("show_info");
    }

    @Override
    public int getActionId() {
      return R.id.action_correct_photo_fragment_to_qr_codeScanFragment_page;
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
      ActionCorrectPhotoFragmentToQrCodeScanFragmentPage that = (ActionCorrectPhotoFragmentToQrCodeScanFragmentPage) object;
      // Presence is compared before value, so an action with show_info set to false is not equal
      // to one where it was never set, even though both report getShowInfo() as false.
      if (arguments.containsKey("show_info") != that.arguments.containsKey("show_info")) {
        return false;
      }
      if (getShowInfo() != that.getShowInfo()) {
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
      // The hash uses only the value, so those two unequal actions share a hash, which the
      // equals/hashCode contract allows; for example, show_info true gives 31 * (31 * 1 + 1) +
      // actionId = 992 + actionId.
      result = 31 * result + (getShowInfo() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCorrectPhotoFragmentToQrCodeScanFragmentPage(actionId=" + getActionId() + "){"
          + "showInfo=" + getShowInfo()
          + "}";
    }
  }

  public static class ActionCorrectPhotoFragmentToPicTransmitFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionCorrectPhotoFragmentToPicTransmitFragment(
        @NonNull UploadPicData uploadPicData) {
      // The @NonNull annotation is not enforced at run time, so null is rejected here with an
      // IllegalArgumentException.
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
      Bundle __outArguments = new Bundle();
      if (arguments.containsKey("uploadPicData")) {
        UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
        // Both isAssignableFrom tests check the declared class UploadPicData, not the stored
        // object, so the branch taken is the same for every call; putParcelable wins if the class
        // implements both interfaces, and Class.cast accepts null, so a null value would also take
        // this branch.
        if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
          __outArguments.putParcelable("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
        } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
          __outArguments.putSerializable("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
        } else {
          // Reached only when UploadPicData implements neither interface, and then navigation
          // fails here when the Bundle is built rather than when the action is created.
          throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __outArguments;
    }

    @NonNull
    public UploadPicData getUploadPicData() {
      return (UploadPicData) arguments.get("uploadPicData");
    }

    @Override
    public int getActionId() {
      return R.id.action_correct_photo_fragment_to_pic_transmit_fragment;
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
      ActionCorrectPhotoFragmentToPicTransmitFragment that = (ActionCorrectPhotoFragmentToPicTransmitFragment) object;
      if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
        return false;
      }
      // The comparison is null-safe and uses UploadPicData.equals, which is identity unless that
      // class overrides it.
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
      // With data hash h the result is 31 * (31 + h) + actionId.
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
