package com.caldedex.sholawatlangitan;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the callback, it
 * calls access$5500 before setting the fields.
 */
final class Audioplayer_1611978069_9f056f9b9d_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1611978069_9f056f9b9d this$0;
  final AudioItem item;
  
  Audioplayer_1611978069_9f056f9b9d_TrackInfoRunnable(Audioplayer_1611978069_9f056f9b9d activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1611978069_9f056f9b9d.access$5300(this$0);
    Audioplayer_1611978069_9f056f9b9d.access$5500(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoGenre = "";
    this$0.infoDescription = item.description;
    Audioplayer_1611978069_9f056f9b9d.access$5100(this$0);
    this$0.infoDialogRequested = true;
    this$0.showDialog(2);
  }
}
