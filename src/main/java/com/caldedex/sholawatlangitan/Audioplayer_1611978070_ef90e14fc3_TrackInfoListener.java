/*
 * Callback that, when track info arrives, removes dialog 3, fills the player's info fields from
 * the stored item and the result, updates the track views and opens dialog 2. The item's title and
 * path are always used; artist, album and genre come from the result.
 */
package com.caldedex.sholawatlangitan;

final class Audioplayer_1611978070_ef90e14fc3_TrackInfoListener implements InfoCallback
{
	final AudioItem item;
	final Audioplayer_1611978070_ef90e14fc3 audioplayer;
	
    Audioplayer_1611978070_ef90e14fc3_TrackInfoListener(final Audioplayer_1611978070_ef90e14fc3 audioplayer, final AudioItem audioitem) {
        this.audioplayer = audioplayer;
    	this.item = audioitem;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1611978070_ef90e14fc3.clearInfoFields(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackInfo != null)
        {
        	audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else
        {
        	audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        // refreshInfoFields runs only after every info field is assigned, so it sees the new
        // values.
        Audioplayer_1611978070_ef90e14fc3.refreshInfoFields(audioplayer);
        audioplayer.showTrackInfo = true;
        AudioPlayerActivity.updateTrackViews(audioplayer);

        audioplayer.showDialog(2);
    }
}
