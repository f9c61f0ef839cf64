/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by the intent's action. Results go into a static current playlist
 * shared with other classes. Each outcome is written both to a field and to private shared
 * preferences, so static checks such as isLoadingOrExpanding can read it from any context.
 * Outcomes are announced by broadcasts carrying the filename, status or playlist id. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the service and marks the
 * running file or builder cancelled for the worker to notice, while EXPAND uses the playlist left
 * by an earlier LOAD.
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

public class Radio64552_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; a successful load or expand sets it,
	 * and it is read as the template for EXPAND and the source for SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Builder builder;
	/**
	 * Set when a CANCEL intent arrives and never reset in this instance, so a later EXPAND handled
	 * by the same instance is reported as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio64552_PlaylistManager() {
		super("Radio64552_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, missing, unreadable or too old, and leaves
	 * the reason in the status; a maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field before loading so onStartCommand and onDestroy can mark it CANCELLED
		// during the read.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return null;
		try {
			// Age is measured from this moment, taken before the read.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A failed read is reported as ERROR_LOADING; a cancel leaves the status as it is.
			if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return null;
			long ageMillis = now - playlistFile.timestamp;
			// With a one-day limit, a file stamped 25 hours ago is stale, and a timestamp in the
			// future (negative age) is also treated as stale.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				// Playlist is stale
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException notFoundEx) {
			// This handler is listed before the IOException one because FileNotFoundException is
			// its subclass; a missing file is not logged.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Lets callers outside the service read the persisted status; it is UNKNOWN when nothing was
	 * stored, and valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is stored before the write so that isSavingOrExpanding reports true while the file is being
		// written.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast the current error status of this service
	 * 
	 * @param filename The filename involved (if applicable)
	 * @param playlistId The Id of the playlist being expanded (if applicable)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries whatever was last set, which is why callers set the error
		// status before broadcasting.
		broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read only the persisted status, so they show the last status written, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the file is left alone; otherwise a pending or running load is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		Playlist playlist = null;
		
		if ("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// A playlist file that is cancelled after load returns had its state switched to
			// CANCELLED from onStartCommand or onDestroy.
			boolean playlistCancelled = cancelled;
			if (playlistFile != null && playlistFile.isCancelled()) 
				playlistCancelled = true;
			if (builder != null && builder.isCancelled())
				playlistCancelled = true;
			if (playlistCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				currentPlaylist = playlist;
				// Let the activity know the playlist has been loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			else {
				// Playlist not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra carries the reason set by loadPlaylist, such as STALE or
				// NOT_FOUND.
				broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the shared playlist, so an earlier LOAD or EXPAND must have set it.
			final Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = templatePlaylist.id;
			// Each of these extras names a string-array resource, and the four arrays are passed
			// together to addTracks.
			final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME");
			// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that is
			// not empty; a null filename still passes this test and is then rejected by
			// savePlaylist with ERROR_SAVING.
			final boolean save = (!"".equals(filename)) ? 
					intent.getBooleanExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) 
					: false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
			}
			else if (templatePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so a CANCEL arriving during addTracks can call
					// builder.cancel().
					builder = new Playlist.Builder(templatePlaylist.id, templatePlaylist.name);
					if (builder != null) {
						// Use the builder to create an expanded playlist
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Metadata is copied from the template; only the tracks come from
						// resources.
						builder.description = templatePlaylist.description;
						builder.extra = templatePlaylist.extra;
						builder.category = templatePlaylist.category;
						builder.sourceUrl = templatePlaylist.sourceUrl;
						playlist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					currentPlaylist = playlist;
					// Let the activity know the playlist has been expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcastIntent);
				}
				// Save the new playlist (if necessary)
				if (save) {
					// savePlaylist then replaces EXPANDED with SAVING and then SAVED or
					// ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist turns a null current playlist or an empty filename into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		// Runs on the main thread before the intent is queued, so a cancel reaches work already in
		// progress instead of waiting behind it.
		if ("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still handed to super, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
