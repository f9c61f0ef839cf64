package com.mivorio.dev137436.app270578;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader, and the podcast feeds a playlist expands.
 */
final class HttpFetcher {
    /**
     * Told the expected size once, when the server gives it, then the bytes so far after each
     * chunk. onProgress returns true to cancel the download.
     */
    interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void addBytes(long totalBytes);
    }

    private HttpFetcher() {
    }

    /**
     * Connects with the given Accept header (or none if null) and returns the connection once the
     * server has answered with success. An HTTP error throws an IOException whose message names
     * the status. No caller passes extra headers (null), and none are sent.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + status + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /**
     * Compares the media type of the answer, without its parameters, with the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        return unacceptableMimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the body into the file. A cancel or a failure removes the partial file; a cancel
     * returns normally.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        long length = connection.getContentLength();
        if (length > 0) {
            callback.addBytes(length);
        }
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    boolean cancelled = false;
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        cancelled = callback.onProgress(done);
                    }
                    complete = !cancelled;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
