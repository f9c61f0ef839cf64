/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, plays them through a
 * bound AudioService, and keeps the controls, title and elapsed time in step with that service.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded, expanded and saved by Radio64552_PlaylistManager, whose broadcasts deliver it to
 * PlaylistManagerReceiver. Commands to the player go out as startService intents built from the
 * service's own action strings, and its state comes back through AudioServiceReceiver. onStart
 * binds the player and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the two must stay paired. Context-menu actions set a track as a ringtone,
 * notification or alarm sound after storage and write-settings permission steps, share it, manage
 * cached downloads, or open a track-info dialog filled by background lookups.
 */
package com.mivorio.dev137436.app270578;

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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own button click listener and as the playlist adapter's listeners;
 * setupList passes this instance to the adapter for all three roles, so row taps arrive in
 * onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Radio64552 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ActionListener {
    private static boolean loggingEnabled = true;
    /**
     * A static checker shared by every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch gives a background other than -1, and
     * painted onto the music controls strip.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view cannot be found,
     * saved under "StatusText", re-applied in onCreate, and compared with the no_track string by
     * the receivers to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy. Almost every caller
     * tests it for null first, because clicks and broadcasts can arrive before the connection is
     * made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true only between onServiceConnected and the unbind in onStop or a
     * disconnect, while serviceBindRequested is set before bindService is called, so onStart does
     * not bind a second time while a connection is still pending.
     */
    private boolean serviceBound;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, and CacheStatusTask returns false without
     * touching anything.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its loop stops early and its onPostExecute leaves the
     * list alone.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * The content view of track-info dialog 2, inflated anew each time onCreateDialog builds that
     * dialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold the texts for dialog 2. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose text is null or empty. They are package-private, so code in this package that
     * is handed the activity can set them as well.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for the progress dialog 3. A non-null value is
     * saved as "GettingTrackInfo", so a recreated activity knows a lookup was under way;
     * showTrackInfo and cancelling the dialog clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup for dialog 3. It is cancelled with interruption when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is seen at once by the main thread. isNewHtml
     * compares each live-stream address against it, and it is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Decides how the playlist is obtained: false builds it in onCreate from the resource arrays,
     * true goes through Radio64552_PlaylistManager. It also gates the save in onStop and the
     * reload in onRestart, and is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the service and the playlist are there;
     * onServiceConnected and setupList each clear it after acting, so playback starts at most
     * once. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps a refresh item, that is when needRefreshAction
     * held at menu creation; the refresh spinner is attached to it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner was asked for before the menu existed. onCreateOptionsMenu
     * applies it once refreshMenuItem is known, and showRefreshAction and hideRefreshAction clear
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancelling clear it.
     * onPrepareDialog fills the dialog only while it is true, and onCreate loads the playlist with
     * a zero maximum age when it is restored true.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver, so code must not
     * keep a reference to an old value.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not looked up yet; onCreate fills it from ColorHelper, and it supplies the app
     * title used as fallback share text.
     */
    int moduleIndex = -1;
    /**
     * The sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, as
     * setSoundFromTrack maps them, with the track index beside it. -1 in either field means
     * nothing is pending, and every refusal, cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * The tint for the play, pause and stop buttons and the title and time texts; applyColors
     * replaces it with the swatch colour or the toolbar theme's text colour.
     */
    private int textColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private boolean cacheServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each of these flags must be true both for onCreateItemContextMenu to add its item and for
     * onContextItemSelected to act on it; shareActionEnabled instead keeps the share item in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Flipped on each blink tick; when true the next tick shows the time text, when false the next
     * tick hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the thread that constructed
     * it; lookup results and dialog removal go through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Runs when the player service binds: it stores the service, refreshes the controls, and makes
     * sure the service and this screen work on one shared playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service taken from the binder can still be null, which is why every use below
            // tests it.
            Radio64552.this.audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            Radio64552.this.serviceBound = true;
            Radio64552.this.refreshPlayerUi();
            // If the service is already paused on this playlist, for example when the screen comes
            // back, the elapsed time starts blinking at once, as a Paused broadcast would have
            // made it.
            if(Radio64552.this.audioService != null && Radio64552.this.isPlayingThisPlaylist() && Radio64552.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Radio64552.this.blinkTimer != null) {
                    Radio64552.this.blinkTimer.start();
                }
            }

            // Nothing is handed over until both sides exist. A non-empty service playlist that is
            // the same list is adopted, so the activity, the adapter and the service share one
            // object with one current index and state; a different non-empty list is left playing
            // untouched.
            if(Radio64552.this.playlist != null && Radio64552.this.audioService != null) {
                Playlist audioPlaylist = Radio64552.this.audioService.getPlaylist();
                if(audioPlaylist != null && audioPlaylist.size() != 0) {
                    if(Radio64552.this.playlist.isSameAs(audioPlaylist)) {
                        Radio64552.this.playlist = audioPlaylist;
                        // Player type 3 is the same value sent as the PLAYER_TYPE extra in onStart
                        // and onClick. Every hand-over of this playlist sets it again, and turns
                        // off the download cache so the chosen track plays from its address.
                        Radio64552.this.audioService.playerType = 3;
                        Radio64552.this.audioService.setUseCache(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Radio64552.this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it receives this screen's playlist with
                    // the same player type and cache setting as every other hand-over.
                    Radio64552.this.audioService.setPlaylist(Radio64552.this.playlist);
                    Radio64552.this.audioService.playerType = 3;
                    Radio64552.this.audioService.setUseCache(false);
                }

                // Auto-play waits for the connection because playTrack needs the service; it plays
                // track 0 and clears the flag so a later reconnect does not restart playback.
                if(Radio64552.this.pendingAutoPlay) {
                    Radio64552.this.playTrack(0);
                    Radio64552.this.pendingAutoPlay = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio64552.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and points it at this screen's own cache record file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Radio64552.this.audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            Radio64552.this.cacheServiceBound = true;
            Radio64552.this.audioCacheService.setCacheFile("Radio64552_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio64552.this.cacheServiceBound = false;
            Radio64552.this.cacheHelper = null;
        }
    };
    /**
     * Makes the elapsed time blink while playback is paused: each tick shows or hides the time
     * text and flips blinkVisible. It is started on Paused and stopped on other states and in
     * onDestroy, which also restore the text to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(Radio64552.this.timeCurrentView != null) {
                if(Radio64552.this.blinkVisible) {
                    Radio64552.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio64552.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio64552.this.blinkVisible = !Radio64552.this.blinkVisible;
            }

        }
    });
    /**
     * Updates the seek bar, when there is one, and the time text from the service position once a
     * second. It posts itself again only while the service is playing, so pausing or stopping ends
     * the chain without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Radio64552.this.audioService != null) {
                if(Radio64552.this.seekBar != null) {
                    int position = Radio64552.this.audioService.getPosition();
                    // A position of -1 means the service reports none, so the time text falls back
                    // to "0:00".
                    if(position != -1) {
                        Radio64552.this.seekBar.setProgress(position);
                        Radio64552.this.setTimeText(TextFormatter.formatTime(position));
                    } else {
                        Radio64552.this.seekBar.setProgress(position);
                        Radio64552.this.setTimeText("0:00");
                    }

                    if(Radio64552.this.audioService.isPlaying()) {
                        Radio64552.this.seekBar.postDelayed(Radio64552.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio64552.this.audioService.getPosition();
                    if(position != -1) {
                        Radio64552.this.setTimeText(TextFormatter.formatTime(position));
                    } else {
                        Radio64552.this.setTimeText("0:00");
                    }

                    if(Radio64552.this.audioService.isPlaying()) {
                        Radio64552.this.timeCurrentView.postDelayed(Radio64552.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text for an item: the title, then artist, album and year in brackets,
     * comma-separated, with empty parts skipped, then the address when the item allows sharing it.
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With
     * no title the address alone is used, and with no item or address the text is empty. The
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if(item != null) {
            String streamTitle = item.title;
            if(streamTitle != null && streamTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if(artist != null) {
                    haveArtist = artist.length() > 0;
                }

                if(album != null) {
                    haveAlbum = album.length() > 0;
                }

                if(year != null) {
                    haveYear = year.length() > 0;
                }

                String streamText = streamTitle;
                // The bracket is opened only when at least one of artist, album or year is
                // non-empty, so a bare title never gets "()".
                if(haveArtist || haveAlbum || haveYear) {
                    streamText = streamTitle + " (";
                    if(haveArtist) {
                        streamText = streamText + artist;
                        if(haveAlbum) {
                            streamText = streamText + ", " + album;
                        }

                        if(haveYear) {
                            streamText = streamText + ", " + year;
                        }
                    } else if(haveAlbum) {
                        streamText = streamText + album;
                        if(haveYear) {
                            streamText = streamText + ", " + year;
                        }
                    } else if(haveYear) {
                        streamText = streamText + year;
                    }

                    streamText = streamText + ")";
                }

                if(item.shouldShareUri()) {
                    String streamUrl = item.uri;
                    if(streamText.length() > 0) {
                        streamText = streamText + " ";
                    }

                    streamText = streamText + streamUrl;
                }

                nowPlayingText = streamText;
            } else {
                // Without a title, the address stands in as the description, and an empty string
                // is used when the address is null or empty too.
                String streamUrl1 = item.uri;
                if(streamUrl1 != null && streamUrl1.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }

        nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address is never new. A
     * live stream that is not new gets an empty info block instead of a network lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Remembers the sound request, then asks the user whether to open the system screen where this
     * package can be granted permission to change system settings. Request code 50 is the one
     * onActivityResult waits for to resume the request; refusing or cancelling the dialog clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio64552.this.pendingRequestCode = -1;
                        Radio64552.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev137436.app270578"));
                        Radio64552.this.startActivityForResult(requestIntent, 50);
                        break;
                    default:
                        Radio64552.this.pendingRequestCode = -1;
                        Radio64552.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio64552.this.pendingRequestCode = -1;
                Radio64552.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's, which may be the same
     * object, then stores it under PLAYLIST_MODE. commit writes synchronously, so the preference
     * is on disk before the method returns. A null or empty toastText, as the options menu passes,
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // This preferences file is named after AudioActivity, not this screen, so any screen using
        // the same file reads this setting.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app270578.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Same flow as setShuffleMode, but the service is updated through its setRepeatMode method
     * before the local playlist, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app270578.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Asks the manager service to load the playlist JSON file, accepting a saved copy no older
     * than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist afresh.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.LOAD", null, this, Radio64552_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", "Radio64552_playlist.json");
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(svcIntent);
    }

    /**
     * Called when a lookup finishes or is skipped. It clears the task and pending item at once,
     * then posts the dialog work through handler, so removing progress dialog 3, filling the
     * fields and showing dialog 2 run on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio64552.this.removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that shared empty
                    // instance, or null, counts as no server information.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song; for example "Station" and "Tune" give "Station", an empty
                        // line and "Tune".
                        if(info.getSongTitle().length() > 0) {
                            Radio64552.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Radio64552.this.trackInfoTitle = item.title;
                        }

                        StringBuilder scInfo = new StringBuilder();
                        String scStatus;
                        // Any non-zero streamStatus reads as online; only 0 reads as offline.
                        if(info.streamStatus != 0) {
                            scStatus = Radio64552.this.getString(R.string.metadata_status_online);
                        } else {
                            scStatus = Radio64552.this.getString(R.string.metadata_status_offline);
                        }

                        scInfo.append(scStatus).append(newLine);
                        scInfo.append(Radio64552.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine);
                        scInfo.append(Radio64552.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine);
                        scInfo.append(Radio64552.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine);
                        scInfo.append(Radio64552.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        Radio64552.this.trackInfoShoutcast = scInfo.toString();
                    } else {
                        Radio64552.this.trackInfoTitle = item.title;
                        Radio64552.this.trackInfoShoutcast = "";
                    }

                    // Live-stream info has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections; the scroll offset starts at the top
                    // again.
                    Radio64552.this.trackInfoArtist = "";
                    Radio64552.this.trackInfoAlbum = "";
                    Radio64552.this.trackInfoYear = "";
                    Radio64552.this.trackInfoDescription = item.description;
                    Radio64552.this.trackInfoScrollY = 0;
                    Radio64552.this.showingTrackInfo = true;
                    Radio64552.this.showDialog(2);
                    Radio64552.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * The same listener serves both OK and Cancel, so it must tell them apart by the which
     * argument; a back-press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise the play button shows. The two are always set to opposite visibility, and missing
     * views are looked up again on each call.
     */
    private void updateControls(boolean playing) {
        boolean showPause = false;
        if(playing) {
            showPause = this.isPlayingThisPlaylist();
        }

        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission now holds and a request is pending, that request continues into the
     * storage-permission step; if not, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundFromTrack(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id. Previous and
     * next act on the service only while it plays this playlist; otherwise they just move the
     * local cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play always hands this playlist to the service first, then starts it at the
                    // playlist's current index, or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackToPlayIndex = 0;
                    if(this.playlist != null) {
                        trackToPlayIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", trackToPlayIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode reports.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so a tap sets ONE_TRACK on the service and in the
                // preferences.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The group id selects the action and the item id carries the track index, as
     * onCreateItemContextMenu adds them; an item id of -1 and unknown groups go to the superclass.
     * Groups 1 to 3 set a sound, 4 shares, 6 opens track info, 11 and 12 download with or without
     * auto-play, 13 cancels a download, 14 and 15 play, 16 and 17 pause and stop, 18 rewinds and
     * 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if(itemId != -1) {
            // For the sound groups, a missing write-settings permission is asked for first;
            // otherwise the request goes straight on to setSoundFromTrack.
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundFromTrack(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundFromTrack(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundFromTrack(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        String shareText;
                        Intent shareIntent;
                        if(this.playlist != null) {
                            // An index that yields no item shows an error toast and no share sheet
                            // is started.
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if(audioItem != null) {
                                shareText = this.buildNowPlayingText(audioItem);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ColorHelper.getTitle(this, this.moduleIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info only records the item and shows progress dialog 3; the lookup itself
                // is started from onPrepareDialog, so a dialog shown again after recreation starts
                // a fresh lookup.
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads only downloadable, non-live items. With the cache service bound the
                // call goes straight to it, otherwise an intent starts the service with the
                // address and the auto-play flag.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable()) {
                            if(!audioItem.trackType.isLiveStream()) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", true);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track from the start of its entry.
                case 14:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the very list the
                // service is playing; for any other row they do nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setUseCache(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setUseCache(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewind seeks the player to 0 when the row is playing and also resets the cached
                // progress for its address, or only resets the cached progress when it is not
                // playing. The list is redrawn only when something was reset.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setUseCache(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            rewound = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        }

                        if(rewound) {
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting goes to the bound cache service, or else through a DELETE intent
                // carrying the address.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app270578.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Any other group returns here at once, so handled is not set for it.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the player controls, wires the buttons, and gets a playlist. It is built from
     * resources when the playlist cannot be expanded, otherwise loaded or expanded through
     * Radio64552_PlaylistManager. While the manager is still loading or expanding for a previous
     * instance, no new request is sent: its broadcast brings the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio64552_activity_title);
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub before inflating; if inflation yields
        // nothing, the stub is hidden so it takes no space.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout instead of the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list's size is fixed by its layout, not its items, which lets RecyclerView skip
        // relayout when the data changes.
        this.recycler = this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if(this.moduleIndex == -1) {
            this.moduleIndex = ColorHelper.getModuleIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info and refresh state written by onSaveInstanceState; the keys must
        // match there exactly.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingAutoPlay = false;
        // When the manager is idle, this instance decides how to get the playlist. A
        // non-expandable playlist is built at once from the four resource arrays and shown; an
        // expandable one is requested from the manager and arrives later by broadcast.
        if(!Radio64552_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio64552_track_types, R.array.Radio64552_track_files);
            if(!this.playlistExpandable) {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio64552/radio_playlist_270578_137436_64552";
                builder = builder.addTracks(this, R.array.Radio64552_track_files, R.array.Radio64552_track_titles, R.array.Radio64552_track_descriptions, R.array.Radio64552_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.setupList();
            } else {
                this.needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // The normal load accepts a saved playlist up to 24 hours old. While
                // a track-info dialog is shown or pending, 0 is passed instead.
                if(this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            }
        } else {
            // The manager is still busy for an earlier instance. Without saved state the
            // expandable and refresh flags are worked out again, because nothing restored them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio64552_track_types, R.array.Radio64552_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the refresh spinner, or defers it until the menu exists, while an expansion is
            // running.
            if(Radio64552_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // STREAM_MUSIC makes the volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHelper.setupAds(this, this.findViewById(R.id.contentAdLayout));
        // Reads the current rotation through the window manager service.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text colour from the toolbar theme, since no swatch
        // colour is known yet.
        this.applyColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown during a
     * lookup. Both are filled or started in onPrepareDialog, which runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final ProgressDialog asyncDialog;
        switch(id) {
            case 2:
                // The view is inflated fresh for each creation of dialog 2 and kept in
                // trackInfoView, so onPrepareDialog and onSaveInstanceState reach the dialog's
                // current content.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio64552.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio64552.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                asyncDialog = new ProgressDialog(this);
                asyncDialog.setMessage(this.getString(R.string.getting_track_info));
                asyncDialog.setIndeterminate(true);
                asyncDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3, so
                        // the next request builds it and starts a new lookup. With no task running
                        // the dialog simply closes.
                        if(Radio64552.this.trackInfoTask != null) {
                            Radio64552.this.trackInfoTask.cancel(true);
                            Radio64552.this.trackInfoTask = null;
                            Radio64552.this.pendingTrackItem = null;
                            Radio64552.this.removeDialog(3);
                        }

                    }
                });
                dialog = asyncDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share item only when shareActionEnabled is true, and the refresh item only when
     * needRefreshAction is true. A spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a false flag as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup so its callback does not reach this destroyed activity, and
     * stops the blinking of the time text.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Returns true for handled items, otherwise defers to the superclass. The shuffle items leave
     * success false, so they are passed on to the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch(item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // When the player is inactive, the share text describes this playlist's current
                // track; with no current index it stays empty.
                if(this.audioService == null || !this.audioService.isActive()) {
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    // While the player is active, the service's now-playing text is used unless it
                    // is the no_track placeholder, and the stream address is added when the item
                    // allows it.
                    String streamTitle = this.audioService.getNowPlayingText();
                    if(streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if(streamItem != null && streamItem.shouldShareUri()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + streamItem.uri;
                    }
                }

                String appTitle;
                // With nothing else to say, the text names the app title from ColorHelper, so the
                // share sheet never opens with an empty message.
                if(shareText.length() == 0) {
                    appTitle = ColorHelper.getTitle(this, this.moduleIndex);
                    shareText = this.getString(R.string.listening_to, appTitle);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                success = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                this.savePosition();
                this.refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items need a playlist; without one they report not handled.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the list position, playlist state and current track, so setupList can
     * scroll back to the row after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Runs before each display of dialogs 2 and 3. Dialog 2 gets its texts, with any empty section
     * hidden; dialog 3 starts the lookup that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sections are filled only while showingTrackInfo is set and the view exists; otherwise
        // the dialog keeps whatever it showed last.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, and the
                // text is set only when non-empty.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, so it is applied
                        // after the description text has been laid out.
                        ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio64552.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // With no pending item there is nothing to look up. Dialog 3 is removed through a
            // posted runnable, after the current prepare call has finished.
            AudioItem item = this.pendingTrackItem;
            if(item == null) {
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio64552.this.removeDialog(3);
                        }
                    });
                }
            } else if(item.trackType.isLiveStream()) {
                // A live stream with a new address gets a network metadata lookup; an address
                // equal to lastBadHtml skips straight to an empty info block.
                if(this.isNewHtml(item.uri)) {
                    this.pendingTrackItem = item;
                    MetadataLookupTask lookupTask = new MetadataLookupTask(new Radio64552MetadataListener(this, item));
                    this.trackInfoTask = lookupTask;
                    lookupTask.execute(new String[]{item.uri});
                } else {
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                this.pendingTrackItem = item;
                Radio64552TrackInfoCallback metadataCallback = new Radio64552TrackInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.trackInfoTask = assetTask;

                    try {
                        String filePath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path; for example folder
                        // "music" and address "a.mp3" open "music/a.mp3".
                        if(folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Radio64552ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound-type codes setSoundFromTrack passes as request codes; a grant
     * resumes setAsSound with the stored track index. The pending request is cleared afterwards
     * whatever the outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: on coming back, an EXPANDED manager status triggers a fresh
     * expansion and a SAVED status a reload accepting a copy up to a day old. Other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdBannerLoader.refresh();
            PlaylistStatus status = Radio64552_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back; the keys must match there. The pending item is stored
     * only when set, so its absence tells onCreate no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode, binds the player if no bind is pending, registers the three receivers,
     * then refreshes the controls from whatever service is already bound. Each receiver is
     * registered only while its field is null, so a second onStart without onStop does not
     * register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayMode(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev137436.app270578.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 3);
            // The flag creates the service if it is not running, so binding alone brings the player
            // up.
            this.bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver hears state, now-playing text, position, track and error broadcasts
        // from the player.
        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app270578.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // If the service is already bound from earlier, this brings the title, time and buttons up
        // to date at once; otherwise onServiceConnected does it later.
        this.refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache scan, unbinds the player and
     * unregisters each receiver it registered, nulling each field so onStart sets it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The check against isSavingOrExpanding keeps two saves from running together.
        if(this.playlistExpandable && !Radio64552_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // Unbinding only when a bind was requested keeps unbindService from being called without a
        // matching bindService.
        if(this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again after the next
        // onStart, and a null title view lets refreshPlayerUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A background of -1 means the swatch has none, so only the text colours change.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * textColor -1 means the colour comes from the toolbar theme's text colour; any other value is
     * used as is. The accent colour falls back to the text colour when the theme attribute does
     * not resolve, and only the buttons and texts are then tinted.
     */
    private void applyColors(int textColor) {
        if(textColor == -1) {
            int toolbarThemeId = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                this.textColor = ThemeHelper.getTextColor(ThemeHelper.obtainStyle(this, toolbarThemeId));
            }
        } else {
            this.textColor = textColor;
        }

        this.toolbarAccentColor = this.textColor;
        int toolbarThemeId = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.toolbarAccentColor = ThemeHelper.getAccentColor(ThemeHelper.obtainStyle(this, toolbarThemeId), this.textColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Records the text in statusText before touching the view, so saved state keeps it even while
     * the view is unavailable.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Maps the three RingtoneManager sound types to their display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * True only when the service exists, this screen has a playlist, and the service's playlist is
     * the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE cannot ring, so ringtones are refused there; a
     * missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step for a sound request: external storage write access. If it is granted,
     * the sound is set at once and the pending values are cleared. If not, the system request is
     * made, after a rationale dialog when Android asks for one, using the sound-type code as the
     * request code that onRequestPermissionsResult then switches on.
     */
    private void setSoundFromTrack(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio64552.this.pendingRequestCode = -1;
                                Radio64552.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio64552.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio64552.this.pendingRequestCode);
                                break;
                            default:
                                Radio64552.this.pendingRequestCode = -1;
                                Radio64552.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio64552.this.pendingRequestCode = -1;
                        Radio64552.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 become RingtoneManager ringtone, notification and alarm types; any
            // other code does nothing but still clears the pending request.
            switch(requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Sets a track as a system sound through SetRingtoneService. It requires mounted external
     * storage, a playlist and a valid index. Live streams are refused, and so are ringtones on a
     * device without telephony; each refusal shows a toast naming the reason.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(mediaMounted) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    String text;
                    if(item.trackType.isLiveStream()) {
                        text = this.getSoundTypeName(type);
                        text = this.getString(R.string.unable_to_set_live_stream, text);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        text = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder for asset paths, and the
                        // RingtoneManager type; its outcome is broadcast back to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    String text = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                String text = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = this.getSoundTypeName(type);
            text = this.getString(R.string.unable_to_set_no_external_storage, text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * row stored by savePosition. A pending auto-play starts track 0 only when the service is
     * stopped, or is paused on another playlist, and the flag is cleared either way.
     */
    private void setupList() {
        if(this.recycler != null) {
            if(this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            int listIndex = 0;
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.pendingAutoPlay = false;
            }
        }

    }

    /**
     * Prefers the playlist's mode, then the service's, and defaults to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, and, when there is a
     * playlist, its state name and current index, all in the activity's own preferences.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Publishes the playlist through the manager's static current-playlist slot before starting
     * the SAVE action, so the manager has it before the request is handled.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.SAVE", null, this, Radio64552_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", "Radio64552_playlist.json");
        Radio64552_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(svcIntent);
    }

    /**
     * Builds a playlist with this screen's id and modes but no tracks, places it in the manager's
     * slot, and asks for an EXPAND from the four resource arrays with a save afterwards. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio64552_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio64552/radio_playlist_270578_137436_64552";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = this.getClass().getName();
        Playlist preFilledPlaylist = builder.build();
        Radio64552_PlaylistManager.setCurrentPlaylist(preFilledPlaylist);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILES_RES_ID", R.array.Radio64552_track_files);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio64552_track_titles);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio64552_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio64552_track_types);
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.FILENAME", "Radio64552_playlist.json");
        svcIntent.putExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svcIntent);
        this.showRefreshAction();
    }

    /**
     * Attaches the progress view when the refresh item exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the deferred request as well, so a later menu creation does not bring the spinner
     * back.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is taken from the service
     * only when the title view is not cached, which playTrack and onStop arrange by clearing it.
     * When the service is playing, progressUpdater is scheduled a second later.
     */
    private void refreshPlayerUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TextFormatter.formatTime(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    /**
     * Prepares a newly loaded or expanded playlist before the service gets it; the callers have
     * already stored it in the activity. If the service's playlist does not match it but is the
     * same list, the service's current track is located in the new one and made current there.
     */
    static void updateCurrentPlaylist(Radio64552 activity, Playlist playlist) {
        if(activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if(!servicePlaylist.matches(activity.playlist)) {
                    // A different list keeps the service's playlist as it is, and the method
                    // returns without handing over the new one.
                    if(!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept unless it is -1 or points at an
                    // item other than the one the service reports. Then the playing item is
                    // searched in the new playlist, first as the same item and then by address;
                    // for example, an item whose address matches the third entry gives index 2.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if(item != null) {
                            currentIndex = playlist.indexOf(item);
                            if(currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new playlist's current index
                    // unchanged.
                    if(playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.state = activity.audioService.getState();
            }

            // Reached when the service had no playlist or the lists were checked above, and then
            // the service takes the new playlist.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }

    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String s) {
        if(s != null && s.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }

    }

    /**
     * Makes the index current, reads the item from the adapter's playlist, which may be the
     * service's instance, and starts the player on that index. Nothing is sent when the item or
     * service is missing. If the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if(adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setUseCache(false);
            Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev137436.app270578.extra.TRACK_INDEX", index);
            this.startService(startServiceIntent);
            // Clearing the cached title view makes refreshPlayerUi take the new track's title from
            // the service.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for one row. Each item uses the row index as its id and a group
     * id that onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Invalid indexes get no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice is hidden on devices without telephony, matching the refusal in
            // setAsSound.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio64552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache records with the files on disk and with the player, off the main
     * thread, and reports whether any record changed. The activity field must be set before
     * execute, since doInBackground dereferences it at once.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio64552 activity;

        /**
         * Returns a Boolean that is true when any record changed. The loop checks isCancelled
         * before each item, so cancelling from onStop ends the scan early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheReadable = CachePreferences.isCacheReadable();
                boolean cacheWritable = CachePreferences.isEnabled();
                if(this.activity.audioService != null) {
                    // When the service plays this playlist, the playing item is compared with each
                    // row, so that row's record can mirror the player state.
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if(playingThisPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // An empty item stands in when another playlist is playing, so isSameAs
                        // never matches and no row is marked as playing.
                        playingItem = AudioItem.empty();
                    }

                    changed = false;
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            boolean playingMediaItem = item.isSameAs(playingItem);
                            // Only items known to the cache are checked. A record marked
                            // downloaded whose file is missing is marked incomplete.
                            if(this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                boolean downloaded = cacheItem.downloaded;
                                if(downloaded) {
                                    boolean fileExists = false;
                                    // With the cache unreadable fileExists stays false, so every item
                                    // recorded as downloaded is marked not downloaded.
                                    if(cacheReadable && this.activity.audioCacheService != null && fromUri != null && fromUri.length() > 0) {
                                        String filename = this.activity.audioCacheService.getFilePath(fromUri);
                                        File f = new File(filename);
                                        if(f.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Items left QUEUED are started again only when the cache is
                                // writable and the item is a downloadable, non-live source.
                                if(cacheWritable && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if(cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    if(!playingThisPlaylist || !playingMediaItem) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING while the player plays, or
                            // PAUSED while it is paused. These writes are counted as changes
                            // whether or not the record already held that state.
                            if(playingThisPlaylist && playingMediaItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            if(this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                boolean downloaded = cacheItem.downloaded;
                                if(downloaded) {
                                    boolean fileExists = false;
                                    if(cacheReadable && this.activity.audioCacheService != null && fromUri != null && fromUri.length() > 0) {
                                        String filename = this.activity.audioCacheService.getFilePath(fromUri);
                                        File f = new File(filename);
                                        if(f.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }

                // With no playlist or no cache service there is nothing to reconcile, so the
                // result is false.
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the scan ran to the end and changed something, and only while
         * the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls. Each broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio64552.this.isPlayingThisPlaylist()) {
                if("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app270578.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant, because valueOf throws
                    // for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing shows the new title and the pause button, stops any blinking,
                        // and sets the time back to zero.
                        case Preparing:
                            if(Radio64552.this.audioService != null) {
                                Radio64552.this.setTrackTitle(Radio64552.this.audioService.getNowPlayingText());
                            }

                            Radio64552.this.updateControls(true);
                            if(Radio64552.this.blinkTimer != null && Radio64552.this.timeCurrentView != null) {
                                Radio64552.this.blinkTimer.stop();
                                Radio64552.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio64552.this.seekBar != null) {
                                Radio64552.this.seekBar.setProgress(0);
                            }

                            Radio64552.this.setTimeText("0:00");
                            break;
                        // Playing refreshes the whole player area, which restarts the
                        // once-a-second updater, and makes the time text steady.
                        case Playing:
                            Radio64552.this.refreshPlayerUi();
                            Radio64552.this.updateControls(true);
                            if(Radio64552.this.blinkTimer != null && Radio64552.this.timeCurrentView != null) {
                                Radio64552.this.blinkTimer.stop();
                                Radio64552.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused swaps in the play button and starts the blinking of the time
                        // text.
                        case Paused:
                            Radio64552.this.updateControls(false);
                            if(Radio64552.this.blinkTimer != null) {
                                Radio64552.this.blinkTimer.start();
                            }
                            break;
                        // Stopped resets the seek bar and time, shows the play button, and blanks
                        // the title unless it already shows the no_track placeholder.
                        case Stopped:
                            if(Radio64552.this.seekBar == null) {
                                Radio64552.this.seekBar = Radio64552.this.findViewById(R.id.seekbar);
                            }

                            if(Radio64552.this.seekBar != null) {
                                Radio64552.this.seekBar.setProgress(0);
                            }

                            Radio64552.this.setTimeText("0:00");
                            Radio64552.this.updateControls(false);
                            if(Radio64552.this.blinkTimer != null && Radio64552.this.timeCurrentView != null) {
                                Radio64552.this.blinkTimer.stop();
                                Radio64552.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio64552.this.statusText != null && !Radio64552.this.statusText.equals(Radio64552.this.getString(R.string.no_track))) {
                                Radio64552.this.setTrackTitle("");
                            }
                    }

                    // Every state change redraws the list so each row reflects the new player
                    // state.
                    RecyclerView.Adapter adapter = Radio64552.this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; the time text is updated even when there
                    // is no seek bar.
                    if(Radio64552.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", 0);
                        Radio64552.this.seekBar.setProgress(position);
                        Radio64552.this.setTimeText(TextFormatter.formatTime(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", 0);
                        Radio64552.this.setTimeText(TextFormatter.formatTime(position));
                    }
                } else if("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. While the player is stopped,
                    // a non-empty text is blanked instead, unless the title currently shows the
                    // placeholder.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Radio64552.this.audioService != null && Radio64552.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(Radio64552.this.statusText != null && !Radio64552.this.statusText.equals(Radio64552.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = Radio64552.this.getString(R.string.no_track);
                    }

                    Radio64552.this.setTrackTitle(nowPlayingText);
                } else if(!"com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.mivorio.dev137436.app270578.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            Radio64552.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist replaces this screen's playlist
     * with repeat reset to OFF and the current shuffle mode kept. It is synced with the service
     * and shown, and handed to the service when that is allowed; a failed load triggers a full
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isCurrentPlaylist = true;
            String action = intent.getAction();
            if("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist means the service may take the new playlist: it exists and holds
                // either no playlist or the same list as the one being replaced. The comparison
                // runs against the old playlist, before the field is overwritten.
                if(Radio64552.this.audioService == null || Radio64552.this.audioService.getPlaylist() != null && !Radio64552.this.audioService.getPlaylist().isSameAs(Radio64552.this.playlist)) {
                    isCurrentPlaylist = false;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist field is replaced, so the new
                // playlist keeps the mode in use now.
                shuffleMode = Radio64552.this.getShuffleMode();
                Playlist loadedPlaylist = Radio64552_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio64552.this.playlist = loadedPlaylist;
                    Radio64552.this.playlist.repeatMode = repeatMode;
                    Radio64552.this.playlist.shuffleMode = shuffleMode;
                    Radio64552.updateCurrentPlaylist(Radio64552.this, Radio64552.this.playlist);
                    Radio64552.this.setupList();
                    // The loaded playlist is saved again at once through the manager.
                    Radio64552.this.savePlaylist();
                    // The service takes the new playlist only when it had none or was on the same
                    // list; another list that is playing is left alone.
                    if(isCurrentPlaylist) {
                        Radio64552.this.audioService.setPlaylist(Radio64552.this.playlist);
                        Radio64552.this.audioService.playerType = 3;
                    }

                    Radio64552.this.refreshPlayerUi();
                    // If the player is paused on this list, blinking resumes, as after a Paused
                    // broadcast.
                    if(Radio64552.this.audioService != null && Radio64552.this.isPlayingThisPlaylist() && Radio64552.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio64552.this.blinkTimer != null) {
                        Radio64552.this.blinkTimer.start();
                    }
                }
            } else if("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built afresh by expansion.
                Radio64552.this.refreshPlaylist();
            } else if(!"com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if(Radio64552.this.audioService == null || Radio64552.this.audioService.getPlaylist() != null && !Radio64552.this.audioService.getPlaylist().isSameAs(Radio64552.this.playlist)) {
                        isCurrentPlaylist = false;
                    }

                    repeatMode = Playlist.RepeatMode.OFF;
                    shuffleMode = Radio64552.this.getShuffleMode();
                    Playlist expandedPlaylist = Radio64552_PlaylistManager.getCurrentPlaylist();
                    if(expandedPlaylist != null) {
                        Radio64552.this.playlist = expandedPlaylist;
                        Radio64552.this.playlist.repeatMode = repeatMode;
                        Radio64552.this.playlist.shuffleMode = shuffleMode;
                        Radio64552.updateCurrentPlaylist(Radio64552.this, Radio64552.this.playlist);
                        Radio64552.this.setupList();
                        if(isCurrentPlaylist) {
                            Radio64552.this.audioService.setPlaylist(Radio64552.this.playlist);
                            Radio64552.this.audioService.playerType = 3;
                        }
                    }

                    Radio64552.this.hideRefreshAction();
                } else if("com.mivorio.dev137436.app270578.Radio64552.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev137436.app270578.PlaylistManager.extra.STATUS");
                    if(statusString != null) {
                        PlaylistStatus statusType = PlaylistStatus.valueOf(statusString);
                        switch(statusType) {
                            case ERROR_EXPANDING:
                                Radio64552.this.hideRefreshAction();
                        }
                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if("com.mivorio.dev137436.app270578.SetRingtoneService.ERROR".equals(action)) {
                }
            }

        }
    }
}
