/*
 * Holds the one boolean navigation argument "show_info" in a raw HashMap and converts it to and
 * from a Bundle or a SavedStateHandle. fromBundle and fromSavedStateHandle always store the key,
 * using false when it is absent, while the Builder starts empty and stores the key only after
 * setShowInfo. toBundle and toSavedStateHandle write false for a missing key, so their output
 * always carries the key. equals compares whether the key is present as well as its value, so args
 * built from an empty Builder differ from fromBundle args of an empty Bundle, even though both
 * report false.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class QrCodeScanFragmentArgs implements NavArgs {
  /**
   * Maps argument key to boxed value; "show_info" is the only key read or written.
   */
  private final HashMap arguments = new HashMap();

  private QrCodeScanFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private QrCodeScanFragmentArgs(HashMap argumentsMap) {
    // Copies the entries into this instance's own map, so later setShowInfo calls on the Builder
    // do not change args that were already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static QrCodeScanFragmentArgs fromBundle(@NonNull Bundle bundle) {
    QrCodeScanFragmentArgs __result = new QrCodeScanFragmentArgs();
    // Sets the class loader the bundle uses when it unparcels values; the only value read here is
    // a primitive boolean.
    bundle.setClassLoader(QrCodeScanFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("show_info")) {
      boolean showInfo;
      showInfo = bundle.getBoolean("show_info");
      __result.arguments.put("show_info", showInfo);
    } else {
      // An absent key becomes an explicit false entry, so the result always holds "show_info".
      __result.arguments.put("show_info", false);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static QrCodeScanFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    QrCodeScanFragmentArgs __result = new QrCodeScanFragmentArgs();
    if (savedStateHandle.contains("show_info")) {
      boolean showInfo;
      // The stored value is cast and unboxed into a boolean, so it must be a non-null Boolean.
      showInfo = savedStateHandle.get("show_info");
      __result.arguments.put("show_info", showInfo);
    } else {
      __result.arguments.put("show_info", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getShowInfo() {
    // A missing key, as in args built from an empty Builder, reads as the default false.
    return arguments.containsKey("show_info") && (boolean) arguments.get("show_info");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("show_info")) {
      boolean showInfo = (boolean) arguments.get("show_info");
      __result.putBoolean("show_info", showInfo);
    } else {
      // A missing key is written as false, so the receiver always finds the key with its default
      // value.
      __result.putBoolean("show_info", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("show_info")) {
      boolean showInfo = (boolean) arguments.get("show_info");
      __result.set("show_info", showInfo);
    } else {
      __result.set("show_info", false);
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
    QrCodeScanFragmentArgs that = (QrCodeScanFragmentArgs) object;
    // Presence is checked first because getShowInfo alone cannot tell a missing key from a stored
    // false.
    if (arguments.containsKey("show_info") != that.arguments.containsKey("show_info")) {
      return false;
    }
    if (getShowInfo() != that.getShowInfo()) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int hashCode() {
    int result = 1;
    // Only the value is hashed, so false gives 31 and true gives 32 whether or not the key is
    // present; this stays consistent with equals, because equal objects always have equal values.
    result = 31 * result + (getShowInfo() ? 1 : 0);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  @NonNull
  public String toString() {
    return "QrCodeScanFragmentArgs{"
        + "showInfo=" + getShowInfo()
        + "}";
  }

  @SuppressWarnings("unchecked")
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Starts from a copy of the original's entries, so changes made through this builder leave the
     * original unchanged.
     */
    public Builder(@NonNull QrCodeScanFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    public QrCodeScanFragmentArgs build() {
      QrCodeScanFragmentArgs result = new QrCodeScanFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setShowInfo(boolean showInfo) {
      // Stores a boxed Boolean and returns this, so setter calls can be chained before build.
      this.arguments.put("show_info", showInfo);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getShowInfo() {
      // Reads as the default false until setShowInfo has been called.
      return arguments.containsKey("show_info") && (boolean) arguments.get("show_info");
    }
  }
}
