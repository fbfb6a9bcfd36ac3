/*
 * Downloads one URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast. The status code and content type are checked before TO_PATH is opened, so a rejected
 * reply writes no file. The body is then copied in chunks, and between chunks the code checks the
 * cancelled flag that service destruction sets.
 */
package com.meldelia.goma;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Broadcasts DOWNLOADING, then PROGRESS (PROGRESS_BYTES of
 * TOTAL_BYTES) as the body arrives, then DOWNLOADED; or ERROR with ERROR_MESSAGE for a reply that
 * is not a success or whose MIME type is in UNACCEPTABLE_MIME_TYPES, or CANCELLED when the service
 * is stopped mid-download. Each broadcast carries the request's extras.
 */
public class FileDownloader extends BroadcastingIntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Sent first, so listeners hear of the job even when the URL then fails to parse.
        broadcast("DOWNLOADING", intent);
        final String toPath = intent.getStringExtra("com.meldelia.goma.extra.TO_PATH");
        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, which is an IOException,
            // and the job ends in ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.meldelia.goma.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.meldelia.goma.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" gives "audio/mpeg", and a missing
            // header gives "".
            String type = (contentType == null) ? "" : contentType.split(";")[0].trim();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.meldelia.goma.extra.UNACCEPTABLE_MIME_TYPES");
            // Only 2xx codes pass; for example, a 404 becomes ERROR with "HTTP 404" and the
            // server's message.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                broadcastError(intent, "Unacceptable MIME type " + type);
                return;
            }
            // This is -1 when the length is unknown, and it is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the body; each chunk of up to 64 KiB sends one
                // PROGRESS broadcast with the running total.
                for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    broadcast("PROGRESS", new Intent(intent).putExtra("com.meldelia.goma.extra.PROGRESS_BYTES", done)
                            .putExtra("com.meldelia.goma.extra.TOTAL_BYTES", total));
                }
            }
            // A cancelled job deletes its partial file.
            if (cancelled) {
                new File(toPath).delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(intent, e.toString());
        } finally {
            // This also runs on the early returns for HTTP and MIME errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent intent, String message) {
        broadcast("ERROR", new Intent(intent).putExtra("com.meldelia.goma.extra.ERROR_MESSAGE", message));
    }
}
