/*
 * Item-load listener that passes a load result, with the player and the item given at
 * construction, to AudioPlayerActivity.handleItemLoaded.
 */
package com.caldedex.sholawatlangitan;

final class Audioplayer_1611978070_ef90e14fc3_TrackItemListener implements ItemLoader.ItemListener
{
	final AudioItem item;
	final Audioplayer_1611978070_ef90e14fc3 audioplayer;

    Audioplayer_1611978070_ef90e14fc3_TrackItemListener(Audioplayer_1611978070_ef90e14fc3 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code)
    {
        /* Codes -3 and -1 keep the message as the last error */
        if (code == -3 || code == -1) {
            // Any other error code leaves lastErrorMessage unchanged.
            audioplayer.lastErrorMessage = message;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
    	// The stored item goes with the result, so the handler knows which track was loaded.
    	AudioPlayerActivity.handleItemLoaded(audioplayer, item, loadresult);
    }
}
