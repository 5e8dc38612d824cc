/*
 * Builds the navigation actions that leave the video recording screen. One action goes to the
 * permissions screen and carries no arguments. The other goes to the video viewer and carries the
 * recorded video's Uri. The viewer action keeps the Uri in a map and writes it into a Bundle when
 * navigation asks for its arguments. It compares and hashes by Uri and action id, so two actions
 * built from equal Uris count as equal.
 */
package com.cyvizo.xcs.second_calibrate.video_record.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Directions out of the video recording screen; each method returns the action to pass to
 * navigate.
 */
public class VideoRecordFragmentDirections {
  /**
   * Private, so the class is used only through its static methods.
   */
  private VideoRecordFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionCameraToPermissions() {
    // No arguments travel with this action.
    return new ActionOnlyNavDirections(R.id.action_camera_to_permissions);
  }

  @NonNull
  public static ActionCameraFragmentToVideoViewer actionCameraFragmentToVideoViewer(
      @NonNull Uri uri) {
    // The constructor checks the Uri and throws IllegalArgumentException on null before any action
    // exists.
    return new ActionCameraFragmentToVideoViewer(uri);
  }

  /**
   * Navigation action that carries the required "uri" argument of the recorded video.
   */
  public static class ActionCameraFragmentToVideoViewer implements NavDirections {
    /**
     * Raw map keyed by argument name; "uri" is the only key ever put, and always with a non-null
     * Uri.
     */
    private final HashMap arguments = new HashMap();

    private ActionCameraFragmentToVideoViewer(@NonNull Uri uri) {
      // Java callers can ignore @NonNull, so this check enforces it at run time.
      if (uri == null) {
        throw new IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uri", uri);
    }

    @NonNull
    public ActionCameraFragmentToVideoViewer setUri(@NonNull Uri uri) {
      if (uri == null) {
        throw new IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.");
      }
      // Replaces the earlier Uri and returns this, so calls can be chained.
      this.arguments.put("uri", uri);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always puts "uri", so the Bundle always receives it.
      if (arguments.containsKey("uri")) {
        Uri uri = (Uri) arguments.get("uri");
        // Uri is Parcelable, so the Parcelable branch is the one taken.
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

    @Override
    public int getActionId() {
      return R.id.action_camera_fragment_to_video_viewer;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Uri getUri() {
      return (Uri) arguments.get("uri");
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
      ActionCameraFragmentToVideoViewer that = (ActionCameraFragmentToVideoViewer) object;
      // Two actions are equal only when both hold "uri", their Uris are equal and their action ids
      // match.
      if (arguments.containsKey("uri") != that.arguments.containsKey("uri")) {
        return false;
      }
      // Uris are compared with equals, and two nulls count as equal.
      if (getUri() != null ? !getUri().equals(that.getUri()) : that.getUri() != null) {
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
      // Mixes the Uri hash and the action id with the factor 31, using the same fields as equals,
      // so equal actions get equal hashes.
      result = 31 * result + (getUri() != null ? getUri().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraFragmentToVideoViewer(actionId=" + getActionId() + "){"
          + "uri=" + getUri()
          + "}";
    }
  }
}
