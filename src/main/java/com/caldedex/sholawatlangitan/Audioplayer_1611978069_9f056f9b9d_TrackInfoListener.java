/*
 * Fills the activity's info fields from a TrackInfo result plus the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.caldedex.sholawatlangitan;

final class Audioplayer_1611978069_9f056f9b9d_TrackInfoListener
  implements InfoCallback
{
  final Audioplayer_1611978069_9f056f9b9d activity;
  final AudioItem item;
  
  Audioplayer_1611978069_9f056f9b9d_TrackInfoListener(Audioplayer_1611978069_9f056f9b9d activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audioplayer_1611978069_9f056f9b9d.clearInfoFields(activity);
    activity.infoTitle = item.title;
    // A null result blanks artist, album and year; genre is always blank, since nothing from
    // TrackInfo is copied into it.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoGenre = "";
    activity.infoDescription = item.description;
    Audioplayer_1611978069_9f056f9b9d.refreshInfoFields(activity);
    // The request flag and track views are updated before showDialog so the dialog opens on
    // current values.
    activity.infoDialogRequested = true;
    AudioPlayerActivity.updateTrackViews(activity);
    activity.showDialog(2);
  }
}
