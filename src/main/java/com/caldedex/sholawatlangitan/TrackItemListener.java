/*
 * Passes an item's load result on to the activity, and keeps the error message only for two
 * specific error codes.
 */
package com.caldedex.sholawatlangitan;

/** Receives the result of loading an audio item. */
final class TrackItemListener implements ItemLoader.ItemListener {
  final AudioPlayerActivity activity;
  final AudioItem item;
  
  TrackItemListener(AudioPlayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override public final void onLoaded(final LoadResult result) {
    AudioPlayerActivity.handleItemLoaded(activity, item, result);
  }

  @Override
  public final void onError(String errorMessage, int errorCode) {
    // Any other error code leaves errorText unchanged, and nothing else happens.
    if (errorCode == -3 ||
        errorCode == -1) {
      activity.errorText = errorMessage;
    }
  }
}
