/*
 * Download requests go through two threads. onStartCommand runs on the main thread and only
 * records CANCEL times, while IntentService hands every intent, one at a time, to onHandleIntent
 * on its single worker thread. cancelTimes is the state they share: isCancelled compares a
 * request's TIMESTAMP against it before the connection opens and again for each chunk that copy
 * reads. A request that starts sends DOWNLOADING, then PROGRESS updates from copy, and ends with
 * one of DOWNLOADED, CANCELLED or ERROR. A request cancelled while still queued sends only
 * CANCELLED.
 */
package com.tormetro.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI over HTTP into the file TO_PATH, one request at a time.
 * It sends ACCEPT_HEADER and refuses an answer whose MIME type is in UNACCEPTABLE_MIME_TYPES. Each
 * step goes out as a local broadcast under com.tormetro.newalbum.FileDownloader.broadcast.
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR with ERROR_MESSAGE) carrying the request's
 * extras. CANCEL stops the queued or running downloads of FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * CANCEL intents reach onHandleIntent too, through the same queue, and are dropped there.
     */
    private static final String CANCEL = "com.tormetro.newalbum.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last CANCEL per uri.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on arrival, because the worker thread may be busy with the very
     * download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");

            // A missing TIMESTAMP defaults to now. Every request for that uri made so far is then
            // cancelled, while a later one with a later timestamp still runs.
            if (from != null)
                cancelTimes.put(from, intent.getLongExtra("com.tormetro.newalbum.extra.TIMESTAMP", System.currentTimeMillis()));
        }

        // Every intent, CANCEL included, is passed on so that IntentService queues it and stops
        // itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.tormetro.newalbum.extra.FROM_URI"));
        // A request stamped 1000 is stopped by a CANCEL stamped 1000 or 1200 but not by one
        // stamped 900. A request without TIMESTAMP counts as 0, so any CANCEL of its uri stops it.
        // Entries are never removed, so a CANCEL keeps applying to older requests for as long as
        // the service lives.
        return cancelTime != null && request.getLongExtra("com.tormetro.newalbum.extra.TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction()))
            return;

        // Checked before any broadcast or connection, so nothing is fetched or written for such a
        // request.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }

        broadcast("DOWNLOADING", intent, null);
        // TO_PATH must be present, since new File(null) throws NullPointerException.
        File file = new File(intent.getStringExtra("com.tormetro.newalbum.extra.TO_PATH"));
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;

        try {
            // A malformed uri throws MalformedURLException, an IOException, and so ends as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI")).openConnection();
            // Allows 15 s to connect and 30 s between reads; an expired timeout throws
            // SocketTimeoutException and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.tormetro.newalbum.extra.ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Reading the code sends the request. code / 100 != 2 accepts any 2xx answer, so 206
            // passes while 304 or 404 fails.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Entries must be lower case and carry no parameters, because the answer's type is cut
            // at ';', trimmed and lower-cased before the lookup.
            ArrayList<String> refused = intent.getStringArrayListExtra("com.tormetro.newalbum.extra.UNACCEPTABLE_MIME_TYPES");

            // Example: "text/html; charset=utf-8" is refused by the entry "text/html".
            if (code / 100 != 2)
                error = getString(R.string.download_failed, "HTTP " + code);
            else if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                error = getString(R.string.download_refused, type);
            else
                cancelled = copy(connection, file, intent);
        } catch (IOException e) {
            // Connection failures, timeouts and read or write errors during copy all end here,
            // with the exception's text as the message.
            error = getString(R.string.download_failed, e.toString());
        } finally {
            // Runs on every path, after copy has already closed its streams.
            if (connection != null)
                connection.disconnect();
        }

        // The file is removed after a cancel or an error, so no partial download is left at
        // TO_PATH. For an HTTP error no file was opened, and the delete result is ignored either
        // way.
        if (cancelled || error != null) {
            file.delete();
            broadcast(cancelled ? "CANCELLED" : "ERROR", intent, error);
        } else
            broadcast("DOWNLOADED", intent, null);
    }

    /**
     * Copies the answer into file with a PROGRESS broadcast at most every half second. Returns
     * true when a CANCEL stopped it.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // getContentLength is -1 when the server sends no length, and TOTAL_BYTES is then -1 too.
        long total = connection.getContentLength();
        long done = 0;
        // reported starts at 0 and uptimeMillis counts from boot, so the very first chunk already
        // sends a PROGRESS broadcast.
        long reported = 0;
        InputStream in = connection.getInputStream();
        // Opening the output creates or truncates the file at TO_PATH before any byte is copied.
        OutputStream out = new FileOutputStream(file);

        try {
            byte[] buffer = new byte[16384];
            int count;

            while ((count = in.read(buffer)) >= 0) {
                // Checked once per 16 KiB chunk, so a CANCEL takes effect at the next chunk.
                // Returning here still runs the finally that closes both streams.
                if (isCancelled(request))
                    return true;

                out.write(buffer, 0, count);
                done += count;

                if (SystemClock.uptimeMillis() - reported >= 500) {
                    reported = SystemClock.uptimeMillis();
                    // A copy of the request, so its extras reach the broadcast together with the
                    // byte counts while the request itself stays unchanged.
                    Intent progress = new Intent(request);
                    progress.putExtra("com.tormetro.newalbum.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.tormetro.newalbum.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress, null);
                }
            }
        } finally {
            in.close();
            out.close();
        }

        return false;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        // The action is the prefix plus the step, for example ...broadcast.PROGRESS, so receivers
        // can register for single steps.
        Intent intent = new Intent("com.tormetro.newalbum.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match a broadcast to its request by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);

        if (errorMessage != null)
            intent.putExtra("com.tormetro.newalbum.extra.ERROR_MESSAGE", errorMessage);

        // Local broadcasts stay inside the app's own process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
