/*
 * Creates the navigation action that goes from the photo-confirmation screen to the photo-edit
 * screen with an optional photoPath string. The static factory stores the path, the fluent setter
 * may replace it, and getArguments turns it into the Bundle that PhotoEditFragmentArgs.fromBundle
 * reads under the same "photoPath" key.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class PhotoConfirmFragmentDirections {
  private PhotoConfirmFragmentDirections() {
  }

  @NonNull
  public static ActionPhotoConfirmFragmentToPhotoEditFragment actionPhotoConfirmFragmentToPhotoEditFragment(
      @Nullable String photoPath) {
    // A null path is accepted and passed through to the action.
    return new ActionPhotoConfirmFragmentToPhotoEditFragment(photoPath);
  }

  public static class ActionPhotoConfirmFragmentToPhotoEditFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionPhotoConfirmFragmentToPhotoEditFragment(@Nullable String photoPath) {
      // The key is stored even when the value is null, so the presence check in getArguments is
      // always true for this action.
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public ActionPhotoConfirmFragmentToPhotoEditFragment setPhotoPath(@Nullable String photoPath) {
      // Overwrites the stored path, null included, and returns this for chaining.
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outArguments = new Bundle();
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        // A null path is written as putString(key, null), so the Bundle still has the key, which
        // PhotoEditFragmentArgs.fromBundle requires and accepts with a null value.
        __outArguments.putString("photoPath", photoPath);
      }
      return __outArguments;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getPhotoPath() {
      return (String) arguments.get("photoPath");
    }

    @Override
    public int getActionId() {
      return R.id.action_photoConfirmFragment_to_photoEditFragment;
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
      ActionPhotoConfirmFragmentToPhotoEditFragment that = (ActionPhotoConfirmFragmentToPhotoEditFragment) object;
      // Equality needs matching key presence, matching path (two null paths are equal) and
      // matching action id.
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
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
      // A null path contributes 0, giving 31 * 31 + actionId = 961 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionPhotoConfirmFragmentToPhotoEditFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}
