/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. The playlist comes from Podcast7942_PlaylistManager or is adopted from AudioService,
 * and trackIndex picks the episode; loadTrack fills the views, and getCurrentFile turns the index
 * into the uri that every cache lookup uses. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves the cache, unbinds and unregisters, so
 * service-driven updates arrive only while the screen is started. Playback commands go to
 * AudioService as intents, and the broadcasts it sends back drive the seek bar, the play and pause
 * buttons, the blinking time and the status text. Downloads go through the bound cache service, or
 * through intents to it when it is not bound.
 */
package com.mivorio.dev137436.app270578;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.mivorio.dev137436.app270578.AudioService.PlaybackState;
import com.mivorio.dev137436.app270578.CacheItem.CacheItemState;

import java.util.Date;

public class Podcast7942_Episode extends MivorioActivity
{

    /**
     * Stays -1 until onCreate looks it up through ColorHelper. The -1 check means the lookup runs
     * once per instance; loadTrack passes the value to ColorHelper.getTitle.
     */
    int moduleIndex = -1;
	
	/**
	 * The playlist position of the episode on screen, or -1 before loadTrack has accepted an
	 * index. It is saved under "Track" and read back in onCreate. Every menu, status and progress
	 * check compares the service's current index against it.
	 */
	private int trackIndex = -1;

    /**
     * Nothing shown here sets it to true, so onCreateOptionsMenu takes the false branch and
     * removes the share item.
     */
    private boolean shareOptionEnabled = false;
	
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Static, so it applies to every instance of this activity. When false, onPrepareOptionsMenu
	 * hides the download, cancel and delete items and onCreateContextMenu leaves out the download
	 * entries.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Either the manager's current playlist or the service's own instance when the service already
	 * holds the same list. Replacing the reference with the service's instance keeps
	 * getCurrentIndex in step with what is playing.
	 */
	private Playlist playlist;
	
	private AudioService audioService;
	/**
	 * Read again from PodcastPreferences on every onStart. The play button and context item 15 use
	 * it; context item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * audioBound becomes true only once onServiceConnected has a live service. audioBindRequested
	 * is set before bindService, so onStart does not bind twice and onStop knows an unbind is
	 * owed.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private int swatchColor;

	/**
	 * Created on the thread that builds the activity. It runs the delayed status restore after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Filled by onCreateOptionsMenu and null until the menu exists. The update methods check for
	 * null before touching them.
	 */
	private MenuItem gotoMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Flipped on each run of the blinkController runnable. It decides whether the current time is
	 * shown or hidden on that run.
	 */
	private boolean blinkVisible;
	
	private static ParentChecker parentChecker = new ParentChecker();
	
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    
	/**
	 * Looks up the seek bar lazily. Callers call this and then use the seekBar field directly, so
	 * the lookup side effect is needed. onStop nulls the field, which forces a fresh lookup after
	 * a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * The cache service's status wins unless it is NONE or the service is not bound; then the
	 * given default is used. For example, while playing a file the cache marks DOWNLOADED,
	 * DOWNLOADED is shown instead of PLAYING.
	 */
	private CacheItemState resolveStatus(String file, CacheItemState defaultStatus)
	{
		CacheItemState status = CacheItemState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(file);
		if (status == CacheItemState.NONE)
			status = defaultStatus;
		return status;
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the current track index
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// onCreate reads the same "Track" key back into trackIndex.
    	savedInstanceState.putInt("Track", trackIndex);
    }
    
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
      // Nothing extra to restore here; trackIndex is read from the bundle in onCreate.
      super.onRestoreInstanceState(savedInstanceState);
  }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A white title color is treated as no swatch, so the backgrounds keep their layout colors.
     * The body text color always goes to applyColors, which handles white as its own case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor)
    {
    	// Theme our UI elements after the title color
    	if (swatchTitleColor != Color.WHITE)
    	{
    		this.swatchColor = swatchTitleColor;
    	    
    		// Use the swatch color as the background of the play controls section
    		LinearLayout musicControls = findViewById(R.id.music_controls);
    		if (musicControls != null)
        	{
            	musicControls.setBackgroundColor(swatchColor);
        	}
    	    
    		LinearLayout episodeHeader = findViewById(R.id.episode_header);
    		if (episodeHeader != null)
    		{
    			episodeHeader.setBackgroundColor(swatchColor);
    		}
    	}
    	applyColors(swatchBodyTextColor);
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	private void applyColors(int color)
	{
	    // White means "no tint given" and falls back to the toolbar theme's text color. If the
	    // theme attribute does not resolve (0), tintColor keeps its previous value.
	    if (color == Color.WHITE)
	    {
	    	// Take the tint color from the toolbar theme
	    	int themeResId = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);  
	    	if (themeResId != 0)
	    	{
	    		tintColor = ThemeHelper.getTextColor(ThemeHelper.obtainStyle(this, themeResId));
	    	}
	    }
	    else
	    	tintColor = color;
	    
	    // SRC_IN paints only the icon's opaque pixels, so the play and pause glyphs take the tint
	    // color while their shapes stay intact.
	    ImageView img = findViewById(R.id.play);
	    if (img != null)
	    	img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    
	    img = findViewById(R.id.pause);
	    if (img != null)
	    	img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

	    TextView tv = findViewById(R.id.time_current);
	    if (tv != null)
	    	tv.setTextColor(tintColor);
	    tv = findViewById(R.id.status_text);
	    if (tv != null)
	    	tv.setTextColor(tintColor);
	    tv = findViewById(R.id.time_total);
	    if (tv != null)
	    	tv.setTextColor(tintColor);
	    tv = findViewById(R.id.track_text);
	    if (tv != null)
	    	tv.setTextColor(tintColor);
	    tv = findViewById(R.id.date_text);
	    if (tv != null)
	    	tv.setTextColor(tintColor);
	}
	
	// Connect to the media service
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
	    @Override
		public void onServiceConnected(ComponentName name, IBinder service)
	    {
	    	// The binder must be a ServiceBinder whose reference still points at the service. If
	    	// that reference has been cleared, the method returns before marking the connection as
	    	// bound.
	    	ServiceBinder binder = (ServiceBinder) service;
	        //get service
	    	audioService = (AudioService) binder.serviceReference.get();
	        if (audioService == null)
	        	return;

    		audioBound = true;
	        // Needs audioService set first, because the seek bar reads its duration and position
	        // from it.
	        bindSeekBar();

	        if (playlist != null)
	        {
        		Playlist servicePlaylist = audioService.getPlaylist();

	        	// If the service has no playlist, give it ours
        		if (servicePlaylist == null || servicePlaylist.size() == 0)
        		{
    	        	audioService.setPlaylist(playlist);
    	        	audioService.playerType = 2;
        		}
        		else
        		{
        			// See if we have a new playlist to override the service
	        		if (!playlist.isSameAs(servicePlaylist))
	        		{
	        			// A different playlist replaces the service's playlist only when the
	        			// service is not preparing, playing or paused. This keeps the screen from
	        			// cutting off audio from another list.
	        			if (servicePlaylist.state != PlaybackState.Preparing &&
	        				servicePlaylist.state != PlaybackState.Playing &&
	        				servicePlaylist.state != PlaybackState.Paused )
	        			{
	        		        audioService.setPlaylist(playlist);
	        		        audioService.playerType = 2;
	        			}
	        		}
	        		else
	        		{
	        			// Update our playlist to match the same as the service one
	        			playlist = servicePlaylist;
	        		}
        		}

        		// Rebuilds the options menu so the goto item is judged again now that the service
        		// is known.
        		supportInvalidateOptionsMenu();

	        	// See if we need to stop the blinking
                if (audioService != null)
                {
                    // If the current track is the same and it's paused then stop the blinking
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            stopBlink();
                    }
                }
	        }
	        else
	        {
	        	// See if there is a current playlist for us
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() > 0)
	        	{
	        		if (audioService.getPlayerType() == 2)
	        		{
		        		String className = Podcast7942_Episode.this.getClass().getName();
	        			if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment))
	        			{
		        			playlist = servicePlaylist;
	        				loadTrack(playlist.getCurrentIndex());
	        			}
	        		}
	        	}
	        }
	    }

	    @Override
		public void onServiceDisconnected(ComponentName name)
	    {
	        // Clears the reference so every audioService != null check treats the player as gone.
	        audioBound = false;
	        audioService = null;
	    }
	};


// MENUS *********************************************************************

	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		// Skips ids that are already present, so rebuilding the context menu never adds an entry
		// twice.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}
	
	@Override
	protected boolean isParentReachable()
	{
        return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    public void onBackPressed()
    {
		finish();
        super.onBackPressed();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The items are looked up once here and cached, so the update methods can change their
		// visibility without a Menu argument.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		this.gotoMenuItem = menu.findItem(R.id.goto_current_track);
		this.downloadMenuItem = menu.findItem(R.id.download);
		this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		this.deleteMenuItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the item is forced into the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item shows only when the service plays this playlist on a different track. For
		// example, with the service on index 3, a shown index of 5 makes it visible, a shown index
		// of 3 hides it, and a service index of -1 hides it.
		if (gotoMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoMenuItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
			}
			else
				gotoMenuItem.setVisible(false);
		}
		
		// Download shows for a downloadable, uncached item whose status allows a download. Cancel
		// shows while that item is QUEUED or DOWNLOADING, and delete shows whenever the file is
		// cached. Without the cache service or a playlist, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			final String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean notCached = item != null && item.isDownloadable() && !audioCacheService.hasFile(currentFile);
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(notCached && (canDownload(currentFile)));
			}
			
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(notCached && isQueued(currentFile));
			}
			
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(audioCacheService.hasFile(getCurrentFile()));
			}
		}
		else
		{
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case R.id.preferences:
	            // take the user to the settings screen
	        	startActivity(new Intent(this, PodcastPreferences.class));
	            return true;
	        case R.id.stop:
	        	// Stop is sent only when the service holds this playlist, so the screen cannot
	        	// stop audio from another list.
	        	if (isPlaylistPlaying())
			    {
					startService(new Intent("com.mivorio.dev137436.app270578.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			    }
	            return true;
	        case R.id.share:
		        // Share the current episode
				String text = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null)
					{
						String title = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;
						boolean artistDefined = artist != null && artist.length() > 0;
						boolean albumDefined = album != null && album.length() > 0;
						boolean dateDefined = date != null && date.length() > 0;
						if (artistDefined || albumDefined || dateDefined)
						{
							title += " (";
							if (artistDefined)
							{
								title += artist;
								if (albumDefined)
								{
									title += ", ";
									title += album;
								}
								if (dateDefined)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										title += ", ";
										title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (albumDefined)
							{
								title += album;
								if (dateDefined)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										title += ", ";
										title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (dateDefined)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += shareItem.uri;
						text = title;
					}
				}
				else
					text = activityTitle;
		        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		        sendIntent .setType("text/plain");
		        // The text goes into the listening_to format string, and a plain-text ACTION_SEND
		        // lets the user pick the app that receives it.
		        sendIntent .putExtra(android.content.Intent.EXTRA_TEXT , getString(R.string.listening_to,text));
		        startActivity(sendIntent);

		        return true;
	        case R.id.download:
	        	// Uses the bound cache service if there is one. Otherwise it sends a DOWNLOAD
	        	// intent carrying FROM_URI and AUTOPLAY false, so the service starts itself and
	        	// downloads without playing.
	        	if (audioCacheService != null)
	        	{
	        		audioCacheService.download(getCurrentFile(), false, false);
	        	}
	        	else
	        	{
	        		Intent intent =  new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);	
	        		intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentFile());	
	        		intent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);	
	        		startService(intent);
	        	}
		        return true;
	        case R.id.cancel_download:
	        	if (audioCacheService != null)
	        		audioCacheService.cancelDownload(getCurrentFile());
		        return true;
	        case R.id.goto_current_track:
	        	if (playlist != null)
	        	{
        			// Jumps to the track the service's playlist currently points at. -1 means
        			// nothing is current, and a toast says so.
        			int index = playlist.getCurrentIndex();
        			if (index != -1)
	        		{
        				loadTrack(index);
	        		}
	        		else
	        		{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
		        return true;
	        case R.id.rewind:
	        	// Seeks the service to 0 and clears the stored progress of the playlist's current
	        	// item, which can be a different episode from the one shown. The seek bar and time
	        	// on screen reset only when the shown track is the one playing.
	        	if (isPlaylistPlaying())	
			    {
		        		audioService.seekTo(0);
		        		if (audioCacheService != null)
		        		{
		        			if (playlist != null)
		        			{	        				
			        			AudioItem currentItem = playlist.getCurrentItem();
			        			if (currentItem != null)	
			        				audioCacheService.setProgress(currentItem.uri, 0);	
		        			}
		        		}
		        		if (getSeekBar() != null && isCurrentTrackPlaying())
		        		{
		        			seekBar.setProgress(0);	
		        			setCurrentTime("0:00");	
		        		}
			    }
	            return true;
	        case R.id.delete:
	        	// Like download, a delete falls back to a DELETE intent when the cache service is
	        	// not bound.
	        	if (audioCacheService != null)	
        			audioCacheService.deleteCachedFile(getCurrentFile());	
        		else	
        		{	
        			Intent intent =  new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);	
        			intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentFile());	
        			startService(intent);	
        		}
		        return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids 11 to 19 are the entries onCreateContextMenu adds. 11 is download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
        switch (item.getItemId())
        {
	        // Same as the options-menu download, but with autoplay true. When the cache broadcasts
	        // DOWNLOADED, AudioCacheServiceReceiver then starts playback.
	        case 11:
	        	if (audioCacheService != null)
	        		audioCacheService.download(getCurrentFile(), false, true);
	        	else
	        	{
	        		Intent intent =  new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);	
	        		intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentFile());	
	        		intent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", true);	
	        		startService(intent);
	        	}
	        	getActivityTitleForAnalytics();
		        return true;
	        case 12:
	        	if (audioCacheService != null)
	        		audioCacheService.download(getCurrentFile(), false, false);
	        	else
	        	{
	        		Intent intent =  new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);	
	        		intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentFile());	
	        		intent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);	
	        		startService(intent);
	        	}
		        return true;
	        case 13:
	        	if (audioCacheService != null)
	        		audioCacheService.cancelDownload(getCurrentFile());
		        return true;
	        case 14:
	        	{
	        		// Streams whatever the preference says; item 15 below follows the preferred
	        		// playMode instead.
	        		playTrack(PlayMode.STREAM);
		        	getActivityTitleForAnalytics();
	        		return true;
	        	}
	        case 15:
	        	{
	        		playTrack(playMode);
		        	getActivityTitleForAnalytics();
	        		return true;
	        	}
	        case 16:
	        	// Pauses only when the shown track is the one the service is on.
	        	if (isCurrentTrackPlaying())
	        	{
	        		pausePlayback();
	        	}
	            return true;
	        case 17:
	        	if (isPlaylistPlaying())
			    {
					startService(new Intent("com.mivorio.dev137436.app270578.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			    }
	            return true;
	        case 18:
	            {
		        	// Same steps as the options-menu rewind.
		        	if (isPlaylistPlaying())	
				    {
		        		audioService.seekTo(0);
		        		if (audioCacheService != null)
		        		{
		        			if (playlist != null)
		        			{	        				
			        			AudioItem currentItem = playlist.getCurrentItem();
			        			if (currentItem != null)	
			        				audioCacheService.setProgress(currentItem.uri, 0);	
		        			}
		        		}
		        		if (getSeekBar() != null && isCurrentTrackPlaying())
		        		{
		        			seekBar.setProgress(0);	
		        			setCurrentTime("0:00");	
		        		}
				    }
		            return true;
	            }
	        case 19:
	        	if (audioCacheService != null)	
        			audioCacheService.deleteCachedFile(getCurrentFile());	
        		else	
        		{	
        			Intent intent =  new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);	
        			intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", getCurrentFile());	
        			startService(intent);	
        		}	
		        return true;
		        
            default:
                return super.onContextItemSelected(item);
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null)
		{
			// Without a cache service and a playlist, the menu gets only its header.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null)
			{
				final String currentFile = getCurrentFile();
				AudioItem item = playlist.getItem(trackIndex);
				// There are three cases. A downloadable item not yet cached gets the download,
				// cancel and stream entries. Otherwise, with the player bound, it gets play, pause
				// and stop as the state allows. With the player unbound, it gets only play.
				if (item != null && item.isDownloadable() && !audioCacheService.hasFile(currentFile))
				{
					if (downloadEnabled && (canDownload(getCurrentFile())))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFile()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					final String file = getCurrentFile();
					CacheItemState state;
					boolean showStream = true;
					if (audioCacheService != null)
					{
						state = audioCacheService.getStatus(file);	
						// Stream is left out when the cache status shows the file is already
						// streaming, downloading, downloaded, playing or paused.
						if (state == CacheItemState.STREAMING	|| state == CacheItemState.DOWNLOADING	|| state == CacheItemState.DOWNLOADED
						  || state == CacheItemState.PLAYING || state == CacheItemState.PAUSED )	
						{
							showStream = false;	
						}
					}
					if (showStream)	
					{	
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);	
					}
					// audioService is dereferenced only after isCurrentTrackPlaying returns true,
					// and that already means it is non-null.
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// audioService is null in this branch, so isCurrentTrackPlaying is false and
					// play is always added.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when the bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete depends only on the file being cached, whatever the download state.
				if (audioCacheService.hasFile(getCurrentFile()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replaces the stored intent, so later getIntent calls in onStart read the new
			// TRACK_INDEX. The playlist is swapped only when the manager has one, and a missing
			// index leaves the shown track as it is.
			setIntent(intent);
		    Playlist list = Podcast7942_PlaylistManager.getCurrentPlaylist();
			if (list != null)
				playlist = list;
		    int index = intent.getIntExtra("TRACK_INDEX", -1);
		    if (index != -1)
		    	loadTrack(index);
		}
	}


// LIFECYCLE CALLBACKS *******************************************************

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast7942_activity_title);
		
	    if (playButton == null)
	    	playButton = findViewById(R.id.play);
	    if (playButton != null)
	    {
		    playButton.setOnClickListener(playClickListener);
		    // Registering the controls for a context menu makes a long press open the episode
		    // actions built in onCreateContextMenu.
		    registerForContextMenu(playButton);
	    }

	    if (pauseButton == null)
	    	pauseButton = findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
		    pauseButton.setOnClickListener(pauseClickListener);
		    registerForContextMenu(pauseButton);
	    }
	    
	    if (buttonsView == null)
		    buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null)
	    {
		    registerForContextMenu(buttonsView);
	    }
	    if (moduleIndex == -1)
	    	moduleIndex = ColorHelper.getModuleIndex( this, "com.mivorio.dev137436.app270578.Podcast7942");

        if (savedInstanceState != null)
        {
            // Takes the saved index back; the playlist is fetched in onStart, which then loads
            // this trackIndex.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }
		
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
				    // Uses the launch intent's index only when no track was restored.
				    int index = intent.getIntExtra("TRACK_INDEX", -1);
				    playlist = Podcast7942_PlaylistManager.getCurrentPlaylist();
				    loadTrack(index);
				}
			}
		}
		
		// Set up the ad banner
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		ActivityHelper.setupAds(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme tint until onToolbarSwatchReady supplies a swatch color.
        applyColors(Color.WHITE);

    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast7942_activity_title);
	}
	
    @Override
	protected boolean isDetailActivity()
	{
		return true;
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
    protected void onStart()
    {
    	
    	super.onStart();
    	
    	// Get the current playlist
		if (playlist == null)
		{
	    	playlist = Podcast7942_PlaylistManager.getCurrentPlaylist();
	    	playlist = Podcast7942_PlaylistManager.getCurrentPlaylist();
		}
		// A non -1 trackIndex wins over the intent's TRACK_INDEX, so after a restart the last
		// shown episode comes back rather than the one the screen was launched with.
		if (playlist != null)
		{
	    	if (trackIndex != -1)
	    	{
	    		loadTrack(trackIndex);
	    	}
	    	else
	    	{
				Intent intent = getIntent();
				if (intent != null)
				{
				    int index = intent.getIntExtra("TRACK_INDEX", -1);
				    if (index != -1)
				    {
					    loadTrack(index);
				    }
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);
    	
    	// BIND_AUTO_CREATE creates the service if it is not running. The START action and the
    	// PLAYER_TYPE extra travel with the bind intent.
    	if (!audioBound && !audioBindRequested)
    	{
            audioBindRequested = true;
    		Intent intent = new Intent("com.mivorio.dev137436.app270578.audio.action.START", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

    	if (!cacheBound && !cacheBindRequested)
    	{
    		cacheBindRequested = true;
    		bindService( new Intent("com.mivorio.dev137436.app270578.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE );
    	}
    	
        
        // Create our receivers
    	if (audioServiceReceiver == null)
    	{
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270578.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	registerReceiver(audioServiceReceiver, filter);
    	}
    	
    	if (fileDownloaderReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null)
	        	registerReceiver(fileDownloaderReceiver, filter);
		}
    	
    	if (audioCacheReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADING");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null)
	        	registerReceiver(audioCacheReceiver, filter);
		}
    	
        // Usually audioService is still null at this point, so this does nothing;
        // onServiceConnected calls it again once the player is known.
        bindSeekBar();
    }
    
    @Override
	protected void onStop()
    {
        super.onStop();
        
		// Save the cache
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast7942_cache.dat");
		else
		{
			Intent cacheIntent =  new Intent("com.mivorio.dev137436.app270578.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);	
			cacheIntent.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", "Podcast7942_cache.dat");	
			startService(cacheIntent);
		}

		// Unbind from the service
		if (audioBindRequested)
		{
			// Disconnect from the media player service
    		unbindService(audioServiceConnection);
    		audioBound = false;
            audioBindRequested = false;
    		audioService = null;
		}
    	if (cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
    	
    	// Release the receivers
    	if (audioServiceReceiver != null)
    	{
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (fileDownloaderReceiver != null)
    	{
    		unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	if (audioCacheReceiver != null)
    	{
    		unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver = null;
    	}
    	
        // Dropping these view references makes the lazy lookups find the views again after a
        // restart.
        this.statusText = null;
        this.seekBar = null;
    }
    
    @Override
	protected void onResume()
    {
        super.onResume();
    }

    @Override
	protected void onPause()
    {
        super.onPause();
    }
    
    @Override
	protected void onDestroy()
    {
        super.onDestroy();
        // The blinking of the time text does not outlive the screen.
        blinkController.stop();
    }


// PLAYBACK CONTROL BUTTONS **************************************************

    private final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays with the preferred mode. The analytics title is fetched and its value is not used.
		 */
		@Override
		public void onClick(View v)
		{
	    	playTrack(playMode);
	    	getActivityTitleForAnalytics();
		}
    }

    private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
    }
	
    /**
     * Kept as fields so setPlayControls can swap them on the whole buttons area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

	
// PLAYBACK CONTROL METHODS **************************************************
	
	/**
	 * Restore the player's scrollbar progress and the track time
	 */
	private void bindSeekBar()
	{
		// When the service is ready on this exact track, the bar's max and progress come from the
		// service, in the same units as formatTime. Otherwise the position the cache stored for
		// this item is shown. Nothing happens until both the bar and the service exist.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
    		// Is the player playing the current playlist?
    		boolean playerIsPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
    		// Does the player match the current track?
    		boolean playerIsPlayingCurrentTrack = (playerIsPlayingPlaylist && audioService.currentIndex == trackIndex);
            if (audioService.isReady() && playerIsPlayingCurrentTrack)
            {
    			// Restore the track progress on the SeekBar and the duration
    			seekBar.setMax(audioService.getDuration());
    			int position = audioService.getPosition();
    			if (position > 0)
    			{
    				seekBar.setProgress(position);
    				setCurrentTime(TextFormatter.formatTime(position));
    			}
    			else
    			{
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
                int duration = audioService.getDuration();
    			if (duration > 0)
    				setTotalTime(TextFormatter.formatTime(duration));
    			else
    				setTotalTime("0:00");
                if (audioService.isPlaying())
                {
    				// Starts the progressUpdater loop one second out, but only while playing; a
    				// paused track shows a fixed position.
    				seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
            	AudioItem item = null;
            	if (playlist != null)
    				item = playlist.getItem(trackIndex);
            	if (audioCacheService != null && item != null)
            	{
            		int position = audioCacheService.getProgress(item.uri);
        			if (position > 0)
        			{
        				seekBar.setProgress(position);
        				setCurrentTime(TextFormatter.formatTime(position));
        			}
        			else
        			{
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
        			}
            	}
            	else
            		seekBar.setProgress(0);
            }
   	    	
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
				    // A user drag seeks the service only when it is on this track. The time label
				    // and cached progress update either way, so a later play starts from the
				    // dragged point through getSeekPosition.
				    if (fromUser && audioService != null)
                    {
						// Is the player playing the current playlist?
						boolean playerIsPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						// Does the player match the current track?
						boolean playerIsPlayingCurrentTrack = (playerIsPlayingPlaylist && audioService.currentIndex == trackIndex);
				        if (playerIsPlayingCurrentTrack)
                        	audioService.seekTo(progress);
                        setCurrentTime(TextFormatter.formatTime(progress));
                        if (audioCacheService != null)
                        	audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
	            {
	            }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
	            {
	            }
            });

    		// The pause control shows only when the service is playing this very track.
    		setPlayControls(audioService.isPlaying() && playerIsPlayingCurrentTrack);

           
        }
	}
	
	/**
	 * The buttons area switches its click listener too: while playing, a tap anywhere on it
	 * pauses; otherwise it plays.
	 */
	private void setPlayControls(boolean playing)
    {
    	if (playButton == null)
    		playButton = findViewById(R.id.play);
    	if (pauseButton == null)
    		pauseButton = findViewById(R.id.pause);
    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
        	View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
        	buttonsView.setOnClickListener(listener);
        }
    	if (playButton != null)
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	if (pauseButton != null)
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * rejects empty strings, so broadcasts never match that case.
	 */
	private String getCurrentFile()
    {
		if (playlist != null)
        {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
        		return item.uri;
        }
		return "";
    }

	/**
	 * Update the GoTo Current Track item
	 */
	private void updateGotoMenu()
	{
		// Changes visibility and rebuilds the menu only when the value actually differs, so
		// frequent state broadcasts do not rebuild the menu each time.
		if (gotoMenuItem != null)
		{
			boolean isVisible = gotoMenuItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (isVisible != visible)
			{
				gotoMenuItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Update the status text view
	 */
	private void updateStatus(String file)
	{
		// Without the cache service, the status text is left as it is.
		if (audioCacheService != null)
		{
			CacheItemState state = audioCacheService.getStatus(file);
			showStatus(state);
		}
	}
	
	/**
	 * Display this status details
	 * @param state The status to display
	 */
	private void showStatus(CacheItemState state)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			// Stopped and ready states clear the text; every other state shows its label.
			if (state == CacheItemState.STOPPED || state == CacheItemState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}
	
	/**
	 * Returns false when the cache service is not bound. Otherwise a download is allowed unless
	 * the file is queued, downloading, downloaded or playing.
	 */
	private boolean canDownload(String file)
	{
		boolean can = false;
		if (audioCacheService != null)
		{
			CacheItemState state = audioCacheService.getStatus(file);	
			if (state != CacheItemState.QUEUED && state != CacheItemState.DOWNLOADING 
			 && state != CacheItemState.DOWNLOADED && state != CacheItemState.PLAYING) 
			{
				can = true;
			}
		}
		return can;
	}
	
	/**
	 * Queued counts both waiting and active downloads. It is false when the cache service is not
	 * bound.
	 */
	private boolean isQueued(String file)
	{
		boolean queued = false;
		if (audioCacheService != null)
		{
			CacheItemState state = audioCacheService.getStatus(file);	
			if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING ) 
			{
				queued = true;
			}
		}
		return queued;
	}
	
	/**
	 * Update the Download options menu items
	 */
	private void updateDownloadMenus()
	{
		// Only changed items trigger a menu rebuild. Unlike onPrepareOptionsMenu, cancel here
		// follows the DOWNLOADING status alone, not QUEUED.
		boolean invalidateOptions = false;
		if (audioCacheService != null && playlist != null)
		{
			final String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean notCached = item != null && item.isDownloadable() && !audioCacheService.hasFile(currentFile);
			if (downloadMenuItem != null)
			{
				boolean isVisible = downloadMenuItem.isVisible();
				boolean visible = (notCached && (canDownload(currentFile)));
				if (isVisible != visible)
				{
					downloadMenuItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
			
			if (cancelDownloadMenuItem != null)
			{
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				boolean visible = (notCached && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheItemState.DOWNLOADING));
				if (isVisible != visible)
				{
					cancelDownloadMenuItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
			
			if (deleteMenuItem != null)
			{
				boolean isVisible = deleteMenuItem.isVisible();
				boolean visible = audioCacheService.hasFile(getCurrentFile());
				if (isVisible != visible)
				{
					deleteMenuItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
		}
		else
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				invalidateOptions = true;
			}
			
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				invalidateOptions = true;
			}
			
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		
		if (invalidateOptions)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Load the given track
	 * @param index The track index
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			// If the playlist has no item at this index, nothing changes, trackIndex included.
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
	
				final String title = item.title;
				final String description = item.description;
	
				String dateString = "";
				if (item.date != null && item.date.length() > 0)
				{
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
					{
						// A parsed date is shown relative to now in abbreviated form, to the
						// minute. A date DateParser cannot read is shown as its raw text.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						dateString = item.date;
				}
		
				
				TextView tv = findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(title);
				}
				tv = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Shown 1-based: index 0 in a 12-item list gives the x_of_y string with 1 and
					// 12.
					String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (tv != null)
					{
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else if (tv != null)
					tv.setVisibility(View.GONE);
				tv = findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else if (tv != null)
					tv.setVisibility(View.GONE);
				tv = findViewById(R.id.description_text);
				if (tv != null)
				{
					if (description != null)
						tv.setText(description);
					else
						tv.setText(getString(R.string.no_description));
				}

				// Artist
				TextView heading = findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				tv = findViewById(R.id.artist_text);
				String artist = item.artist;
				if (artist != null && artist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				// Status and stored progress come from the cache for the new item before the
				// player state below may override them.
				updateStatus(item.uri);
				restoreProgress(item.uri);
	
				// Duration is given in seconds, while the seek bar uses milliseconds. For example,
				// 1800 seconds sets a max of 1,800,000.
				if (item.durationSeconds > 0)
				{
		    		setTotalTime(TextFormatter.formatDuration(item.durationSeconds));
		    		
		    		if (getSeekBar() != null)
		    			seekBar.setMax(item.durationSeconds * 1000);
				}
				
				updateGotoMenu();	
				updateDownloadMenus();
				
				// These branches mirror the STATE_CHANGED handling in AudioServiceReceiver, but
				// they use the service's state as is, whatever track it holds.
				if (audioService != null)
				{
					setPlayControls(audioService.isPlaying());					
					PlaybackState playerState = audioService.getState();	
					if (playerState == PlaybackState.Playing)	
					{	
						bindSeekBar();	
						startBlink();	
						showStatus(resolveStatus(getCurrentFile(), CacheItemState.PLAYING));	
					}	
					else if (playerState == PlaybackState.Paused)	
					{	
						stopBlink();	
						showStatus(CacheItemState.PAUSED);	
					}	
					else if (playerState == PlaybackState.Stopped)	
					{	
						resetProgress();	
						startBlink();	
						showStatus(resolveStatus(getCurrentFile(), CacheItemState.STOPPED));	
					}	
					else if (playerState == PlaybackState.Preparing)	
					{	
						startBlink();	
						if (playlist != null)	
						{	
							AudioItem audioItem = playlist.getItem(trackIndex);	
							if (audioItem != null && audioItem.isDownloadable())	
							{	
								// "Buffering" appears only for a downloadable item that is not
								// cached; a cached file needs no network.
								if (audioCacheService == null || !audioCacheService.hasFile(audioItem.uri))
									showStatusText(getString(R.string.buffering));	
							}	
						}	
					}
				}
	
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ColorHelper.getTitle(this, moduleIndex)).append(")");
			}
		}
	}
	
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}
	
	private boolean isCurrentFile(String file)
	{
		// Empty or null names never match, even when getCurrentFile also returns an empty string.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private void playTrack(PlayMode playMode)
    {
		// See if there is a track from a playlist to play
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		if (audioService != null)
		{
	    	// The service must hold this playlist before the PLAY intent, because TRACK_INDEX is
	    	// resolved against the service's list.
	    	audioService.setPlaylist(playlist);
	    	audioService.playerType = 2;
    		audioService.setUseCache(true);
		}

		// Play the selected track
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			if (item.isLocalFile() || item.isInvalid())
			{
				Intent intent =  new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);	
				intent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);	
				// Playback resumes from where the seek bar sits, and the cache stores that
				// position so it survives leaving the screen.
				int seekTo = getSeekPosition();	
				intent.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekTo);
				if (audioCacheService != null)
					audioCacheService.setProgress(item.uri, seekTo);
				showStatus(CacheItemState.PLAYING);	
				startAndBind(intent);	
				return;
			}
			if (item.isRemoteDisabled())
				return;

			if (item.isDownloadable())
			{
				if (audioCacheService != null)
				{
					if (audioCacheService.hasFile(item.uri))
					{
						Intent intent =  new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);	
						intent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);	
						intent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);	
						int seekTo = getSeekPosition();	
						intent.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						// If the service is already streaming this same file, the status says
						// streaming even though a cached copy exists.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
						{
							showStatus(CacheItemState.STREAMING);
						}
						else
							showStatus(CacheItemState.PLAYING);	
						startAndBind(intent);
						return;
					}
					else
					{
						if (playMode == PlayMode.STREAM)
						{
							Intent intent =  new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);	
							intent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);	
							intent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);	
							int seekTo = getSeekPosition();	
							intent.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// If the service is already playing this file from the cache, the
							// status says playing rather than streaming.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
							{
								showStatus(CacheItemState.PLAYING);
							}
							else
								showStatus(CacheItemState.STREAMING);	
							startAndBind(intent);
							return;
						}
						else
						{
							if (canDownload(item.uri) )
							{
								final String fileUri = item.uri;
								if ( fileUri != null && fileUri.length() > 0 )
								{
									if (CachePreferences.isEnabled()) // check external storage is available
						        	{
										// The current bar position is stored before the download.
										// The download itself is started with autoplay, so the
										// receiver plays it when it completes.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (audioCacheService.download( fileUri, false, true ) == false)
						        		{
						        			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						        		}
						        	}
						        	else
						        	{
						        		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						        	}
								}
							}
						
						}
					}
				}
				else
				{
	        		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
    }
	
	private void pausePlayback()
	{
		// Nothing happens unless the service is on this exact track. The cache is marked PAUSED
		// before the PAUSE intent is sent.
		if (audioService != null && playlist != null)
        {
			// Is the player playing the current playlist?
			boolean playerIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Does the player match the current track?
			boolean playerIsPlayingCurrentTrack = (playerIsPlayingPlaylist && audioService.currentIndex == trackIndex);
	    	if (playerIsPlayingCurrentTrack)
	    	{
	    		// Save the state
	 			if (audioCacheService != null)
	 			{
		        	audioCacheService.setStatus(getCurrentFile(), CacheItemState.PAUSED);
	 			}
	    		startService(new Intent("com.mivorio.dev137436.app270578.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	    	}
        }
	}

	/**
	 * Start the audio service with the given intent and bind to it if not bound yet
	 * @param intent The intent for the audio service
	 */
	private void startAndBind(Intent intent)
	{
		// startService keeps the player running after this screen unbinds. If the player is
		// already bound, only the seek bar is refreshed; otherwise the bind callback does that.
		startService(intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			bindSeekBar();
	}
	
    /**
     * Show a status message in the current location, usually for one time status messages
     * @param message The message to show
     */
    private void showStatusText(String message)
    {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

	private void setCurrentTime(String time)
    {
    	if (currentTimeView == null)
    		currentTimeView = findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(time);
    }

	private void setTotalTime(String time)
    {
    	if (totalTimeView == null)
    		totalTimeView = findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(time);
    }

	private void startBlink()
    {
		// The blink starts only if currentTimeView has already been looked up by setCurrentTime,
		// and the view is made visible at the start.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }
    
    private void stopBlink()
    {
		if (blinkController != null)
			blinkController.stop();
		// Stopped on the shown phase, so the time never stays hidden while it is steady.
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
    }
    
    private void resetProgress()
    {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
    }

    /**
     * Returns the bar's progress in the seek bar's units, or 0 when the bar cannot be found.
     */
    private int getSeekPosition()
    {
    	if (getSeekBar() != null)
		{
        	return seekBar.getProgress();
		}
        return 0;
    }

    private void restoreProgress(String file)
    {
    	// Without the cache service, the bar and time stay as they are.
    	if (audioCacheService != null)
    	{
    		int position = audioCacheService.getProgress(file);
			// Only positive positions are restored. Otherwise the bar starts at 0:00, not where the
			// last track left it.
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TextFormatter.formatTime(position));
			}
			else
				resetProgress();
    	}
    }
    
    // Toggles the visibility of the current time view
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
		@Override
		public void run()
		{
        	// Each run flips the time between visible and invisible; how often it runs is up to
        	// BlinkController.
        	if (currentTimeView != null)
        	{
	        	if (blinkVisible)
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	else
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	blinkVisible = !blinkVisible;
        	}
		}
    });

	private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
			// See if we are playing
        	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
        	{
        		// Is the player playing the current playlist?
        		boolean playerIsPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        		// Does the player match the current track?
        		boolean playerIsPlayingCurrentTrack = (playerIsPlayingPlaylist && audioService.currentIndex == trackIndex);
        		if (playerIsPlayingCurrentTrack)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TextFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
        		if (audioService.isPlaying())
        		{
        			seekBar.postDelayed(progressUpdater, 1000);
        		}
        	}
		}
    };
    
// SERVICE RECEIVERS *********************************************************

    /**
     * The receiver from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Constructor
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// NOW_PLAYING_TEXT_CHANGED is in the filter but falls through all branches without any
        	// effect.
        	String action = intent.getAction();
        	if ("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED".equals(action))
        	{
        		// Get the state, player type, and the current item from the intent
        		String stateString = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATE");
        		int playerType = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app270578.extra.CURRENT_ITEM");
        		// See if the player is a podcast player
				if (playerType == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
	        		// The STATE extra must be a PlaybackState constant name; Enum.valueOf throws
	        		// on any other string or on null.
	        		PlaybackState state = PlaybackState.valueOf(stateString);
	        		setPlayControls(state == PlaybackState.Playing);
	        		if (state == PlaybackState.Playing)
					{
	        			bindSeekBar();
	    				startBlink();
						showStatus(resolveStatus(getCurrentFile(), CacheItemState.PLAYING));
					}
	        		else if (state == PlaybackState.Paused)
					{
	    				stopBlink();
						showStatus(CacheItemState.PAUSED);
					}
	        		else if (state == PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();
						showStatus(resolveStatus(getCurrentFile(), CacheItemState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						startBlink();
					    if (playlist != null)
					    {
							AudioItem item = playlist.getItem(trackIndex);
					    	if (item != null && item.isDownloadable())
						    {
								if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
									showStatusText(getString(R.string.buffering));
							}
	 	        		}
					}
	        		
	        		if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
	    				updateGotoMenu();	
					}
				}
				else
				{
					resetProgress();
					setPlayControls(false);
					startBlink();
				}
        	}
        	else if ("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED".equals(action))
	        {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILE");
				// Positions for other files are ignored. For the shown file, the position is also
				// stored in the cache, so reopening the episode resumes there.
				if (isCurrentFile(file))
				{
					// Update the seekbar and save the progress
					int position = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TextFormatter.formatTime(position));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, position);
					}
				}
        	}	
        	else if (!"com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))	
            {
            	if ("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED".equals(action))	
	            {
					int index = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", -1);
	            	// A new index from the service reloads the screen on that track; the same
	            	// index needs no reload.
	            	if (index != trackIndex)
					{
	            		loadTrack(index);
					}
	            }
	            else if ("com.mivorio.dev137436.app270578.broadcast.ERROR".equals(action))	
	            {
	            	// Errors are shown only while the player is bound.
	            	if (audioService == null)
						return;
					showStatus(CacheItemState.ERROR);
	            }
	        }
        }
    }

    /**
     * The receiver from the file downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Constructor
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
	        String action = intent.getAction();
	        if ( "com.mivorio.dev137436.app270578.FileDownloader.broadcast.PROGRESS".equals(action) )
	        {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
	        	// Only progress for the shown episode updates the status and bar; other files are
	        	// ignored.
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
	        		// Display the status
					long progressBytes = intent.getLongExtra( "com.mivorio.dev137436.app270578.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra( "com.mivorio.dev137436.app270578.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0)
					{
						showStatusText(TextFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Update the download progress bar
						int progress = TextFormatter.toProgressUnits(progressBytes);
						int max = TextFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// A total of 0 or less means the size is unknown, so only the downloaded
						// amount is shown.
						showStatusText(TextFormatter.formatDownloadProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
	        		updateDownloadMenus();
	        	}
	        }
        	else if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED".equals(action))
            {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
					showStatus(CacheItemState.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenus();
	        	}
            }
			else if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR".equals(action))
            {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        		{
        			String error = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
        			// The service's own error message is shown when it sends one; otherwise the
        			// generic error label is used.
        			if (error != null && error.length() > 0)
        				showStatusText(context.getString(R.string.error_message, error));
        			else
        				showStatus(CacheItemState.ERROR);
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenus();
        		}
            }
        }
    }

    /**
     * The receiver from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Constructor
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();	
        	if("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED".equals(action))	
            {
            	String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");	
            	// Only a load of this activity's own cache file refreshes the menus.
            	if (filename != null && filename.equals("Podcast7942_cache.dat"))	
        		{
	    			updateDownloadMenus();	
        		}
            }
        	else if("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
        			updateDownloadMenus();  	                
	        	}
            }
        	else if("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	        {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
	 				updateDownloadMenus();  	                
	 				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
	             	if (autoPlay)
					{
						Intent playIntent =  new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, getApplicationContext(), AudioService.class);	
						showStatus(CacheItemState.PLAYING);	
		            	if (fromUri != null && audioCacheService != null && playlist != null)	
	            		{
			    			// -1 stands for "no position" when the player is not bound. The status
			    			// is then stored without a position, leaving any saved progress alone.
			    			int position = -1;	
			    			if (audioService != null)	
	                		{
			    				position = audioService.getPosition();	
	                		}
			    			if (position != -1)	
			    				audioCacheService.setProgressStatus(fromUri, position, CacheItemState.PLAYING);	
			    			else	
			    				audioCacheService.setStatus(fromUri, CacheItemState.PLAYING);	
	            		}
						// The PLAY intent carries the track index and player type but no SEEK_TO,
						// so where playback starts is up to the service.
						playIntent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);	
						startAndBind(playIntent);
					}
					else
					{
						showStatus(CacheItemState.DOWNLOADED);	
		            	if (fromUri != null && audioCacheService != null && playlist != null)	
	            		{
			            	int position = -1;	
			            	if (audioService != null)	
	                		{
			            		position = audioService.getPosition();	
	                		}
			            	if (position != -1)	
			    				audioCacheService.setProgressStatus(fromUri, position, CacheItemState.DOWNLOADED);	
			    			else	
			    				audioCacheService.setStatus(fromUri, CacheItemState.DOWNLOADED);	
	            		}
					}
	        	}
	        }
        	else if("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED".equals(action))
            {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
        			showStatusText(context.getString(R.string.status_deleted));
	    			if (handler != null)
	    			{
	    				// Shows "deleted" for 4500 ms, then puts back the status the player or
	    				// cache reports and refreshes the menus.
	    				final Runnable showNormalStatus = new Runnable()
    					{
	    					@Override
							public void run()
	    					{
	    						if (audioService != null)
	    						{
	    							if (audioService.isPlaying())
	    								showStatus(CacheItemState.PLAYING);
	    							else if (audioService.isPaused())
	    								showStatus(CacheItemState.PAUSED);
	    							else if (audioCacheService != null)
	    								showStatus(audioCacheService.getStatus(getCurrentFile()));
	    						}
	    						else
	    						{
	    							if (audioCacheService != null)
	    								showStatus(audioCacheService.getStatus(getCurrentFile()));
	    						}
	    						updateDownloadMenus();
	    					}
    					};
	    				handler.postDelayed(showNormalStatus, 4500);
	    			}
	    			Toast.makeText(Podcast7942_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
            }
        	else if("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED".equals(action))	
            {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");	
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))	
	        	{
					showStatus(CacheItemState.CANCELLED);	
					updateDownloadMenus();	
	        	}
            }
        	else if("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR".equals(action))
            {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))	
        		{
        			String error = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
        			if (error != null && error.length() > 0)
        				showStatusText(context.getString(R.string.error_message, error));
        			else
        				showStatus(CacheItemState.ERROR);
 					updateDownloadMenus();  	                
        		}
            }
        	else if("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
        		String fromFile = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILE");
        		if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile()))
	        	{
            		String statusName = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATUS");
				    if (statusName != null)
				    {
				    	// The STATUS extra must be a CacheItemState constant name; Enum.valueOf
				    	// throws on any other string.
				    	CacheItemState state = CacheItemState.valueOf(statusName);
						showStatus(state);
		 				updateDownloadMenus();  	                
				    }
	        	}
            }
        }
    }


    // Connect to the audio cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
	    @Override
		public void onServiceConnected(ComponentName name, IBinder service)
	    {
	    	// audioCacheService may still be null after this if the binder's reference has been
	    	// cleared; cacheBound is set either way.
	    	ServiceBinder binder = (ServiceBinder) service;
	        //get service
	    	audioCacheService = (AudioCacheService) binder.serviceReference.get();
    		cacheBound = true;
    		
	        if (audioCacheService != null)
	        {
	        	// Use this activity's cache file
	        	audioCacheService.setCacheFile("Podcast7942_cache.dat");
	        	
	        	if (playlist != null)
	        	{
	        	    AudioItem item = playlist.getItem(trackIndex);
	    		    if (item != null)
	    		    {
	    		    	updateStatus(item.uri);
	     			    if (audioService != null)
	     			    {
	     			    	// Stored progress is restored only when the player is not on this
	     			    	// track; otherwise bindSeekBar's live position would be overwritten.
	     			    	boolean playerIsPlayingCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	     			    	if (!playerIsPlayingCurrentTrack)
	     			    		restoreProgress(item.uri);
	     			    }
	     			    else
							restoreProgress(item.uri);
	    		    }
	    		    
	    			updateDownloadMenus();
	        	}
	        }
	    }

	    @Override
		public void onServiceDisconnected(ComponentName name)
	    {
	        // Clears the reference so the cache-dependent menus and checks treat the cache as
	        // unavailable.
	        cacheBound = false;
	        audioCacheService = null;
	    }
	};
}
