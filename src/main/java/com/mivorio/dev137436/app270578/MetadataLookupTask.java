package com.mivorio.dev137436.app270578;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's status on its SHOUTCAST server: the v1 status page 7.html beside the
 * stream (for a stream at http://host:port/ that is http://host:port/7.html). The listener gets the
 * status, or else onError(uri, status) and then onInfo(null), so that every lookup ends with a
 * result. The status of a failed lookup:
 * -1 the server has no page there (it answers other than 200 OK), or the uri is no URL;
 * -2 the server cannot be reached or the page not read (a later lookup may succeed);
 * -3 the page is not a SHOUTCAST status page.
 * The screens remember the stream of a -1 or -3 and do not look it up again.
 */
final class MetadataLookupTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** uri is the stream whose status page failed. */
    interface Listener {
        void onInfo(ShoutcastInfo info);

        void onError(String uri, int status);
    }

    private final Listener listener;
    private String uri;
    private int status;

    MetadataLookupTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            // A SHOUTCAST v1 server sends the page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = -1;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
            if (info == null) {
                status = -3;
            }
            return info;
        } catch (MalformedURLException e) {
            status = -1;
            return null;
        } catch (IOException e) {
            status = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The page's first 8 KB: a status page is far shorter, and a stream sent instead never ends. */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; page.size() < buffer.length
                && (n = in.read(buffer, 0, buffer.length - page.size())) > 0; ) {
            page.write(buffer, 0, n);
        }
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(uri, status);
        }
        listener.onInfo(info);
    }
}
