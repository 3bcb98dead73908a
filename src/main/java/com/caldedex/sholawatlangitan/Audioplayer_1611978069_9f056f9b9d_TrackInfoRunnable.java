package com.caldedex.sholawatlangitan;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the callback, it
 * calls updateTrackViews before setting the fields.
 */
final class Audioplayer_1611978069_9f056f9b9d_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1611978069_9f056f9b9d activity;
  final AudioItem item;
  
  Audioplayer_1611978069_9f056f9b9d_TrackInfoRunnable(Audioplayer_1611978069_9f056f9b9d activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1611978069_9f056f9b9d.clearInfoFields(activity);
    // This shows the cleared fields. The item's text reaches the dialog through onPrepareDialog
    // when showDialog(2) runs.
    AudioPlayerActivity.updateTrackViews(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoGenre = "";
    activity.infoDescription = item.description;
    Audioplayer_1611978069_9f056f9b9d.refreshInfoFields(activity);
    activity.infoDialogRequested = true;
    activity.showDialog(2);
  }
}
