/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. It binds to AudioService for playback and AudioCacheService for the
 * download cache, and it listens to broadcasts from the player, the cache and the file downloader.
 * Shared fields tie these together: playlist, trackIndex, the two service references and lazily
 * found views. loadTrack fills the screen for trackIndex, and the connection callbacks reconcile
 * playlists and resync the seek bar once the service references arrive. Most receiver branches act
 * only when the event's URI matches the displayed track. onStart binds and registers, and onStop
 * saves the cache, unbinds and unregisters, so updates flow only while the screen is started.
 */
package com.mivorio.dev137436.app270578;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen built on the base activity, whose hooks for analytics titles, parent lookup,
 * toolbar use, content view and toolbar swatch are overridden near the end of the class.
 */
public class Podcast5468_Episode extends MivorioActivity {
  /**
   * Created on the thread that builds the activity, which is the main thread for an activity, so
   * the delayed status restore posted after a DELETED broadcast runs on the UI thread.
   */
  private final Handler handler = new Handler();
  
  /**
   * Set true only after onServiceConnected receives a non-null AudioService. It is cleared on
   * disconnect and in onStop, and startPlaybackService reads it to choose between binding and a
   * direct syncProgress.
   */
  private boolean audioServiceBound;

  /**
   * -1 means not yet resolved. onCreate looks it up once through ColorHelper, and loadTrack passes
   * it to ColorHelper.getTitle.
   */
  int moduleIndex = -1;
  /**
   * Starting text tint. applyToolbarColor replaces it with the theme's text color or the swatch
   * color and applies it to the icons and time texts.
   */
  private int toolbarTextColor = 0xdfffffff;
  /**
   * Set before bindService so a second onStart does not bind again while the first connection is
   * still pending. onStop unbinds only when it is set.
   */
  private boolean bindingStarted;
  /**
   * True between the cache service's connect and disconnect callbacks, even when the reference it
   * delivered was null.
   */
  private boolean cacheBound;
  /**
   * Mirrors bindingStarted for the cache service: it stops duplicate binds in onStart and tells
   * onStop whether to unbind.
   */
  private boolean cacheBindRequested;
  
  /**
   * -1 means no track shown. Any other value indexes playlist, is written to the saved state under
   * "Track", and is compared with the service's currentIndex to tell whether this screen's track
   * is the one playing.
   */
  private int trackIndex = -1;
   
  // Menu items
  private MenuItem gotoTrackItem;
  /**
   * The options menu items, including gotoTrackItem above, stay null until onCreateOptionsMenu
   * runs. Every visibility update checks them for null first.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  
  /**
   * With false, onCreateOptionsMenu removes the share item from the inflated menu.
   */
  private boolean showShareItem = false;

  /**
   * The playlist shown here. The AudioService connection may replace it with the service's own
   * instance when both describe the same list, so later index checks use the service's current
   * state.
   */
  private Playlist playlist;

 
  private AudioService audioService;
  /**
   * The default applies only until onStart reads the play mode preference.
   */
  private PlayMode playbackMode = PlayMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
  private ProgressBar downloadProgress;

  private AudioCacheService audioCacheService;
  /**
   * On connect, stores the cache service and selects the cache file. It then refreshes the track's
   * status and, unless the player is already on this track, restores its saved seek position
   * before recomputing the menu items.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
  	
  	@Override
  	public void onServiceConnected(ComponentName name, IBinder binder) {
  		// The binder must be a ServiceBinder. The reference read from it can be null, in which
  		// case only cacheBound changes and nothing is refreshed.
  		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
  		
  		cacheBound = true;
  		if (audioCacheService != null) {
  			
  			// The file is chosen before any status or progress lookup below. The same name is
  			// matched by the LOADED broadcast and passed to saveCache in onStop.
  			audioCacheService.setCacheFile("Podcast5468_cache.dat");
  			if (playlist != null) {
  				// loadTrack may have run before this binding, when its cache refresh and progress
  				// restore were no-ops, so both are repeated here for the current item.
  				final AudioItem item = playlist.getItem(trackIndex);
  				if (item != null) {
	  				refreshCacheState(item.uri);
	
	          if (audioService != null) {
	          	// Is our track the same as the service's track?
	          	Playlist svcPlaylist = audioService.getPlaylist();
	          	boolean isPlaylistActive = playlist.isSameAs(svcPlaylist);
	          	
	            // If the service is playing this very track, the live position set by syncProgress
	            // wins. Restoring the saved value would pull the seek bar back to a stale spot.
	            boolean playingCurrent = (isPlaylistActive && (audioService.currentIndex == trackIndex));	            
	          	if (!playingCurrent)
	          		restoreSavedProgress(item.uri);
	          }
	          else {
	        		restoreSavedProgress(item.uri);
	          }
  				}
        	
        	// The download, cancel and delete items depend on cache state, which was unknown until
        	// now.
        	updateMenuState();
  			}
  		}
  	}
  	
  	@Override
  	public void onServiceDisconnected(ComponentName name) {
  		cacheBound = false;
  		audioCacheService = null;
  	}
  };
  
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Static, so it is shared by every instance. It gates the download context entries and the
	 * cache-related options items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * One checker shared by every instance. isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Finds the seek bar on first use. Callers then use the seekBar field directly once this
	 * returns non-null, and onStop nulls the field so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache service's status for fileName, or fallback when that status is NONE or the
	 * cache service is unbound. Example: with the cache unbound and fallback PLAYING the result is
	 * PLAYING, and a DOWNLOADED status is returned as DOWNLOADED.
	 */
	private CacheItem.CacheItemState resolveCacheState(
			final String fileName,
			final CacheItem.CacheItemState fallback) {
		final CacheItem.CacheItemState status = audioCacheService != null
				? audioCacheService.getStatus(fileName)
				: CacheItem.CacheItemState.NONE;
		return status == CacheItem.CacheItemState.NONE ? fallback : status;
	}

	/**
	 * -1 selects the theme's toolbar text color. If the theme attribute resolves to 0, the
	 * previous tint is kept. An opaque white argument is also -1 as an int, so it also selects the
	 * theme color. Each themed view is looked up and skipped when absent.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			// Use theme-default color
			int themeId = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarTextColor = ThemeHelper.getTextColor(ThemeHelper.obtainStyle(this, themeId));
			}
		} else {
			toolbarTextColor = color;
		}

		// Icon color
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarTextColor);

		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(toolbarTextColor);

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(toolbarTextColor);

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(toolbarTextColor);

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(toolbarTextColor);
	}
	
	/**
	 * startService is called first, so the service stays started apart from this screen's binding.
	 * When already bound, the connection callback will not fire again, so syncProgress is called
	 * directly to refresh the seek bar.
	 */
	private void startPlaybackService(Intent i) {
		startService(i);
		if (!audioServiceBound) {
			bindingStarted = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncProgress();
	}
	
	/**
	 * A tap plays in the mode read from preferences in onStart, not necessarily streaming.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			play(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds an item only when its id is not in the menu yet, so branches that offer the same entry
	 * twice (for example Play, id 15) never produce duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int title) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, title);
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label from getLabel.
	 */
	private void setStatusText(CacheItem.CacheItemState status) {
		if (statusTextView == null)
			statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			if (status == CacheItem.CacheItemState.STOPPED || status == CacheItem.CacheItemState.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(status.getLabel(this));
		}
	}

	/**
	 * Routes a play request by item kind. Live streams and items playable from cache start at
	 * once. A remote downloadable item is played from the cache file when one exists, streamed in
	 * STREAM mode, or otherwise downloaded first.
	 */
	private void play(PlayMode playbackMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null) {
			// The service gets this playlist before any PLAY intent, so TRACK_INDEX is read
			// against it. The value 2 matches the PLAYER_TYPE extra sent below and the value
			// STATE_CHANGED broadcasts are filtered on.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		// A local file that is not cached-playable, and a remote item that is not downloadable,
		// match none of the branches below and nothing happens.
		if (item.trackType.isLiveStream() || item.isCachedPlayable()) {
			 Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
       i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);
       i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
       // The seek bar position goes out as SEEK_TO and is also stored as the item's cache
       // progress, so reopening the screen restores it.
       int seekTo = getSeekPosition();
			 i.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekTo);
			 if (audioCacheService != null)
			 	audioCacheService.setProgress(item.uri, seekTo);
			 setStatusText(CacheItem.CacheItemState.PLAYING);
			 startPlaybackService(i);
		}
		else if (!item.isLocalFile()) {
			// This file is not local, so we may play it directly or download it.
			if (item.isDownloadable()) {
				if (audioCacheService != null) {
					// First lookup cached file.
					if (audioCacheService.hasFile(item.uri)) {
						// The file is ready for playing.
			      Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);
		        i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
		        int seekTo = getSeekPosition();
						i.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						// If the service is still streaming this same track, the status stays
						// STREAMING even though a cached copy now exists.
						if (audioService != null 
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							// Still streaming this track, so keep showing the streaming status.
							setStatusText(CacheItem.CacheItemState.STREAMING);
						}
						else
							setStatusText(CacheItem.CacheItemState.PLAYING);
						startPlaybackService(i);
					}
					else {
						if (playbackMode == PlayMode.STREAM) {
				      Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);
			        i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
			        int seekTo = getSeekPosition();
						 	i.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// Conversely, when the service already plays this track from the
							// cached file, PLAYING is shown instead of STREAMING.
							if (audioService != null 
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache()) {
								// If already playing from cached file, carry on.
								setStatusText(CacheItem.CacheItemState.PLAYING);
							}
							else
								setStatusText(CacheItem.CacheItemState.STREAMING);
							startPlaybackService(i);
						}
						else {
							// In any mode other than STREAM, an uncached file is downloaded first.
							// This happens only when no download for it is queued, running or
							// finished and it is not marked PLAYING.
							if (canDownload(item.uri)) {
								// Download to external storage, then play.
								String playFrom = item.uri;
								if (playFrom != null && playFrom.length() > 0) {
									// Despite the local name, the condition is
									// CachePreferences.isEnabled(). When it is false, only the
									// storage toast appears.
									boolean massStorageMounted = CachePreferences.isEnabled();
									if (massStorageMounted) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// These are the arguments the download-and-play context
										// entry (id 11) uses. A false result means the request was
										// not posted, and a toast reports it.
										boolean posted = audioCacheService.download(playFrom, false, true);
										if (!posted)
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}		
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the shared buttons area at the
	 * opposite action. Views are found on first use and skipped when absent.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The whole buttons area works as one toggle: while playing a tap pauses, otherwise it
		// plays.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
  
	/**
	 * True only when the cache service is bound and the status is none of QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. Example: NONE or PAUSED give true, and DOWNLOADING gives false.
	 */
	private boolean canDownload(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheItemState status = audioCacheService.getStatus(url);
			if (status != CacheItem.CacheItemState.QUEUED &&
					status != CacheItem.CacheItemState.DOWNLOADING &&
					status != CacheItem.CacheItemState.DOWNLOADED &&
					status != CacheItem.CacheItemState.PLAYING)
				result = true;
		}
		return result;
	}
  
	/**
	 * Shows the item at trackIndex: texts, cache status, saved position, duration, menu items and
	 * the player's current state. An index with no item leaves the screen and this.trackIndex
	 * unchanged.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Updated before the UI work so getCurrentUri and every helper below refer to the
				// new track.
				this.trackIndex = trackIndex;

				String title = item.title;
				String content = item.description;
				
				String date = "";
				// Dates that DateParser can read are shown relative to now at minute resolution,
				// with abbreviated units and month names. Unreadable dates are shown as given, and
				// empty or null dates hide the date line.
				if (item.date != null && item.date.length() > 0) {
					// Convert date to a relative time span
					Date dateObj = DateParser.parse(item.date);
					Date currentDate = new Date();
					
					if (dateObj != null)
						date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}				
				
				TextView view;
	
				view = findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}
				
				view = findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The index is shown 1-based: index 4 in a 12-item playlist reads as 5 of 12.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackText);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
				}
	
				view = findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (view != null) {
						view.setText(date);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				view = findViewById(R.id.description_text);
				if (view != null) {
					if (content != null) {
						view.setText(content);
					}
					else
						view.setText(getString(R.string.no_description));
				}
				
				TextView artistTitle = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				// A null artist counts as empty, and an empty artist hides the heading, divider
				// and text together.
				String artistHeadingText = item.artist != null ? item.artist : "";
				if (artistHeadingText.length() > 0) {
					if (artistTitle != null)
						artistTitle.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistHeadingText);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTitle != null)
						artistTitle.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Both are no-ops while the cache service is unbound. The cache connection
				// callback repeats them once it binds.
				refreshCacheState(item.uri);	
				restoreSavedProgress(item.uri);

				int durationSeconds = item.durationSeconds;
				// item.durationSeconds is in seconds and the seek bar is in milliseconds, so 90 s gives a
				// max of 90000. A zero or negative duration leaves the previous max and total text
				// untouched.
				if (durationSeconds > 0) {
					setTotalTimeText(TextFormatter.formatDuration(durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(durationSeconds*1000);
					}
				}
				
	
		    // The goto-track item depends on the new trackIndex, and the download items depend on
		    // the new URI.
		    updateMenuItemVisibility();
	      
		    updateMenuState();
		    
	  		// The same state-to-UI mapping as onPlaybackStateChanged, applied from the service's
	  		// own state when the track is loaded rather than from a broadcast.
	  		if (audioService != null) {
	  			updatePlayPauseButtons(audioService.isPlaying());
	  			AudioService.PlaybackState state = audioService.getState();
    			if (state == AudioService.PlaybackState.Playing) {
    				syncProgress();
    				stopBlinking();
    				setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.PLAYING));
      		}
    			else if (state == AudioService.PlaybackState.Paused) {
    				startBlinking();
    				setStatusText(CacheItem.CacheItemState.PAUSED);
      		}
    			else if (state == AudioService.PlaybackState.Stopped) {
      			resetProgressUi();
    				stopBlinking();
    				setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.STOPPED));
      		}
    			else if (state == AudioService.PlaybackState.Preparing) {
    				stopBlinking();
          	if (playlist != null) {
          		AudioItem it = playlist.getItem(this.trackIndex);
          		// Buffering is announced only for downloadable items that have no cached copy, or
          		// when the cache service is unbound.
          		if (it != null && it.isDownloadable() && (audioCacheService == null || !audioCacheService.hasFile(it.uri)))
          			showStatusMessage(getString(R.string.buffering));
          	}
        	}
	  		}
				
				String activityTitle = getActivityTitleForAnalytics();
				String theme = "Podcast (" + ColorHelper.getTitle(this, moduleIndex) + ")";
			}
		}
	}
		
	/**
	 * True when the bound service holds a playlist that isSameAs this screen's, whichever track it
	 * is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * True while a download of url is QUEUED or DOWNLOADING. It is false when the cache service is
	 * unbound.
	 */
	private boolean isDownloadQueued(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheItemState status = audioCacheService.getStatus(url);
			if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Narrower than isPlaylistActive: the service's currentIndex must also equal this screen's
	 * trackIndex.
	 */
	private boolean isPlayingTrack() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex;
	}

	/**
	 * Null and empty URLs never match. This matters because getCurrentUri returns "" for an
	 * invalid index, and "" would otherwise match it.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUri());
	}

	private void pausePlayback() {
		// The same test as isPlayingTrack. Pausing is sent only when the service is on this exact
		// track, so a tap cannot pause another screen's audio.
		boolean isPlaylistActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean playingCurrent = isPlaylistActive && audioService.currentIndex == trackIndex; 
		if (audioService != null && playlist != null && playingCurrent) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheItemState.PAUSED);
			startService(new Intent("com.mivorio.dev137436.app270578.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Views found lazily by the helpers. onStop clears statusTextView and seekBar, and that also
	 * stops the positionUpdater loop.
	 */
	private TextView statusTextView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Fixed listener instances that updatePlayPauseButtons swaps on the buttons area.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();
	private int toolbarSwatchColor;
  
  /**
   * Shows free text, such as progress or an error, in the same view that setStatusText fills with
   * state labels. A later state change overwrites it.
   */
  private void showStatusMessage(String message) {
		// Display the message in a status box. 
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null)
			statusTextView.setText(message);
	}

	/**
	 * Once the player binds, the seek bar is synced and the playlists reconciled. An empty service
	 * playlist is replaced with this one, an equal one is adopted, and a different one is replaced
	 * only when it is not preparing, playing or paused. Without a local playlist, the service's
	 * playlist is adopted if it belongs to this screen.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				if (audioService != null) {
					audioServiceBound = true;
					
					syncProgress();
					if (playlist != null) {
						final Playlist svcPlaylist = audioService.getPlaylist();						
						// A service with no playlist, or an empty one, simply takes this screen's
						// playlist.
						if (svcPlaylist == null || svcPlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}				
						else {
							if (playlist.isSameAs(svcPlaylist)) {
								// Make sure the playlist is current
								playlist = svcPlaylist;
							}
							else {
								// Refuse to overwrite active playlist
								if (svcPlaylist.state != AudioService.PlaybackState.Preparing &&
										svcPlaylist.state != AudioService.PlaybackState.Playing &&
										svcPlaylist.state != AudioService.PlaybackState.Paused) {
									// Only a playlist that is not preparing, playing or paused is
									// replaced.
									audioService.setPlaylist(playlist);		
									audioService.playerType = 2;
								}
							}
						}
						
						// The goto-track and download items depend on the reconciled playlist, so
						// the menu is rebuilt through onPrepareOptionsMenu.
						supportInvalidateOptionsMenu();
						
						// Resumes the paused-time blink when the service is paused on this
						// screen's track, so the display matches the service after rebinding.
						if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
								startBlinking();
						}
					}
					else {
						// Restore playlist, if we have no playlist
						final Playlist svcPlaylist = audioService.getPlaylist();						
	      		// Adoption requires a non-empty playlist created for player type 2.
	      		if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2)	{
	      			String className = Podcast5468_Episode.this.getClass().getName();
	      			// The playlist records which screen created it. Either an exact class name or
	      			// a class name containing the recorded fragment counts as this screen.
	      			if (className.equals(svcPlaylist.activityClassName) || className.contains(svcPlaylist.classNameFragment)) {
	      				playlist = svcPlaylist;
		      			loadTrack(playlist.getCurrentIndex());
	      			}
	      		}
					}
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				audioServiceBound = false;
				audioService = null;
			}
		};

	/**
	 * Reacts to cache service events. LOADED is matched by cache file name, STATUS_CHANGE by its
	 * FILE extra, and every other action by FROM_URI against the displayed track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");	
				// Only the cache file this screen selected triggers a menu refresh.
				if (fileName != null && fileName.equals("Podcast5468_cache.dat")) {
					updateMenuState();
				}

			}
			else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateMenuState();
			}
			else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateMenuState();
										
					if (intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false)) {
						Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheItemState.PLAYING);
						if (audioCacheService != null && playlist != null) {		
							// -1 means no position is known because the player is unbound.
							// Otherwise the position is stored together with the new status.
							int position = -1;
							if (audioService != null)
								position = audioService.getPosition();
							if (position != -1)
								audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheItemState.PLAYING);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
						}
		        // Unlike play(), no SEEK_TO extra is sent here; the position recorded just above
		        // is kept in the cache instead.
		        i.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);
		        i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
						startPlaybackService(i);
					}
					else {
						setStatusText(CacheItem.CacheItemState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {		
							int position = -1;
							if (audioService != null)
								position = audioService.getPosition();
							if (position != -1)
								audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheItemState.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
						}
					}

				}
			}
			else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deletion notice stays for 4500 ms. After that the status falls back to
					// the player's state or, when idle, to the cache status.
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheItemState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheItemState.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
									else {
										if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
		
									updateMenuState();
								}
							}, 4500);
					}
					Toast.makeText(Podcast5468_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheItemState.CANCELLED);
					updateMenuState();
				}
			}
			else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The service's message is shown when present. Otherwise the generic ERROR
					// label is used.
					final String message = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						showStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheItem.CacheItemState.ERROR);
					updateMenuState();
				}
			}
			else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILE");
				// STATUS_CHANGE names the track in a FILE extra rather than FROM_URI.
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String	statusName = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must be the exact name of a CacheItem.CacheItemState constant,
						// since Enum.valueOf throws for any other value.
						CacheItem.CacheItemState status = CacheItem.CacheItemState.valueOf(statusName);
						setStatusText(status);
						updateMenuState();
					}
				}
			}
		}
  }
		
	/**
	 * Mirrors download progress, cancellation and errors for the displayed track into the status
	 * line and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A missing TOTAL_BYTES reads as 0 and is treated as an unknown size: only the
					// downloaded amount is shown, and the progress bar is left untouched.
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app270578.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app270578.extra.TOTAL_BYTES", 0L);
					if (totalBytes > 0) {
						showStatusMessage(TextFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));						
						// Both counts go through the same TextFormatter conversion so the bar's
						// max and progress use one scale.
						int downloaded = TextFormatter.toProgressUnits(progressBytes);
						int total = TextFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(downloaded);
							// The bar is shown while the download is below the total and hidden
							// when it reaches it. Example: 5 of 10 units is visible, and 10 of 10
							// is hidden.
							downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
						}
					}
					else
						showStatusMessage(TextFormatter.formatDownloadProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					updateMenuState();
				}

			}
			else if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheItemState.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);		
					updateMenuState();
				}
			}
			else if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String message = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						showStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheItem.CacheItemState.ERROR);

					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);		
					updateMenuState();
				}
			}
		}
	}

	/**
	 * Mirrors player events for this screen: playback state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	  public AudioServiceReceiver() {
	    super();
	  }

	  @Override
	  public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      if ("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 0);
				AudioItem eventItem = intent.getParcelableExtra("com.mivorio.dev137436.app270578.extra.CURRENT_ITEM");
				
				// A state change is applied only for player type 2, when this screen's track is
				// the playlist's current index and the event item isSameAs that item. Any other
				// event resets the seek bar, shows the play button and stops the blink.
				if (playerType == 2
						&& playlist != null
						&& eventItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& eventItem.isSameAs(playlist.getCurrentItem())) {
      		// Enum.valueOf throws for a null or unknown state name, so the service must send an
      		// exact PlaybackState constant name.
      		onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

        	// Once playing, the goto-track item may need hiding or showing.
        	if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
      			updateMenuItemVisibility();
        	}
      	}
				else {
					// Otherwise, clean up the UI.
					resetProgressUi();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILE");
				
				if (isCurrentFile(file)) {
					// The position arrives in seek bar units. It is shown and also stored as cache
					// progress, so leaving the screen keeps the spot.
					int pos = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TextFormatter.formatTime(pos));
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(file, pos);
				}
			}
			else if ("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text changes need no update here.
			}
			else if ("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED".equals(action)) {
				// Reloads only when the player moved to a different index than the one shown.
				final int newIndex = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex)
					loadTrack(newIndex);
			}
			else if ("com.mivorio.dev137436.app270578.broadcast.ERROR".equals(action)) {
				// Player errors are shown only while the service is bound.
				if (audioService != null)
					setStatusText(CacheItem.CacheItemState.ERROR);
			}
	  }
	}

	/**
	 * Maps a playback state to the buttons, blink, status line and progress. Playing resyncs from
	 * the service, paused blinks the time, stopped resets to 0:00, and preparing may announce
	 * buffering.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState st) {
		updatePlayPauseButtons(st == AudioService.PlaybackState.Playing);

		if (st == AudioService.PlaybackState.Playing) {
			syncProgress();
			stopBlinking();
			// The cache status takes precedence, so a track being streamed shows STREAMING rather
			// than a bare PLAYING.
			setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.PLAYING));
		}
		else if (st == AudioService.PlaybackState.Paused) {
			startBlinking();
			setStatusText(CacheItem.CacheItemState.PAUSED);
		}
		else if (st == AudioService.PlaybackState.Stopped) {
			resetProgressUi();
			stopBlinking();
			setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.STOPPED));
		}
		else if (st == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem it = playlist.getItem(trackIndex);
				if (it != null && it.isDownloadable() && (audioCacheService == null || !audioCacheService.hasFile(it.uri)))
					showStatusMessage(getString(R.string.buffering));
			}
		}
	}
  
  private void setCurrentTimeText(String s) {
  	if (timeCurrentView == null)
  		timeCurrentView = findViewById(R.id.time_current);
  	if (timeCurrentView != null)
  		timeCurrentView.setText(s);
  }
  
  /**
   * Puts the seek bar and current time back to zero. The total time and seek bar max are left as
   * they are.
   */
  private void resetProgressUi() {
  	if (seekBar == null)
  		seekBar = findViewById(R.id.seekbar);
  	if (seekBar != null)
  		seekBar.setProgress(0);
		setCurrentTimeText("0:00");
  }
  
  /**
   * Always looks the seek bar up again, unlike getSeekBar. If the service is ready and on this
   * track, it takes duration and position from the service. Otherwise it shows the cache's saved
   * position. It then replaces the seek listener and sets the play or pause button. Without a seek
   * bar or a bound service it does nothing.
   */
  private void syncProgress() {
  	seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
 		 	boolean playingCurrent = isPlaylistActive && (audioService.currentIndex == trackIndex);
 		 	
 		 	if (audioService.isReady() && playingCurrent) {
 		 		// The max comes from the service's duration, in the same units as getPosition, and
 		 		// replaces the max that loadTrack set from durationSeconds.
 		 		seekBar.setMax(audioService.getDuration());

 		 		int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TextFormatter.formatTime(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
		
				// Time total textview

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TextFormatter.formatTime(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					// Continue updating the position
					seekBar.postDelayed(positionUpdater, 1000);
				}
 		 	}
 		 	else {
 		 		// For a track the player is not on, the seek bar shows where the user last left
 		 		// it, or 0 without a saved value.
 		 		AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
 		 		if (audioCacheService != null && currentItem != null) {
	 		 		// Restore cached position if possible, otherwise reset to 0
	 		 		
     		 	int pos = audioCacheService.getProgress(currentItem.uri);

	      	if (pos > 0) {
	      		seekBar.setProgress(pos);
	      		setCurrentTimeText(TextFormatter.formatTime(pos));
	      	}
	      	else {
	      		seekBar.setProgress(0);
			     	setCurrentTimeText("0:00");
	      	}
 		 		}
 		 		else
 		 			seekBar.setProgress(0);
 		 	}
 		 	
			// A user drag seeks the service only when it is on this track. In every case the time
			// text and the cache progress follow the drag, so the next play starts from there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, 
					boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlaylistActive = playlist != null 
								&& playlist.isSameAs(audioService.getPlaylist());
	          boolean playingCurrent = isPlaylistActive 
	          		&& (audioService.currentIndex == trackIndex);
						if (playingCurrent)
							audioService.seekTo(progress);
        	  setCurrentTimeText(TextFormatter.formatTime(progress));
          	if (audioCacheService != null)
          		audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
      
      // The pause button shows only when the service is playing this screen's track.
      updatePlayPauseButtons((audioService.isPlaying() && playingCurrent));
		}
  }

  /**
   * Each tick flips the current time text between visible and invisible. Nothing happens until
   * timeCurrentView has been found.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
  	@Override
  	public void run() {
  		if (timeCurrentView != null) {
	      if (blinkVisible) {
	        timeCurrentView.setVisibility(View.VISIBLE);
  			} else {
	        // Use INVISIBLE to maintain layout.
	        timeCurrentView.setVisibility(View.INVISIBLE);
  			}
  			blinkVisible = !blinkVisible;
  		}
  	}
  });
	private boolean blinkVisible;
	
	/**
	 * Refreshes the position from the service once a second. It reposts itself only while playing,
	 * so pausing, stopping or onStop clearing seekBar ends the loop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
					boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
          boolean playingCurrent = isPlaylistActive && (audioService.currentIndex == trackIndex);
          
					// While another track plays, the loop keeps running but leaves this screen's
					// seek bar untouched.
					if (playingCurrent) {
						int pos = audioService.getPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TextFormatter.formatTime(pos));
						}
						else {
		  				seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				
				if (audioService.isPlaying()) {
					// Continue updating the position
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	private void startBlinking() {
  	if (blinkController != null)
  		blinkController.start();
  }

	/**
	 * Runs only once the time view has been found. It forces the view visible so a blink stopped
	 * mid-cycle never leaves the time hidden.
	 */
	private void stopBlinking() {
  	if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
  	}
  }

  private void setTotalTimeText(String s) {
  	if (timeTotalView == null)
  		timeTotalView = findViewById(R.id.time_total);
  	if (timeTotalView != null)
  		timeTotalView.setText(s);
  }
  
  /**
   * The seek bar's progress, sent as SEEK_TO and stored as cache progress. It is 0 when no seek
   * bar exists.
   */
  private int getSeekPosition() {
		int pos = 0;
		
  	if (getSeekBar() != null) {
			pos = seekBar.getProgress();
  	}
  	
  	return pos;
  }
   
  /**
   * Leaves the status line untouched while the cache service is unbound.
   */
  private void refreshCacheState(String url) {
  	if (audioCacheService != null) {
    	setStatusText(audioCacheService.getStatus(url));
  	}
  }
  
  /**
   * "" when there is no playlist or trackIndex is not a valid index. Otherwise the item's uri is
   * returned as stored.
   */
  private String getCurrentUri() {
  	return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
  }
  
	/**
	 * Only a positive saved position is applied. A zero or missing one starts the seek bar at 0:00,
	 * not where the last track left it.
	 */
	private void restoreSavedProgress(String url) {
  	// With the cache service unbound, the seek bar is left completely as it was, not even reset.
  	if (audioCacheService != null) {
	  	int pos = audioCacheService.getProgress(url);
	  	if (pos > 0 && getSeekBar() != null) {
	  		seekBar.setProgress(pos);
	  		setCurrentTimeText(TextFormatter.formatTime(pos));
	  	}
	  	else
	  		resetProgressUi();
  	}
	}
  
	/**
	 * The goto-track item is shown while the service's active playlist is this screen's and its
	 * current index is a different track. The menu is rebuilt only when visibility actually flips.
	 */
	private void updateMenuItemVisibility() {
		if (gotoTrackItem != null) {
	    boolean changed = false;
	
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null 
					&& trackIndex != -1 
					&& isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);

      if (wasVisible != shouldBeVisible) {
      	gotoTrackItem.setVisible(shouldBeVisible);
      	changed = true;
      }
        
      if (changed)
      	supportInvalidateOptionsMenu();
		}  	
	}
	
  /**
   * Recomputes the download, cancel and delete items from cache state. Without the cache service
   * or a playlist, all three are hidden. The menu is invalidated only when something changed,
   * which avoids a rebuild on every broadcast.
   */
  private void updateMenuState() {
    boolean changed = false;
  	if (audioCacheService != null && playlist != null) {
      String url = getCurrentUri();
    	AudioItem currentItem = playlist.getItem(trackIndex);
    	// Download and cancel apply only to downloadable items that are not cached yet.
    	boolean showMenuItems = currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasFile(url);
      
			if (downloadItem != null) {
      	boolean wasVisible = downloadItem.isVisible();
      	boolean shouldBeVisible = showMenuItems && canDownload(url);
        if (wasVisible != shouldBeVisible) {
        	downloadItem.setVisible(shouldBeVisible);
        	changed = true;
        }
      }
      	
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows cancel, whereas onPrepareOptionsMenu also shows it
				// for QUEUED.
				boolean shouldBeVisible = showMenuItems && audioCacheService != null
						&& audioCacheService.getStatus(url) == CacheItem.CacheItemState.DOWNLOADING;
        if (wasVisible != shouldBeVisible) {
        	cancelDownloadItem.setVisible(shouldBeVisible);
        	changed = true;
        }
      }
      	
      if (deleteItem != null) {
      	boolean wasVisible = deleteItem.isVisible();
      	// Delete depends only on a cached file existing, whatever the item type.
      	boolean shouldBeVisible = audioCacheService.hasFile(getCurrentUri());
        if (wasVisible != shouldBeVisible) {
        	deleteItem.setVisible(shouldBeVisible);
        	changed = true;
        }
      }
			
  	}
  	else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
        changed = true;
      }
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
        changed = true;
      }
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
        changed = true;
      }
  	}
  	
  	if (changed)
  		supportInvalidateOptionsMenu();
  }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5468_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens this detail screen can return to come from the activity_000_classes
		// resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;  		
	}

	/**
	 * The activity is finished explicitly before the base back handling runs.
	 */
	@Override
	public void onBackPressed() {
		// let's leave when back key is pressed
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu entries 11 to 19 that onCreateContextMenu adds. Download and delete
	 * fall back to a service intent carrying FROM_URI when the cache service is unbound, while
	 * cancel and the player entries do nothing without their service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// 11, download and play: the intent fallback sets AUTOPLAY to true, and the direct call
		// passes the same flags as play()'s download path.
		case 11: {
			if (audioCacheService != null)
				audioCacheService.download(getCurrentUri(), false, true);
			else {
        Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentUri());
        i.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", true);
        startService(i);
      }
			getActivityTitleForAnalytics();
			break;
		}
		// 12, download only, with AUTOPLAY false.
		case 12: {
			if (audioCacheService != null)
				audioCacheService.download(getCurrentUri(), false, false);
			else {
        Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentUri());
        i.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
        startService(i);
  		}
			break;
		}
		case 13: {
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			break;
		}
		// 14 streams regardless of the preference, and 15 plays in the preferred mode.
		case 14: {
			play(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		}
		case 15: {
			play(this.playbackMode);
			getActivityTitleForAnalytics();
			break;
		}
		// 16 pauses only this screen's playing track, and 17 stops the player whenever its
		// playlist is this one.
		case 16: {
			if (isPlayingTrack())
				pausePlayback();
			break;
		}
		case 17: {
			if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev137436.app270578.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			break;
		}
		// 18, rewind: the service seeks to 0 and the saved progress of the playlist's current item
		// is reset. The seek bar is zeroed only when that item is the one shown.
		case 18: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		// 19 deletes the cached copy, and the DELETED broadcast then updates the status.
		case 19: {
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentUri());
			else {
        Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentUri());
        startService(i);
  		}
			break;
		}
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}

	/**
	 * Wires the play, pause and buttons views to click handlers and context menus, resolves the
	 * module index, restores or reads the track index, sets up ads and the music volume stream,
	 * and applies the theme text color.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast5468_activity_title);

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (moduleIndex == -1)
			moduleIndex = ColorHelper.getModuleIndex(this, "com.mivorio.dev137436.app270578.Podcast5468");

		// A restored index is kept even when no playlist is loaded yet. onStart loads it once the
		// playlist is fetched.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		
		if (playlist != null && this.trackIndex == -1) {
			// Track is selected in the intent
			Intent i = getIntent();
			if (i != null) {
				int index = i.getIntExtra("TRACK_INDEX", -1);
				
				// The playlist is fetched from the manager just before the intent's index is
				// applied to it.
				playlist = Podcast5468_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		ActivityHelper.setupAds(this, layout);
		
		// volume buttons control the media stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	  // -1 asks applyToolbarColor for the theme's default text color until a swatch arrives.
	  applyToolbarColor(-1); // Use theme-default color
	}

	/**
	 * Built fresh on each long press. Items that can play now (not downloadable, or already
	 * cached) get play, pause and stop. Others get download, cancel and stream, plus pause and
	 * stop. Rewind and delete are added when applicable. Without the cache service or a playlist
	 * only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem == null || !currentItem.isDownloadable() || audioCacheService.hasFile(getCurrentUri())) {
					// With no bound service, isPlayingTrack() is false, so the else branch's first
					// test short-circuits and Play is offered without touching audioService.
					if (audioService != null) {
						if (!isPlayingTrack() || !audioService.isPlaying())
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if (isPlayingTrack() && audioService.isPlaying())
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
					else if (!isPlayingTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else {
					// Both download entries require downloads to be enabled and no download to be
					// queued, running or done for the URI.
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloadQueued(getCurrentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					if (audioCacheService != null && canStream(getCurrentUri()))
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			      
					if (isPlayingTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			      
				// Rewind is offered only when the seek bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				if (audioCacheService.hasFile(getCurrentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
  	}
	}

	/**
	 * Requires a bound cache service, which the only caller checks. It is true unless the URI is
	 * STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example, NONE and QUEUED allow
	 * streaming.
	 */
	private boolean canStream(String url) {
		boolean result = false;
		
		CacheItem.CacheItemState status = audioCacheService.getStatus(url);
		if (status != CacheItem.CacheItemState.STREAMING &&
				status != CacheItem.CacheItemState.DOWNLOADING &&
				status != CacheItem.CacheItemState.DOWNLOADED &&
				status != CacheItem.CacheItemState.PLAYING &&
				status != CacheItem.CacheItemState.PAUSED)
			result = true;
		
		return result;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so later updates can toggle
	 * them without searching the menu, and shows or removes share.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem) {
			// Find the share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
    	menu.removeItem(R.id.share);
    
		// The base activity's three-argument overload decides the final result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinking of the time text does not outlive the screen.
		blinkController.stop();
	}

	/**
	 * The playlist is replaced only when the manager has one, and the track reloads only when the
	 * intent names a track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist pl = Podcast5468_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
				playlist = pl;
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1)
				loadTrack(newIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			break;
		}
		case R.id.share: {
        // The message is the title with any author, subtitle and parseable date in parentheses,
        // then the URI. Example: title T, author A, no subtitle and a readable date give "T (A,
        // date) uri". An unreadable date alone gives "T () uri". With no item the message stays
        // empty.
        String message = "";
        String activityTitle = getTitle().toString();
        if (playlist != null) {
          // Show track info
          AudioItem shareItem = playlist.getItem(this.trackIndex);
          if (shareItem != null) {
            String title = shareItem.title;
            String author = shareItem.author;
            String subtitle = shareItem.subtitle;
            String date = shareItem.date;
            boolean hasAuthor = author != null && author.length() > 0;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasAuthor || hasSubtitle || hasDate) {
              String details = title + " (";
              if (hasAuthor) {
                details = details + author;
                if (hasSubtitle)
                  details = details + ", " + subtitle;
                if (hasDate) {
                  Date dateObj = DateParser.parse(date);
                  if (dateObj != null)
                    details = details + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              else if (hasSubtitle) {
                details = details + subtitle;
                if (hasDate) {
                  Date dateObj = DateParser.parse(date);
                  if (dateObj != null)
                    details = details + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              else if (hasDate) {
                Date dateObj = DateParser.parse(date);
                if (dateObj != null)
                  details = details + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }
              title = details + ")";
            }
            message = title + " " + shareItem.uri;
          }
        } else
          message = activityTitle;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The message is wrapped in the listening_to string and handed to any app that accepts
        // plain text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
        startActivity(sendIntent);
			break;
		}
		case R.id.stop: {
			if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev137436.app270578.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			break;
		}
		case R.id.download: {
			if (audioCacheService != null)
				audioCacheService.download(getCurrentUri(), false, false);
			else {
        Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentUri());
        i.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
        startService(i);
  		}
			break;
		}
		case R.id.cancel_download: {
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			break;
		}
		// Jumps to the playlist's current index, or shows a toast when there is no current track
		// or no playlist.
		case R.id.goto_current_track: {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1)
					loadTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		}
		// The same as context entry 18.
		case R.id.rewind: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		case R.id.delete: {
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentUri());
			else {
        Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentUri());
        startService(i);
  		}
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

  /**
   * Recomputes the goto, download, cancel and delete items each time the menu is prepared, from
   * the current playlist and cache state.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      if (gotoTrackItem != null) {
        // Hide if there is no playlist active..
        if (playlist != null && audioService != null) {
          boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
          // .. or when there is no current track, or it is already shown
          int currentIndex = playlist.getCurrentIndex();
          gotoTrackItem.setVisible(isPlaylistActive && (currentIndex != -1) && (currentIndex != trackIndex));
        }
        else
            gotoTrackItem.setVisible(false);
      }
      
      // The cache items are hidden whenever downloads are disabled, the cache service is unbound
      // or no playlist is loaded.
      if (downloadsEnabled && audioCacheService != null && playlist != null) {
      	// Show/hide downloading
        String url = getCurrentUri();
      	AudioItem currentItem = playlist.getItem(trackIndex);
      	boolean showMenuItems = currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasFile(url);
        
        if (downloadItem != null)
        	downloadItem.setVisible(showMenuItems && canDownload(url));
          
        // Cancel shows for a queued or running download.
        if (cancelDownloadItem != null)
        	cancelDownloadItem.setVisible(showMenuItems && isDownloadQueued(url));
          
        if (deleteItem != null)
        	deleteItem.setVisible(audioCacheService.hasFile(getCurrentUri()));
      }
    	else {
        if (downloadItem != null)
        	downloadItem.setVisible(false);
        if (cancelDownloadItem != null)
        	cancelDownloadItem.setVisible(false);
        if (deleteItem != null)
        	deleteItem.setVisible(false);
      }
 
      return super.onPrepareOptionsMenu(menu);
  }
	
	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index is the only screen state saved. onCreate and onStart use it to show the same
		// track after recreation.
		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * Fetches the playlist if needed, shows the saved or intent track, reads the play mode, binds
	 * both services, registers the three receivers and resyncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast5468_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast5468_PlaylistManager.getCurrentPlaylist();
		}

		// A saved or previously shown track takes precedence over the intent's TRACK_INDEX.
		if (playlist != null) {
			if (this.trackIndex != -1)
				// Display previous state
				loadTrack(this.trackIndex);
			else {
				// Display state from intent
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
	
		// Initialize playback settings
		// The play mode is re-read on every start so preference changes take effect on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// Ensure that the service is running

		if (!audioServiceBound) {
			// The player is only bound here. BIND_AUTO_CREATE creates it if needed, and play
			// requests later start it explicitly through startPlaybackService.
			if (!bindingStarted) {
			  bindingStarted = true;

	      Intent i = new Intent("com.mivorio.dev137436.app270578.audio.action.START", null, getApplicationContext(), AudioService.class);
	      i.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
	      
			  bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Bound once per start. onStop resets cacheBindRequested so the next start binds again.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(
					new Intent("com.mivorio.dev137436.app270578.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
					audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Register the AudioService Receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created only when null, so onStart never registers twice. onStop
			// unregisters and nulls them.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app270578.broadcast.ERROR");
	    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver = new AudioServiceReceiver();
		  if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioFilter);
		}
		
		if (fileDownloaderReceiver == null) {
	  	IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADED");
	  	downloaderFilter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.PROGRESS");
	  	downloaderFilter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED");
	  	downloaderFilter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR");
	    downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    fileDownloaderReceiver = new FileDownloaderReceiver();
	  	if (fileDownloaderReceiver != null)
	  		registerReceiver(fileDownloaderReceiver, downloaderFilter);
		}

		if (audioCacheServiceReceiver == null) {
	  	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED");
	  	filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADING");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	  	if (audioCacheServiceReceiver != null)
	  		registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// With the player not yet bound this does nothing. The connection callback calls it again
		// once the service arrives.
		syncProgress();
	}

	/**
	 * Saves the cache directly or through a SAVE_CACHE intent, unbinds both services, unregisters
	 * all receivers and drops the seek bar and status views so they are found again on restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the cache
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast5468_cache.dat");
		else {
      Intent i = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
  		i.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", "Podcast5468_cache.dat");
  		startService(i);
		}
		
		// Every reference and flag is reset, so onStart binds afresh.
		if (bindingStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingStarted = false;
			audioService = null;
		}
		
		if (cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
		  unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// A null seekBar also ends the positionUpdater loop at its next tick.
		statusTextView = null;
		seekBar = null;
	}
	
	/**
	 * A background of -1 leaves the control and header backgrounds unchanged. The text color is
	 * applied in any case, and -1 there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}

			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
	  applyToolbarColor(textColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
