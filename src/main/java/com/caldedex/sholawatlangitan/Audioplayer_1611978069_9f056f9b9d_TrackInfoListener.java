package com.caldedex.sholawatlangitan;

/**
 * Track info callback that fills the info fields from the item and the track info, then shows
 * dialog 2.
 */
final class Audioplayer_1611978069_9f056f9b9d_TrackInfoListener
  implements InfoCallback
{
  final Audioplayer_1611978069_9f056f9b9d this$0;
  final AudioItem item;
  
  Audioplayer_1611978069_9f056f9b9d_TrackInfoListener(Audioplayer_1611978069_9f056f9b9d activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1611978069_9f056f9b9d.access$5300(this$0);
    this$0.infoTitle = item.title;
    // A null result leaves the artist, album and year empty while still showing the item's title
    // and description.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoYear = trackInfo.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // Genre is always cleared, because the callback has nothing to fill it with.
    this$0.infoGenre = "";
    this$0.infoDescription = item.description;
    Audioplayer_1611978069_9f056f9b9d.access$5100(this$0);
    this$0.infoDialogRequested = true;
    Audioplayer_1611978069_9f056f9b9d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
