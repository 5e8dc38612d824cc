/*
 * Holds the single required navigation argument photo_path for the photo viewer screen, in a map
 * keyed by the argument name. fromBundle and fromSavedStateHandle read it in, and toBundle and
 * toSavedStateHandle write it back out. The nested Builder creates or changes an instance by
 * copying maps. Every path that builds an instance either stores a non-null photo_path or throws
 * IllegalArgumentException, so getPhotoPath returns non-null on any instance.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PhotoViewerFragmentArgs implements NavArgs {
  /**
   * Raw map from argument name to value; photo_path is its only key, holding a String.
   */
  private final HashMap arguments = new HashMap();

  private PhotoViewerFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private PhotoViewerFragmentArgs(@NonNull HashMap argumentsMap) {
    // Copies the entries, so a later setPhotoPath on the Builder does not change an instance it
    // has already built.
    arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoViewerFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PhotoViewerFragmentArgs __result = new PhotoViewerFragmentArgs();
    // Sets the class loader so any values this bundle unparcels resolve against this class's
    // loader.
    bundle.setClassLoader(PhotoViewerFragmentArgs.class.getClassLoader());
    // An absent key and a key present with a null value both throw, but with different messages,
    // which helps tell the two cases apart.
    if (bundle.containsKey("photo_path")) {
      String photoPath;
      photoPath = bundle.getString("photo_path");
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
  public static PhotoViewerFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PhotoViewerFragmentArgs __result = new PhotoViewerFragmentArgs();
    // Applies the same presence and non-null rules as fromBundle, this time to a SavedStateHandle.
    if (savedStateHandle.contains("photo_path")) {
      String photoPath;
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

  @NonNull
  @SuppressWarnings("unchecked")
  public String getPhotoPath() {
    return (String) arguments.get("photo_path");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is always present on built instances, so this check never drops the value in
    // practice.
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.putString("photo_path", photoPath);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.set("photo_path", photoPath);
    }
    return __result;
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
    PhotoViewerFragmentArgs that = (PhotoViewerFragmentArgs) object;
    // Key presence is compared before value, so an absent key and a null value are not treated as
    // equal.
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
    // A null path adds 0, giving 31; otherwise the result is 31 plus the path's hash.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PhotoViewerFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  /**
   * Starts either from an existing instance, copying its map, or from a required path, and rejects
   * null in both the constructor and the setter.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull PhotoViewerFragmentArgs original) {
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
    public PhotoViewerFragmentArgs build() {
      // The constructor copies this map, so one builder can produce several independent instances.
      PhotoViewerFragmentArgs result = new PhotoViewerFragmentArgs(arguments);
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

    @NonNull
    @SuppressWarnings("unchecked")
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }
  }
}
