/*
 * Runnable that removes dialog 3 from the given Audioplayer_1611978070_ef90e14fc3 and shows a long
 * toast saying track info could not be obtained.
 */
package com.caldedex.sholawatlangitan;

import android.widget.Toast;

final class Audioplayer_1611978070_ef90e14fc3_TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1611978070_ef90e14fc3 audioplayer;

    Audioplayer_1611978070_ef90e14fc3_TrackInfoFailedRunnable(final Audioplayer_1611978070_ef90e14fc3 audioplayer)
    {
    	this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // The player itself is the Context for the toast, so this must run on its UI thread.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
