/*
 * Robolectric tests of the playlist manager service and of three other manager classes that share
 * its intent extras. Each request is an explicit intent named prefix + "action." + verb, carrying
 * extras keyed by EXTRA plus a name. run() starts the intents, records the five broadcast kinds
 * and waits for the one named last. Tests then check the broadcasts' STATUS and other extras, the
 * current playlist, AudioService.playlist and the status kept in shared preferences. A playlist
 * file is written or read back through Playlist.PlaylistIO to check what the manager saved.
 */
package com.caldedex.sholawatlangitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this string plus a name such as FILENAME or STATUS; the other managers'
     * intents use the same keys.
     */
    private static final String EXTRA = "com.caldedex.sholawatlangitan.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getPrefix();

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A playlist with fixed fields and no tracks; expanding fills in the tracks, and a save and
     * load must keep every field.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("songs", "music");
        playlist.baseUrl = "http://audio.test/music";
        playlist.savedPath = "saved";
        playlist.rootName = "root";
        playlist.version = "2";
        return playlist;
    }

    /**
     * The component is set explicitly, so the intent reaches the given manager class; filename may
     * be null, as the CANCEL intents pass.
     */
    private Intent intent(Class<? extends Service> manager, String prefix, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Passes the resource ids of the four track arrays, and SAVE_AFTER_EXPANDING so one intent
     * both expands and saves the playlist.
     */
    private Intent expandAndSave(Class<? extends Service> manager, String prefix, String filename) {
        Intent intent = intent(manager, prefix, "EXPAND", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts the intents and returns the manager's broadcasts once one named last arrived. */
    private List<Intent> run(String prefix, String last, Intent... intents) {
        // Recording starts before any service is started so no early broadcast is lost; all five
        // kinds are kept, not only the awaited one.
        List<Intent> received = host.record(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED");
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.waitFor(() -> received.stream().anyMatch(i -> i.getAction().equals(prefix + "broadcast." + last)));
        return received;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static void assertTracks(Playlist playlist) {
        assertEquals(4, playlist.tracks.size());
        assertEquals("Track 1", playlist.tracks.get(0).title);
        assertEquals("The first track", playlist.tracks.get(0).description);
        assertEquals("http://audio.test/music/track01.mp3", playlist.tracks.get(0).path);
        assertEquals("http://audio.test/music/track04.mp3", playlist.tracks.get(3).path);
    }

    @Test
    public void expandsTheAppsArraysAndSavesThePlaylist() throws IOException {
        PlaylistManager.setCurrentPlaylist(playlist());
        List<Intent> received = run(PREFIX, "PLAYLIST_SAVED", expandAndSave(PlaylistManager.class, PREFIX, "list.json"));

        // The EXPANDED broadcast comes first; the FILENAME of the next broadcast is checked as the
        // save's.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("songs", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTracks(PlaylistManager.getCurrentPlaylist());
        // The manager must hand the same object to AudioService, not a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals("list.json", received.get(1).getStringExtra(EXTRA + "FILENAME"));
        // Reading the written file back proves the save held the expanded tracks.
        Playlist.PlaylistIO io = new Playlist.PlaylistIO();
        io.read(host.app, "list.json");
        assertTracks(io.createPlaylist(host.app));
    }

    @Test
    public void loadsASavedPlaylist() throws IOException {
        Playlist saved = playlist();
        saved.tracks.add(new AudioItem("One", "First", "http://audio.test/music/one.mp3", "audio"));
        // The file is written directly, so loading it owes nothing to an earlier expand.
        new Playlist.PlaylistIO(saved).write(host.app, "list.json");

        Intent loaded = run(PREFIX, "PLAYLIST_LOADED", PlaylistManager.createLoadIntent(host.app, "list.json")).get(0);

        assertEquals("songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("music", playlist.folder);
        assertEquals("http://audio.test/music", playlist.baseUrl);
        assertEquals("saved", playlist.savedPath);
        assertEquals("root", playlist.rootName);
        assertEquals("2", playlist.version);
        assertEquals("One", playlist.tracks.get(0).title);
        assertEquals("First", playlist.tracks.get(0).description);
        assertEquals("http://audio.test/music/one.mp3", playlist.tracks.get(0).path);
        assertEquals("audio", playlist.tracks.get(0).type);
        assertSame(playlist, AudioService.playlist);
        // A successful load leaves the persisted status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void savesTheCurrentPlaylist() throws IOException {
        Playlist playlist = playlist();
        playlist.tracks.add(new AudioItem("One", "First", "http://audio.test/music/one.mp3", "audio"));
        PlaylistManager.setCurrentPlaylist(playlist);

        Intent saved = run(PREFIX, "PLAYLIST_SAVED", intent(PlaylistManager.class, PREFIX, "SAVE", "list.json")).get(0);

        assertEquals("list.json", saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistIO io = new Playlist.PlaylistIO();
        io.read(host.app, "list.json");
        assertEquals("http://audio.test/music/one.mp3", io.createPlaylist(host.app).tracks.get(0).path);
        // A successful save leaves the persisted status SAVED.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aCancelledLoadIsReportedCancelled() throws IOException {
        new Playlist.PlaylistIO(playlist()).write(host.app, "list.json");

        // CANCEL is started before the load, so the load is reported as an ERROR with status
        // CANCELLED_LOADING.
        Intent error = run(PREFIX, "ERROR", intent(PlaylistManager.class, PREFIX, "CANCEL", null),
                PlaylistManager.createLoadIntent(host.app, "list.json")).get(0);

        assertEquals("CANCELLED_LOADING", status(error));
        assertEquals("list.json", error.getStringExtra(EXTRA + "FILENAME"));
        expandAfterCancelIsReportedOnce(PlaylistManager.class, PREFIX, PlaylistManager::setCurrentPlaylist);
    }

    /** An expand that the same manager handles after a cancel sends one error, CANCELLED_EXPANDING. */
    private void expandAfterCancelIsReportedOnce(Class<? extends Service> manager, String prefix,
            Consumer<Playlist> setCurrent) {
        // Three intents: CANCEL, expand-and-save, then a plain SAVE. Exactly two broadcasts must
        // arrive: first the error with CANCELLED_EXPANDING, then the PLAYLIST_SAVED that run()
        // waited for, so no EXPANDED broadcast is sent.
        setCurrent.accept(playlist());
        List<Intent> received = run(prefix, "PLAYLIST_SAVED", intent(manager, prefix, "CANCEL", null),
                expandAndSave(manager, prefix, "list.json"), intent(manager, prefix, "SAVE", "list.json"));
        assertEquals(2, received.size());
        assertEquals("CANCELLED_EXPANDING", status(received.get(0)));
    }

    @Test
    public void failedOperationsBroadcastTheirStatus() throws IOException, InterruptedException {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty
        // filename gives an ERROR with ERROR_LOADING.
        Intent missing = run(PREFIX, "PLAYLIST_NOT_LOADED", PlaylistManager.createLoadIntent(host.app, "none.json")).get(0);
        assertEquals("NOT_FOUND", status(missing));

        assertEquals("ERROR_LOADING", status(run(PREFIX, "ERROR", PlaylistManager.createLoadIntent(host.app, "")).get(0)));

        new Playlist.PlaylistIO(playlist()).write(host.app, "old.json");
        // After a 20 ms wait the file is older than the 10 ms MAX_AGE_MILLISECS, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent load = PlaylistManager.createLoadIntent(host.app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", status(run(PREFIX, "PLAYLIST_NOT_LOADED", load).get(0)));

        // In this test no playlist is set before the expand, and ERROR_EXPANDING is expected; the
        // save that follows fails too, and its status is persisted.
        assertEquals("ERROR_EXPANDING",
                status(run(PREFIX, "ERROR", expandAndSave(PlaylistManager.class, PREFIX, "list.json")).get(0)));
        assertEquals("ERROR_SAVING",
                status(run(PREFIX, "ERROR", intent(PlaylistManager.class, PREFIX, "SAVE", "list.json")).get(0)));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void busyChecksReadThePersistedStatus() {
        // The status is written straight into this preferences file, so each check is tested on
        // the stored value alone.
        String prefs = "com.caldedex.sholawatlangitan.Audioplayer_1611978062_164546f466.PlaylistManager";
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING makes all three checks true.
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));

        // LOADING counts only for the loading check.
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));

        // SAVING counts only for the saving check.
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void playlistFilesThatCannotBeReadFailOrStayCancelled() throws IOException {
        Playlist.PlaylistIO cancelled = new Playlist.PlaylistIO();
        new Playlist.PlaylistIO(playlist()).write(host.app, "list.json");
        // The state is set to CANCELLED before read, so the read leaves it cancelled and
        // createPlaylist returns null.
        cancelled.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
        cancelled.read(host.app, "list.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(null, cancelled.createPlaylist(host.app));

        try (OutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Playlist.PlaylistIO bad = new Playlist.PlaylistIO();
        // A file that is not a playlist must make read throw an IOException; FileNotFoundException
        // is caught first because it is a subclass, so a missing file cannot pass as the expected
        // failure.
        try {
            bad.read(host.app, "bad.json");
            throw new AssertionError("read a file that is no playlist");
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        } catch (IOException expected) {
            // After the failed read the loader reports failed and not loading.
            assertTrue(bad.isFailed());
            assertFalse(bad.isLoading());
        }
    }

    /** Expands with save, then loads, through one of the three copies of the manager. */
    private void expandsSavesAndLoads(Class<? extends Service> manager, String prefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        // The three copies name their setters and getters differently, so these are passed in
        // rather than called by name.
        setCurrent.accept(playlist());
        List<Intent> expanded = run(prefix, "PLAYLIST_SAVED", expandAndSave(manager, prefix, "copy.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertTracks(current.get());
        assertSame(current.get(), AudioService.playlist);

        // The current playlist is cleared before the load, so the tracks checked after it can come
        // only from the saved file.
        setCurrent.accept(null);
        Intent load = intent(manager, prefix, "LOAD", "copy.json");
        assertEquals("songs", run(prefix, "PLAYLIST_LOADED", load).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTracks(current.get());
        assertEquals("root", current.get().rootName);
        assertNotNull(AudioService.playlist);
        expandAfterCancelIsReportedOnce(manager, prefix, setCurrent);
    }

    @Test
    public void firstCopyExpandsSavesAndLoads() {
        // This copy's prefix is given as a literal string.
        expandsSavesAndLoads(Audioplayer_1611978069_772e7f6c21_PlaylistManager.class,
                "com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.",
                Audioplayer_1611978069_772e7f6c21_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1611978069_772e7f6c21_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void secondCopyExpandsSavesAndLoads() {
        // This copy's prefix comes from getIntentPrefix(), and its playlist from setLoadedPlaylist
        // and getLoadedPlaylist.
        expandsSavesAndLoads(Audioplayer_1611978069_9f056f9b9d_PlaylistManager.class,
                Audioplayer_1611978069_9f056f9b9d_PlaylistManager.getIntentPrefix(),
                Audioplayer_1611978069_9f056f9b9d_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1611978069_9f056f9b9d_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void thirdCopyExpandsSavesAndLoads() {
        // This copy's prefix comes from getActionPrefix().
        expandsSavesAndLoads(Audioplayer_1611978070_ef90e14fc3_PlaylistManager.class,
                Audioplayer_1611978070_ef90e14fc3_PlaylistManager.getActionPrefix(),
                Audioplayer_1611978070_ef90e14fc3_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1611978070_ef90e14fc3_PlaylistManager::getCurrentPlaylist);
    }
}
