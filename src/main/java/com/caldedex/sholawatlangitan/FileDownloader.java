package com.caldedex.sholawatlangitan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads FROM_URI to TO_PATH over HTTP(S), one download at a time. */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.caldedex.sholawatlangitan.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";

    /** The time of the last cancel of each uri; downloads of it started before then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** The uri being downloaded now, if any. */
    private volatile String currentUri;
    private volatile boolean cancelCurrent;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is handled here, on the main thread, while the worker thread downloads. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                if (uri.equals(currentUri)) {
                    cancelCurrent = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        if (cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0L) < cancelTime) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        cancelCurrent = false;
        currentUri = uri;
        try {
            broadcast("DOWNLOADING", intent, null);
            if (download(intent, uri, toPath)) {
                Intent downloaded = broadcastIntent("DOWNLOADED", intent);
                downloaded.putExtras(intent.getExtras());
                LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
            } else {
                new File(toPath).delete();
                broadcast("CANCELLED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            if (toPath != null) {
                new File(toPath).delete();
            }
            broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            currentUri = null;
        }
    }

    /** Downloads uri to toPath; returns false when the download was cancelled. */
    private boolean download(Intent intent, String uri, String toPath) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + uri);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelCurrent) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 250 || done == total) {
                        lastProgress = now;
                        Intent progress = broadcastIntent("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            return !cancelCurrent;
        } finally {
            connection.disconnect();
        }
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent reply = new Intent(BROADCAST + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        if (request.hasExtra(EXTRA_TO_PATH)) {
            reply.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        }
        return reply;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent reply = broadcastIntent(name, request);
        if (errorMessage != null) {
            reply.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
