/*
 * Holds the single required argument of the photo correction screen, a non-null photo path under
 * the key "photo_path". It converts that value to and from a Bundle and a SavedStateHandle.
 * fromBundle and fromSavedStateHandle throw IllegalArgumentException when the key is missing or
 * maps to null, so any instance they return has a path. Builder applies the same rule to instances
 * made in code, and toBundle and toSavedStateHandle write the path back under the same key.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

@SuppressWarnings("unused")
public class CorrectPhotoFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private CorrectPhotoFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private CorrectPhotoFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CorrectPhotoFragmentArgs fromBundle(@NonNull Bundle __bundle) {
    CorrectPhotoFragmentArgs __result = new CorrectPhotoFragmentArgs();
    // Sets the class loader before any read so that the Bundle can unparcel the app's own classes.
    __bundle.setClassLoader(CorrectPhotoFragmentArgs.class.getClassLoader());
    // There are two failure cases with distinct messages: the key is present but null, or the key
    // is absent. No default value exists to fall back on.
    if (__bundle.containsKey("photo_path")) {
      String photoPath;
      photoPath = __bundle.getString("photo_path");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photo_path", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photo_path\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CorrectPhotoFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    CorrectPhotoFragmentArgs __result = new CorrectPhotoFragmentArgs();
    if (savedStateHandle.contains("photo_path")) {

      String photoPath;
      // SavedStateHandle.get is generic, so assigning its result to a String inserts a cast; a
      // non-string value stored under this key throws ClassCastException here.
      photoPath = savedStateHandle.get("photo_path");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photo_path", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photo_path\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPhotoPath() {
    // Instances come only from the factories and Builder, all of which refuse a null path, so this
    // returns a string.
    return (String) arguments.get("photo_path");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.putString("photo_path", photoPath);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // A fresh SavedStateHandle is returned on each call, holding only the path entry.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.set("photo_path", photoPath);
    }
    return __result;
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
    CorrectPhotoFragmentArgs that = (CorrectPhotoFragmentArgs) object;
    if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
      return false;
    }
    if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Unlike the navigation actions, no action id is mixed in: for a path "a", the result is 31 +
    // 97 = 128.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "CorrectPhotoFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's map, so later setter calls on this builder leave the original
     * unchanged.
     */
    public Builder(CorrectPhotoFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public CorrectPhotoFragmentArgs build() {
      // The constructor copies the builder's map with putAll, so each build yields an independent
      // instance that later setter calls do not affect.
      CorrectPhotoFragmentArgs result = new CorrectPhotoFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }
  }
}
