/*
 * Downloads one URI per intent on the IntentService worker thread, streaming the body straight to
 * a file. It reports each stage by local broadcast. Every outcome funnels through one try block:
 * HTTP status and content-type rejections are thrown as IOException, so they share the error path
 * with network and file failures. That path deletes the target file and sends ERROR.
 */
package com.bellatix.kink2de.devapp;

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
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) with the ACCEPT_HEADER into TO_PATH. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) while copying, then DOWNLOADED; an HTTP error, an I/O
 * error or a Content-Type in UNACCEPTABLE_MIME_TYPES gives ERROR with ERROR_MESSAGE and no file.
 * Every broadcast carries the extras of the request.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
        final File to = new File(intent.getStringExtra("com.example.audio.devapp.extra.TO_PATH"));
        final List<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.example.audio.devapp.extra.UNACCEPTABLE_MIME_TYPES");
        // DOWNLOADING goes out before connecting, so receivers see it even when the connection
        // then fails.
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.audio.devapp.extra.ACCEPT_HEADER"));
            // openConnection does not contact the server. getResponseCode sends the request and
            // reads the status.
            int code = connection.getResponseCode();
            if (code >= 400) {
                // For example, a 404 yields the message "HTTP 404 Not Found: " followed by the
                // URI, which becomes ERROR_MESSAGE.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + from);
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long written = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    written += count;
                    // One PROGRESS broadcast goes out per read of up to 16384 bytes. For example,
                    // a 1,000,000-byte body produces at least 62 of them.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("com.example.audio.devapp.extra.PROGRESS_BYTES", written);
                    progress.putExtra("com.example.audio.devapp.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            } finally {
                // Both streams are closed in finally, so the file is released even when copying
                // throws.
                out.close();
                in.close();
            }
            // DOWNLOADED is sent only after the file has been closed, so receivers see the
            // complete file.
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // This also runs when the failure came before the file was opened, removing whatever
            // already existed at TO_PATH.
            to.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // getMessage can be null for some IOExceptions, so ERROR_MESSAGE may be absent.
            error.putExtra("com.example.audio.devapp.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                // disconnect runs on success and on failure, releasing the connection.
                connection.disconnect();
            }
        }
    }

    private static Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent("com.example.audio.devapp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match a broadcast to its request by KEY,
        // PATH and similar extras.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }
}
