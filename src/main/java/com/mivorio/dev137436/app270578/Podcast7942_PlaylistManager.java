/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is recorded both in the volatile status field and in a private
 * SharedPreferences file, so other components can poll it through the static getStatus helpers.
 * Results go out as default-category broadcasts carrying the filename, the playlist id or the
 * status name, and a loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND reads as input and SAVE writes out. A CANCEL intent is seen in onStartCommand on the main
 * thread before it is queued, so it can cancel the PlaylistFile or Builder the worker is using. An
 * expansion can be followed by a save in the same request.
 */
package com.mivorio.dev137436.app270578;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that handles the following tasks:
 * 1. Load podcast playlists
 * 2. Expand podcast playlists from the string array resources given in the intent
 * 3. Save podcast playlists
 * <p>
 * The current state is stored in shared preferences and reported through broadcasts.
 */
public class Podcast7942_PlaylistManager extends IntentService {
    /**
     * Intent actions. The three work actions are queued and run in order, while CANCEL takes
     * effect as soon as onStartCommand sees it.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions for listeners. ERROR carries the status name so receivers can tell a
     * cancel, a missing file or a failed read apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts. FILENAME is read from LOAD,
     * EXPAND and SAVE requests and echoed back in the results.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app270578.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app270578.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app270578.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app270578.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app270578.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app270578.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app270578.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * When a LOAD request gives no max age, files older than one day (86,400,000 ms) count as
     * stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so it outlives each service instance and can be read between requests. It is written
     * after a successful load or expand, and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the worker thread running onHandleIntent and the
     * main thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file being loaded or saved and the builder of an expansion are kept here so a cancel can
     * reach them mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder expander;
    /**
     * Set by a CANCEL intent and not reset within this instance, so once set it also turns later
     * LOAD and EXPAND requests on this instance into cancels.
     */
    private volatile boolean cancelled;

    public Podcast7942_PlaylistManager() {
        super("Podcast7942_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored. A stored value must be a PlaylistStatus
     * constant name, as updateStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(
                "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS")))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread for every start, before the intent is
        // queued, which is why cancel is handled here rather than in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // User wants to cancel current operation
                cancelled = true;
                // Marking the file and the builder cancelled lets a load or expansion running on
                // the worker stop early, and the worker checks these states afterwards.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the save in progress, so it is not marked cancelled here.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        // Cancels an expansion that is still pending or running when the service is destroyed.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * This does the actual work of the service.
     *
     * @param intent   the request to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first. Unless the file load was cancelled, loadPlaylist then moves
            // it to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // A cancel can show up through the flag, the file state or the builder. Any of
                    // them turns the result into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Send a broadcast that playlist has loaded
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a fresh playlist reaches here, because loadPlaylist returns
                                // null for stale, missing, failed or cancelled files.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // Send a broadcast that playlist has NOT  loaded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded. For example, a file
                            // two days old checked against the default max age gives STALE.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND takes its input from currentPlaylist, so a LOAD or a setCurrentPlaylist
                // call must come first. With no playlist it ends in ERROR_EXPANDING and broadcasts
                // no filename or id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // The id is captured before expanding so error broadcasts can name the
                    // playlist that was being expanded.
                    final String unexpandedPlaylistId = playlistToExpand.id;
                    // A missing resource extra reads as 0, which is not a valid resource ID, so
                    // callers must supply all four.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the later
                    // savePlaylist call reports ERROR_SAVING. An empty filename turns the save
                    // off.
                    final boolean savePlaylistAfterExpanding = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Return here so that the cancel does not reach the reports below.
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before use so a CANCEL arriving
                            // on the main thread can cancel it mid-build.
                            expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceID);
                                String[] titles = res.getStringArray(titlesResourceID);
                                String[] descriptions = res.getStringArray(descriptionsResourceID);
                                String[] trackTypes = res.getStringArray(trackTypesResourceID);
                                // Metadata is copied from the unexpanded playlist; only the tracks
                                // come from the string array resources.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.link = playlistToExpand.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build takes precedence over any playlist that
                    // was produced.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Send a broadcast that expanded playlist is available
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs on the same worker thread right after the broadcast, moving
                        // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, savedPlaylistFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist. If none is set, savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // No work necessary, this is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file and accepts it only if its timestamp is within maxAgeInMillisecs of now.
     * Returns null for cancelled, failed, stale, missing or unreadable files; each sets its own
     * status except a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load so onStartCommand can mark it cancelled during the read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // now is taken before the read, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                long age;
                playlistFile.load(Podcast7942_PlaylistManager.this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Cancelled or failed: no playlist is returned. A failed read is reported as
                    // ERROR_LOADING.
                    if (playlistFile.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    age = (now - playlistFile.timestamp);
                    // A max age of zero or less turns the check off. Example: with a max age of
                    // 86,400,000 and a timestamp 7,200,000 ms before now, age is 7,200,000, so the
                    // result is FRESH; a timestamp later than now gives a negative age, so STALE.
                    if ((maxAgeInMillisecs <= 0) || ((age >= 0) && (age <= maxAgeInMillisecs))) {
                        playlist = playlistFile.toPlaylist(Podcast7942_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves only when there is a playlist and a non-empty filename. Every other path, including an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {
        if ((playlist != null) && (savedPlaylistFilename != null) && (!"".equals(savedPlaylistFilename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Held in the field so onDestroy can tell that a save is in progress.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Podcast7942_PlaylistManager.this, savedPlaylistFilename);
                updateStatus(PlaylistStatus.SAVED);
                // Send a broadcast that the playlist was saved
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                sendBroadcast(i);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedPlaylistFilename, null);
    }

    /**
     * Keeps the in-memory and persisted copies of the status in step; broadcastError reads the
     * in-memory field.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so any reader of getStatus sees the new status before the
        // broadcast that follows it.
        status = newStatus;
        SharedPreferences settings = this.getSharedPreferences(
                "com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so updateStatus must be called first. The filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (unexpandedPlaylistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        sendBroadcast(i);
    }
}
