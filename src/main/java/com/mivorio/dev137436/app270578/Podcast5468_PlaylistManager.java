/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each status change goes through setStatus, which keeps it
 * in a volatile field and in a private SharedPreferences entry that the static getStatus helpers
 * read. A loaded or expanded playlist is stored in the static currentPlaylist, which EXPAND and
 * SAVE read, so either needs a prior LOAD, EXPAND or setCurrentPlaylist. A CANCEL intent is acted
 * on in onStartCommand on the main thread, which flags the service and cancels the file or builder
 * in progress.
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

public class Podcast5468_PlaylistManager extends IntentService {

    // PlaylistManager private members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives between service instances; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The builder of the running EXPAND, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * The file being loaded or saved, kept for the same reason; a cancel sets its state to
     * CANCELLED directly.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL and never cleared here. Every later LOAD handled by this instance
     * reports CANCELLED_LOADING, and every later EXPAND with a current playlist returns early with
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last written through setStatus, which stores a constant's name(), and gives
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True from the moment a LOAD or EXPAND intent starts until a later status replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Podcast5468_PlaylistManager() {
        super("Podcast5468_PlaylistManager");
    }

    // Returns the Playlist loaded via the playlistFile variable.
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist result = null;
        // Assigned to the field before load starts, so a CANCEL arriving on the main thread can
        // mark this same file cancelled mid-load.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If load was cancelled or failed, null is returned. A cancel leaves the status as
                // the caller set it, and a failed read is reported as ERROR_LOADING.
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now
                            - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. A future timestamp, which gives a
                    // negative age, also counts as stale. Example: maxAgeMillis 86400000 and a file
                    // written 25 hours ago give age 90000000, so the result is STALE and null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Converted only when fresh; a STALE file yields null even though it was
                        // read.
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING plus an error
     * broadcast, and no file is touched.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field; while the status is SAVING, onDestroy leaves this file running.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saveBroadcast = new Intent();
                    saveBroadcast.setAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saveBroadcast);
                    // Returns so the error report below is reached only after an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field serves onDestroy and broadcastError in this instance, and the preference serves
     * getStatus elsewhere. commit writes synchronously, so the new status is stored by the time
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as an extra, so callers must call setStatus before this for
     * the broadcast to carry the right reason.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) error.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) error.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the playlistFile is left alone while SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the loaded or expanded playlist and stays null on every failure path.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so isLoadingOrExpanding is true for the whole load, including while
                // the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel can come from the service flag, the file's own state or the
                    // expander field. Any one of them turns the result into CANCELLED_LOADING,
                    // even when loadPlaylist returned a playlist.
                    final boolean loadingCancelled = cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (loadingCancelled)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    else {
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                        }
                    }
                    if (loadingCancelled)
                        broadcastError(filename, null);
                    else if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                    } else {
                        // PlaylistManager did not load
                        Intent loadError = new Intent();
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING.
                        loadError.setAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadError.addCategory(Intent.CATEGORY_DEFAULT);
                        // A separate not-loaded action with the status lets receivers tell a
                        // missing, stale or unreadable file from a cancel.
                        loadError.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS", status.name());
                        loadError.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadError);
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist changes.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistIdToExpand = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The id is still null here, so this error broadcast carries neither a
                    // filename nor a playlist id.
                    broadcastError(null, playlistIdToExpand);
                } else {
                    playlistIdToExpand = playlistToExpand.id;
                    // Each of the four array ids defaults to 0, which is never a valid resource
                    // id, so a missing extra makes getStringArray throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app270578.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app270578.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME");
                    // Only an empty string blocks saving here. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Return here so that the cancel does not reach the reports below.
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building, so a CANCEL on the main thread
                            // can cancel the builder while addTracks runs.
                            expander = new Playlist.Builder(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The result keeps the source's id, name, description, image,
                                // author and link, with tracks taken from the four arrays.
                                expander.description = playlistToExpand.description;

                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks takes priority over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, as LOAD does.
                            currentPlaylist = playlist;
                            expanded.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expanded);
                        }

                        // Saving comes after the expanded broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the last
                        // stored status in that case.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist checks its input; savePlaylist sets SAVING
                // again for a valid playlist and filename, or ERROR_SAVING otherwise.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.CANCEL".equals(action)) {
                // No Action
            }
        }
    }

    // Runs on the main thread, so a cancel request is seen while onHandleIntent is still working.
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null && "com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag covers work that has not yet created a file or builder.
            cancelled = true;

            // loadPlaylist then sees isCancelled and leaves the status for onHandleIntent to set.
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }
        // The CANCEL intent still goes to super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
