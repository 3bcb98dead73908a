/*
 * Robolectric tests that drive the player screens against a local AudioServer and check what the
 * track list, dialogs, toasts and files show. Before each test a new server's address is committed
 * to the default shared preferences, so every track url asserted below points at that server.
 * start() builds a screen under a new AppHost, records its playlist broadcasts and waits until the
 * list has cells. The helpers then find a cell by title, tap it to download, long-press it for the
 * info dialog and attach tags to a downloaded path through ShadowMediaMetadataRetriever. tearDown
 * stops every host that start() made, then closes the server.
 */
package com.caldedex.sholawatlangitan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The player screen and the two other screens, started as StartApp starts the app. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * Broadcast actions built from the manager's prefix: the first start of a test expects
     * EXPANDED, and a later start that finds the saved file expects LOADED.
     */
    private static final String LOADED = PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String EXPANDED = PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Every host start() creates is kept here so tearDown can stop all of them, including one a
     * test already replaced with a second start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<AppHost> hosts = new ArrayList<>();
    private AudioServer server;
    private AppHost host;
    private RecyclerView list;
    private List<Intent> playlistBroadcasts;

    @Before
    public void setUp() throws IOException {
        // A new server per test binds a free port, so its url differs between tests; commit()
        // writes synchronously, so the address is stored before any screen starts.
        server = new AudioServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AudioPlayerActivity.PREF_SERVER_ADDRESS, server.url("")).commit();
    }

    @After
    public void tearDown() {
        // Hosts are stopped before the server closes.
        hosts.forEach(AppHost::stop);
        server.close();
    }

    /** Starts a screen with a new host, as StartApp does, and waits until it lists tracks. */
    private <T extends AudioPlayerActivity> T start(Class<T> type) {
        host = new AppHost();
        hosts.add(host);
        // Recording starts before the activity is built, so a broadcast sent during setup() is not
        // missed.
        playlistBroadcasts = host.record(LOADED, EXPANDED);
        T activity = Robolectric.buildActivity(type).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Tests read cells only after this, since the list fills asynchronously.
        host.waitFor(() -> list.getChildCount() > 0);
        return activity;
    }

    /**
     * Only attached children are scanned, so a title that is scrolled off screen or absent throws
     * an AssertionError rather than returning null.
     */
    private View cell(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.track_title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No cell " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String state(String title) {
        return text(cell(title), R.id.track_state);
    }

    /**
     * Each entry is "title: state" in child order, for example "Track 1: Not downloaded", so a
     * whole list can be compared with one assertEquals.
     */
    private List<String> cells() {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cells.add(text(list.getChildAt(i), R.id.track_title) + ": " + text(list.getChildAt(i), R.id.track_state));
        }
        return cells;
    }

    /** Taps a track, waits until its cell shows it downloaded and returns its file's path. */
    private String download(AudioPlayerActivity activity, String title, String name) {
        cell(title).performClick();
        host.waitFor(() -> state(title).equals("Downloaded"));
        // The path is looked up in the activity's cache by the track's server url, not by the
        // cell.
        return activity.cacheApi.getItem(server.url(name)).path;
    }

    /** Long-presses a track and returns the text of dialog 2 once it shows. */
    private String info(String title) {
        cell(title).performLongClick();
        host.waitFor(() -> infoDialog() != null);
        return ((TextView) infoDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * ProgressDialog is itself an AlertDialog, so it is excluded explicitly; null is returned for
     * a dismissed dialog too, which lets waitFor(() -> infoDialog() == null) detect closing.
     */
    private static AlertDialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /**
     * keys and values are paired by index, so values must have at least keys.length entries; the
     * tags are registered for the file's data source, so a retriever later opened on that path
     * returns them.
     */
    private static void addTags(String path, int[] keys, String... values) {
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), keys[i], values[i]);
        }
    }

    /**
     * Two starts in one test: the first expands the app's arrays and saves them, the second must
     * load that saved file instead of expanding again.
     */
    @Test
    public void listsThePlaylistThenLoadsItFromTheSavedFileOnTheNextStart() throws IOException {
        List<String> expected = List.of("Track 1: Not downloaded", "Track 2: Not downloaded",
                "Track 3: Not downloaded", "Track 4: Not downloaded");
        AudioPlayerActivity first = start(AudioPlayerActivity.class);
        assertEquals(expected, cells());
        assertEquals(EXPANDED, playlistBroadcasts.get(0).getAction());
        // The download waits for the SAVED status, and the cache's SAVED broadcast is recorded
        // first so its arrival after the download can be awaited.
        host.waitFor(() -> PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        List<Intent> saved = host.record("com.caldedex.sholawatlangitan.AudioCache.broadcast.SAVED");
        download(first, "Track 1", "track01.mp3");
        host.waitFor(() -> !saved.isEmpty());
        String url = server.url("track01.mp3");
        assertTrue(AudioCacheMap.load(app, AudioPlayerActivity.PLAYLIST_ID + ".cache").isCached(url));
        host.stop();

        AudioPlayerActivity second = start(AudioPlayerActivity.class);
        // After the second start, Track 1 must show as downloaded from the cache map saved by the
        // first run, with one LOADED broadcast and a FRESH status.
        host.waitFor(() -> second.cacheApi.getItem(url).cached);
        assertEquals(List.of("Track 1: Downloaded", "Track 2: Not downloaded",
                "Track 3: Not downloaded", "Track 4: Not downloaded"), cells());
        assertEquals(1, playlistBroadcasts.size());
        assertEquals(LOADED, playlistBroadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    public void tapDownloadsTheTrack() {
        AudioPlayerActivity activity = start(AudioPlayerActivity.class);
        String path = download(activity, "Track 1", "track01.mp3");
        // The file must hold every byte the server sends (AudioServer.AUDIO.length), fetched with
        // one request.
        assertEquals(AudioServer.AUDIO.length, new File(path).length());
        assertEquals(1, server.hits("track01.mp3"));
        assertEquals("Not downloaded", state("Track 2"));
    }

    @Test
    public void tapDuringADownloadCancelsIt() {
        AudioPlayerActivity activity = start(AudioPlayerActivity.class);
        // holdBack makes the server send half the file and wait, so the download is still in
        // progress when the second tap arrives.
        server.holdBack("track02.mp3");
        cell("Track 2").performClick();
        host.waitFor(() -> state("Track 2").startsWith("Downloading"));
        cell("Track 2").performClick();
        host.runServices(); // the downloader takes the cancel before the rest of the file arrives
        // Releasing lets the server finish writing; the track must still end up Cancelled with no
        // file left.
        server.release();
        host.waitFor(() -> state("Track 2").equals("Cancelled"));
        assertFalse(new File(activity.cacheApi.getItem(server.url("track02.mp3")).path).exists());
    }

    @Test
    public void longPressShowsTheTagsOfADownloadedTrack() {
        AudioPlayerActivity activity = start(AudioPlayerActivity.class);
        String path = download(activity, "Track 1", "track01.mp3");
        // Tags are added after the download and before the long press, so the dialog reads them
        // from the file; Notes stays empty because no tag feeds it.
        addTags(path, new int[] {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM}, "Dawn", "Singer", "Songs");
        assertEquals("Track: Track 1\nTitle: Dawn\nArtist: Singer\nAlbum: Songs\nNotes: \nPath: "
                + server.url("track01.mp3"), info("Track 1"));
        // The neutral button (delete) is shown only for a downloaded track; the test of a track
        // that is not downloaded expects GONE.
        assertEquals(View.VISIBLE, infoDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void deleteInTheInfoDialogRemovesTheFile() {
        AudioPlayerActivity activity = start(AudioPlayerActivity.class);
        File file = new File(download(activity, "Track 1", "track01.mp3"));
        info("Track 1");
        infoDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Deleting returns the cell to "Not downloaded" and removes the file from disk.
        host.waitFor(() -> state("Track 1").equals("Not downloaded"));
        assertFalse(file.exists());
    }

    /**
     * The same tags give a different set of fields on each screen: the first lists Year and ends
     * with the track's description, and the second drops Year and ends with Comment and Path.
     */
    @Test
    public void otherScreensShowTheirOwnFields() {
        int[] keys = {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR, METADATA_KEY_GENRE};
        Audioplayer_1611978069_9f056f9b9d first = start(Audioplayer_1611978069_9f056f9b9d.class);
        addTags(download(first, "Track 1", "track01.mp3"), keys, "Singer", "Songs", "1999", "Pop");
        String text = info("Track 1");
        // Only the prefix up to "Genre: " and the suffix are checked, so the genre value on this
        // screen is not asserted.
        assertTrue(text, text.startsWith("Title: Track 1\nArtist: Singer\nAlbum: Songs\nYear: 1999\nGenre: "));
        assertTrue(text, text.endsWith("\nDescription: The first track"));
        host.stop();

        Audioplayer_1611978070_ef90e14fc3 second = start(Audioplayer_1611978070_ef90e14fc3.class);
        addTags(download(second, "Track 1", "track01.mp3"), keys, "Singer", "Songs", "1999", "Pop");
        assertEquals("Title: Track 1\nArtist: Singer\nAlbum: Songs\nGenre: Pop\nComment: \nPath: "
                + server.url("track01.mp3"), info("Track 1"));
    }

    @Test
    public void columnCountOnALargeScreenHasTheWidthClosestToScreenWidthOverSpanCount() {
        // 600 px screen, 2 columns asked: 300 px wanted; a 1000 px list gives 500, 333, 250 for 2, 3, 4.
        RuntimeEnvironment.setQualifiers("w600dp-h1000dp-large-mdpi");
        // Closest to 300 px among 500, 333 and 250 is 333, so 3 columns on a large screen.
        assertEquals(3, spanCount(1000));
        RuntimeEnvironment.setQualifiers("w600dp-h1000dp-normal-mdpi");
        // On a normal screen the count stays at the 2 columns asked.
        assertEquals(2, spanCount(1000));
    }

    /**
     * Hosts a RecyclerView of the given width in a plain Activity and idles the main looper so
     * layout runs; the width check proves the layout happened before the span count is read.
     */
    private static int spanCount(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        return manager.getSpanCount();
    }

    @Test
    public void infoOfATrackNotDownloadedAndOfAFailedRead() {
        AudioPlayerActivity activity = start(AudioPlayerActivity.class);
        // A track that is not downloaded shows its name, empty tag fields and its url as the path.
        assertEquals("Track: Track 2\nTitle: \nArtist: \nAlbum: \nNotes: \nPath: " + server.url("track02.mp3"),
                info("Track 2"));
        assertEquals(View.GONE, infoDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        infoDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> infoDialog() == null);

        String path = download(activity, "Track 1", "track01.mp3");
        // The retriever throws for this path, so the long press shows a toast instead of the info
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
        cell("Track 1").performLongClick();
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets a dialog without dismissing it, so ask the activity.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(shadowOf(activity).getDialogById(2).isShowing());
    }

    /**
     * ItemLoader is driven directly: it reports each problem through onError with a negative code,
     * then calls onLoaded.
     */
    @Test
    public void itemLoaderReportsAGoneOrUnreadableFileAndAlwaysEndsWithOnLoaded() throws IOException {
        List<String> events = new ArrayList<>();
        ItemLoader.ItemListener listener = new ItemLoader.ItemListener() {
            @Override
            public void onLoaded(LoadResult result) {
                events.add("loaded downloaded=" + result.downloaded + " failed=" + result.failed + " info=" + result.info);
            }

            @Override
            public void onError(String message, int code) {
                events.add(code + " " + message);
            }
        };
        AudioItem item = new AudioItem("Track 1", "The first track", server.url("track01.mp3"), "audio");
        CacheItem cached = new CacheItem();
        cached.cached = true;
        // The cache item claims the file is cached, but nothing has been written to this path yet.
        File file = new File(app.getCacheDir(), "track01.mp3");
        cached.path = file.getPath();
        new ItemLoader(item, cached, listener).load();
        // A missing file gives code -1, then onLoaded with downloaded=true, failed=true and no
        // info.
        assertEquals(List.of("-1 The downloaded file is gone: " + file,
                "loaded downloaded=true failed=true info=null"), events);

        events.clear();
        assertTrue(file.createNewFile());
        // Now the file exists but reading it throws, which gives code -3 with the exception's
        // message appended.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException("bad"));
        new ItemLoader(item, cached, listener).load();
        assertEquals(List.of("-3 Unable to read " + file + ": bad",
                "loaded downloaded=true failed=true info=null"), events);
    }
}
