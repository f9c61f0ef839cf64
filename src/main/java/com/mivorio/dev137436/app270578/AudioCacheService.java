/*
 * Android service that keeps a map of per-URI audio cache entries (status, progress, local path,
 * completion) and exposes it through the CacheHelper interface. Each interface call is passed to
 * the current map, and a neutral default is returned when no map is held. Downloads are handed to
 * the FileDownloader service through intents, and that service's broadcasts are turned back into
 * map updates and this service's own AudioCache broadcasts. The map is saved by starting
 * AudioCacheSaver with the map as an extra and restored by AudioCacheLoader, whose LOADED
 * broadcast replaces the map as a whole. The loadedFile, pendingFile, savingFile and loadingFile
 * fields order these steps so that switching cache files saves the current map before loading the
 * next one.
 */
package com.mivorio.dev137436.app270578;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHelper {
    private final Handler handler = new Handler();
    /**
     * Starts as a fresh map, is replaced after each successful load and is set to null in
     * onDestroy, which is why every delegating method checks it for null.
     */
    private CacheHelper cache = new AudioCacheMap();
    /**
     * Single external listener, kept on the service rather than on the map, so it still receives
     * status changes after a load swaps in a new map.
     */
    private CacheHelper.Listener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose contents the map currently holds; it stays empty until the first LOADED
     * broadcast, and setCacheFile then loads directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the save in progress reports back; it is cleared as soon as that
     * load starts.
     */
    private String pendingFile = "";
    /**
     * File being written by AudioCacheSaver; it blocks a repeated save of the same name and is
     * matched against the FILENAME extra of the saver's result broadcasts.
     */
    private String savingFile;
    /**
     * File being read by AudioCacheLoader; it blocks a repeated load of the same name and is
     * matched against the loader's result broadcasts.
     */
    private String loadingFile;
    /**
     * Set when a load starts and cleared on its result broadcast, in onCreate and in onDestroy.
     */
    private boolean loading;
    /**
     * Set when a save starts and cleared on its result broadcast, in onCreate and in onDestroy.
     */
    private boolean saving;

    @Override
    public final CacheItem getItem(String filePath) {
        // Returns an empty item once the map has been released in onDestroy.
        return cache != null ? cache.getItem(filePath) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        // The map's own listener, attached in onCreate and after each load, broadcasts the change
        // first and then calls this one.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String filePath, int progress) {
        if (cache != null) {
            cache.setProgress(filePath, progress);
        }
    }

    @Override
    public final void setProgressStatus(String filePath, int progress, CacheItem.CacheItemState status) {
        if (cache != null) {
            cache.setProgressStatus(filePath, progress, status);
        }
    }

    @Override
    public final void setStatus(String filePath, CacheItem.CacheItemState status) {
        if (cache != null) {
            cache.setStatus(filePath, status);
        }
    }

    @Override
    public final void setFilePath(String filePath, String toPath) {
        if (cache != null) {
            cache.setFilePath(filePath, toPath);
        }
    }

    @Override
    public final void setComplete(String filePath, boolean complete) {
        if (cache != null) {
            cache.setComplete(filePath, complete);
        }
    }

    /**
     * Returns true when the file is already cached or a download was started, and false when there
     * is no map, the URI is null or empty, or caching is disabled. For example, with overwrite
     * false and a known URI whose file exists, the entry becomes READY, ALREADY_IN_CACHE is
     * broadcast and nothing is downloaded.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.hasFile(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                // The map can record a path whose file is gone from disk; in that case the code
                // falls through and downloads again.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", toPath);
                    intent.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // With caching disabled, a file that is not already on disk is never downloaded, and
            // the method returns false.
            if (CachePreferences.isEnabled()) {
                // QUEUED is set before the downloader starts; the downloader's DOWNLOADING
                // broadcast later moves it on, and cancelDownload leaves QUEUED entries alone.
                cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                // The cache directory is created so the downloader can write to the new path; the
                // result is ignored because the directory may already exist.
                new File(cache.getCacheDirPath()).mkdirs();
                // A new path is created and stored on every download that reaches here, including
                // overwrites of an entry that already has one.
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);

                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                service.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", cache.getFilePath(fromUri));
                service.putExtra("com.mivorio.dev137436.app270578.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", autoPlay);
                // The downloader is always told not to overwrite, whatever the overwrite argument;
                // that argument only controls the already-cached shortcut above.
                service.putExtra("com.mivorio.dev137436.app270578.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.mivorio.dev137436.app270578.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(service);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra, used when no message or URI is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app270578.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers can turn it back with valueOf.
     */
    final void broadcastStatus(String filePath, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app270578.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app270578.extra.FILE", filePath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String filePath) {
        return cache != null && cache.contains(filePath);
    }

    @Override
    public final boolean hasFile(String filePath) {
        return cache != null && cache.hasFile(filePath);
    }

    @Override
    public final int getProgress(String filePath) {
        // -1 stands for progress when no map is held.
        return cache != null ? cache.getProgress(filePath) : -1;
    }

    @Override
    public final CacheItem.CacheItemState getStatus(String filePath) {
        return cache != null ? cache.getStatus(filePath) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String filePath) {
        return cache != null ? cache.getFilePath(filePath) : "";
    }

    @Override
    public final String getFileName(String filePath) {
        return cache != null ? cache.getFileName(filePath) : "";
    }

    @Override
    public final String createFilePath(String filePath) {
        return cache != null ? cache.createFilePath(filePath) : "";
    }

    /**
     * A save of the file already being saved is skipped. The map travels to AudioCacheSaver as an
     * intent extra, so the cast requires cache to be an AudioCacheMap, which is what this class
     * creates and what the loader returns.
     */
    final void saveCache(String filePath) {
        if (filePath != null && filePath.length() > 0 && cache != null && !filePath.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            saver.putExtra("com.mivorio.dev137436.app270578.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saver.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filePath);
            saving = true;
            savingFile = filePath;
            startService(saver);
        }
    }

    /**
     * The map is replaced only when the LOADED broadcast arrives, so calls made in between still
     * act on the old map. A load of the file already being loaded is skipped.
     */
    final void loadCache(String filePath) {
        if (filePath != null && filePath.length() > 0 && cache != null && !filePath.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filePath);
            loading = true;
            loadingFile = filePath;
            startService(loader);
            // Clearing the pending name here stops the saver receiver from starting the same load
            // a second time.
            if (filePath.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Expects a non-null name; an empty one is ignored. Example: with loadedFile "a.dat",
     * setCacheFile("b.dat") stores b as pending and saves a, and the saver's result broadcast then
     * loads b. Asking for the file already loaded only clears any pending switch. With nothing
     * loaded yet, the file is loaded directly.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!filename.equals(loadedFile)) {
                    // save the current cache first; the pending file is loaded once saving is done
                    pendingFile = filename;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL request. QUEUED and every other state are left as
     * they are, and the entry becomes CANCELLED only when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState status = cache.getStatus(fromUri);
            if (status != CacheItem.CacheItemState.QUEUED) {
                if (status == CacheItem.CacheItemState.DOWNLOADING) {
                    // The action is given to an explicit FileDownloader intent, so the downloader
                    // reads it as a command in its own onStartCommand.
                    Intent service = new Intent("com.mivorio.dev137436.app270578.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    service.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                    startService(service);
                }
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the entry has a file, even though the deletion
     * runs asynchronously and may still fail; the result comes later as a DELETED or ERROR
     * broadcast. The entry itself stays in the map, marked incomplete and READY.
     */
    public final boolean deleteCachedFile(String filePath) {
        if (cache != null && filePath != null && filePath.length() > 0) {
            if (CachePreferences.isEnabled()) {
                if (cache.hasFile(filePath)) {
                    final String toPath = cache.getFilePath(filePath);
                    if (toPath != null && toPath.length() > 0) {

                        if (new File(toPath).exists()) {
                            // The callback touches the map only after the task finishes, so the
                            // entry keeps its complete flag until the file is actually gone.
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        cache.setComplete(filePath, false);
                                        cache.setStatus(filePath, CacheItem.CacheItemState.READY);
                                        Intent intent = new Intent();
                                        intent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", filePath);
                                        intent.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", toPath);
                                        sendBroadcast(intent);
                                    } else {
                                        // The error message is built from a string resource with
                                        // the file path filled in.
                                        String error = getString(R.string.unable_to_delete_file, toPath);
                                        Intent intent = new Intent();
                                        intent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE", error);
                                        intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", filePath);
                                        sendBroadcast(intent);
                                    }
                                }
                            });
                            task.execute(new String[]{toPath});
                        } else {
                            // The file is already missing, so the entry is only reset, with no
                            // DELETED broadcast.
                            cache.setComplete(filePath, false);
                            cache.setStatus(filePath, CacheItem.CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same value is sent under both FILENAME and FROM_URI, because this one broadcast reports
     * cancelled downloads as well as cancelled cache saves and loads.
     */
    final void broadcastCancelled(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filePath);
        intent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", filePath);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initialiser normally provides a map already; a null map or the EMPTY map is
        // replaced, so a usable map exists after creation.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change is rebroadcast as STATUS_CHANGE and then passed to the external
        // listener.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String filePath, CacheItem.CacheItemState status) {
                broadcastStatus(filePath, status);
                if (listener != null) {
                    listener.onStatusChanged(filePath, status);
                }
            }
        });

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // clears the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, filter);
                // Fresh registration means no save result is expected yet, so the save state is
                // reset.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, filter);
                // The load state is reset for the same reason as the save state above.
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later the receivers are registered as not exported, so they take no
        // broadcasts from other apps; older versions have no such flag and use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and the saving state is cleared first, so the saveCache call
     * below is not skipped by a matching savingFile; its result broadcast is not received, since
     * the saver receiver is already gone. The map is then detached and set to null, and later
     * calls return defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Nothing is saved when no file was ever loaded, because saveCache ignores an empty name.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app270578.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app270578.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
            saveCache(filename == null || filename.length() == 0 ? "com.mivorio.dev137436.app270578_cache.dat" : filename);

        } else if (action.equals("com.mivorio.dev137436.app270578.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0 ? "com.mivorio.dev137436.app270578_cache.dat" : filename);

        } else if (action.equals("com.mivorio.dev137436.app270578.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app270578.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are missing.
            download(intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false));

        } else if (action.equals("com.mivorio.dev137436.app270578.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Maps the downloader's broadcasts to map updates and AudioCache broadcasts. URIs missing from
     * the current map are ignored, so broadcasts for entries dropped when a load swapped the map
     * change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // The target path is passed on as received and is not compared with the
                        // path stored in the map.
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", toPath);
                        sendBroadcast(downloading);
                    }
                }
            }
            if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.TO_PATH");
                        // A finished download sets complete to true and DOWNLOADED, and the
                        // caller's autoplay choice is passed on with the broadcast.
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", false);
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.mivorio.dev137436.app270578.extra.TO_PATH", toPath);
                        downloaded.putExtra("com.mivorio.dev137436.app270578.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloaded);
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                        broadcastCancelled(fromUri);
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded with the URI when there is one;
                        // otherwise only the generic error without a URI is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.mivorio.dev137436.app270578.extra.FROM_URI", fromUri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any of SAVED, CANCELLED or ERROR for the current file ends the save and starts the pending
     * load, so a cache-file switch still goes ahead when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                // A result for a file other than the one being saved is ignored and leaves the
                // saving state untouched.
                if (filePath != null && filePath.equals(savingFile)) {
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filePath);
                    sendBroadcast(saved);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFile)) {
                    broadcastCancelled(filePath);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes the map and loadedFile. CANCELLED and ERROR only end the load, and the
     * old map and loadedFile stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                // A result for a file other than the one being loaded is ignored.
                if (filePath != null && filePath.equals(loadingFile)) {
                    loadedFile = filePath;
                    // The whole map is replaced by the one carried in the broadcast, so entries
                    // held only in the old map are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app270578.extra.AUDIO_CACHE");

                    // Clears a pending switch to this file, so it is not loaded a second time.
                    if (filePath.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The forwarding listener is attached to the new map, so status changes keep
                    // producing STATUS_CHANGE broadcasts and reaching the external listener.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String filePath, CacheItem.CacheItemState status) {
                            broadcastStatus(filePath, status);
                            if (listener != null) {
                                listener.onStatusChanged(filePath, status);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.mivorio.dev137436.app270578.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filePath);
                    sendBroadcast(loaded);
                    // The load state is cleared only after LOADED is sent, so a new request for
                    // the same file during this handler is still skipped.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFile)) {
                    // A cancelled load keeps the current map and loadedFile, and any pending name
                    // is kept as well.
                    broadcastCancelled(filePath);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
