/*
 * Downloads a URL to a file on the IntentService worker thread, one request at a time, and reports
 * each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras. CANCEL requests are handled at once in onStartCommand on the main
 * thread. They either stop the running download through the shared volatile flags, or wait in
 * queuedCancels until onHandleIntent reaches a matching queued download. downloadFile holds a
 * Wi-Fi lock while HttpUtils streams the body, and ProgressReporter passes byte counts and the
 * cancel flag between that transfer and the service.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Uri of the download on the worker thread; volatile because onStartCommand reads it on the
     * main thread to match a CANCEL against it.
     */
    private volatile String fromUri;
    /**
     * Request timestamp of the running download; 0 when the intent carried none, and then any
     * cancel for the same uri matches.
     */
    private volatile long timestamp;
    /**
     * Set by CANCEL or onDestroy and cleared at the start of each download. It is only checked
     * after the transfer returns, while the transfer itself watches progressReporter.cancelled.
     */
    private volatile boolean cancelled;
    /** Cancels for downloads still waiting in the queue: uri to the cancel's timestamp. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the running download, kept in a field so the main thread can flag it. It is
     * replaced for each transfer and is null until the first one.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast, since every send in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the result check and the live transfer, so a download still running when the
        // service is destroyed gets true back from onProgress.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.brilaRia.aghani.hazina.music.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.brilaRia.aghani.hazina.music.extra.TIMESTAMP", 0);
                // Example: a download started with timestamp 100 matches a cancel stamped 150 or
                // 0, but not one stamped 50.
                boolean matchesTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // Cancel if no url is given, or if it is the same url and the download
                // was started no later than the cancel request (or a timestamp is missing)
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && matchesTimestamp)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;

                    // Extras come from the CANCEL intent, with FROM_URI then set to the running
                    // download's uri.
                    sendCancelledBroadcast(fromUri, intent);
                } else if (cancelUri.length() > 0) {
                    // A cancel for another uri, or an older cancel for the same uri, waits here,
                    // and a later cancel for that uri replaces it. An empty uri is neither applied
                    // nor queued.
                    queuedCancels.put(cancelUri, cancelTimestamp);
                }
            }
        }

        // Each intent, CANCEL included, is still handed on so the IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is queued only so that the service stops when its queue is done.
        if ("com.brilaRia.aghani.hazina.music.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Cleared so that a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.brilaRia.aghani.hazina.music.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.brilaRia.aghani.hazina.music.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Cancelled while it waited: dropped without a request, by the same timestamp rule.
        final Long cancelTimestamp = queuedCancels.remove(fromUri);
        // The entry is removed whether or not it matches. With a queued cancel stamped 200, a
        // download stamped 150 is dropped, while one stamped 250 runs and the cancel is used up.
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // A null result means an ERROR broadcast has already been sent, so nothing more is sent
        // for it here.
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // Checked after the transfer returns, so a cancel during download yields no DOWNLOADED
        // even when a file came back. onStartCommand has already reported it.
        if (cancelled) {
            return;
        }

        // Also reached when the file already existed and overwrite was false, so DOWNLOADED is
        // sent without any transfer.
        if (toFile != null) {
            final String downloadedUri = fromUri;
            final String downloadedPath = toFile.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());

            // Put after the copied extras so these values replace theirs. TO_PATH becomes the
            // resolved file, which differs from the request when it named a directory.
            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", downloadedUri);
            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", downloadedPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Resolves the target file and skips an existing one unless overwriting, then streams the body
     * under a Wi-Fi lock. Returns the file on success, or null after sending ERROR for any
     * IOException.
     */
    private File downloadFile(String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableTypes, final boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the url by URLUtil, and the file is
        // placed inside that directory.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            // This exception is not an IOException, so the catch below does not turn it into an
            // ERROR broadcast.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            final File toDirectory = new File(toPath);
            toFile = new File(toDirectory, filename);
        }

        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // acquire went.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            final String downloadingPath = toFile.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());

            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", downloadingPath);
            // Sent before connecting, so receivers learn the final path even if the request then
            // fails.
            broadcastManager.sendBroadcast(broadcastIntent);

            // Built from a copy of the request intent and stored in the field before the transfer
            // starts, so a CANCEL arriving now can reach it.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            final ProgressReporter reporter = progressReporter;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            final HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends as an
                // ERROR broadcast carrying this message.
                if (unacceptableTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpUtils.downloadToFile(connection, toFile, reporter);
            } else {
                throw new IOException("Not an http url: " + fromUri);
            }

            return toFile;
        } catch (final IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
        } finally {
            // Released on every exit path, including exceptions that escape the catch.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void sendCancelledBroadcast(final String fromUri, final Intent fromIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null)
            broadcastIntent.putExtras(fromIntent);

        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(final String fromUri, final String msg, final Intent fromIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null)
            broadcastIntent.putExtras(fromIntent);

        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE", msg);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends PROGRESS broadcasts as HttpUtils reports bytes, and returns the cancel flag on each
     * call. totalBytes stays 0 until onContentLength is called.
     */
    final class ProgressReporter implements HttpUtils.ProgressListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, nothing is broadcast, but true is still returned to the transfer.
            if (!cancelled) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());

                broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PROGRESS_BYTES", downloadedBytes);
                broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        @Override
        public final void onContentLength(long contentLength) {
            totalBytes = contentLength;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB
        @Override
        public final int getNotifyByteThreshold() {
            // Example: a 100 MiB body gives 5242880. A 10 MiB body gives 524288, so the 2097152
            // floor wins, and an unknown length of 0 also yields 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }
}
