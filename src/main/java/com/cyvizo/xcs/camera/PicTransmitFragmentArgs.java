/*
 * Carries a required UploadPicData object into the picture-transmit screen and converts it between
 * a Bundle, a SavedStateHandle and this object. Storing it in a Bundle needs UploadPicData to
 * implement Parcelable or Serializable, so the conversions test the declared class and throw
 * UnsupportedOperationException when it implements neither. The readers reject a missing key or a
 * null value, and the Builder rejects null. The writers choose putParcelable before
 * putSerializable, and fromBundle reads the value back with the untyped bundle.get, which returns
 * whichever form was written.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.cyvizo.xcs.data.UploadPicData;

import java.io.Serializable;
import java.util.HashMap;

public class PicTransmitFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private PicTransmitFragmentArgs() {
  }

  private PicTransmitFragmentArgs(@NonNull HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PicTransmitFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PicTransmitFragmentArgs __args = new PicTransmitFragmentArgs();
    // The application class loader is needed so that a parcelled UploadPicData can be rebuilt when
    // the Bundle is read.
    bundle.setClassLoader(PicTransmitFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("uploadPicData")) {
      // The type check runs before the value is read, so an unsupported class fails even when a
      // value is present.
      if (!Parcelable.class.isAssignableFrom(UploadPicData.class) &&
          !Serializable.class.isAssignableFrom(UploadPicData.class)) {
        throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      UploadPicData uploadPicData;
      // bundle.get is untyped, so a value of another type stored under this key makes the cast
      // throw ClassCastException.
      uploadPicData = (UploadPicData) bundle.get("uploadPicData");
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      __args.arguments.put("uploadPicData", uploadPicData);
    } else {
      throw new IllegalArgumentException("Required argument \"uploadPicData\" is missing and does not have an android:defaultValue");
    }
    return __args;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PicTransmitFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PicTransmitFragmentArgs __args = new PicTransmitFragmentArgs();
    if (savedStateHandle.contains("uploadPicData")) {
      UploadPicData uploadPicData;
      // The object comes back as stored and is cast directly; a wrong type under the key throws
      // ClassCastException here.
      uploadPicData = (UploadPicData) savedStateHandle.get("uploadPicData");
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      __args.arguments.put("uploadPicData", uploadPicData);
    } else {
      throw new IllegalArgumentException("Required argument \"uploadPicData\" is missing and does not have an android:defaultValue");
    }
    return __args;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public UploadPicData getUploadPicData() {
    return (UploadPicData) arguments.get("uploadPicData");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    if (arguments.containsKey("uploadPicData")) {
      UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
      // Parcelable is tested first, so a class that implements both interfaces is stored with
      // putParcelable; the null case can reach this branch only through a map that already holds
      // null.
      if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
        __outBundle.putParcelable("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
      } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
        __outBundle.putSerializable("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
      } else {
        throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __outBundle;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __outSavedStateHandle = new SavedStateHandle();
    if (arguments.containsKey("uploadPicData")) {
      UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
      if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
        // The branch order matches toBundle, so both outputs hold the object in the same form.
        __outSavedStateHandle.set("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
      } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
        __outSavedStateHandle.set("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
      } else {
        throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __outSavedStateHandle;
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
    PicTransmitFragmentArgs that = (PicTransmitFragmentArgs) object;
    // Equality needs matching key presence and equal UploadPicData objects as judged by
    // UploadPicData.equals.
    if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
      return false;
    }
    if (getUploadPicData() != null ? !getUploadPicData().equals(that.getUploadPicData()) : that.getUploadPicData() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // The result is 31 + the data's hashCode, or 31 when the data is null.
    result = 31 * result + (getUploadPicData() != null ? getUploadPicData().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PicTransmitFragmentArgs{"
        + "uploadPicData=" + getUploadPicData()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull PicTransmitFragmentArgs original) {
      // Copies an existing args object so its data can be replaced without changing the original.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
    }

    @NonNull
    public PicTransmitFragmentArgs build() {
      // The constructor copies the map, so later setUploadPicData calls do not affect args that
      // were already built.
      PicTransmitFragmentArgs result = new PicTransmitFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setUploadPicData(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public UploadPicData getUploadPicData() {
      return (UploadPicData) arguments.get("uploadPicData");
    }
  }
}
