package com.caldedex.sholawatlangitan;

/**
 * A player screen whose track info shows the year, genre and description; a long press runs
 * through its own TrackItemListener, TrackInfoListener and runnables.
 */
public class Audioplayer_1611978069_9f056f9b9d extends AudioPlayerActivity {
  String errorMessage;
  String infoYear;
  String infoGenre;
  String infoDescription;
  boolean infoDialogRequested;

  @Override
  ItemLoader.ItemListener itemListener(AudioItem item) {
    return new Audioplayer_1611978069_9f056f9b9d_TrackItemListener(this, item);
  }

  @Override
  InfoCallback infoCallback(AudioItem item) {
    return new Audioplayer_1611978069_9f056f9b9d_TrackInfoListener(this, item);
  }

  @Override
  Runnable trackInfoRunnable(AudioItem item) {
    return new Audioplayer_1611978069_9f056f9b9d_TrackInfoRunnable(this, item);
  }

  @Override
  Runnable trackInfoFailedRunnable() {
    return new Audioplayer_1611978069_9f056f9b9d_TrackInfoFailedRunnable(this);
  }

  @Override
  String trackText() {
    return getString(R.string.track_info_year_genre, infoTitle, infoArtist, infoAlbum, infoYear, infoGenre,
        infoDescription);
  }

  static void access$3300(Audioplayer_1611978069_9f056f9b9d activity, AudioItem item, LoadResult result) {
    handleItemLoaded(activity, item, result);
  }

  static void access$5300(Audioplayer_1611978069_9f056f9b9d activity) {
    clearTrackFields(activity);
    activity.infoYear = "";
    activity.infoGenre = "";
    activity.infoDescription = "";
    activity.infoDialogRequested = false;
  }

  static void access$5100(Audioplayer_1611978069_9f056f9b9d activity) {
    refreshTrackFields(activity);
    activity.infoYear = orEmpty(activity.infoYear);
    activity.infoGenre = orEmpty(activity.infoGenre);
    activity.infoDescription = orEmpty(activity.infoDescription);
  }

  static void access$5500(Audioplayer_1611978069_9f056f9b9d activity) {
    updateTrackViews(activity);
  }
}
