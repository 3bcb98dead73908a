/*
 * Runnable that fills the player's info fields from the item alone, leaving artist, album, genre
 * and comment empty, and then opens dialog 2.
 */
package com.caldedex.sholawatlangitan;

final class Audioplayer_1611978070_ef90e14fc3_TrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audioplayer_1611978070_ef90e14fc3 audioplayer;

    Audioplayer_1611978070_ef90e14fc3_TrackInfoRunnable(final Audioplayer_1611978070_ef90e14fc3 audioplayer, final AudioItem audioitem) {
        this.audioplayer = audioplayer;
    	this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1611978070_ef90e14fc3.clearInfoFields(audioplayer);
        // Unlike the info callback, the track views are updated here before the fields are set and
        // before showTrackInfo becomes true.
        AudioPlayerActivity.updateTrackViews(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        Audioplayer_1611978070_ef90e14fc3.refreshInfoFields(audioplayer);
        audioplayer.showTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
