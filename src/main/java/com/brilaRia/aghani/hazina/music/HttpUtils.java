/*
 * Helps open an HTTP connection, screen an answer's content type, and copy the body into a file
 * while reporting progress to a listener that can stop the copy. The calls follow one order:
 * openConnection sets timeouts and headers without connecting, the content-type check reads the
 * answer's headers, and downloadToFile pulls the body and cleans up on cancel or failure.
 */
package com.brilaRia.aghani.hazina.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public class HttpUtils {
    public interface ProgressListener {
        /**
         * Called every getNotifyByteThreshold() bytes and at the end; true cancels the transfer.
         */
        boolean onProgress(long bytes);

        void onContentLength(long length);

        int getNotifyByteThreshold();
    }

    /**
     * A connection with the given timeouts and headers (each left out when null), or null when
     * the URL is not an http or https one.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectMs, int readMs) throws IOException {
        // openConnection does not connect yet, so the timeouts and headers set below still apply
        // to the request.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * Whether the answer's content type (without its parameters) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            // An answer with no content type is never rejected.
            return false;
        }
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the given set must hold
        // lowercase types.
        int n = contentType.indexOf(';');
        if (n >= 0) {
            contentType = contentType.substring(0, n);
        }
        return unacceptableTypes.contains(contentType.trim().toLowerCase());
    }

    /**
     * Copies the answer's body into the file. An error answer throws (404 as FileNotFoundException).
     * A cancelled or failed transfer deletes the partial file, so it is never taken for a
     * download.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getInputStream sends the request, so an error status throws here, before the file is
        // created or truncated.
        InputStream in = connection.getInputStream();
        // An unknown length (-1) is reported as 0.
        listener.onContentLength(Math.max(connection.getContentLength(), 0));
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long notifiedBytes = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;
                // A report fires once at least the threshold has arrived since the last one; with
                // a 65,536-byte threshold that happens after eight full 8,192-byte reads.
                if (bytes - notifiedBytes >= listener.getNotifyByteThreshold()) {
                    notifiedBytes = bytes;
                    if (listener.onProgress(bytes)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
            }
            // The final report is skipped when the last chunk was already reported; otherwise it
            // is sent, and it can still cancel, which also deletes the file.
            complete = bytes == notifiedBytes || !listener.onProgress(bytes);
        } finally {
            in.close();
            out.close();
            if (!complete) {
                file.delete();
            }
        }
    }
}
