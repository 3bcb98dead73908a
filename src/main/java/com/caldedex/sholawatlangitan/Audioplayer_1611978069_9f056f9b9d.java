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

  /**
   * These factories make the inherited long-press flow fill this screen's year, genre and
   * description fields.
   */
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

  /**
   * Shows year, genre and description in place of the title, notes and path.
   */
  @Override
  String trackText() {
    return getString(R.string.track_info_year_genre, infoTitle, infoArtist, infoAlbum, infoYear, infoGenre,
        infoDescription);
  }

  /** Clears the track fields, this screen's own among them. */
  static void clearInfoFields(Audioplayer_1611978069_9f056f9b9d activity) {
    // Base fields first, so nothing the dialog reads is left over from the last track.
    clearTrackFields(activity);
    activity.infoYear = "";
    activity.infoGenre = "";
    activity.infoDescription = "";
    activity.infoDialogRequested = false;
  }

  /** Turns the track fields that are null, this screen's own among them, into empty text. */
  static void refreshInfoFields(Audioplayer_1611978069_9f056f9b9d activity) {
    refreshTrackFields(activity);
    activity.infoYear = orEmpty(activity.infoYear);
    activity.infoGenre = orEmpty(activity.infoGenre);
    activity.infoDescription = orEmpty(activity.infoDescription);
  }
}
