/*
 * When run, this dismisses dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.caldedex.sholawatlangitan;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final AudioPlayerActivity activity;
  
  TrackInfoFailedRunnable(AudioPlayerActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, 
        R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show(); 
  }
}
