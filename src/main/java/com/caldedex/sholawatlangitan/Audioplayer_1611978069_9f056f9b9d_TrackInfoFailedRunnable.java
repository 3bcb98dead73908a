package com.caldedex.sholawatlangitan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1611978069_9f056f9b9d_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1611978069_9f056f9b9d this$0;
  
  Audioplayer_1611978069_9f056f9b9d_TrackInfoFailedRunnable(Audioplayer_1611978069_9f056f9b9d activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
