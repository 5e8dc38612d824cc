package com.cyvizo.xcs.second_calibrate.video_record.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

/**
 * Directions out of the video viewer; each method returns the action to pass to navigate.
 */
public class VideoViewerFragmentDirections {
  private VideoViewerFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionBackToRecord() {
    return new ActionOnlyNavDirections(R.id.action_back_to_record);
  }
}
