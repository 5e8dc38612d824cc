/*
 * Converts the video viewer's one argument between a Bundle or SavedStateHandle and a typed
 * object. fromBundle and fromSavedStateHandle read and check the value. toBundle and
 * toSavedStateHandle write it back under the same "uri" key. Builder makes a new set of arguments
 * or edits a copy of one. Each path that accepts a Uri throws IllegalArgumentException when the
 * key is missing or its value is null, so every instance built here holds a non-null Uri.
 */
package com.cyvizo.xcs.second_calibrate.video_record.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the single required argument "uri", the recorded video to show.
 */
public class VideoViewerFragmentArgs implements NavArgs {
  /**
   * Raw map whose only key is "uri"; Builder uses the same layout, so entries can be copied
   * directly.
   */
  private final HashMap arguments = new HashMap();

  private VideoViewerFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private VideoViewerFragmentArgs(@NonNull HashMap argumentsMap) {
    arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static VideoViewerFragmentArgs fromBundle(@NonNull Bundle bundle) {
    VideoViewerFragmentArgs __result = new VideoViewerFragmentArgs();
    // Sets the class loader so the Parcelable Uri can be read back from the Bundle.
    bundle.setClassLoader(VideoViewerFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("uri")) {
      Uri uri;
      // Uri is Parcelable, so this test holds and the value is read with bundle.get and cast.
      if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
        uri = (Uri) bundle.get("uri");
      } else {
        throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A key that is present but null fails here; a missing key fails in the else below, each
      // with its own message.
      if (uri == null) {
        throw new IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("uri", uri);
    } else {
      throw new IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static VideoViewerFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    VideoViewerFragmentArgs __result = new VideoViewerFragmentArgs();
    // Unlike fromBundle, there is no class loader step and no Parcelable test; the value comes
    // from a typed get.
    if (savedStateHandle.contains("uri")) {
      Uri uri;
      uri = savedStateHandle.get("uri");
      if (uri == null) {
        throw new IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("uri", uri);
    } else {
      throw new IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Uri getUri() {
    // Non-null for every instance made by the factories and the builder here.
    return (Uri) arguments.get("uri");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Written as a Parcelable under "uri", the key fromBundle reads, so fromBundle(toBundle())
    // gives an equal instance.
    if (arguments.containsKey("uri")) {
      Uri uri = (Uri) arguments.get("uri");
      if (Parcelable.class.isAssignableFrom(Uri.class) || uri == null) {
        __result.putParcelable("uri", Parcelable.class.cast(uri));
      } else if (Serializable.class.isAssignableFrom(Uri.class)) {
        __result.putSerializable("uri", Serializable.class.cast(uri));
      } else {
        throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Returns a new, empty handle with only "uri" set; it follows the same branch choice as
    // toBundle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("uri")) {
      Uri uri = (Uri) arguments.get("uri");
      if (Parcelable.class.isAssignableFrom(Uri.class) || uri == null) {
        __result.set("uri", Parcelable.class.cast(uri));
      } else if (Serializable.class.isAssignableFrom(Uri.class)) {
        __result.set("uri", Serializable.class.cast(uri));
      } else {
        throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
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
    VideoViewerFragmentArgs that = (VideoViewerFragmentArgs) object;
    // Equality depends only on the Uri, compared with equals; no action id takes part here.
    if (arguments.containsKey("uri") != that.arguments.containsKey("uri")) {
      return false;
    }
    if (getUri() != null ? !getUri().equals(that.getUri()) : that.getUri() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // result starts at 1, so a Uri with hash h gives 31 + h.
    result = 31 * result + (getUri() != null ? getUri().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "VideoViewerFragmentArgs{"
        + "uri=" + getUri()
        + "}";
  }

  /**
   * Starts from a copy of an existing instance or from a Uri; setUri can replace the value before
   * build.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull VideoViewerFragmentArgs original) {
      // Copies the entries, so setUri on this builder leaves original unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull Uri uri) {
      // Same run-time null check as setUri and the factories.
      if (uri == null) {
        throw new IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uri", uri);
    }

    @NonNull
    public VideoViewerFragmentArgs build() {
      // Each build gives a new instance with its own copy of the current map, so one builder can
      // produce several.
      VideoViewerFragmentArgs result = new VideoViewerFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setUri(@NonNull Uri uri) {
      if (uri == null) {
        throw new IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uri", uri);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Uri getUri() {
      return (Uri) arguments.get("uri");
    }
  }
}
