/*
 * Reads and writes the photoPath argument of the photo-edit screen, where the path may be null but
 * the key itself must be present. fromBundle and fromSavedStateHandle throw only when the key is
 * absent; a key mapped to null passes through, and getPhotoPath then returns null. The Builder,
 * toBundle and toSavedStateHandle all use the same single key, so a value round-trips between a
 * Bundle, a SavedStateHandle and this object.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PhotoEditFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private PhotoEditFragmentArgs() {
  }

  private PhotoEditFragmentArgs(@NonNull HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoEditFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PhotoEditFragmentArgs __args = new PhotoEditFragmentArgs();
    bundle.setClassLoader(PhotoEditFragmentArgs.class.getClassLoader());
    // Only absence is fatal here: a Bundle holding photoPath=null yields args whose path is null,
    // while an empty Bundle throws.
    if (bundle.containsKey("photoPath")) {
      String photoPath;
      photoPath = bundle.getString("photoPath");
      __args.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __args;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoEditFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PhotoEditFragmentArgs __args = new PhotoEditFragmentArgs();
    if (savedStateHandle.contains("photoPath")) {
      String photoPath;
      // contains was checked first, so a null here means a stored null, and it is kept as is.
      photoPath = savedStateHandle.get("photoPath");
      __args.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __args;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getPhotoPath() {
    return (String) arguments.get("photoPath");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    // Because the key is kept even for a null path, the output Bundle also holds the key with a
    // null value, and fromBundle accepts it.
    if (arguments.containsKey("photoPath")) {
      String photoPath = (String) arguments.get("photoPath");
      __outBundle.putString("photoPath", photoPath);
    }
    return __outBundle;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __outSavedStateHandle = new SavedStateHandle();
    if (arguments.containsKey("photoPath")) {
      String photoPath = (String) arguments.get("photoPath");
      __outSavedStateHandle.set("photoPath", photoPath);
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
    PhotoEditFragmentArgs that = (PhotoEditFragmentArgs) object;
    if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
      return false;
    }
    // The comparison is null-safe, so two args that both hold a null path are equal.
    if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // A null path contributes 0, so the hash is 31.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PhotoEditFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull PhotoEditFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@Nullable String photoPath) {
      // Unlike PhotoConfirmFragmentArgs.Builder, this one accepts null and still stores the key.
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public PhotoEditFragmentArgs build() {
      PhotoEditFragmentArgs result = new PhotoEditFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setPhotoPath(@Nullable String photoPath) {
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getPhotoPath() {
      return (String) arguments.get("photoPath");
    }
  }
}
