package com.ralnofen.salimbahanan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ralnofen.salimbahanan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * A Service that is also a CacheStore. Each CacheStore method delegates to the current cache map
 * and falls back to a neutral value once the map is null after onDestroy. Downloads, saves and
 * loads are handed to other services, and their result broadcasts are relayed under this class's
 * own action names.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Broadcast an Intent with the action "DOWNLOADING" when downloading begins. Corresponds to
     * the action "com.ralnofen.salimbahanan.FileDownloader.broadcast.DOWNLOADING".
     * This broadcast carries two extras:
     * "com.ralnofen.salimbahanan.extra.FROM_URI": The URI of the cache item being downloaded.
     * "com.ralnofen.salimbahanan.extra.TO_PATH": The target path of the cache item being
     * downloaded.
     */
    private static final String ACTION_DOWNLOADING = "com.ralnofen.salimbahanan.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcast an Intent with the action "DOWNLOADED" when downloading ends. Corresponds to
     * the action "com.ralnofen.salimbahanan.FileDownloader.broadcast.DOWNLOADED".
     * This broadcast carries three extras:
     * "com.ralnofen.salimbahanan.extra.FROM_URI": The URI of the cache item that has been
     * downloaded.
     * "com.ralnofen.salimbahanan.extra.TO_PATH": The target path of the cache item that has
     * been downloaded.
     * "com.ralnofen.salimbahanan.extra.AUTOPLAY": Whether to start playback of the just
     * downloaded file or not.
     */
    private static final String ACTION_DOWNLOADED = "com.ralnofen.salimbahanan.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast an Intent with the action "CANCELLED" when saving or loading the cache is
     * cancelled. This broadcast carries one extra:
     * "com.ralnofen.salimbahanan.extra.FILENAME": The name of the cache file concerned.
     */
    private static final String ACTION_CANCELLED = "com.ralnofen.salimbahanan.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast an Intent with the action "ERROR" when an error has occurred.
     * This broadcast may carry the extras:
     * "com.ralnofen.salimbahanan.extra.ERROR_MESSAGE": The error message sent.
     * "com.ralnofen.salimbahanan.extra.FILE": The item concerned by the error.
     */
    private static final String ACTION_ERROR = "com.ralnofen.salimbahanan.AudioCache.broadcast.ERROR";
    /**
     * Broadcast when a requested download is already present in the cache.
     */
    private static final String ACTION_ALREADY_IN_CACHE = "com.ralnofen.salimbahanan.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast when the file of a cache item has been deleted.
     */
    private static final String ACTION_DELETED = "com.ralnofen.salimbahanan.AudioCache.broadcast.DELETED";
    /**
     * Broadcast when the cache has been saved.
     */
    private static final String ACTION_SAVED = "com.ralnofen.salimbahanan.AudioCache.broadcast.SAVED";
    /**
     * Broadcast when the cache has been loaded.
     */
    private static final String ACTION_LOADED = "com.ralnofen.salimbahanan.AudioCache.broadcast.LOADED";
    /**
     * Broadcast when the state of a cache item changes.
     */
    private static final String ACTION_STATUS_CHANGE = "com.ralnofen.salimbahanan.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions accepted by onStartCommand. Any other action is ignored and the service still
     * returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "com.ralnofen.salimbahanan.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.ralnofen.salimbahanan.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ralnofen.salimbahanan.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.ralnofen.salimbahanan.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.ralnofen.salimbahanan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.ralnofen.salimbahanan.AudioCache.action.DELETE";

    /**
     * Results from FileDownloader. They reach this class only through the receiver registered in
     * onCreate.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.ralnofen.salimbahanan.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.ralnofen.salimbahanan.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_CANCELLED = "com.ralnofen.salimbahanan.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.ralnofen.salimbahanan.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheSaver. They are matched against savingName, and anything for another
     * file is dropped.
     */
    private static final String SAVER_SAVED = "com.ralnofen.salimbahanan.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.ralnofen.salimbahanan.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.ralnofen.salimbahanan.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader. They are matched against loadingName, and anything for
     * another file is dropped.
     */
    private static final String LOADER_LOADED = "com.ralnofen.salimbahanan.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED = "com.ralnofen.salimbahanan.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.ralnofen.salimbahanan.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_ERROR_MESSAGE = "com.ralnofen.salimbahanan.extra.ERROR_MESSAGE";
    /**
     * Carries an extra that denotes the state of a particular cache item. Intended to use values
     * from the CacheState enum.
     */
    private static final String EXTRA_STATUS = "com.ralnofen.salimbahanan.extra.STATUS";
    private static final String EXTRA_FROM_URI = "com.ralnofen.salimbahanan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralnofen.salimbahanan.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.ralnofen.salimbahanan.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralnofen.salimbahanan.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.ralnofen.salimbahanan.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralnofen.salimbahanan.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_FILE = "com.ralnofen.salimbahanan.extra.FILE";
    private static final String EXTRA_FILENAME = "com.ralnofen.salimbahanan.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.ralnofen.salimbahanan.extra.AUDIO_CACHE";

    /**
     * Used by onStartCommand when a save or load intent carries no file name or an empty one.
     */
    private static final String DEFAULT_CACHE_FILE_NAME = "com.ralnofen.salimbahanan_cache.dat";

    /**
     * Set only when a load completes, and onDestroy saves back to this name. While it is still
     * empty, the save in onDestroy returns without doing anything.
     */
    String cacheFileName = "";

    /**
     * Flag that keeps track of the saving state of cache to serves as a lock to prevent multiple
     * saves at the same time.
     */
    private boolean saving;

    /**
     * Current name of the file being saved to.
     */
    private String savingName;

    /**
     * Name of a cache file waiting to be loaded once the current save has finished.
     */
    String pendingLoadName = "";

    /**
     * Flag that keeps track of the loading state of cache to serves as a lock to prevent unwanted
     * loads at the same time.
     */
    private boolean loading;

    /**
     * Current name of the file being loaded.
     */
    private String loadingName;


    /**
     * The CacheMap containing all items regarding cache.
     */
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();
    /**
     * Due to this being running on a service, this broadcast receiver is used to listen to events
     * happening in the FileDownloader class.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver to listen to when the cache has been saved.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver to listen to when the cache has been loaded.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * CacheListener instance to fire events on.
     */
    private CacheListener listener;

    /**
     * @param name Name of the key to get its corresponding CacheItem of. If the cache is initialized,
     *             and there is an existing item corresponding to the key, it would be returned.
     *             Otherwise, an "empty" cache item would be returned.
     * @return the CacheItem object that is currently handled by this instance of CacheStore
     * corresponding to the key provided.
     */
    @Override
    public final CacheItem getItem(String name) {
        // cache is null once onDestroy has run, so every accessor below needs a fallback.
        return cache != null ? cache.getItem(name) : CacheItem.empty();
    }

    /**
     * @return The absolute path to the cache directory currently used in this CacheStore instance
     * if initialized, or an empty string otherwise.
     */
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /**
     * Sets a callback instance to respond to any state changes of cache items.
     * @param listener CacheListener instance that supports handling cache item state changes.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the AudioCacheSaver service to save the cache to the file specified, unless that
     * file is already being saved.
     */
    final void saveCache(String fileName) {
        // Null or empty names are ignored. This makes the save in onDestroy a no-op when no cache
        // file was ever loaded.
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        if(cache == null) {
            return;
        }
        // A repeated request for the file already being saved is dropped until the saver's result
        // clears savingName. A request for a different file replaces savingName, and any later
        // result for the earlier file is then ignored by the saver receiver.
        if(fileName.equals(savingName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is handed over as the parcelable extra, so cache must be an AudioCacheMap here,
        // or the cast throws.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // now, mark the save as in progress.
        saving = true;
        // Must be set before the saver starts so that its result broadcast can be matched by name.
        savingName = fileName;
        startService(intent);
    }

    /**
     * Starts the AudioCacheLoader service to load the cache map from the file specified, unless
     * that file is already being loaded.
     * @param fileName Name of the file to load the serialized array of audio cache from.
     */
    final void loadCache(String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        if(cache == null) {
            return;
        }
        // Same duplicate rule as saveCache: a second load of the file already in flight is
        // dropped.
        if(fileName.equals(loadingName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loading = true;
        // Set before the loader starts so that its LOADED, CANCELLED or ERROR result can be
        // matched by name.
        loadingName = fileName;
        startService(intent);

        // now, clear the pending load if it is this one.
        if(fileName.equals(pendingLoadName)) pendingLoadName = "";
    }

    /**
     * Broadcasts a general error with no message.
     */
    final void broadcastError() {
        // Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so receivers must handle a
        // missing message.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Broadcasts that saving or loading the cache file has been cancelled.
     * @param fileName Name of the cache file concerned.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Wraps around sending a completely formatted intent corresponding to a broadcast that carries
     * status info for a cache item.
     * @param key The key to the cache item to broadcast info about the status of.
     * @param state The state of the cache item identified by the key specified.
     */
    final void broadcastStatus(String key, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum's name, for example "READY", so receivers get a plain String rather
        // than a serialized enum.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, key);
        sendBroadcast(intent);
    }

    /**
     * Check if the current Cache Map has an item corresponding to the key specified.
     * @param key The key to check.
     * @return True if the key has a corresponding item stored in here, false otherwise.
     */
    @Override
    public final boolean hasItem(String key) {
        // Reports false while the cache is null, as if the key were unknown.
        return cache != null ? cache.hasItem(key) : false;
    }

    /**
     * Check whether the URI specified is already cached, if the cache is initialized.
     * @param key The URI of the file to check whether it has been cached or not.
     * @return The cache's answer, or false if the cache is not initialized.
     */
    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * Get the state of the cache item specified, if the cache is initialized. Returns
     * CacheState.NONE otherwise.
     * @param key The key of the CacheItem to query on.
     * @return The cache item's state.
     */
    @Override
    public final CacheState getState(String key) {
        return cache != null ? cache.getState(key) : CacheState.NONE;
    }

    /**
     * @param key The URI of the item of which to get the path of.
     * @return The destination filepath of the item specified by the URI if the cache is
     * initialized. Otherwise, an empty string is returned.
     */
    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    /**
     * Empty string while the cache is null, matching getFilePath.
     */
    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Empty string while the cache is null. download relies on this path being stored before the
     * downloader starts.
     */
    @Override
    public final String generatePath(String key) {
        return cache != null ? cache.generatePath(key) : "";
    }

    /**
     * Sets the progress of the item specified if cache has been initialized.
     * @param name Name of the key to set the progress of.
     * @param progress The progress to save to the item specified.
     */
    @Override
    public final void setProgress(String name, int progress) {
        // Silently does nothing while the cache is null, as do the other setters below.
        if(cache != null) cache.setProgress(name, progress);
    }

    /**
     * Sets the progress and state of a cache item at the same time.
     * @param key The key of the item to set the progress and state of at the same time.
     * @param progress The progress to set the cache item to.
     * @param state The state to set the cache item to.
     */
    @Override
    public final void setProgressAndState(String key, int progress, CacheState state) {
        if(cache != null) cache.setProgressAndState(key, progress, state);
    }

    /**
     * Helper for setting the state of the item specified by the key.
     * @param key The key to set the state of.
     * @param state The state to set that specific item into.
     */
    @Override
    public final void setState(String key, CacheState state) {
        if(cache != null) cache.setState(key, state);
    }

    /**
     * Sets the path of the item specified by the key.
     * @param key The key to set the path of.
     * @param path The string path to set the item into.
     */
    @Override
    public final void setPath(String key, String path) {
        if(cache != null) cache.setPath(key, path);
    }

    /**
     * Sets whether an item specified by the key is downloaded or not.
     * @param key The key to set the downloaded boolean of.
     * @param downloaded The boolean downloaded flag to set to. True if the file specified is
     *                   downloaded already. False otherwise.
     */
    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if(cache != null) cache.setDownloaded(key, downloaded);
    }

    /**
     * Start downloading the item specified by the URI asynchronously.
     * @return True if the item is already cached or its download has been enqueued, false
     * otherwise.
     */
    public final boolean download(final String key, boolean overwrite, boolean autoplay) {
        // Returns false without touching any state for a null or empty key, or after onDestroy.
        if(cache == null || key == null || key.length() <= 0) return false;
        // first, check the cache if the file has already been downloaded.
        if(!overwrite && cache.isCached(key)) {
            // A cached entry only short-circuits if its file still exists on disk. When the file
            // is gone, the item falls through to a fresh download.
            final String full_path = cache.getFilePath(key);
            // Already downloaded. No need to download it again.
            if(new File(full_path).exists()) {
                // don't forget to set the state to ready.
                cache.setState(key, CacheState.READY);
                // broadcast the already in cache intent.
                Intent intent = new Intent();
                // Carries the same URI, path and autoplay extras as DOWNLOADED, so a receiver can
                // treat both cases alike.
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, full_path);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // second, make sure that there is an internet connection available.
        if(!NetworkChecker.isConnected()) return false;

        // third, make sure that the directory exists, first of all.
        cache.setState(key, CacheState.QUEUED);
        // The directory is created before the path is generated and passed on, so the downloader
        // has somewhere to write. The result of mkdirs is ignored, and it is false when the
        // directory already exists.
        new File(cache.getCacheDirPath()).mkdirs();
        // The generated path is stored in the item first and then read back through getFilePath,
        // so the intent carries the path the cache records.
        String path = cache.generatePath(key);
        cache.setPath(key, path);

        // now, enqueue it using an intent to the FileDownloader service.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
        // Only audio responses are requested from the server.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the cached-file check above is skipped.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> refuse = new ArrayList<>();
        // An HTML response is refused, so such a page is not stored as an audio file.
        refuse.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, refuse);
        startService(intent);
        // True means enqueued, not downloaded. The outcome arrives later through
        // FileDownloaderReceiver.
        return true;
    }

    /**
     * Delete the file of a cached item. Will also send an intent broadcast containing the
     * corresponding DELETED action once the file is deleted.
     * @param key The key to the item to remove the file of.
     * @return Whether the operation is okay or not.
     */
    public final boolean deleteItem(final String key) {
        // just to be very sure, implement safety procedures to make sure the entire method just
        // returns when something goes bad.
        if(cache == null || key == null || key.length() <= 0) return false;
        // Returns false only for keys that are not cached.
        if(cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            // A cached item without a path counts as success, with nothing deleted and no
            // broadcast.
            if(path == null || path.length() <= 0) return true;
            // sanity initial check, just to be sure again.
            if(new File(path).exists()) {
                // now use the FileDeleter helper class to delete this item.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    // Runs once FileDeleter has finished. Cache state and the DELETED broadcast
                    // happen here, not when deleteItem returns.
                    @Override
                    public final void onDeleted(boolean isSuccess) {
                        // only update the cache once the file is really gone.
                        if(isSuccess) {
                            // The item stays in the map with downloaded cleared and state READY,
                            // so it can be downloaded again.
                            cache.setDownloaded(key, false);
                            cache.setState(key, CacheState.READY);
                            // broadcast that the file has been deleted.
                            broadcastDelete(key, path);
                        } else {
                            // Only the failed path goes into the message. The cache entry is left
                            // as it was.
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // otherwise, just mark the item as no longer downloaded.
                cache.setDownloaded(key, false);
                // The file was already missing. The end state matches a successful delete, but no
                // DELETED broadcast is sent.
                cache.setState(key, CacheState.READY);
            }
            // True means the delete was started or was not needed. The actual result arrives by
            // broadcast.
            return true;
        }
        return false;
    }

    /**
     * Wraps around broadcasting an intent saying that a key has been deleted.
     * @param key The key to broadcast the deletion of.
     * @param path The path to broadcast the deletion of.
     */
    private void broadcastDelete(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Wraps around broadcasting an intent saying that there has been an error.
     * @param key The key that caused the error to broadcast.
     * @param message The error message to broadcast.
     */
    private void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        sendBroadcast(intent);
    }

    /**
     * @param intent The intent that initiated the binding.
     * @return a binder giving access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder built on this instance, so they can use the CacheStore
        // methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * @return true, so that onRebind is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // first, instantiate the audio cache.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            // Makes sure items are never set on AudioCacheMap.EMPTY_CACHE, and that a map exists
            // for the receivers below.
            cache = new AudioCacheMap();
        }
        // Every state change is broadcast and forwarded to the listener. The loader receiver
        // repeats this wiring when a loaded map replaces this one, so the two must stay alike.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(String name, CacheState state) {
                broadcastStatus(name, state);
                if(listener != null) listener.onStateChanged(name, state);
            }
        });

        // then, set up an intent filter and broadcast if it has not yet been set up.
        if(downloaderReceiver == null) {
            // Each receiver is registered at most once per instance, and onDestroy unregisters it
            // and nulls it.
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        // then, setup a cache save receiver and instantiate it.
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The save lock is reset only when its receiver is first registered, so a save
                // result can always clear it.
                saving = false;
                savingName = "";
            }
        }

        // and a loader as well.
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                // Same reset for the load lock, tied to registering the loader receiver.
                loading = false;
                loadingName = "";
            }
        }
    }

    /**
     * Registers a receiver that only listens to broadcasts sent from within this application.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a runtime receiver has to state whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // make sure that downloaderReceiver has now been released
        if(downloaderReceiver != null) {
            // Receivers are removed before the final save below is started.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // then, get rid of any potential saver receiver listening here
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Cleared before the final save so that saveCache does not drop it as a duplicate of a
            // save still in flight.
            savingName = "";
        }

        // also get rid of the loader receiver instance
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingName = "";
        }

        // save the cache map in a background service.
        saveCache(cacheFileName);

        // then clean some references
        if(cache != null) cache.setListener(null);
        // Nulled last so the final save above can still read the map. From here on, every
        // CacheStore method returns its fallback.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the work. Each branch fills in defaults for missing extras before
        // delegating.
        String act = intent.getAction();
        if(act.equals(ACTION_START)) {
            // nothing to do on start.
        } else if(act.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the default cache file.
            if(file == null || file.length() == 0) file = DEFAULT_CACHE_FILE_NAME;
            saveCache(file);
        } else if(act.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if(file == null || file.length() == 0) file = DEFAULT_CACHE_FILE_NAME;
            loadCache(file);
        } else if(act.equals(ACTION_SET_ITEM)) {
            // setting an item is not handled here.
        } else if(act.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoplay);
        } else if(act.equals(ACTION_DELETE)) {
            // handles with the delete action.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start commands are pending.
        return START_NOT_STICKY;
    }

    /**
     * Relays FileDownloader events into cache state and this class's own broadcasts. Events for
     * keys not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // relay the FileDownloader events for items in the cache.
            String action = intent.getAction();
            if(DOWNLOADER_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Unknown keys are dropped so the downloader cannot add items to the map.
                if(key == null || key.length() <= 0 || !cache.hasItem(key)) return;
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setState(key, CacheState.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, key);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                sendBroadcast(broadcast);
            }
            if(DOWNLOADER_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key == null || key.length() <= 0 || !cache.hasItem(key)) return;
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                // The downloaded flag is set before the state, so a listener reacting to
                // DOWNLOADED already finds the item marked as downloaded.
                cache.setDownloaded(key, true);
                cache.setState(key, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, key);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(broadcast);
            } else if(DOWNLOADER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key == null || key.length() <= 0 || !cache.hasItem(key)) return;
                // Only the state changes here. Listeners learn of the cancel through the
                // STATUS_CHANGE broadcast fired by setState.
                cache.setState(key, CacheState.CANCELLED);
            } else if(DOWNLOADER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key == null || key.length() <= 0 || !cache.hasItem(key)) return;
                // The state is set first, so STATUS_CHANGE with ERROR goes out before the separate
                // ERROR broadcast below.
                cache.setState(key, CacheState.ERROR);
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // broadcast an intent out now.
                if(error == null || error.length() <= 0) {
                    // broadcast an empty error then.
                    broadcastError();
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_ERROR);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
                    broadcast.putExtra(EXTRA_FILE, key);
                    sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * Listens for the results of the AudioCacheSaver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the result for the current savingName is acted upon. Results for other or
            // earlier files are dropped.
            if(SAVER_SAVED.equals(action)) {
                // get the data out
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // filter, as expected.
                if(file == null || !file.equals(savingName)) return;
                // broadcast the new extra to this one.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, file);
                sendBroadcast(broadcast);
                // now set this thing as 'okay'
                saving = false;
                // The lock is cleared before the pending load starts, so the next save is not
                // mistaken for a duplicate.
                savingName = "";

                // if there is a pending load, now is the time to actually load.
                if(pendingLoadName != null && pendingLoadName.length() > 0) {
                    // A queued load starts only once the save has ended, whether it succeeded, was
                    // cancelled or failed.
                    loadCache(pendingLoadName);
                    // Cleared here too, because loadCache keeps the pending name when it returns
                    // early, for example while the same file is still loading.
                    pendingLoadName = "";
                }
            } else if(SAVER_CANCELLED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file == null || !file.equals(savingName)) return;
                // broadcast the new extra to this one.
                broadcastCancelled(file);
                saving = false;
                savingName = "";

                // if there is a pending load, now is the time to actually load.
                if(pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if(SAVER_ERROR.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file == null || !file.equals(savingName)) return;
                // broadcast the new extra to this one.
                broadcastError();
                saving = false;
                savingName = "";

                // if there is a pending load, now is the time to actually load.
                if(pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Listens for the results of the AudioCacheLoader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(LOADER_LOADED.equals(action)) {
                // get the data out
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // filter, as expected.
                if(file == null || !file.equals(loadingName)) return;
                // Records the loaded file, which onDestroy later saves back to.
                cacheFileName = file;
                // take over the loaded cache.
                cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                // A pending load of this same file is now satisfied.
                if(file.equals(pendingLoadName)) pendingLoadName = "";
                // also recover the listener if there is one.
                cache.setListener(new CacheListener() {
                    @Override
                    public final void onStateChanged(String key, CacheState newState) {
                        // Same forwarding as the listener installed in onCreate, which the loaded
                        // map does not carry.
                        broadcastStatus(key, newState);
                        if(listener != null) listener.onStateChanged(key, newState);
                    }
                });

                // broadcast the new extra to this one.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, file);
                sendBroadcast(broadcast);
                // now set this thing as 'okay'
                loading = false;
                // The lock is cleared only after LOADED is broadcast, so a load requested in
                // reaction to it is not dropped as a duplicate.
                loadingName = "";
            } else if(LOADER_CANCELLED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Stale or foreign cancel results are ignored, as in the LOADED branch.
                if(file == null || !file.equals(loadingName)) return;
                // broadcast the new extra to this one.
                broadcastCancelled(file);
                loading = false;
                loadingName = "";
            } else if(LOADER_ERROR.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Stale or foreign error results are ignored. The current map is kept when loading
                // fails.
                if(file == null || !file.equals(loadingName)) return;
                // broadcast the new extra to this one.
                broadcastError();
                loading = false;
                loadingName = "";
            }
        }
    }
}
