/*
 * Background service that downloads a URL to a file and reports each stage by broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Download requests run one at a time
 * on the IntentService worker thread through onHandleIntent and downloadFile. A CANCEL intent is
 * acted on at once in onStartCommand on the main thread. The two threads share the volatile fields
 * cancelled, currentUri and reporter. Cancelling sets cancelled and the current reporter's flag,
 * which stops progress broadcasts and is returned to the fetcher on each progress call.
 */
package com.mivorio.dev137436.app270578;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a cancel or by onDestroy. Checked after downloadFile returns, to send CANCELLED
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled. onStartCommand compares a cancel's FROM_URI against it.
     */
    private volatile String currentUri;
    /**
     * A new reporter is made for each download, so a cancel marks only the transfer in progress.
     */
    volatile ProgressReporter reporter;

    /**
     * Receives byte counts from HttpFetcher while a download runs and turns them into PROGRESS
     * broadcasts.
     */
    private final class ProgressReporter implements HttpFetcher.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No broadcast is sent once cancelled. The flag is still returned, so the caller sees
            // the cancel on its next progress call.
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.PROGRESS");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev137436.app270578.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.mivorio.dev137436.app270578.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long totalBytes) {
            // Sums across calls rather than replacing the total: addBytes(500) then addBytes(300)
            // gives a total of 800.
            this.totalBytes += totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null URI or path, a null connection, or an IOException. When overwrite is
     * false and the target already exists, it returns that file with no network access.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File targetFile;
        File file = null;
        if (!(fromUri == null || toPath == null)) {
            targetFile = new File(toPath);
            if (targetFile.isDirectory()) {
                // A directory target gets a file name guessed from the URL. A null name throws an
                // IllegalArgumentException, which the IOException catch below does not handle.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, fileName);
            }
            if (overwrite || !targetFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it however often acquire ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A lock that can't be acquired is only logged, and the download goes
                            // ahead without it.
                            e.printStackTrace();
                        }
                    }
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", targetFile.getAbsolutePath());
                    sendBroadcast(i);
                    reporter = new ProgressReporter(fromUri);
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            // FileNotFoundException is an IOException, so a rejected content type
                            // ends in the catch below and is reported as an ERROR broadcast.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpFetcher.downloadToFile(connection, targetFile, reporter);
                        file = targetFile;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                    // Any partial result is discarded, so onHandleIntent neither sends DOWNLOADED
                    // nor sends a second error.
                    file = null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = targetFile;
            }
        }
        return file;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; it is no download.
        if ("com.mivorio.dev137436.app270578.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.currentUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app270578.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.OVERWRITE", true);
        if (this.currentUri == null || toPath == null) {
            broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // The cancel check comes before the null check, so a cancelled download reports CANCELLED
        // even if a file was written.
        if (this.cancelled) {
            broadcastCancelled(this.currentUri);
        } else if (file != null) {
            // AUTOPLAY is only passed through to listeners, defaulting to false.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
            Intent i = new Intent();
            i.setAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", this.currentUri);
            i.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", file.getAbsolutePath());
            i.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", autoplay);
            sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL intents are acted on here. Every intent still reaches super, which queues it
        // for onHandleIntent.
        if (!(intent == null || intent.getAction() == null || !intent.getAction().equals("com.mivorio.dev137436.app270578.FileDownloader.action.CANCEL"))) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
            // A cancel with no FROM_URI stops whatever is running. A non-empty URI stops the
            // download only if it matches the current one. An empty string cancels nothing.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri))) {
                this.cancelled = true;
                if (this.reporter != null) {
                    this.reporter.cancelled = true;
                }
                broadcastCancelled(this.currentUri);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks any running download as cancelled when the service is torn down, so its progress
        // broadcasts stop.
        this.cancelled = true;
        if (this.reporter != null) {
            this.reporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Uses the same DEFAULT category as the other broadcasts, so a single filter catches them all.
     */
    private void broadcastError(String fromUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
        i.addCategory("android.intent.category.DEFAULT");
        sendBroadcast(i);
    }
}
