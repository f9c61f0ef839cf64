/*
 * Shows a podcast playlist in a RecyclerView and drives playback, caching, sharing, sound
 * assignment and track-info dialogs through separate services. onStart binds AudioService and
 * AudioCacheService and registers four broadcast receivers; onStop unbinds and unregisters them,
 * so the service fields and receivers are meant for use between those two calls. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Podcast7942_PlaylistManager, which returns its result through a static current playlist plus a
 * broadcast. applyPlaylist and updateListView then reconcile that playlist with whatever the audio
 * service is playing. A background CacheStatusTask walks the tracks to sync their cache states,
 * and context-menu group ids route each row action to the matching service call.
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

public class Podcast7942 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ActionListener { 
    /**
     * Static, so every instance of this screen reads the same value; when false,
     * onCreateItemContextMenu leaves out the download and download-and-play entries for tracks
     * that are not yet cached.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Static checker shared by all instances; isParentReachable asks it whether a parent screen
     * can be reached, passing the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        
    /**
     * -1 until onCreate resolves the theme through ColorHelper.
     */
    int moduleIndex = -1;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode. It holds the playlist row that is waiting for a sound
     * assignment while a write-settings dialog, the system settings screen or a runtime permission
     * request is open. Both fields go back to -1 once the request completes or is refused, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingItemIndex = -1;
    

    // Views
    protected RecyclerView recyclerView;
    /**
     * Null after onStop. progressUpdater and the POSITION_CHANGED handler skip their updates while
     * it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blink runnable also checks it for null before
     * toggling its visibility.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop reset it to null, so the next status
     * update finds the view again in the current layout.
     */
    private TextView trackTitleView;
  
    // Broadcast receivers
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop. The null check in onStart keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used to restore the scroll position from the "listIndex" preference in updateListView and to
     * capture the first fully visible row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;
    
    // Audio service
    private AudioService audioService; 
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or onStop. playTrack reads it
     * to decide whether it still has to bind.
     */
    private boolean serviceBound;
    /**
     * Stays true from the moment bindService is called until onStop. onStop calls unbindService
     * only when this flag is set, which pairs every bind with exactly one unbind.
     */
    private boolean serviceBindRequested;
    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM applies until the first onStart
     * runs.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    
    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * cacheBound and cacheBindRequested mirror serviceBound and serviceBindRequested for the cache
     * service connection, and onStop clears both of them.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Holds the most recently started status pass. Each startCacheStatusTask call replaces the
     * reference, and onStop cancels whichever pass it currently points to.
     */
    private CacheStatusTask cacheStatusTask;
    private CacheHelper cacheHelper;
    /**
     * Gates for context-menu groups 1 to 3 (ringtone, notification, alarm). While a gate is false,
     * selecting that group is still reported as handled but nothing is started.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    
    // Sharing
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item. The companion shareEnabled
     * flag gates the per-row share entry (group 4) in the context menu.
     */
    private boolean shareOptionEnabled = false;
        
    // Refresh button for loading new playlist
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is carried across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
        
    // Playlist
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It selects
     * load-from-manager over building in place, and it enables saving the playlist in onStop and
     * reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. Whenever it is true, the first of onServiceConnected or
     * updateListView that has both a playlist and a service starts track 0 and clears the flag.
     */
    private boolean startPlaybackPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the following onPause, which
     * resets it.
     */
    private boolean retainingConfig;
    
    // Blinking of the current time
    private boolean blinkVisible = false;
    
    // Track info
    int trackInfoScrollY;
    /**
     * Text fields for the track-info dialog (id 2). setTrackInfo fills them and onPrepareDialog
     * reads them; each one is written to and read from the instance-state bundle, so the dialog
     * can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo displays the dialog until the dialog is confirmed or
     * cancelled. When it is restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills its sections, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track whose details are being looked up. Context group 6 sets it before opening the
     * progress dialog; it is cleared when results arrive or the lookup is cancelled, and it is
     * saved under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup currently running for the info dialog. It is cancelled on progress-dialog cancel
     * and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the network lookup.
     * Being volatile, a write made on any thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    
    // Progress display
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE. It does nothing while the view
     * has not been looked up yet.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view takes the state held in blinkVisible, and only then is the flag
                // flipped. Starting from false, the first run hides the label, the second shows
                // it, and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);                    
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);                   
                }
                blinkVisible = !blinkVisible;
            }
        }
    }); 
    /**
     * Copies the service's playback position into the seek bar and the time label. It then
     * reschedules itself one second later for as long as the service reports playing, so it stops
     * on its own once playback ends or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar as-is, but the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TextFormatter.formatTime(position));                            
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");                                                
                    }
                    
                    // Rescheduling goes through seekBar.postDelayed, so the next tick runs on the
                    // UI thread and only while this check holds on the previous tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);                    
                    }
                }
            }
        }
    };
    
    // Miscellaneous
    private String statusText;
    /**
     * Created once by setRepeatMode and reused, so rapid repeat-mode changes replace the visible
     * text rather than queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Filled in onCreate from the default display's rotation; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Updated by onToolbarSwatchReady, which ignores a background colour of -1.
     */
    private int toolbarColor;
    private int textColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Parent screens are listed in a string-array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
        
    @Override
    protected boolean isDetailActivity() {        
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lower-cases the type name and appends a suffix: "Podcast" becomes "podcast", which gives
     * "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
         
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Bind to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connect, the playlist is reconciled with the service's playlist. An empty service is
        // handed this playlist. A service already playing the same playlist becomes the source of
        // truth, so the screen adopts its instance. A service playing a different playlist is left
        // alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the ServiceBinder's reference. The null check below covers
            // a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-length service playlist counts as idle, so this screen's playlist
                // is installed with player type 2 and cache use turned on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                    
                }

                // Runs a status pass once the service is known, so rows marked PLAYING or
                // STREAMING are brought into line with the service's actual current track.
                startCacheStatusTask();

                // Plays track 0 once if a start was requested before the connection existed, then
                // clears the request.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }           
            // Rebuilds the options menu so that onPrepareOptionsMenu re-evaluates
            // goto_current_track now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // Bind to the AudioCache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Mirrors the audio connection for the cache service. It selects this screen's cache
            // file, turns on cache use when the service is playing this playlist, hands the cache
            // to the adapter and starts a status pass.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The file name matches the one the LOADED broadcast handler checks, so only this
            // screen's cache triggers a refresh there.
            audioCacheService.setCacheFile("Podcast7942_cache.dat");
             
            if (audioService != null) {
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)) {
                        audioService.setUseCache(true);
                    }
                }
            }
            
            // The adapter queries this service for per-row cache states. onServiceDisconnected and
            // onStop hand it null again.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheHelper(audioCacheService);
            }
 
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the adapter's cache helper so the rows stop querying a service that is no
            // longer connected.
            cacheBound = false;
            cacheHelper = null;
            
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheHelper(null);
            }            
        }
    };

    // Updates the cache states of the playlist's tracks
    private class CacheStatusTask extends AsyncTask<Void, Object, Object> {

        /**
         * Runs off the main thread and reconciles each track's cache entry with reality.
         * Downloaded entries whose file is gone are marked incomplete, queued items are downloaded
         * when allowed, and PLAYING, STREAMING or PAUSED marks are set from the audio service. The
         * result tells onPostExecute whether anything changed.
         */
        @Override
        protected Object doInBackground(Void... v) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Both cache preferences are read once per pass, so a change made mid-pass applies
                // to the next pass only.
                boolean cacheReadable = CachePreferences.isCacheReadable();
                boolean cacheWritable = CachePreferences.isEnabled();
                if (audioService != null) {
                    // When the service plays another playlist, currentTrack is the empty item, so
                    // no row in this playlist is treated as current.
                    boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());             
                    AudioItem currentTrack = null;
                    if (playlistMatch) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    
                    int count = playlist.size();
                    int trackIndex = 0;
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the pass between tracks rather than after the whole list.
                    while (trackIndex < count && !isCancelled()) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {                            
                            String fileUri = item.uri;
                            boolean currentItem = item.isSameAs(currentTrack);
                            boolean clear = false;
                            if (audioCacheService.contains(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                // A downloaded mark is kept only when the cache is readable and
                                // the file exists at the service's path; otherwise
                                // setComplete(false) clears it.
                                if (cacheItem.downloaded) {
                                    // The file may be missing
                                    if (!cacheReadable || !isCachedFile(fileUri)) {
                                        audioCacheService.setComplete(fileUri, false);
                                        changed = true;
                                    }
                                }
                                
                                // The state read here is the one fetched before setComplete, so an
                                // entry that was just marked incomplete is still judged by its
                                // earlier state in the same pass.
                                CacheItem.CacheItemState trackCacheState = cacheItem.state;
                                // Queued items are downloaded only when the cache is writable. Local
                                // files and live streams are never downloaded.
                                if (cacheWritable && trackCacheState == CacheItem.CacheItemState.QUEUED) {
                                    // Download a queued item
                                    if (!item.isDownloadable() || item.trackType.isLiveStream()) {
                                        // Skip this
                                    } else {
                                        // The last argument is false, matching the plain download
                                        // entry (group 12); download-and-play (group 11) passes
                                        // true.
                                        audioCacheService.download(item.uri, false, false);                                             
                                    }
                                } else if (trackCacheState == CacheItem.CacheItemState.PLAYING 
                                                                        || trackCacheState == CacheItem.CacheItemState.STREAMING) {                                                
                                    // Clears stale playback marks. Example: the service moved from
                                    // track 2 to track 3, so track 2 still reads PLAYING and is
                                    // set to STOPPED here, and track 3 gets its mark in the step
                                    // below.
                                    if (!playlistMatch) {
                                        clear = true;
                                    } else if (!currentItem) {
                                        clear = true;
                                    }
                                    if (clear) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }                            
                                                        
                            // Only the service's current track gets a live mark: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the mark unchanged.
                            if (playlistMatch && currentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileUri, 
                                                CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(fileUri, 
                                                CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    } 
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileUri, 
                                            CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                } else {
                    // Without an audio service, only the missing-file check runs; playback marks
                    // are not touched.
                    int count = playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < count && !isCancelled()) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (audioCacheService.contains(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                if (cacheItem.downloaded) {
                                    // The file may be missing
                                    if (!cacheReadable || !isCachedFile(fileUri)) {
                                        audioCacheService.setComplete(fileUri, false);
                                        changed = true;
                                    }
                                }                                
                            }
                        }
                        trackIndex++;
                    }
                }
            }
            // Boxed so it can pass through the Object result type; onPostExecute unboxes it.
            return new Boolean(changed);
        }
        
        /**
         * An empty override: a cancelled pass ends without refreshing the list.
         */
        @Override
        protected void onCancelled() {
            
        }

        @Override
        protected void onPostExecute(Object result) {            
            // Even when the work finished, a pass cancelled before delivery skips the refresh.
            // Otherwise the whole list is redrawn once if any entry changed.
            if (!isCancelled()) {
                boolean changed = (Boolean)result;
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Starts a fresh pass on every call; a pass that is already running is neither cancelled nor
     * waited for.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out missing parts and the parentheses when
     * all three are absent, and wraps the result in the listening_to string. Example: title
     * "Intro", artist "Host", no album, date set gives "Intro (Host, <abbreviated date>) <uri>".
     * Without a title, the uri alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            // To display:
            // title (artist, album, date) uri
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", ";
                            description += album;
                        }
                        if (hasYear) {
                            description += ", ";
                            // The stored date text is parsed by DateParser and shown as an
                            // abbreviated, locale-formatted date with no time.
                            description += DateUtils.formatDateTime(Podcast7942.this, (DateParser.parse(year)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", ";
                            description += DateUtils.formatDateTime(Podcast7942.this, (DateParser.parse(year)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        description += DateUtils.formatDateTime(Podcast7942.this, (DateParser.parse(year)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                // In this branch the title is non-empty, so a space always separates the text from
                // the uri.
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * A track counts as cached only if the cache service is bound, the uri is non-empty and a file
     * exists at the path the service maps the uri to.
     */
    private boolean isCachedFile(String fileUri) {
        boolean cached = false;
        if (audioCacheService != null && fileUri != null && fileUri.length() > 0) {
            File file = new File(audioCacheService.getFilePath(fileUri));
            cached = file.exists();
        }
        return cached;
    }

    /**
     * A null string is never new; any other string is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same as this one. Prev, next and the service broadcast handler all rely on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * First step of the sound-assignment flow on devices that restrict system settings. It stores
     * the pending request, then asks the user. OK opens the system screen with request code 50,
     * and onActivityResult continues to the storage step. Cancel, dismissal or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Ask user for permission to change settings (Android 6+)
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the settings screen directly at this app's
                            // own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app270578"));
                            startActivityForResult(intent, 50);                            
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void ensureStoragePermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Second step: the pending request is recorded first, because both the rationale dialog
        // and onRequestPermissionsResult read it back. When storage permission is already granted,
        // the sound is assigned at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to show a rationale for this request; if so, display it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show dialog and get permission in the positive button callback
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // OK passes pendingRequestCode as the request code, so
                            // onRequestPermissionsResult maps it back to ringtone, notification or
                            // alarm.
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast7942.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;                        
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is set
            switch (pendingRequestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used
                // in onRequestPermissionsResult and by the context-menu groups.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;                
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Completes a runtime request for the sound codes 1 to 3. Only the first result is checked
     * because only one permission is requested. The pending fields are cleared for every code,
     * including codes handed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    /**
     * One listener serves both buttons and tells them apart by the button id. Dismissing the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; setAsSound passes only those three.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;       
    }
    
    /**
     * Checks external storage, the playlist, the item, that it is not a live stream and, for
     * ringtones, a phone. Each failed check shows its own long toast. Passing all checks hands the
     * job to SetRingtoneService, which reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int itemIndex, int type) {
        
        String note;
        
        // "mounted" is the value Environment reports for readable and writable external storage.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        boolean hasPhone = true;
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            // Only allow setting a ringtone on a device with a phone
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            // A missing TelephonyManager is treated as having a phone; only a
                            // reported PHONE_TYPE_NONE blocks the ringtone.
                            hasPhone = !(telephonyManager != null
                                    && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if (hasPhone) {
                            // The item, the playlist folder and the sound type travel as extras,
                            // so the service works on its own copy of the request.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            note = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, note, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        note = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, note, Toast.LENGTH_LONG).show();
                    }
                } else {
                    note = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, note, Toast.LENGTH_LONG).show();
                }
            } else {
                note = getString(R.string.error_no_playlist);
                Toast.makeText(this, note, Toast.LENGTH_LONG).show();
            }
        } else {
            note = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, note, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The text is kept in statusText so it survives recreation through the "StatusText" key, even
     * when the view is not found.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks the label up lazily, then sets it; nothing happens when the layout has no time_current
     * view.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }
        
    /**
     * Installs a newly loaded or expanded playlist on the service without losing its place. The
     * service's current track is carried over into the new list, the service's playback state is
     * copied onto it, and the service then switches to it. A service playing an unrelated playlist
     * is left untouched.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.isDebugEnabled();
                // The index search runs only when the service's playlist no longer matches the one
                // previously shown. When it does match, the new list keeps the index it already
                // has.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the currently playing track in the new playlist
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    // The old index is trusted only when the item at that index is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first by item and then by uri. Example: the old index is -1 and
                    // indexOf finds the item at 5, so the new list's current index becomes 5.
                    if (playingIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            // Try looking based on a match of the item and if that fails, URI   
                            playingIndex = newPlaylist.indexOf(playingTrack);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // When neither search finds the track, the index stays -1 and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copying the service state lets the context menu and the rows show Playing,
                // Paused and so on without querying the service.
                newPlaylist.state = audioService.getState();
            }
            
            // Replace the playing playlist with the new one
            audioService.setPlaylist(newPlaylist);
            // Player type 2 is the value used at every point in this class where the service is
            // given a playlist.
            audioService.playerType = 2;

        }
    }
    
    /**
     * Marks the track current, hands the playlist to the service and sends a play intent carrying
     * the track index. If the cache has a saved position for the track, a seek position is added.
     * Without an adapter item or a bound service only the index changes, and nothing is started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackIndex);

            // If there's a cache entry, get the seek position from it
            if (audioCacheService != null) {
                // A result of 0 or more is sent as SEEK_TO, so playback resumes where the cache
                // recorded it; negative values start from the beginning.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_TO", seekPosition);                
                }
            }
            startService(intent);
            // Forces the next setStatusText to find the title view again.
            trackTitleView = null;
            // serviceBindRequested is set before binding so bindAudioService does not start a second
            // bind while this one is outstanding.
            if (!serviceBound) {
                // Also binds with the play intent when not yet bound, so the service is created
                // and connected to this screen.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { 
  
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed(); 
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file, passing the given maximum age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second of these
     * triggers reloadPlaylist. onCreate passes 0 while track info is shown or being fetched and a
     * day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.LOAD", null,
                this, Podcast7942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", "Podcast7942_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A blank
     * playlist with this screen's id and modes is seeded as the manager's current playlist first.
     * The manager is told to save after expanding, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast7942_PlaylistManager.class);
        Playlist.Builder blankPlaylist = new Playlist.Builder(this);
        // Same id and settings as the playlist built directly in onCreate.
        blankPlaylist.id = "Podcast7942/podcast_playlist_270578_137436_7942";
        blankPlaylist.expandMode = Playlist.ExpandMode.MANUAL;
        blankPlaylist.shuffleMode = getShuffleMode();
        blankPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        blankPlaylist.detailActivityClassName = "com.mivorio.dev137436.app270578.Podcast7942_Episode";

        Podcast7942_PlaylistManager.setCurrentPlaylist(blankPlaylist.build());
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7942_track_files);
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7942_track_titles);
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7942_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7942_track_types);
    

        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", "Podcast7942_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * When the menu item does not exist yet, the request is remembered in startProgressWhenReady.
     * onCreateOptionsMenu starts the animation once the item is created. The flag also survives
     * rotation as StartProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            
            // The progress layout replaces the refresh icon while it is set; stopRefreshAnimation
            // sets the action view back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * The pending flag is cleared even when there is no menu item, so a later onCreateOptionsMenu
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
        
    /**
     * The playlist goes to the manager through its static current-playlist slot rather than the
     * intent, so it must be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.action.SAVE", null, this, Podcast7942_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", "Podcast7942_playlist.json");
        Podcast7942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }
    
    /**
     * Creates the adapter on first use and swaps in the current playlist on later calls, then
     * restores the saved scroll row. A pending playback start is honoured only when the service is
     * stopped, or paused on a different playlist, so a paused episode of this playlist is not
     * restarted.
     */
    private void updateListView() {
        if (recyclerView != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerView.getAdapter() == null) {
                playlistAdapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, 
                        R.layout.podcast_list_row_podcast7942);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        playlistAdapter.setCacheHelper(audioCacheService);
                    }
                }
            }
            
            // Reads the row saved by saveListPosition from this activity's private preferences; 0
            // applies when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on this playlist's track 4, so nothing plays, but
                // the pending flag is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode for new and loaded playlists; the value returned is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }  
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    
    /**
     * Restores saved state, then chooses where the playlist comes from. If the manager is idle, an
     * expandable playlist is loaded through the manager and any other playlist is built in place
     * from the resource arrays. If the manager is busy, the saved flags are kept and the list
     * arrives later through its broadcast.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        setToolbarTitle(R.string.Podcast7942_activity_title);
        
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved only once; the field keeps its value if onCreate runs again on the same
        // instance.
        if (moduleIndex == -1) {
            moduleIndex = ColorHelper.getModuleIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Every key read here is written under the same name in onSaveInstanceState.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
    
        // Recreation never resumes a pending auto-start.
        startPlaybackPending = false;
        // A load or expansion still running from before recreation is not started a second time.
        if (!Podcast7942_PlaylistManager.isLoadingOrExpanding(this)) {
            
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7942_track_types,
                    R.array.Podcast7942_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog open or in progress forces a maximum age of 0; otherwise a saved
                // playlist up to one day old is accepted.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built and shown immediately, with no
                // manager round trip and no refresh action.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast7942/podcast_playlist_270578_137436_7942";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Podcast7942_track_files, R.array.Podcast7942_track_titles, 
                            R.array.Podcast7942_track_descriptions, R.array.Podcast7942_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev137436.app270578.Podcast7942_Episode";
                playlist = tracksBuilder.build();
                updateListView();
            }
        } else {
            // The expandability flags are recomputed only on a fresh start; after recreation they
            // come from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7942_track_types,
                        R.array.Podcast7942_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the spinner going for an expansion that is already running; if the menu does
            // not exist yet, startProgressWhenReady defers it.
            if (Podcast7942_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad at bottom
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        ActivityHelper.setupAds(this, layout);

        // Save current orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // If no display is returned, -1 is kept.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Reads the play mode, binds both services and registers the four receivers. Each step is
     * skipped when it is already done, so it pairs with the teardown in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);
 
        // Bind to service
        bindAudioService();
        
        // Bind to cache service
        if (!cacheBound && !cacheBindRequested) {
            // The request flag is set before binding, so a second onStart before the connection
            // arrives does not bind again.
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev137436.app270578.AudioCache.action.START", null, this, AudioCacheService.class), 
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioCacheReceiver == null) {
            // The actions here match the ones AudioCacheServiceReceiver handles; CATEGORY_DEFAULT
            // is added to each filter in this method.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts; the receiver acts on them only while the service plays this
            // playlist.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app270578.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter); 
            }
        }

        if (ringtoneReceiver == null) {
            // Results of a SetRingtoneService request started by setAsSound.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app270578.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Outcomes of the manager's LOAD, EXPAND and SAVE actions for this screen.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }
    
    /**
     * Runs only for expandable playlists when the screen returns from being stopped. It refreshes
     * the ad banner, then expands again if the manager last reported EXPANDED or loads with a
     * one-day maximum age if it reported SAVED. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerLoader.refresh();
            
            PlaylistStatus status = Podcast7942_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);                   
            }
        }
    }
    
    /**
     * serviceBindRequested stays true until onStop, which blocks repeat binds while a connection is
     * pending or held. Player type 2 is the same value set on the service everywhere in this
     * class.
     */
    private void bindAudioService() {
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app270578.audio.action.START", null,
                    this, AudioService.class);
            // The player type extra matches the value set directly on the service elsewhere, so
            // service and screen agree from the first connection.
            intent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the dialog, status and refresh state that onCreate reads back. The scroll offset is
     * written only while the info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending track is saved only while a lookup is outstanding; its presence on restore
        // is what makes onCreate use a maximum age of 0.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Carrying these across recreation lets onCreateOptionsMenu restart the spinner and keep
        // the refresh item.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so returning to the screen restores the scroll
     * row even without recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        
        retainingConfig = false;      
    }

    /**
     * Tears down what onStart set up, in a set order: it saves an expandable playlist, cancels the
     * status pass, unbinds both services, detaches the adapter from the cache, unregisters the
     * receivers and drops the view references. Each flag is cleared as its resource is released,
     * so the next onStart sets everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save does not overlap one
        // already in progress.
        if (playlistExpandable && !Podcast7942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Cancel pending tasks
        if (cacheStatusTask != null) {
            // cancel(true) may interrupt the background thread; the pass also checks isCancelled
            // between tracks.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
   
        // Unbind from service
        if (serviceBindRequested) {
            // Unbinding is paired with the earlier bindService through the request flag, not the
            // bound flag, which also covers a connection that has not yet been delivered.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        // Clean up views for the cache service
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Rows stop reading a cache service that is about to be unbound.
        if (playlistAdapter != null) {
            playlistAdapter.setCacheHelper(null);
        }
        
        // Unbind from cache service
        if (cacheBindRequested) {
            // Same pairing rule as the audio connection above.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        
        // Receivers are registered in onStart and unregistered here, so no broadcast reaches this
        // screen while it is stopped.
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
        
        // Clean up views            
        trackTitleView = null;
        // onStop drops the view references so that later lookups find the views again.
        seekBar = null;
        
        // Also clears the pending-start flag, so a spinner is not restarted just because the menu
        // is recreated.
        stopRefreshAnimation();
    }  
    
    /**
     * Cancels any running info lookup and drops references to the pending track and the audio
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Request 50 is the return from the write-settings screen. If writing is now
                // allowed and a request is still pending, the flow continues to the
                // storage-permission step; otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
    
    /**
     * Before Android 6.0 no separate grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);    
        }
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }    
    
    /**
     * Handles the player controls. Play sends the playlist's current index, or 0 without a
     * playlist. Pause and stop are forwarded to the service. Prev and next go through the service
     * while it plays this playlist and otherwise just move the local index. Repeat cycles through
     * its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            String event;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    
                    // The service's playlist is replaced before the play intent, so TRACK_INDEX
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, 
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX",
                            trackIndex);
                    // Always play podcasts
                    playIntent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);

                    startService(playIntent);
                    
                    event = getAnalyticsEventName();
                    String playSource = getActivityTitleForAnalytics();        
                }
                
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
           } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
           } else if (viewId == R.id.prev) {
                // Not playing this list: only the highlighted row moves, and the list redraws to
                // show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
           } else if (viewId == R.id.next) {
               
               if (isPlayingThisPlaylist()) {
                   startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
               } else {
                   if (playlist != null) {
                       playlist.next(Playlist.AdvanceReason.MANUAL);

                       RecyclerView.Adapter a = recyclerView.getAdapter();
                       if (a != null) {
                           a.notifyDataSetChanged();
                       }
                   } else {
                       Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                   }
               }
          } else if (viewId == R.id.indicator_shuffle) {
              String message = null;
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  message = getString(R.string.audio_shuffle_is_on);
              } else {
                  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  message = getString(R.string.audio_shuffle_is_off);
              }
              
          } else if (viewId == R.id.indicator_repeat) {
              // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
              // the mode counts as OFF, so the first tap sets ONE_TRACK.
              Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
              switch (repeatMode) {
                  case OFF:
                      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                              getString(R.string.repeating_current_song));
                      break;
                  case ONE_TRACK:
                      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                              getString(R.string.repeating_all_songs));
                      break;
                  case ALL_TRACKS:
                      setRepeatMode(Playlist.RepeatMode.OFF, 
                              getString(R.string.repeat_is_off));
                      break;                    
                  default:
                      break;
              }
            }
        }
    }

    /**
     * Empty text is replaced by listening_to formatted with the title that ColorHelper returns for
     * the module index.
     */
    private String getShareText(String trackInfo, int moduleIndex) {
        String text = trackInfo;
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ColorHelper.getTitle(this, moduleIndex));                
        }
        return text;
    }
    
    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE.
     * Example: ALL_TRACKS is stored as "ALL_TRACKS". A toast appears only when a non-empty message
     * is given, so the options-menu path changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);              
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The named preference file is shared by name, so any component that opens the same name
        // sees the stored mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app270578.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The playlist
     * goes through the manager's static slot, and the screen starts only after the interstitial
     * step hands control to ActivityStarter.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast7942_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast7942_PlaylistManager.setCurrentPlaylist(playlist);
            AdBannerLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }
    
    /**
     * Builds the row menu. Each entry's group id is the action code and its item id is the row
     * position, and onContextItemSelected reads both back. One branch covers remote downloadable
     * tracks with no cached file and offers download and stream actions; the other covers local or
     * cached tracks and uses the playlist's stored state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position yields no menu entries at all, not even share.
        if (playlist != null && playlist.isValidIndex(position)) { 
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (audioCacheService != null) {
                // Rows that are downloadable, not local and not yet in the cache fall into the
                // download branch.
                if (item != null && item.isDownloadable() 
                        && !item.isLocalFile() && !audioCacheService.hasFile(item.uri)) {
                    // If download is enabled and the item is not queued, downloading, downloaded or playing
                    if (downloadEnabled) {
                        CacheItem.CacheItemState cacheState;
                        // Download entries appear only when the track is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the track
                        // is streaming.
                        if (audioCacheService != null 
                                && (cacheState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheItemState.QUEUED 
                                && cacheState != CacheItem.CacheItemState.DOWNLOADING
                                && cacheState != CacheItem.CacheItemState.DOWNLOADED
                                && cacheState != CacheItem.CacheItemState.PLAYING) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheItemState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);                    
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    // Cancel is offered only while a download of this track is running.
                    if (audioCacheService != null 
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheItemState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheItemState streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null  
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheItemState.STREAMING
                            && streamState != CacheItem.CacheItemState.DOWNLOADING 
                            && streamState != CacheItem.CacheItemState.DOWNLOADED
                            && streamState != CacheItem.CacheItemState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as playing only if it is the current index of the service's own
                    // playlist.
                    boolean playingThisTrack = false;
                    boolean playingThisPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingThisTrack = playlist.isCurrentIndex(position);
                    }
                    if (playingThisTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the track to be playing or paused. Rewind also needs a position
                    // above zero; for other rows, a saved cache progress above zero is enough.
                    if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            // Have a cached position?
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);                            
                        }
                    }
                } else {
                    // This branch reads playlist.state, which applyPlaylist copies from the
                    // service, rather than asking the service directly.
                    boolean playingThisTrack = false;
                    boolean playingThisPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingThisTrack = playlist.isCurrentIndex(position);
                    }
                    AudioService.PlaybackState state = playlist.state;
                    // Play is hidden only when this row is current and the state is Playing.
                    if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThisTrack) {
                        if (state == AudioService.PlaybackState.Playing 
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            // Have a cached position?
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);                            
                        }
                    }                    
                    // Delete appears only when the cache holds a file for this uri.
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);                                        
                    }
                }
            }
            // Share is added to both branches whenever it is enabled, since it does not depend on
            // cache state.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);               
            }
        }
    }

    /**
     * Routes a row action by its group id, using the item id as the playlist position. Every known
     * group returns true even when its gate or a check makes it do nothing; unknown groups fall
     * back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem audioItem;
        // Every entry added by onCreateItemContextMenu carries a row position here, so -1 is
        // handed to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound assignment first needs the write-settings grant and then storage
                    // permission; each step carries the code and position forward.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);                            
                        }
                    }
                    handled = true;
                    break;                
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);                            
                        }
                    }
                    handled = true;
                    break;                
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);                            
                        }
                    }
                    handled = true;
                    break;                
                // Shares the row's description as plain text through the system chooser for
                // ACTION_SEND.
                case 4:
                    if (shareEnabled) {
                        String message = null;
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackInfo = describeTrack(audioItem);
                                message = getShareText(trackInfo, moduleIndex);                          
                                // Share what we're playing
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");                            
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);                                
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();                            
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;             
                // Records the row and opens the progress dialog; onPrepareDialog(3) then starts
                // the lookup that fills the info dialog.
                case 6: 
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);    
                        }
                    }
                    handled = true;
                    break;              
                // Download and then play. A bound cache service is called directly; otherwise an
                // intent starts the service with AUTOPLAY true, and the DOWNLOADED broadcast
                // handler then starts playback.
                case 11: 
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    // The application context is used, so the started service is
                                    // not tied to this activity instance.
                                    Intent intent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", true);
                                    startService(intent);
                                }         
                            
                                String event = getAnalyticsEventName();
                                String source = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;                    
                // Same as group 11 but with autoplay off, so the file is only stored.
                case 12: 
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                
                            }
                        }
                    }
                    handled = true;
                    break;                            
                // Cancelling needs a bound cache service; without one the selection has no effect.
                case 13:
                   if (playlist != null && audioCacheService != null) {
                       audioItem = playlist.getItem(position);
                       if (audioItem != null) {
                           audioCacheService.cancelDownload(audioItem.uri);
                       }
                   }
                   handled = true;
                   break;                            
                // Stream and play (groups 14 and 15) both go through playTrack, which resumes from
                // any cached progress.
                case 14:
                    playTrack(position);
                    
                    String event = getAnalyticsEventName();
                    String playSource = getActivityTitleForAnalytics();
                    
                    handled = true;
                    break;          
                case 15:
                    playTrack(position);

                    event = getAnalyticsEventName();
                    playSource = getActivityTitleForAnalytics();
                    
                    handled = true;
                    break;              
                // Pause and stop (groups 16 and 17) act only on the service's current track of
                // this playlist; other rows are ignored.
                case 16:
                    boolean playingThisTrack = false;
                    boolean playingThisPlaylist = audioService != null 
                            && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingThisTrack = playlist.isCurrentIndex(position);
                    }
                    if (playingThisTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    handled = true;
                    break;                  
                case 17:
                    playingThisTrack = false;
                    playingThisPlaylist = audioService != null 
                            && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingThisTrack = playlist.isCurrentIndex(position);
                    }
                    if (playingThisTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewind a playing track if this is the audio service playlist
                    if (audioService != null && playlist != null) {
                        boolean rewindOk = false;
                        playingThisTrack = false;
                        playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist) {
                            playingThisTrack = playlist.isCurrentIndex(position);
                        }
                        // The current track seeks to 0 in the service and its cached progress is
                        // reset. Any other row only has its cached progress reset, so the next
                        // playTrack sends no resume position above 0.
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            String fileUri = null;
                            if (audioCacheService != null) {
                                fileUri = playlist.getUri(position);
                                audioCacheService.setProgress(fileUri, 0);
                            }
                            rewindOk = true;
                        } else {
                            if (audioCacheService != null) {
                                String fileUri = playlist.getUri(position);
                                audioCacheService.setProgress(fileUri, 0);
                                rewindOk = true;
                            }
                        }
                        
                        if (rewindOk) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;    
                // Deletion runs through the bound service when available, otherwise through a
                // started DELETE intent; the DELETED broadcast then shows a toast.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }                            
                        }
                    }
                    handled = true;
                    break;                
                default:
                    return super.onContextItemSelected(item);
            }
        }
        
        // Always true for the groups above, because each of them sets handled before breaking.
        return handled ? handled : super.onContextItemSelected(item);
    }    

    /**
     * Creates the managed dialogs. Id 2 is the info dialog around trackInfoView, whose OK or
     * cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog shown during a
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated once per dialog creation; onPrepareDialog fills this same view each time
            // the dialog is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }                   
                })
                .create();
            break;
        case 3:
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancel stops the lookup and removes the managed dialog, so the next showDialog(3)
            // builds it again and starts a new lookup.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);                        
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Finishes a lookup by clearing the task and pending item, then posts the dialog switch to the
     * handler. That takes the progress dialog down, fills the fields, resets the scroll to the top
     * and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);               
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Without metadata the title is used alone and the stream section stays empty. With metadata,
     * the song title is appended after a blank line and a stream section is built from status,
     * listener counts and bitrate. Artist, album and year are always blanked here; the description
     * comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        // The reference comparison catches the shared empty instance passed in when a live
        // stream's lookup is skipped.
        if (metadata == null || metadata == ShoutcastInfo.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", then two line separators, then
            // "Tune".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            String status;
            // A non-zero streamStatus reads as online and zero as offline.
            if (metadata.streamStatus != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            this.trackInfoShoutcast = status
                    + lineSeparator + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Id 2 fills each section of the info view; a section is shown only when its text is
     * non-empty, and its heading, divider and text are hidden together otherwise. Id 3 starts the
     * lookup that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = trackInfoView
                        .findViewById(R.id.artist_text);
                // Heading, line and text of each section switch visibility together, so an empty
                // section leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);                        
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {                    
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
                
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
   
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);                
                TextView descriptionText = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);   
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }                    
                    if (descriptionText != null) { 
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog content has been laid
                        // out, restoring the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = 
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    scrollView.scrollTo(0, 
                                    trackInfoScrollY);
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
        } else if (id == 3) {
            // Live streams get a metadata lookup unless their uri equals lastBadHtml, in which
            // case empty info is shown at once. Assets are read through an asset file descriptor,
            // and other tracks through a stream metadata task. Each path reports back through a
            // listener that leads to showTrackInfo.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // A page that is missing or no status page marks this uri as failed, so
                        // the next request skips the lookup.
                        MetadataLookupTask lookupTask = new MetadataLookupTask(new Podcast7942MetadataListener(this, trackItem));
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[] {trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener listener = new Podcast7942TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = trackItem.uri;
                            String folder = playlist.folder;
                            // An asset inside a folder is opened as folder/uri. Example: folder
                            // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with a null or empty
                            // folder the uri is used alone.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog is still resolved
                            // through a posted runnable, so the progress dialog does not stay up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast7942ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track, the progress dialog is removed on a later message rather
                // than while it is being prepared.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the menu and applies the share and refresh switches. The refresh item is captured
     * here because startRefreshAnimation needs it, and a deferred spinner is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    
        // While shown, the share action is pinned to the toolbar with its share icon.
        if (shareOptionEnabled) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field makes later spinner requests record themselves as pending instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles the toolbar and overflow items. Repeat items need a playlist. Share builds text from
     * the service or from the playlist. Refresh saves the scroll row and expands again, and
     * goto_current_track opens the episode screen for the service's current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        String trackInfo = null;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;            
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.share:
                handled = true;
                trackInfo = "";
                // While the service is active, share text is its now-playing text (unless that is
                // the no_track string) followed by the current item's uri. Example: "Listening to
                // <text> <uri>". Otherwise the playlist's current item is described instead.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            trackInfo = describeTrack(audioItem);
                        }
                    }
                }
                // If nothing was found, getShareText falls back to the module title.
                trackInfo = getShareText(trackInfo, moduleIndex);                                        
                // Share what we're playing
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
                
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;             
            // The scroll row is saved first so that updateListView restores it after the expanded
            // list arrives.
            case R.id.refresh:
                handled = true;
                
                saveListPosition();
                reloadPlaylist();
                
                String event = getAnalyticsEventName();
                String source = getActivityTitleForAnalytics();
                break;
            // Opens the episode screen only when the service plays this playlist and it has a
            // current index; otherwise a no_current_track toast appears.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast7942_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast7942_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }               
                handled = true;
                break;
            default:
                break;
        }
        // The superclass sees only items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * goto_current_track is visible only under the same conditions its handler checks, so it is
     * hidden whenever selecting it would just show the toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackMenuItem.setVisible(playingThisPlaylist && trackIndex != -1);
            } else {
                gotoCurrentTrackMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }    
    
    /**
     * A background of -1 is ignored, so the last usable colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }     
    }
    
    /**
     * Reacts to cache-service broadcasts. Status changes redraw the list. A finished download
     * marked autoplay starts playback of that track. A deletion of one of this playlist's files
     * shows a toast, a cache file load restarts the status pass, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED".equals(action) 
                    || "com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Only uris found in this playlist are considered, so downloads started from other
                // screens are ignored here.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int playlistIndex = -1;
                    if (playlist != null) {
                        playlistIndex = playlist.indexOfUri(fromUri);
                    }
                    if (playlistIndex != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
                        // Autoplay playback uses a started intent rather than the bound service,
                        // and bindAudioService then attaches if the screen is not yet bound.
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            
                            Intent playIntent = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY", null, 
                                    Podcast7942.this, AudioService.class);
                            
                            playIntent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", 
                                    playlistIndex);
                            // Always Podcast
                            playIntent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 2);
    
                            startService(playIntent);
                            bindAudioService();
                            
                       }
                   }
               }
            } else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only for files belonging to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast7942.this, R.string.downloaded_file_deleted, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the load of this screen's cache file triggers a new status pass and a
                // redraw.
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast7942_cache.dat")) {
                    startCacheStatusTask();
                    
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are not shown.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast7942.this, errorMessage, Toast.LENGTH_LONG).show();                    
                }
            }
        }        
    }
    
    /**
     * Reacts to playback broadcasts only while the service plays this playlist. State changes
     * redraw the rows and the menu, position changes move the seek bar and time label, and errors
     * go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED".equals(action)) {
                    String intentPlayerState = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATE");
                    // PlayerType
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }                    
                    supportInvalidateOptionsMenu();
                } else if ("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0, which shows as the formatted zero
                    // time.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TextFormatter.formatTime(newPosition));
                    }
                } else if ("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                   
                } else if ("com.mivorio.dev137436.app270578.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app270578.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Reacts to the manager's results. A loaded list is adopted, applied, shown and saved; a
     * missing saved list triggers an expansion; an expanded list is adopted and shown and the
     * spinner is stopped. An ERROR_EXPANDING status also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. A service with no playlist, or
                // with the same playlist, counts as playing this one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                // Each load resets repeat to OFF and takes the shuffle mode from getShuffleMode,
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is handed over through the manager's static slot, not the broadcast
                // intent.
                Playlist loadedPlaylist = Podcast7942_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateListView();
                    // The adopted playlist is written back at once through savePlaylist.
                    savePlaylist();

                    // The service is pointed at the new instance even when applyPlaylist returned
                    // early, as long as it had no playlist or the same one.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt by expansion.
                reloadPlaylist();
            } else if ("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but not saved here, because the expansion request in
                // reloadPlaylist already asked the manager to save afterwards.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast7942_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updateListView();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not an expanded playlist was returned.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app270578.Podcast7942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
