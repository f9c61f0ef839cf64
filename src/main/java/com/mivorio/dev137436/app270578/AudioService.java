/*
 * Control arrives two ways: screens call the public methods through the ServiceBinder, and
 * onStartCommand routes start intents by action to play, pause, stop or a playlist step.
 * startTrack resets a single reused MediaPlayer, picks its source (an asset, a cached file or the
 * URI itself) and prepares it asynchronously; onPrepared applies any pending seek and starts
 * playback, and onCompletion asks the playlist for the next index. Every state change goes through
 * setState, which copies the state into the playlist and into the cache entry, moves the service
 * into or out of the foreground, and broadcasts STATE_CHANGED. The cache stays null until the
 * binding made in onCreate connects.
 */
package com.mivorio.dev137436.app270578;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, both bound (the screens query and set it
 * directly) and started (the play, pause, stop, next and previous actions). It reports each change
 * in broadcasts, keeps the shared playlist's index and state current, advances by the playlist's
 * repeat and shuffle modes when a track ends, and runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the initial state.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The getters at the end hand these actions to screens, so that the intents they build match
     * the branches in onStartCommand.
     */
    private static final String ACTION_START = "com.mivorio.dev137436.app270578.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev137436.app270578.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app270578.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app270578.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app270578.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app270578.audio.action.PREVIOUS";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev137436.app270578.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev137436.app270578.audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app270578.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app270578.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev137436.app270578.extra.SEEK_TO";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app270578.extra.AUDIO_ITEM";

    /**
     * The same notification id is used for every startForeground, so each call updates the one
     * notification.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Which kind of screen handed over the playlist (2 podcast, 3 radio); set by the screens. */
    public int playerType;
    /** The playlist index of the track in the player, -1 for none. */
    public int currentIndex = -1;
    /**
     * setState also copies this value into playlist.state, so both stay in step.
     */
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next reset; getPosition, getDuration and seekTo read it
     * to avoid touching an unprepared player.
     */
    private boolean prepared;
    /**
     * Set only when the source is the item's own URI and the item is downloadable; it picks
     * STREAMING over PLAYING for the cache entry.
     */
    private boolean streaming;
    private boolean active;
    /**
     * False until setUseCache is called; while false, downloaded copies are ignored and remote
     * tracks are played from their URI.
     */
    private boolean useCache;
    /**
     * A seek in ms requested before preparation, or -1 for none; onPrepared applies it only when
     * it is greater than zero.
     */
    private int pendingSeek = -1;
    private String nowPlayingText = "";
    /** The download cache, where a downloaded track is played from while useCache is on. */
    private AudioCacheService cache;
    /**
     * Until this connection fires, every use of the cache is skipped by a null check.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to this app's ServiceBinder, and the service held by its
            // serviceReference is cast to AudioCacheService.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy undoes this
        // binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding intent that has the extra sets the player type; one without it keeps the
        // current value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index extra, the playlist's own current index is used, or -1 when there
            // is no playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            // A playlist with no current track yet plays from its first one.
            play(Math.max(index, 0), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // The pause's STATE_CHANGED, with the current item, answers PAUSE_IF_PLAYING.
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL tells the playlist that the user asked for the step; startTrack drops any
                // index the playlist reports as invalid.
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous(), -1);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // The item must match by URI, so a request for another track never resumes this one.
            if (state == PlaybackState.Paused && currentItem.isSameAs(item)) {
                resume();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes the binding made in onCreate and frees the player's native resources.
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    /** Resumes the paused track, or starts the track at the index. */
    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Being not stopped, on the same index, with the same URI, counts as the current track:
        // the method only seeks or resumes and does not prepare again. For example, PLAY for index
        // 2 while track 2 is Paused resumes it; while track 2 is Preparing, the seek is only
        // stored as pending.
        if (state != PlaybackState.Stopped && index == currentIndex && currentItem.isSameAs(playlist.getItem(index))) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index, seekTo);
    }

    private void startTrack(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index is recorded in the service and in the playlist before preparation, so a
        // failure still leaves both pointing at the attempted track.
        currentIndex = index;
        playlist.setCurrentIndex(index);
        // The track the player leaves is no longer playing, streaming or paused.
        if (cache != null && currentItem != null && currentItem.isDownloadable() && !currentItem.uri.equals(item.uri)) {
            CacheItem.CacheItemState left = cache.getStatus(currentItem.uri);
            if (left == CacheItem.CacheItemState.PLAYING || left == CacheItem.CacheItemState.STREAMING || left == CacheItem.CacheItemState.PAUSED) {
                cache.setStatus(currentItem.uri, CacheItem.CacheItemState.STOPPED);
            }
        }
        currentItem = item;
        active = true;
        // Falls back to the URI when there is no title; the notification, the broadcasts and the
        // error message all use this text.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // One player is created lazily and then reused; reset returns it to the idle state so that
        // setDataSource can be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        // Holds the requested start position until onPrepared, or -1 when none was asked for.
        pendingSeek = seekTo;
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened under the playlist's folder when it has one: for example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else if (useCache && cache != null && cache.hasFile(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                // A local file played from its path is not counted as streaming, because only
                // remote items are downloadable.
                streaming = item.isDownloadable();
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // These broadcasts go out only after preparation has started, and the Preparing state
        // follows them.
        Intent trackChanged = broadcast("com.mivorio.dev137436.app270578.broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackChanged);
        Intent textChanged = broadcast("com.mivorio.dev137436.app270578.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra("com.mivorio.dev137436.app270578.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textChanged);
        setState(PlaybackState.Preparing);
    }

    private void resume() {
        // It is reached only from onPrepared or from a Paused state, so the player already exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Pausing while Preparing is ignored, so the track still starts when preparation ends.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset keeps the player object for reuse; only onDestroy releases it.
            player.reset();
        }
        prepared = false;
        active = false;
        // Skips a second STATE_CHANGED when the service is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopSelf ends the started service, but it keeps running while screens are still bound to
        // it.
        stopSelf();
    }

    /** The track cannot be played: ERROR with the message, then Stopped. */
    private void fail() {
        Intent error = broadcast("com.mivorio.dev137436.app270578.broadcast.ERROR");
        // The message is formatted with the current now-playing text.
        error.putExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, nowPlayingText));
        sendBroadcast(error);
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek to 0 is skipped because playback starts there anyway; the pending value is
        // cleared in every case.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // Starts playback as soon as the track is prepared, whatever state the service reported in
        // the meantime.
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; -1 means there is no
        // next track, and the service stops.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            startTrack(next, -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent positionChanged = broadcast("com.mivorio.dev137436.app270578.broadcast.POSITION_CHANGED");
        // The position in ms after the seek, sent with the track's URI so that receivers can
        // ignore other tracks.
        positionChanged.putExtra("com.mivorio.dev137436.app270578.extra.SEEK_POSITION", mp.getCurrentPosition());
        positionChanged.putExtra("com.mivorio.dev137436.app270578.extra.FILE", currentItem.uri);
        sendBroadcast(positionChanged);
    }

    /**
     * The order is fixed: the fields first, then the cache entry, then the foreground, then the
     * broadcast, so receivers that query the service see the new state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // The track's cache entry carries its play state, which the rows and the episode screens show.
        if (cache != null && currentItem.isDownloadable() && newState != PlaybackState.Preparing) {
            // For example, Playing from a cached file writes PLAYING and Playing from the network
            // writes STREAMING; Preparing is never written.
            cache.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheItemState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheItemState.STOPPED
                    : streaming ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
        }
        if (newState == PlaybackState.Playing) {
            // Entering Playing each time refreshes the notification's title; Paused keeps the
            // notification through stopForeground(false), and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent changed = broadcast("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
        changed.putExtra("com.mivorio.dev137436.app270578.extra.STATE", newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item is sent as a parcel, so receivers such as the PAUSE_IF_PLAYING caller can
        // compare it by URI.
        changed.putExtra("com.mivorio.dev137436.app270578.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(changed);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private android.app.Notification buildNotification() {
        // Channels exist only from Android O; creating a channel that already exists is allowed
        // and does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Touches neither currentIndex nor the player; a PLAY without an index then reads this
     * playlist's own current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Never null: AudioItem.empty() when no track was played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, -1 when no track is ready. */
    public int getPosition() {
        // Both this and getDuration fall back to -1 until onPrepared and again after stop or
        // reset.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 when no track is ready. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before preparation the seek is stored and applied in onPrepared; a later call replaces an
     * earlier pending one.
     */
    public void seekTo(int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
        } else {
            pendingSeek = milliseconds;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Prepared: the position and duration are known. */
    public boolean isReady() {
        return prepared;
    }

    /** A track was handed to the player and not stopped since. */
    public boolean isActive() {
        return active;
    }

    /** The current track comes from its address on a server. */
    public boolean isStreaming() {
        // Stays true while Paused, because only Stopped clears it.
        return state != PlaybackState.Stopped && streaming;
    }

    /** The current track is a server's file played from the cache. */
    public boolean isPlayingFromCache() {
        return state != PlaybackState.Stopped && currentItem.isDownloadable() && !streaming;
    }

    public void setUseCache(boolean useCache) {
        // Takes effect at the next startTrack; the track already in the player keeps its source.
        this.useCache = useCache;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored when no playlist is set; otherwise the next COMPLETED advance uses the new
            // mode.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These getters expose the private actions, so callers can build intents that onStartCommand
     * handles.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
