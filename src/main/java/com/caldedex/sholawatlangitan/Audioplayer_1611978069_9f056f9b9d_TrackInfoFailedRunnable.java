/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track information could
 * not be obtained.
 */
package com.caldedex.sholawatlangitan;

import android.widget.Toast;

final class Audioplayer_1611978069_9f056f9b9d_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1611978069_9f056f9b9d activity;
  
  Audioplayer_1611978069_9f056f9b9d_TrackInfoFailedRunnable(Audioplayer_1611978069_9f056f9b9d activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
