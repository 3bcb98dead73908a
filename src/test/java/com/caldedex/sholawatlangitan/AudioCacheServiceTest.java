package com.caldedex.sholawatlangitan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The download cache as the player binds and starts it, against a local audio server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name below is this prefix plus a suffix, so it must end
     * with a dot.
     */
    private static final String P = "com.caldedex.sholawatlangitan.";
    private static final String CACHE = P + "AudioCache.broadcast.";

    private AppHost host;
    private Application app;
    private AudioCacheService service;
    private AudioServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        service = host.service(AudioCacheService.class);
        server = new AudioServer();
        AudioCacheService.putCache("a.cache", null);
        AudioCacheService.putCache("b.cache", null);
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
    }

    private Intent request(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    /** Makes filename the current cache file and waits until its load has ended. */
    private void open(String filename) {
        // Recording starts before the switch so a LOADED or ERROR sent at once is not missed;
        // either one ends the wait, so open also returns when the load failed.
        List<Intent> done = host.record(CACHE + "LOADED", CACHE + "ERROR");
        service.setCurrentFilename(filename);
        host.waitFor(() -> !done.isEmpty());
    }

    private void downloaded(String uri) {
        app.startService(request("DOWNLOAD", "FROM_URI", uri));
        // The service sends no broadcast the test waits on here, so it polls the entry instead.
        host.waitFor(() -> service.hasEntry(uri));
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private static List<String> statuses(List<Intent> changes) {
        return changes.stream().map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadShowsProgressAutoplaysAndSavesTheCache() throws Exception {
        open("a.cache");
        List<Intent> changes = host.record(CACHE + "STATUS_CHANGE");
        List<Intent> saved = host.record(CACHE + "SAVED");
        // The server stops at half the file, so progress and the notification can be checked while
        // the download is still running.
        server.holdBack("a.mp3");
        String uri = server.url("a.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(uri, false, true, autoplay));
        // Progress above zero means at least one update has posted since the notification first
        // showed.
        host.waitFor(() -> shown() != null && shown().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        String path = service.getFilePath(uri);
        // The maximum is the full 200000 bytes the server announces, even though only half has
        // arrived.
        assertEquals(AudioServer.AUDIO.length, shown().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        server.release();
        host.waitFor(() -> !saved.isEmpty());
        // The whole sequence of status changes, in order, with no repeats.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(changes));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Once the download ends, its notification is gone and the service has left the
        // foreground.
        assertNull(shown());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent is sent when the download completes.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        assertEquals("a.cache", saved.get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.load(app, "a.cache").isCached(uri));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String uri = server.url("a.mp3");
        List<Intent> already = host.record(CACHE + "ALREADY_IN_CACHE");
        downloaded(uri);
        app.startService(request("DOWNLOAD", "FROM_URI", uri));
        host.waitFor(() -> !already.isEmpty());
        assertEquals(service.getFilePath(uri), already.get(0).getStringExtra(P + "extra.TO_PATH"));
        // One hit shows the second request was answered from the cache without asking the server
        // again.
        assertEquals(1, server.hits("a.mp3"));
        assertNull(shown());
    }

    @Test
    public void htmlAnswerOrMissingFileIsAnError() {
        List<Intent> errors = host.record(CACHE + "ERROR");
        // Each case pairs a url with text its error message must hold: the content type for the
        // page, the status code for the missing file.
        String[][] cases = {{server.url("page.html"), "text/html"}, {server.url("none.ogg"), "404"}};
        for (String[] c : cases) {
            // Counting first lets each case wait only for its own error.
            int before = errors.size();
            assertTrue(service.download(c[0], false, false, null));
            host.waitFor(() -> errors.size() > before);
            assertTrue(errors.get(before).getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheItem.State.ERROR, service.getItem(c[0]).state);
            // A failed download leaves no file behind.
            assertFalse(new File(service.getFilePath(c[0])).exists());
        }
        assertNull(shown());
    }

    @Test
    public void cancelDuringDownloadCancelsIt() {
        server.holdBack("a.mp3");
        String uri = server.url("a.mp3");
        List<Intent> changes = host.record(CACHE + "STATUS_CHANGE");
        service.download(uri, false, false, null);
        host.waitFor(() -> service.getItem(uri).state == CacheItem.State.DOWNLOADING);
        service.cancelDownload(uri);
        // The service takes the cancel while the server still holds the second half back;
        // releasing first could let the download finish before the cancel.
        host.runServices();
        server.release();
        host.waitFor(() -> service.getItem(uri).state == CacheItem.State.CANCELLED);
        // Only the last status is checked, since how many updates came before it depends on
        // timing.
        assertEquals("CANCELLED", statuses(changes).get(changes.size() - 1));
        assertFalse(service.hasEntry(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(shown());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = server.url("a.mp3");
        downloaded(uri);
        String path = service.getFilePath(uri);
        List<Intent> deleted = host.record(CACHE + "DELETED");
        app.startService(request("DELETE", "FROM_URI", uri));
        host.waitFor(() -> !deleted.isEmpty());
        assertEquals(uri, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(uri));
    }

    /** Saves b.cache with a downloaded item, and opens a.cache, keeping an item set before that. */
    private AudioCacheMap twoCacheFiles() throws Exception {
        // Capacity 8 and no listener; only the flag and the save matter here.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFlag("http://host/b.mp3", true);
        other.save(app, "b.cache");
        // Set before open, so this item is in the map that is current when a.cache is opened and
        // is saved with it.
        service.setItemState("http://host/a.mp3", CacheItem.State.READY);
        open("a.cache");
        return other;
    }

    @Test
    public void switchingFileSavesTheOldCacheAndLoadsTheNew() throws Exception {
        twoCacheFiles();
        List<Intent> saved = host.record(CACHE + "SAVED");
        List<Intent> loaded = host.record(CACHE + "LOADED");
        service.setCurrentFilename("b.cache");
        host.waitFor(() -> !saved.isEmpty() && !loaded.isEmpty());
        assertEquals("a.cache", saved.get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("b.cache", loaded.get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.load(app, "a.cache").hasItem("http://host/a.mp3"));
        assertTrue(service.hasEntry("http://host/b.mp3"));
        // After the switch the item belongs to a.cache's map only, not to the current one.
        assertFalse(service.isStored("http://host/a.mp3"));
    }

    @Test
    public void requestLoadMergesAndDeletesTheOtherFile() throws Exception {
        AudioCacheMap other = twoCacheFiles();
        List<Intent> loaded = host.record(CACHE + "LOADED");
        service.requestLoad("b.cache");
        // The merge sends LOADED and deletes b.cache; both must have happened.
        host.waitFor(() -> !loaded.isEmpty() && !app.getFileStreamPath("b.cache").exists());
        assertTrue(service.isStored("http://host/a.mp3"));
        assertTrue(service.hasEntry("http://host/b.mp3"));
        // The merged file's name is marked in preferences, so a second request for the same name
        // starts no service even when the file is back.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_b.cache", false));
        other.save(app, "b.cache");
        service.requestLoad("b.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchUpdatesItsOwnFile() throws Exception {
        open("a.cache");
        server.holdBack("a.mp3");
        String uri = server.url("a.mp3");
        List<Intent> saved = host.record(CACHE + "SAVED");
        List<Intent> downloaded = host.record(CACHE + "DOWNLOADED");
        service.download(uri, false, false, null);
        host.waitFor(() -> service.getItem(uri).state == CacheItem.State.DOWNLOADING);
        // Taken before the switch, since afterwards the service no longer holds this uri.
        String path = service.getFilePath(uri);
        service.setCurrentFilename("b.cache");
        host.waitFor(() -> !saved.isEmpty());
        server.release();
        host.waitFor(() -> !downloaded.isEmpty());
        // The download finished after b.cache became current, yet it is recorded in a.cache, where
        // it started.
        assertTrue(AudioCacheMap.load(app, "a.cache").isCached(uri));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(service.isStored(uri));
        assertNull(shown());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItem() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2; the listener records each dropped uri, with "!" when removing it failed.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> told.add(uri + (success ? "" : "!")));
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            files[i] = File.createTempFile("item", ".mp3");
        }
        for (int i = 0; i < 2; i++) {
            map.setPath("u" + i, files[i].getPath());
            map.setFlag("u" + i, true);
        }
        // Reading u0 makes it the most recently used, so adding u2 drops u1.
        map.getItem("u0");
        map.setPath("u2", files[2].getPath());
        map.setFlag("u2", true);
        // Touching u0 again makes u2 the oldest, so adding u3 drops u2 even though u3 is not yet
        // cached.
        map.setProgress("u0", 5);
        map.setPath("u3", files[3].getPath());
        // Both drops are reported as successful and their files are deleted; u0's file stays.
        assertEquals(List.of("u1", "u2"), told);
        assertFalse(files[1].exists() || files[2].exists());
        assertTrue(files[0].exists() && map.isCached("u0") && map.hasItem("u3"));
    }

    @Test
    public void downloadThatCannotStartPostsNoNotification() {
        // An empty or null uri is refused before any notification is posted.
        assertFalse(service.download("", false, false, null));
        assertFalse(service.download(null, false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shown());
    }

    @Test
    public void missingOrDamagedCacheFileIsAnError() throws Exception {
        List<Intent> errors = host.record(CACHE + "ERROR");
        List<Intent> loaded = host.record(CACHE + "LOADED");
        app.startService(request("LOAD_CACHE", "FILENAME", "none.cache"));
        // A missing file and one that cannot be parsed each send one ERROR, and neither sends
        // LOADED.
        host.waitFor(() -> errors.size() == 1);
        Files.write(app.getFileStreamPath("bad.cache").toPath(), "not a cache file".getBytes(StandardCharsets.UTF_8));
        app.startService(request("LOAD_CACHE", "FILENAME", "bad.cache"));
        host.waitFor(() -> errors.size() == 2);
        assertTrue(loaded.isEmpty());
    }
}
