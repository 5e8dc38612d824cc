package com.cyvizo.xcs.second_calibrate.take_picture.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

/**
 * Directions out of the photo viewer; each method returns the action to pass to navigate.
 */
public class PhotoViewerFragmentDirections {
  private PhotoViewerFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionBackToTakePicture() {
    return new ActionOnlyNavDirections(R.id.action_back_to_take_picture);
  }
}
