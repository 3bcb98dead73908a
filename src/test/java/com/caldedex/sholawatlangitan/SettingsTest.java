/*
 * Robolectric tests for the settings screen opened from the player's menu, run against a local
 * AudioServer. setUp commits the server's address into the player's preference before any test
 * builds an activity, and tearDown stops both. openSettings clicks the settings menu item, checks
 * that the next started intent targets SettingsActivity, builds that activity from it and waits
 * for its rows. The second test saves track 1, ticks the first settings row, then expects the same
 * click to fetch the track again.
 */
package com.caldedex.sholawatlangitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private AppHost host;
    private AudioServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new AudioServer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(AudioPlayerActivity.PREF_SERVER_ADDRESS, server.url("")).commit();
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
    }

    private SettingsActivity openSettings(AudioPlayerActivity player) {
        // The intent is only recorded by the shadow, so the settings activity has to be built by
        // hand from it.
        shadowOf(player).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Waits until at least one row exists, so callers can safely read getChildAt(0).
        host.waitFor(() -> settings.getListView().getChildCount() > 0);
        return settings;
    }

    private static TextView state(RecyclerView list, int track) {
        return (TextView) list.getChildAt(track).findViewById(R.id.track_state);
    }

    @Test
    public void theCheckboxTitleWrapsOverTwoLines() {
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        ListView rows = openSettings(player).getListView();

        TextView title = (TextView) rows.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(player.getString(R.string.pref_force_download), title.getText().toString());
        // The title passes only if it renders on two or more lines at the list's width.
        assertTrue(title.getLineCount() >= 2);
    }

    @Test
    public void theTickedCheckboxDownloadsASavedTrackAgain() {
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
        host.waitFor(() -> list.getChildCount() == 4);
        list.getChildAt(0).performClick();
        host.waitFor(() -> state(list, 0).getText().toString().equals("Downloaded"));
        list.getChildAt(0).performClick();
        host.waitFor(() -> true);
        // One hit after two clicks means a click on a saved track does not fetch it again.
        assertEquals(1, server.hits("track01.mp3"));

        ListView rows = openSettings(player).getListView();
        // Row 0 is the force-download checkbox, so this click ticks it and stores true.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(player)
                .getBoolean(AudioPlayerActivity.PREF_FORCE_DOWNLOAD, false));

        list.getChildAt(0).performClick();
        // With the flag set, the same click makes the second request and the row ends up
        // "Downloaded" again.
        host.waitFor(() -> server.hits("track01.mp3") == 2 && state(list, 0).getText().toString().equals("Downloaded"));
    }
}
