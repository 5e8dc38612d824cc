/*
 * Holds the one required photoPath string for the photo-confirmation screen and converts it
 * between a Bundle, a SavedStateHandle and this object. Both constructors are private, so
 * instances come from fromBundle, fromSavedStateHandle or Builder.build. The two readers reject a
 * missing key or a null value, and the Builder rejects null, so each of these routes refuses a
 * null path. toBundle and toSavedStateHandle write the value back under the same key, so the
 * matching from method can read it again.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PhotoConfirmFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private PhotoConfirmFragmentArgs() {
  }

  private PhotoConfirmFragmentArgs(@NonNull HashMap argumentsMap) {
    // putAll copies the entries, so a Builder's map is not shared with the object it builds.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoConfirmFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PhotoConfirmFragmentArgs __args = new PhotoConfirmFragmentArgs();
    // The class loader is set so that the Bundle can unparcel any application classes stored in it
    // before it is read.
    bundle.setClassLoader(PhotoConfirmFragmentArgs.class.getClassLoader());
    // A missing key and a key mapped to null both throw, with different messages; a Bundle holding
    // photoPath=null fails at the null check below, and an empty Bundle fails in the else branch.
    if (bundle.containsKey("photoPath")) {
      String photoPath;
      photoPath = bundle.getString("photoPath");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      __args.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __args;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoConfirmFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    PhotoConfirmFragmentArgs __args = new PhotoConfirmFragmentArgs();
    // contains is true even when the handle stores null under the key, so the value is checked for
    // null separately.
    if (savedStateHandle.contains("photoPath")) {
      String photoPath;
      photoPath = savedStateHandle.get("photoPath");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      __args.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __args;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPhotoPath() {
    return (String) arguments.get("photoPath");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    // The key is present in every instance built through this class's own paths; the check still
    // lets an empty map produce an empty Bundle.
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
    PhotoConfirmFragmentArgs that = (PhotoConfirmFragmentArgs) object;
    // The two objects are equal when key presence and the path string both match.
    if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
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
    // The result is 31 * 1 + photoPath.hashCode().
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PhotoConfirmFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull PhotoConfirmFragmentArgs original) {
      // Copies an existing args object so it can be changed without touching the original.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public PhotoConfirmFragmentArgs build() {
      // The map is copied on construction, so the Builder can keep being changed or reused after
      // each build.
      PhotoConfirmFragmentArgs result = new PhotoConfirmFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photoPath");
    }
  }
}
