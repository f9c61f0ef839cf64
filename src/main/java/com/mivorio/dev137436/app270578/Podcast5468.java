/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService for playing and AudioCacheService for the download cache. The
 * playlist is either built directly from the Podcast5468 resource arrays or obtained from the
 * Podcast5468_PlaylistManager service, which loads, expands and saves it to
 * "Podcast5468_playlist.json" and hands the result over through its static current playlist plus a
 * broadcast. onStart binds both services and registers four broadcast receivers, and onStop saves,
 * unbinds and unregisters them in turn, so every callback must allow for a service or view that is
 * not there yet. Context menu entries use the group id to pick the action and the item id to carry
 * the playlist position. Setting a track as a ringtone, notification or alarm sound passes through
 * a write-settings check and a storage permission check, with pendingRequestCode and
 * pendingTrackIndex carrying the request across the dialogs and system screens.
 */
package com.mivorio.dev137436.app270578;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both PlaylistAdapter listeners;
 * refreshAdapter passes this activity in for every listener role when it creates the adapter.
 */
public class Podcast5468 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemListener, PlaylistAdapter.ActionListener
{
	/**
	 * -1 means not yet known; onCreate fills it from ColorHelper.getModuleIndex, and the share
	 * actions use it to get the title that serves as fallback share text.
	 */
	int moduleIndex = -1;

	/**
	 * Sound type of a pending "set as" request (1 ringtone, 2 notification, 3 alarm), kept across
	 * the permission dialog, the permission request and the system write-settings screen; -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; the two are set together and reset
	 * together to -1 when a request completes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;

	private static String analyticsEventName()
	{
		return ("Podcast").toLowerCase() + "_event";
	}

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private Playlist playlist;
	private CacheHelper cacheHelper;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;

	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private int toolbarColor;
	private String statusText;

	private Toast toast = null;

	private int textColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * audioBinding turns true when bindService is called and audioBound when the connection
	 * arrives; startAudioService skips binding while either is set, and onStop unbinds only when
	 * audioBinding is set, so each bind is matched by at most one unbind.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Same pairing as the audio flags, for the AudioCacheService connection.
	 */
	private boolean cacheBound = false;
	private boolean cacheBinding = false;

	/**
	 * Static, so it is shared by every instance of this activity; it gates the two download
	 * entries in the item context menu.
	 */
	private static boolean canDownload = true;

	/**
	 * Static checker shared by all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; a selection
	 * whose flag is false does nothing but still counts as handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-item share entry (group 4), while shareIconShown decides whether
	 * the toolbar share item stays in the options menu.
	 */
	private boolean shareEnabled = false;
	private boolean shareIconShown = false;

	/**
	 * Phase of the blink: when true the next blink run shows the current-time view, otherwise it
	 * hides it, and each run flips the value.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so its posts run on the main thread; it is used to
	 * leave onPrepareDialog and lookup callbacks before dialogs are removed or shown.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation captured in onCreate; it stays -1 if no default display was available.
	 */
	private int rotation = -1;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh item
	 * is removed; the spinner helpers test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed; it is saved across
	 * recreation and applied by onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the refresh item is kept in the options menu; it becomes true when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both a playlist and the audio service are
	 * there, either in the service connection or in refreshAdapter; both places reset it after
	 * use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set by onRetainCustomNonConfigurationInstance while a configuration change is under way and
	 * reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Each run of this task toggles the current-time view between visible and invisible, so
	 * repeated runs make the time blink; nothing happens before the view has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no usable position; the bar is still
					// given that value and the text shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TextFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The task re-posts itself only while the service reports playing, so the loop
					// stops by itself on pause or stop and needs a fresh post to start again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast5468.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Binds to AudioService with the START action and player type 2; BIND_AUTO_CREATE creates the
	 * service if it is not running, and the flag check keeps a second bind from being issued while
	 * one is pending or live.
	 */
	private void startAudioService()
	{
		if ((!audioBound) && (!audioBinding)) {
			audioBinding = true;
			Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.START", null,
					Podcast5468.this, AudioService.class);
			i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes a reference to the service; the later null check on audioService
			// covers the case where that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			audioBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases: a service with no playlist or an empty one is given ours; a service
				// already holding an equivalent playlist keeps its own instance, which this
				// activity and the adapter then adopt so current index and state match; a service
				// playing some other playlist is left alone.
				if ((servicePlaylist == null)
						|| (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setUseCache(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Running the cache sync only once the service is known lets it mark the service's
				// current item as playing, streaming or paused.
				startCacheSync();

				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The same file name is what the LOADED broadcast handler checks for before resyncing,
			// so the two must be kept equal.
			audioCacheService.setCacheFile("Podcast5468_cache.dat");

			if (audioService != null && playlist != null) {
				// When the service is already playing our playlist it is switched to use the cache
				// as soon as the cache exists.
				if (playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setUseCache(true);
				}
			}

			// The adapter may not exist yet; refreshAdapter passes audioCacheService to it when it
			// creates it.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null) {
				adapter.setCacheHelper(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// audioCacheService itself is not cleared here, so code that checks it against null
			// still sees the old service after a disconnect.
			cacheHelper = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null) {
				adapter.setCacheHelper(null);
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes string array resource.
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast5468_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the share text for a track. With a title, optional album, artist and date follow in
	 * brackets, comma separated and in that order, then a space and the uri: title "Intro", artist
	 * "Host" and a date give "Intro (Host, <short date>) <uri>". Without a title the label is just
	 * the uri, and with neither it is empty; the result is always wrapped in the listening_to
	 * string.
	 */
	private String formatTrackLabel(AudioItem t)
	{
		String label = "";

		if (t != null) {
			String name = t.title;

			if ((name != null) && (name.length() > 0)) {
				String album = t.album;
				String artist = t.artist;
				String date = t.date;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);

				label = name;

				if (hasAlbum || hasArtist || hasDate) {
					label = name + " (";

					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and shown as a short,
							// abbreviated date in the device's format.
							label += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							label += artist;
							if (hasDate) {
								label += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDate) {
								label += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}

					label += ")";
				}

				if (label.length() > 0) {
					label += " ";
				}
				label += t.uri;
			} else {
				String fileName = t.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					label = t.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Group ids select the action: 11 download and play, 12 download, 13 cancel download, 14
	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share; the item id is always the
	 * playlist position. Apart from share, entries are only added while the cache service is
	 * bound.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {

			// Get the track for the position
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				// Tag the context menu with the name of the currently selected track
				menu.setHeaderTitle(track.title);
			} else {
				// If we couldn't get the track for some reason, use generic title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// The first branch covers downloadable remote tracks not yet in the cache; the
				// else branch covers local files, tracks that cannot be downloaded and tracks
				// already cached.
				if (track != null && track.isDownloadable()
						&& !track.isLocalFile()
						&& !audioCacheService.hasFile(track.uri)) {
					// Add download options if download is allowed and the track is not already
					// queued, downloading, downloaded or playing. Download-and-play is left out
					// while the track is being streamed.
					if (canDownload) {
						CacheItem.CacheItemState queueState;
						// The assignment inside the condition reads the cache status once and
						// compares that value against each excluded state.
						boolean canQueue = audioCacheService != null
								&& (queueState = audioCacheService.getStatus(track.uri)) != CacheItem.CacheItemState.QUEUED
								&& queueState != CacheItem.CacheItemState.DOWNLOADING
								&& queueState != CacheItem.CacheItemState.DOWNLOADED
								&& queueState != CacheItem.CacheItemState.PLAYING;
						if (canQueue) {
							if (audioCacheService.getStatus(track.uri)
									!= CacheItem.CacheItemState.STREAMING) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0,
								R.string.audio_context_menu_download);
						}
					}

					// Add download cancel if the track is downloading
					if (audioCacheService != null
							&& audioCacheService.getStatus(track.uri) == CacheItem.CacheItemState.DOWNLOADING) {
						menu.add(13, position, 0,
							R.string.audio_context_menu_cancel_download);
					}

					// Offer streaming as long as the track isn't already streaming, downloading, downloaded or playing
					CacheItem.CacheItemState streamState;
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(track.uri)) != CacheItem.CacheItemState.STREAMING
							&& streamState != CacheItem.CacheItemState.DOWNLOADING
							&& streamState != CacheItem.CacheItemState.DOWNLOADED
							&& streamState != CacheItem.CacheItemState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}

					// A track is current only when the service holds an equivalent playlist and
					// this position is that playlist's current index.
					boolean isCurrentTrack = (audioService != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0,
							R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0,
							R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(track.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = (audioService != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));

					// This branch reads the playback state stored on the playlist rather than
					// asking the service.
					AudioService.PlaybackState trackState = playlist.state;

					// Play is offered for any track except the current one while it is playing.
					if (!isCurrentTrack || trackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0,
							R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (trackState == AudioService.PlaybackState.Playing
							|| trackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
						}

						if (trackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(track.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}

					// Add delete option if the track is cached
					if (track != null && audioCacheService.hasFile(track.uri)) {
						menu.add(19, position, 0,
							R.string.audio_context_menu_delete);
					}
				}
			}

			// Add the option to share
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent shareIntent = null;
		// The item id carries the playlist position set in onCreateItemContextMenu. An id of -1 is
		// not one of ours and goes to the superclass.
		int position = item.getItemId();

		// Positions start at 0, so a valid position never collides with -1.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 1 to 3 share one flow: with write-settings access the storage check runs
			// right away; without it the user is first sent to the system settings screen, and
			// onActivityResult resumes the request from the pending fields.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStorageAndSet(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStorageAndSet(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStorageAndSet(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String shareText = formatTrackLabel(track);
							// Falls back to the module title when the label comes out empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ColorHelper.getTitle(this, moduleIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// The result of isLiveStream is not used. Dialog 3 starts the info lookup from
						// pendingItem in onPrepareDialog.
						track.trackType.isLiveStream();
						pendingItem = track;
						showDialog(3);
					}
				}
				break;

			// With the cache service bound the download is queued directly; otherwise a DOWNLOAD
			// intent starts the service with the uri and an AUTOPLAY flag, and the DOWNLOADED
			// broadcast handler later starts playback when that flag is true.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as download-and-play, but with autoplay false, so the track is only stored.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent-based path as for
			// download and delete.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop are sent to the service only when the position is the current track
			// of the service's playlist, so an old menu cannot pause a different track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			// For the current track the service seeks to 0 and the saved progress is cleared; for
			// any other track only the saved progress is cleared, which needs the cache service.
			// The list is redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					} else {
						rewound = false;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// With the cache service unbound, a DELETE intent starts it with the uri; the DELETED
			// broadcast handler then shows a toast if the uri belongs to this playlist.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			// Groups not handled here, such as 5 or 7 to 10, go to the superclass.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast5468_activity_title);

		// The content view is expected to be set by the superclass's onCreate, since recycler is
		// looked up straight after it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (moduleIndex == -1) {
			moduleIndex = ColorHelper.getModuleIndex(this);
		}

		boolean needMetadata;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still in progress or a dialog that was still open counts as
			// needing metadata; together with showingTrackInfo this sets the max age passed to the
			// playlist load.
			needMetadata = (pendingItem != null) || showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the status line, such as a playback error message, into the track title
				// view.
				setStatusText(statusText);
			}

			startProgressWhenReady	= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needMetadata = false;
		}

		/*
		 * Begin playlist loading.
		 */
		pendingAutoPlay = false;

		// After a rotation the playlist manager may still be loading or expanding; its broadcast
		// will deliver the playlist, so a second load is not started.
		boolean wasStarted = Podcast5468_PlaylistManager.isLoadingOrExpanding(this);
		if (!wasStarted) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast5468_track_types,
				R.array.Podcast5468_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is a day, and 0 when a track-info dialog
				// is being restored.
				startPlaylistLoad(!showingTrackInfo && !needMetadata ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four track resource
				// arrays, with manual expand, repeat off and the episode activity as detail
				// screen, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Podcast5468/podcast_playlist_270578_137436_5468";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Podcast5468_track_files,
						R.array.Podcast5468_track_titles, R.array.Podcast5468_track_descriptions,
						R.array.Podcast5468_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev137436.app270578.Podcast5468_Episode";
				playlist = trackBuilder.build();

				refreshAdapter();
			}
		} else {
			// If there's already an expand or playlist load in progress, update the
			// playlist variables.
			if (savedInstanceState == null) {
				// On a fresh start there is no saved state to supply these flags, so they are
				// recomputed from the resource arrays.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast5468_track_types,
						R.array.Podcast5468_track_files);
			}

			// Only an expansion shows the spinner; the spinner is set when the refresh item exists
			// and otherwise recorded for onCreateOptionsMenu.
			if (Podcast5468_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// This is a media activity - the physical audio control buttons should control
		// media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adViewLayout = findViewById(R.id.contentAdLayout);
		ActivityHelper.setupAds(this, adViewLayout);

		// Rotation is read from the default display; it stays -1 when there is none.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onPause() {
		super.onPause();

		// Saves the list scroll position, playback state and current track before the activity may
		// go away.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a lookup still in progress stores its item; onCreate treats a restored item as
		// needing metadata.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while it is showing; otherwise
		// the last stored value of trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// These keys must match the ones onCreate reads back.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is removed when the icon is not wanted; otherwise it is forced into the
		// toolbar with the share icon.
		if (!shareIconShown) {
			// No sharing - remove from menu
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is applied here.
		if( needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current-track is visible only when the service holds an equivalent playlist and
		// that playlist has a current index other than -1.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrentPlaylist && currentTrack != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True whenever the service holds an equivalent playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return ((audioService != null) && (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist())));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			// The scroll position is saved first, so refreshAdapter can restore it once the
			// expanded playlist arrives.
			case R.id.refresh: {
				savePosition();
				reloadPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// The playlist is handed to Podcast5468_PlaylistManager alongside the TRACK_INDEX
			// extra; CLEAR_TOP brings back an existing episode screen instead of stacking a new
			// one.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrack =  playlist.getCurrentIndex();

					if (isCurrentPlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast5468_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						// Store the playlist
						Podcast5468_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					// Stop goes to the service whatever playlist it holds.
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}

				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;

				// Returning false here lets the superclass handle the shuffle items.
				result = false;

				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;

				result = false;

				break;
			}

			// The repeat items apply the mode with no toast; without a playlist they fall through
			// to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}

				break;
			}

			case R.id.share: {
				String shareText = "";

				// While the service is active the share text is its now-playing text followed by
				// the current item's uri, leaving out the placeholder no_track text; otherwise it
				// is the label of the playlist's current track.
				if (audioService != null && audioService.isActive()) {
					String trackString = audioService.getNowPlayingText();
					if ((trackString != null) && (trackString.length() > 0)
							&& (!trackString.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, trackString);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + track.uri;
					}
				} else  {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem track = playlist.getCurrentItem();
							shareText = formatTrackLabel(track);
						}
					}
				}

				// Falls back to the module title when nothing was found, so the share intent
				// always carries some text.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ColorHelper.getTitle(this, moduleIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(sendIntent);

				result = true;
				break;
			}

			default:
				result = false;
		}

		// Items not handled here, or handled with result false, are passed on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an expanded but unsaved playlist is
		// expanded again, and a saved one is reloaded from the file with a one-day max age.
		if(playlistExpandable) {
			AdBannerLoader.refresh();

			PlaylistStatus playlistStatus = Podcast5468_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int viewId = v.getId();

			if (R.id.play == viewId) {
				if (audioService != null) {
					// Play hands our playlist to the service first, so the track index in the
					// intent refers to this list; without a playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent i = new Intent(audioService.getPlayAction(), null,
							Podcast5468.this, audioService.getClass());
					i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
					startService(i);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (R.id.pause == viewId) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (R.id.stop == viewId) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (R.id.prev == viewId) {
				// When the service holds our playlist the service moves to the previous track;
				// otherwise only the local playlist index moves and the list is redrawn to show
				// the new current row.
				if (isPlayingOurPlaylist()) {

					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (R.id.next == viewId) {
				if (isPlayingOurPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (R.id.indicator_shuffle == viewId) {
				// Picks the opposite shuffle order and its description text.
				Playlist.ShuffleMode currentOrder = getShuffleMode();
				Playlist.ShuffleMode newOrder;
				int descId;
				if (currentOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					newOrder = Playlist.ShuffleMode.SHUFFLE;
					descId = R.string.audio_shuffle_is_on;
				} else {
					newOrder = Playlist.ShuffleMode.SEQUENTIAL;
					descId = R.string.audio_shuffle_is_off;
				}

				String description = getString(descId);
			} else if (R.id.indicator_repeat == viewId) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode; without a playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatType = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatType) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 is ignored, keeping the previous toolbar color.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The local starts as SEQUENTIAL, and that is the value returned; the builders and playlist
	 * receiver take their shuffle mode from here.
	 */
	Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleOrder == null) {
			if (playlist != null) {
				shuffleOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleOrder = audioService.getShuffleMode();
			} else {
				shuffleOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleOrder;
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in the shared "SoundBoardActivity" preferences with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app270578.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((description != null) && (description.length() > 0)) {
			// A single toast is reused, so quick repeated taps replace its text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	/**
	 * Asks Podcast5468_PlaylistManager to load the playlist JSON file, passing the max age in
	 * milliseconds; the answers arrive through the broadcasts that PlaylistManagerReceiver
	 * handles.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent playlistIntent = new Intent("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.LOAD",
				null, this, Podcast5468_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME",
				"Podcast5468_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Text shown in the track-info dialog; onSaveInstanceState and onCreate carry these across
	 * recreation, and onPrepareDialog hides any section whose text is empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * True for a non-null string that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		// onPrepareDialog uses this to skip the network lookup for a stream whose uri equals
		// lastBadHtml.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Lookup task behind the progress dialog 3; it is cancelled when that dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream uri equal to this value gets empty info straight away instead of a lookup.
	 */
	volatile String lastBadHtml;

	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fields are filled only while showingTrackInfo is true and the view built in
			// onCreateDialog exists.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Each of the artist, album, year, shoutcast and description sections shows its
				// heading, divider and text only for non-empty text and otherwise removes all
				// three from the layout.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Wait until the text view is ready before trying to scroll.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posting the scroll delays it until after layout, when the
							// description has its height; scrolling earlier could not reach the
							// saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // getting track info dialog
			// There are three lookup paths. Streams use MetadataLookupTask unless their uri equals
			// lastBadHtml, assets read the packaged file, and other files use
			// StreamMetadataTask. Stream results go through showTrackInfo, file tags through
			// Podcast5468TrackInfoCallback.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// isNewHtml is false for a null uri as well as for one equal to lastBadHtml,
					// and both skip the lookup.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataLookupTask lookupTask = new MetadataLookupTask(new Podcast5468MetadataListener(this, item));
						infoTask = lookupTask;
						lookupTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}

				} else {
					pendingItem = item;
					Podcast5468TrackInfoCallback listener = new Podcast5468TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoTask = assetTask;

						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// Assets are opened relative to the playlist folder: folder "audio"
							// and uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder
							// leaves "ep1.mp3".
							String assetFileName = (folder != null && !"".equals(folder))
									? folder + "/" + fileName : fileName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						} catch (IOException e) {
							// When the asset cannot be opened the lookup state is cleared, so
							// nothing is left waiting on a task that never started.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							// The dialog is removed, and the info shown without the file's tags,
							// through the handler rather than from inside onPrepareDialog itself.
							if (handler != null) {
								handler.post(new Podcast5468ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed on the next handler pass rather than from inside onPrepareDialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Called when a lookup finishes or is skipped. The lookup state is cleared at once; the dialog
	 * work is posted to the handler, where the progress dialog 3 is removed, the info fields are
	 * filled and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					// The check compares by reference with ShoutcastInfo.empty(), the value
					// onPrepareDialog passes when it skips the lookup.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineTerminator = System.getProperty("line.separator");
						// A song title is added below the track title after two line separators:
						// "Radio" with song "Tune" becomes "Radio", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineTerminator + lineTerminator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Online or offline follows streamStatus being non-zero, followed by lines
						// for current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
								((info.streamStatus != 0) ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ lineTerminator
										+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
										+ lineTerminator
										+ getString(R.string.metadata_peak_listeners, info.peakListeners)
										+ lineTerminator
										+ getString(R.string.metadata_max_listeners, info.maxListeners)
										+ lineTerminator
										+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no tag fields, so artist, album and year are cleared so the
					// dialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					// Must be set before showDialog, because onPrepareDialog fills the view only
					// while this flag is true.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});

		}
	}

	/**
	 * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel reset
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Item whose info is being fetched; it is saved across recreation so onCreate can tell a
	 * lookup was in progress.
	 */
	AudioItem pendingItem;

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		switch (dialogId) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);

				// The view is kept in trackInfoView so onPrepareDialog can fill it every time the
				// dialog is shown and onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a task is running; it then stops the task,
						// clears the item and drops the dialog so it is built fresh next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in this activity's preferences; refreshAdapter scrolls back to the stored row.
	 */
	private void savePosition()
	{
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Podcast5468.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		// cancel(true) also interrupts the running work, and AsyncTask skips onPostExecute after a
		// cancel, so the task cannot reach back into this destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Podcast5468_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if( cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter stops using the cache service before the cache connection is released.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null) {
			adapter.setCacheHelper(null);
		}

		if (cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		// Each receiver registered in onStart is unregistered and set to null, so the next onStart
		// registers a fresh one.
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the view references makes setStatusText and the progress code look them up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayMode(this);

		startAudioService();

		// Same bind pattern as startAudioService, for the cache service; the connection sets the
		// cache file name and starts the cache sync.
		if ((!cacheBound) && (!cacheBinding)) {
			cacheBinding = true;
			Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache receiver follows download progress, deletions, cache loading and errors.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerLocalReceiver(audioCacheReceiver, filter);
			}
		}

		// The audio receiver follows playback state, position, track and error broadcasts; it
		// ignores them unless the service holds our playlist.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270578.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerLocalReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app270578.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerLocalReceiver(ringtoneReceiver, filter);
			}
		}

		// The playlist receiver gets the results of load, save and expand requests sent to
		// Podcast5468_PlaylistManager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerLocalReceiver(playlistReceiver, filter);
			}
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// Apps targeting Android 13 or later must state whether a runtime receiver is exported;
		// RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * The playlist goes to the manager through its static current playlist before the SAVE intent
	 * is sent, since the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.SAVE",
				null, this, Podcast5468_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME",
				"Podcast5468_playlist.json");
		Podcast5468_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean canWriteSettings()
	{
		boolean havePermission = true;

		// Below Android 6.0 there is no write-settings permission to check, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			havePermission = Settings.System.canWrite(this);
		}

		return havePermission;
	}

	private void checkStorageAndSet(int requestCode, int trackNumber)
	{
		// Do we have permission to access external storage?
		pendingRequestCode = requestCode;
		pendingTrackIndex  = trackNumber;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user confirms first; OK asks
			// for permission with the pending request code, and cancel or dismissal clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast5468.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request permission. It's possible this can be auto answered if device policy
				// sets the permission in a given state or the user denied the request
				// previously and chose not to re-prompt.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set right away and the pending
			// request cleared; codes other than 1 to 3 do nothing.
			switch (requestCode) {
				case 1:
					setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
		}
	}

	/**
	 * The request code equals the sound type, and the position comes from pendingTrackIndex; the
	 * pending fields are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system write-settings page for this package with request code 50;
	 * onActivityResult checks access again before going on to the storage step.
	 */
	private void requestWriteSettings(int requestCode, int trackNumber)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex  = trackNumber;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app270578"));

						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected  void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch( requestCode) {
			case 50:
				if (canWriteSettings()) {
					// The storage step runs only if a request is still pending; if access is still
					// missing the request is dropped.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						checkStorageAndSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult( requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Needs mounted external storage, a valid track and a non-stream track; a ringtone also needs
	 * a phone. When these hold, SetRingtoneService is started with the track, the playlist folder
	 * and the sound type, and each failed check shows its own toast.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem t = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

				if (t != null) {
					// check if it's a stream
					if (t.trackType.isLiveStream()) {
						String typeName = soundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone; only an explicit
						// PHONE_TYPE_NONE blocks a ringtone, and notification and alarm sounds are
						// allowed either way.
						boolean hasPhone = !((telephonyManager != null)
								&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

						if (!hasPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_ITEM", t);
							i.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(i);
						}
					}
				} else {
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = soundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts and throws
	 * IllegalArgumentException for any other type.
	 */
	private String soundTypeName(int ringtoneType)
	{
		String typeName = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
		}

		if (typeName == null) {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * When the refresh item doesn't exist yet, startProgressWhenReady records the request so
	 * onCreateOptionsMenu can apply it later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears a pending request as well as any visible spinner.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Starts a full expansion from the resource arrays: an empty playlist with the same id and
	 * settings as the one onCreate builds is handed to the manager, and the EXPAND intent asks it
	 * to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void reloadPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast5468_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Podcast5468/podcast_playlist_270578_137436_5468";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev137436.app270578.Podcast5468_Episode";

		// Hand the empty playlist to the service for expanding.
		Podcast5468_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast5468_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast5468_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast5468_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast5468_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME",
				"Podcast5468_playlist.json");
		expandIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshSpinner();
	}

	private void refreshAdapter() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap in the new playlist and, when
			// bound, the cache service.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(Podcast5468.this, Podcast5468.this, Podcast5468.this, this.playlist, audioCacheService, R.layout.podcast_list_row_podcast5468);
				recyclerView.setAdapter(adapter);

			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (audioCacheService != null) {
						adapter.setCacheHelper(audioCacheService);
					}
				}
			}

			SharedPreferences preferences = getPreferences(Podcast5468.MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls back to the row savePosition stored, or row 0 if none was stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto play starts the first track when the service is stopped, or when it is paused
			// on a different playlist; a playlist already playing is not interrupted. The flag is
			// cleared either way.
			if ((pendingAutoPlay)
					&& (playlist != null) && (audioService != null)) {
				boolean startPlay = false;
				boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					startPlay = true;
				} else if (audioService.isPaused()) {
					if (!isOurPlaylist) {
						startPlay = true;
					}
				}

				if (startPlay) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	private void startCacheSync()
	{
		// A new task is made on each call, since an AsyncTask can only be executed once.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file at the cache's
	 * path for that uri exists.
	 */
	private boolean isCachedFileOnDisk(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Takes over the service's current track position when it is playing an equivalent playlist.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's playlist matches the current one, no index lookup is needed;
				// a service holding an unrelated playlist returns here without being handed the
				// new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if the item there is the one the
					// service is playing; otherwise the playing item is found in the new playlist
					// by item, then by uri. If it is not found, the new playlist keeps its own
					// index.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state; a service with no
				// playlist at all gets the new one without a state copy.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
	}

	/**
	 * Reconciles the cache entries for this playlist with the files on disk and with the service's
	 * playback on a background thread; the result says whether anything changed, and onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged;

			if (playlist != null && audioCacheService != null) {
				final boolean cacheReadable = CachePreferences.isCacheReadable();
				final boolean cacheWritable = CachePreferences.isEnabled();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For a different playlist the current item is AudioItem.empty(), which is
					// what each track is compared against.
					AudioItem current = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

					final int numTracks = playlist.size();
					cacheChanged = false;
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem t = playlist.getItem(i);
						if (t != null) {
							String filename = t.uri;
							boolean isCurrent = t.isSameAs(current);

							if (audioCacheService.contains(filename)) {
								CacheItem item = audioCacheService.getItem(filename);

								// An entry marked downloaded is reset to incomplete when the cache
								// cannot be read or its file is missing, so the list stops
								// offering it as stored.
								if (item.downloaded && !(cacheReadable && isCachedFileOnDisk(filename))) {
									audioCacheService.setComplete(filename, false);
									cacheChanged = true;
								}

								CacheItem.CacheItemState state = item.state;
								// Queued entries are downloaded again only while the cache is
								// enabled and the track is downloadable and not a live stream.
								if (cacheWritable && state == CacheItem.CacheItemState.QUEUED) {
									if (t.isDownloadable() && !t.trackType.isLiveStream()) {
										audioCacheService.download(t.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrent)) {
									audioCacheService.setStatus(filename, CacheItem.CacheItemState.STOPPED);
									cacheChanged = true;
								}
							}

							// The current track's status is then set from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused; other states leave it
							// unchanged.
							if (isCurrentPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(filename, CacheItem.CacheItemState.STREAMING);
										cacheChanged = true;
									} else {
										audioCacheService.setStatus(filename, CacheItem.CacheItemState.PLAYING);
										cacheChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(filename, CacheItem.CacheItemState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					final int numTracks = playlist.size();
					cacheChanged = false;
					// Without the audio service only the downloaded-file check runs.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem t = playlist.getItem(i);
						if (t != null) {
							String filename = t.uri;

							if (audioCacheService.contains(filename)
									&& audioCacheService.getItem(filename).downloaded
									&& !(cacheReadable && isCachedFileOnDisk(filename))) {
								audioCacheService.setComplete(filename, false);
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				cacheChanged = false;
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;

			// Nothing is redrawn after a cancel, which onStop does before the views go away.
			if (!isCancelled() && cacheChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Plays a position: the playlist's index is set, the item is taken from the adapter, and the
	 * PLAY intent carries the index plus the cached resume position when it is 0 or more. Without
	 * an adapter item or the audio service nothing is sent.
	 */
	private void playTrack(int trackNumber)
	{
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null) {
			item = adapter.getItem(trackNumber);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackNumber);

			if (audioCacheService != null) {
				int curPosition = audioCacheService.getProgress(item.uri);
				if (curPosition >= 0) {
					i.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", curPosition);
				}
			}

			startService(i);

			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same play intent so later
			// state updates can reach this activity.
			if (!audioBound) {
				audioBinding = true;
				bindService(i, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative indexes are ignored; otherwise the episode screen opens after an interstitial,
		// with the playlist handed over through the manager.
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast5468_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);

			Podcast5468_PlaylistManager.setCurrentPlaylist(playlist);
			AdBannerLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily and cached; onStop does not clear it.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

    /**
     * Applies playlist results from Podcast5468_PlaylistManager, which hands the playlist over
     * through its static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist is replaced, so it refers to the old playlist: true
				// when the service has no playlist or an equivalent one.
				boolean isCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist gets repeat OFF and the activity's shuffle mode, is synced
                // with the service, is shown, and is then saved back through the manager.
                Playlist newPlaylist = Podcast5468_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshAdapter();
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist again from the resource
				// arrays.
				reloadPlaylist();
            } else if ("com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// An expanded playlist is applied like a loaded one but is not saved here, since
				// reloadPlaylist asks the manager to save after expanding.
				Playlist newPlaylist = Podcast5468_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshAdapter();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshSpinner();
			} else if (!"com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusString != null) {
					try {
						// An unknown status string is treated like a missing one and ignored.
						status = PlaylistStatus.valueOf(statusString);
					} catch (IllegalArgumentException e) {
						status = null;
					}
				}
				if (status != null) {
					switch (status) {
						// Only an expansion error needs handling here, to stop the spinner; other
						// error statuses are ignored.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
            }
        }
    }

    /**
     * Updates the list when the cache service reports changes and starts playback for downloads
     * requested with autoplay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackNumber = -1;

					if (playlist != null) {
						trackNumber = playlist.indexOfUri(fromUri);
					}

					// indexOfUri returns -1 for uris outside this playlist, so downloads for other
					// playlists are ignored.
					if (trackNumber != -1) {
						// AUTOPLAY comes back from the download request, so only download-and-play
						// requests start playback; the PLAY intent addresses the track by its
						// index in this playlist, and startAudioService makes sure the service
						// gets bound.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}
							Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY",
									null, Podcast5468.this, AudioService.class);
							i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackNumber);
							i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);

							startService(i);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackNumber = -1;

					if (playlist != null) {
						trackNumber = playlist.indexOfUri(fromUri);
					}

					if (trackNumber != -1) {
						Toast.makeText(Podcast5468.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
				// Only the cache file set in the cache connection triggers a resync and redraw.
				if (filename != null && filename.equals("Podcast5468_cache.dat")) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for a cancelled download.
			} else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR".equals(action)) {
				// Errors are shown only when the broadcast carries a non-empty message.
				String message = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast5468.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service holds our playlist, so another screen's
	 * playback does not change this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingOurPlaylist()) {
				// A state change redraws the rows and rebuilds the options menu so
				// go-to-current-track follows it.
				if ("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATE");
					final int playerType = intent.getIntExtra(
							"com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null) {
						adapter.notifyDataSetChanged();
					}
					supportInvalidateOptionsMenu();

				} else if ("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek bar and current time follow the position the service
						// broadcasts, falling back to 0 when the extra is missing.
						int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TextFormatter.formatTime(currentPosition));
					}
				} else if ("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev137436.app270578.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Playback errors replace the track title line through setStatusText,
						// which also keeps the text for onSaveInstanceState.
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	private void setStatusText(String statusText)
	{
		// The text is kept in statusText so onSaveInstanceState can restore it; the title view is
		// looked up lazily, since onStop clears it.
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app270578.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
