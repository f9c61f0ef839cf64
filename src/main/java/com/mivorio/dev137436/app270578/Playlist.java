/*
 * Keeps a list of tracks with a current index and works out the next or previous track from the
 * repeat and shuffle modes, using a shuffle order that is built when first needed and puts the
 * current track first. Builder assembles a playlist from four parallel string arrays, fetching
 * each podcast feed entry over HTTP through HttpFetcher and adding one track per episode
 * enclosure. PlaylistFile writes a playlist to a private JSON file, reads it back, and records the
 * file's modification time. Builder and PlaylistFile both go from PENDING through RUNNING to DONE
 * or FAILED, and once their work has begun, its end never replaces CANCELLED.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen plays, with a current index and the repeat and shuffle modes that decide the
 * next one. A screen and AudioService share one instance; the playlist managers hand it over
 * through their static slot and save it as a file.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        MANUAL, AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The track played to its end. */
        COMPLETED
    }

    /** "folder/name": the folder holds the playlist's assets and names its screens. */
    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String extra;
    public String category;
    public String sourceUrl;
    public String folder = "";
    /** The episode screen that may adopt this playlist, or a fragment of its class name. */
    public String activityClassName;
    public String classNameFragment;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistFile, so a playlist read back from a file starts as Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for one out of range.
     */
    private int currentIndex = -1;
    /** The play order while shuffling, the current track first. */
    private List<Integer> shuffleOrder;

    /**
     * True when the track types name a podcast feed, which only the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The type and file arrays are walked in step up to the shorter one; a feed entry with an
        // empty file does not count, and a type name that is no TrackType constant makes valueOf
        // throw IllegalArgumentException.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        // True only when the "Playlist" log tag is enabled at DEBUG level or lower.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by AudioItem.isSameAs rather than equals and returns the first hit; indexOfUri below
     * compares the uri strings exactly instead.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist by id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A playlist whose id is null never counts as the same as any other, not even one with a
        // null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order, and the same current track. */
    public boolean matches(Object other) {
        // Size and current index are checked first, so the loop can index the other list without
        // going past its end.
        if (!(other instanceof Playlist) || ((Playlist) other).items.size() != items.size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track by the modes and returns its index, or -1 when there is none: a
     * completed track repeats under ONE_TRACK, and past the last one only ALL_TRACKS wraps.
     */
    public int next(AdvanceReason reason) {
        // An empty playlist has no next track in any mode, and currentIndex is left as it was.
        if (items.isEmpty()) {
            return -1;
        }
        // Only a completed track repeats under ONE_TRACK; a MANUAL advance moves on as under OFF,
        // and the index is returned without moving.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        // With no current track indexOf gives -1, so position becomes 0 and the first track in the
        // order plays.
        int position = order.indexOf(currentIndex) + 1;
        // For example, with three tracks in sequence and current index 2, position is 3: OFF and
        // ONE_TRACK return -1 and keep index 2, ALL_TRACKS wraps to 0.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track; before the first one only ALL_TRACKS wraps to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = order();
        // As in next, a current index missing from the order gives indexOf -1, here position -2,
        // which lands in the wrap below.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Unlike next, stepping back from the first track never returns -1: without ALL_TRACKS
            // it stays on the first track of the order.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    private List<Integer> order() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Leaving SHUFFLE drops the saved order, so turning shuffle on again deals a new one
        // starting at the then current track.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        // The saved order is kept while the track count is unchanged, so repeated next and
        // previous calls walk one fixed shuffle; adding or removing tracks deals a fresh one.
        if (shuffleOrder == null || shuffleOrder.size() != order.size()) {
            Collections.shuffle(order);
            if (isValidIndex(currentIndex)) {
                // For example, four tracks with current index 2 shuffled to [3, 0, 2, 1] become
                // [2, 3, 0, 1], so next plays 3 and previous from 2 has nothing before it.
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types): on a
     * screen from its resources, or in a playlist manager's worker thread, where each podcast
     * feed entry is fetched and expanded into one track per episode enclosure. The manager may
     * cancel it from the main thread.
     */
    public static final class Builder {
        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String extra;
        public String category;
        public String sourceUrl;
        public String detailActivityClassName;
        /**
         * Kept on the builder but not read by build(), which copies only the modes below.
         */
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() runs on another thread than the one building, and the loops
         * check it between tracks and episodes.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder adds nothing more; any other state, even DONE from an earlier
            // call, starts a new RUNNING pass.
            if (state == PlaylistFile.LoadState.CANCELLED) {
                return this;
            }
            state = PlaylistFile.LoadState.RUNNING;
            try {
                // The titles, descriptions and types arrays are read at the same index as files,
                // so they need at least as many entries.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel during the loop leaves the items added so far, and finish keeps the
                // state CANCELLED rather than DONE.
                finish(PlaylistFile.LoadState.DONE);
            } catch (IOException e) {
                // Any feed that cannot be fetched or parsed fails the whole builder, so build()
                // then returns null even though other tracks were added.
                e.printStackTrace();
                finish(PlaylistFile.LoadState.FAILED);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistFile.LoadState.FAILED);
            }
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // openConnection throws an IOException for a non-2xx answer; the connection gets 30 s
            // to connect and 60 s per read.
            HttpURLConnection connection = HttpFetcher.openConnection(feedUrl, null, null, 30000, 60000);
            try {
                InputStream in = connection.getInputStream();
                Feed feed = Feed.parse(in);
                in.close();
                for (Feed.Item entry : feed.items) {
                    if (isCancelled()) {
                        return;
                    }
                    // Feed items without an enclosure address are not playable and are skipped.
                    if (entry.enclosure == null || entry.enclosure.length() == 0) {
                        continue;
                    }
                    // The description falls back to the item's summary; every episode becomes a
                    // REMOTE_FILE track.
                    AudioItem item = new AudioItem(entry.enclosure, entry.title,
                            entry.description != null ? entry.description : entry.summary, AudioItem.TrackType.REMOTE_FILE);
                    item.album = feed.title;
                    // artist falls back to the feed's author, while author keeps only the item's
                    // own, which may be null.
                    item.artist = entry.author != null ? entry.author : feed.author;
                    item.author = entry.author;
                    item.subtitle = entry.subtitle;
                    item.date = entry.pubDate;
                    item.durationSeconds = parseSeconds(entry.duration);
                    items.add(item);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** itunes:duration as seconds, m:ss or h:mm:ss; 0 when absent or unreadable. */
        private static int parseSeconds(String duration) {
            int seconds = 0;
            if (duration != null) {
                try {
                    // Each colon part shifts the total by 60: "1:02:03" gives (1·60+2)·60+3 = 3723
                    // and "45" gives 45; an empty or non-numeric part, as in "" or "1:xx", gives
                    // 0.
                    for (String part : duration.split(":")) {
                        seconds = seconds * 60 + Integer.parseInt(part.trim());
                    }
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        private void finish(PlaylistFile.LoadState end) {
            // Stops the end of a pass from undoing a cancel that arrived while it ran.
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = end;
            }
        }

        /** The playlist, or null when a feed could not be fetched or read. */
        public Playlist build() {
            // A cancelled builder is not FAILED, so it still returns a playlist holding the tracks
            // added before the cancel.
            if (state == PlaylistFile.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.extra = extra;
            playlist.category = category;
            playlist.sourceUrl = sourceUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            // An expansion knows only the id, so the folder part of the id also names the screens.
            int slash = id != null ? id.indexOf('/') : -1;
            // For example, id "music/best" gives folder and fragment "music"; an id with no slash,
            // or with one at the start such as "/best", gives folder "" and fragment null.
            playlist.folder = slash > 0 ? id.substring(0, slash) : "";
            playlist.classNameFragment = slash > 0 ? playlist.folder : null;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }
    }

    /**
     * A playlist saved as a JSON file in the app's files dir; its timestamp is the file's time.
     * The playlist managers set state to CANCELLED from the main thread, and load and save leave
     * it so.
     */
    public static final class PlaylistFile {
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a cancel set from the main thread is seen by the thread running load or
         * save.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A failed read or unreadable
         * contents leave it FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Set without a check, so a cancel made before load starts is replaced; only the end
            // states below respect CANCELLED.
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            // File.lastModified returns 0 when the file cannot be read for its time.
            timestamp = new File(context.getFilesDir(), filename).lastModified();
            try {
                // On a JSON error the previous playlist, null for a new PlaylistFile, is kept and
                // the state becomes FAILED without an exception.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadState.FAILED);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            timestamp = new File(context.getFilesDir(), filename).lastModified();
            finish(LoadState.DONE);
        }

        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value removes the key, so null fields are left out
                // and fromJson reads them back as null through optString's default.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("date", item.date).put("author", item.author)
                        .put("subtitle", item.subtitle).put("durationSeconds", item.durationSeconds)
                        .put("trackType", item.trackType.name()));
            }
            // The shuffle order and playback state are not written, so a reloaded shuffled
            // playlist deals a new order on its next move.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("link", playlist.link).put("extra", playlist.extra)
                    .put("category", playlist.category).put("sourceUrl", playlist.sourceUrl)
                    .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                    .put("classNameFragment", playlist.classNameFragment)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.extra = json.optString("extra", null);
            playlist.category = json.optString("category", null);
            playlist.sourceUrl = json.optString("sourceUrl", null);
            playlist.folder = json.optString("folder", "");
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.classNameFragment = json.optString("classNameFragment", null);
            // The two modes, the tracks array and each track's uri and trackType are required: a
            // missing one throws JSONException, which load turns into FAILED.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.date = track.optString("date", null);
                item.author = track.optString("author", null);
                item.subtitle = track.optString("subtitle", null);
                // optInt gives 0 when durationSeconds is absent, matching parseSeconds' value for
                // an unknown duration.
                item.durationSeconds = track.optInt("durationSeconds");
                playlist.items.add(item);
            }
            // The saved index is restored as is, without checking it against the number of tracks
            // read.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
