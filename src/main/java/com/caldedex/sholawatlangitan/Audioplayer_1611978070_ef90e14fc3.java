package com.caldedex.sholawatlangitan;

/**
 * A player screen whose track info shows the genre, a comment and the path; a long press runs
 * through its own TrackItemListener, TrackInfoListener and runnables.
 */
public class Audioplayer_1611978070_ef90e14fc3 extends AudioPlayerActivity {
  String lastErrorMessage;
  String infoGenre;
  String infoComment;
  String infoPath;
  boolean showTrackInfo;

  @Override
  ItemLoader.ItemListener itemListener(AudioItem item) {
    return new Audioplayer_1611978070_ef90e14fc3_TrackItemListener(this, item);
  }

  @Override
  InfoCallback infoCallback(AudioItem item) {
    return new Audioplayer_1611978070_ef90e14fc3_TrackInfoListener(this, item);
  }

  @Override
  Runnable trackInfoRunnable(AudioItem item) {
    return new Audioplayer_1611978070_ef90e14fc3_TrackInfoRunnable(this, item);
  }

  @Override
  Runnable trackInfoFailedRunnable() {
    return new Audioplayer_1611978070_ef90e14fc3_TrackInfoFailedRunnable(this);
  }

  @Override
  String trackText() {
    return getString(R.string.track_info_genre_comment, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
        infoPath);
  }

  /** Clears the track fields, this screen's own among them. */
  static void clearInfoFields(Audioplayer_1611978070_ef90e14fc3 activity) {
    clearTrackFields(activity);
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = "";
    activity.showTrackInfo = false;
  }

  /** Turns the track fields that are null, this screen's own among them, into empty text. */
  static void refreshInfoFields(Audioplayer_1611978070_ef90e14fc3 activity) {
    refreshTrackFields(activity);
    activity.infoGenre = orEmpty(activity.infoGenre);
    activity.infoComment = orEmpty(activity.infoComment);
    activity.infoPath = orEmpty(activity.infoPath);
  }
}
