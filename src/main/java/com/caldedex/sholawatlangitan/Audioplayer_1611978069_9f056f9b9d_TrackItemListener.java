/*
 * Passes a finished item load to AudioPlayerActivity.handleItemLoaded with the stored item, and
 * keeps error messages on the activity.
 */
package com.caldedex.sholawatlangitan;

final class Audioplayer_1611978069_9f056f9b9d_TrackItemListener
  implements ItemLoader.ItemListener
{
  final Audioplayer_1611978069_9f056f9b9d activity;
  final AudioItem item;
  
  Audioplayer_1611978069_9f056f9b9d_TrackItemListener(Audioplayer_1611978069_9f056f9b9d activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 are kept; any other code is dropped and errorMessage keeps its previous
    // value.
    if ((code == -3) || (code == -1)) {
      activity.errorMessage = message;
    }
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    AudioPlayerActivity.handleItemLoaded(activity, item, result);
  }
}
