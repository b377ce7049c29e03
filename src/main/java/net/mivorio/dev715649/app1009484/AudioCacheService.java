package net.mivorio.dev715649.app1009484;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to manage audio download caches
 */
public class AudioCacheService extends Service implements LoadingTask {

    // Resources from last broadcasts
    private String currentFileName = "";
    /**
     * Name to load once the running save ends. It is cleared when that load starts.
     */
    private String pendingFileName = "";
    /**
     * Name of the load in flight. Cancel and error results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. Results for other names are ignored.
     */
    private String savingFileName;
    // Whether changes have been made (since last save)
    private long lastChangeTime;
    /**
     * Compared with lastChangeTime to decide whether a save is needed.
     */
    private long lastSaveTime;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED action
            if ("net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");

                // Verify returned audio cache
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // lastSaveTime is set when the saver reports success, not when the save
                    // starts. hasUnsavedChanges therefore stays true while a save is in flight and
                    // after a failed or cancelled save.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast a saved intent
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.SAVED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(doneIntent);
                    // Clearing the name lets startSave accept another save of the same file. While
                    // it is set, startSave refuses that name.
                    savingFileName = "";
                    // Check for pending file name to load
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // CANCELLED action
            else if ("net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");

                // Verify returned audio cache
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Check for pending file name to load
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // ERROR action: no specific error message in callback
            else if ("net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");

                // Verify returned audio cache
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Check for pending file name to load
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED action
            if ("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");

                // Check whether merging loaded file
                boolean isMerging = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.MERGE_AND_DELETE", false);
                if (isMerging) {
                    boolean isMerged = false;
                    // Check whether to merge a non-current audio cache
                    if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
                        AudioCacheMap loadedCache = getRegisteredCache(fileName);
                        // A cache has been loaded from disk
                        if (loadedCache != null) {
                            // Reset the cache events
                            if (loadedCache != null) {
                                // Callbacks are reattached because a map kept in the static
                                // registry may have had them cleared by an earlier onDestroy.
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusCallback = statusCallback;
                                // Merge in current audio cache, unless already current
                                if ((loadedCache != cache) && (cache != null)) {
                                    loadedCache.merge(cache);
                                }
                                // Select this audio cache
                                cache = loadedCache;
                                // The merged map is registered under the current name, not under
                                // fileName, so later saves of the current file write the merged
                                // contents. The fileName entry is dropped below.
                                registerCache(currentFileName, cache);
                            }
                            // Check whether there is a disk file
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // Delete in background
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                    }
                                });
                                // The delete result is not checked; the name is marked not found
                                // below either way.
                                task.execute(path);
                            }
                            // Remember that this file should not be loaded in the future
                            markNotFound(AudioCacheService.this, fileName);

                            // Remove from registered caches
                            if ((fileName != null) && (fileName.length() > 0)) {
                                if (cachesByName != null) {
                                    cachesByName.remove(fileName);
                                }
                            }
                            isMerged = true;
                        }
                    }
                    // Indicate loaded once merged
                    if (isMerged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                // Normal, non-merging operation
                else {
                    // Verify pending audio cache
                    if ((fileName != null) && (fileName.length() > 0) && fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);
                        // Clear pending request
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Indicate loaded
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared only after setCurrentFile. If no map is
                        // registered under this name, the loadCache call inside setCurrentFile
                        // still sees the name as loading and does not start a second load of the
                        // same file.
                        loadingFileName = "";
                    }
                }
            }
            // CANCELLED action
            else if ("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");

                // Verify pending audio cache
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // FILE_NOT_FOUND action
            else if ("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");

                // See whether merging this file
                boolean isMerging = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.MERGE_AND_DELETE", false);
                if (isMerging) {
                    // Remember that this file should not be loaded in the future
                    markNotFound(AudioCacheService.this, fileName);
                }
                // Normal processing
                else {
                    // Verify pending audio cache
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // ERROR action
            else if ("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");
                // Ignore errors while merging
                boolean isMerging = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.MERGE_AND_DELETE", false);
                // Load errors during a merge are dropped without marking the file, so a later
                // mergeAndDelete of the same name tries again. Only FILE_NOT_FOUND marks it.
                if (!isMerging) {
                    // Verify pending audio cache
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results from AudioCacheUpdater for downloads that belong to a non-current file. KEY
            // carries the downloaded URL and PATH its local path.
            if ("net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get result details
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.KEY");
                boolean valid = ((fromUri != null) && (fromUri.length() > 0));
                if (valid) {
                    String toPath = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.PATH");
                    // Autoplay?
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", false);
                    // Autoplay fires when the updater reports the file saved, even though the
                    // download belongs to a non-current file.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent cancelled: do not autoplay
                            }
                        }
                    }
                    // Check on pending status (set after queuing, cleared after download)
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        // Remove from pending set
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // The set is dropped when empty, so it exists only while downloads
                                // are pending. addPending creates it again.
                                pendingUrls = null;
                            }
                        }
                        // Notify listeners
                        broadcastDownloaded(fromUri, toPath);
                        // Decrement active downloads
                        activeDownloads--;
                        // When the last counted download ends, the cache is saved if it changed
                        // and the foreground notification is removed. Clamping at 0 keeps surplus
                        // completion events from pushing the count negative, so the next download
                        // counts up from 1 again.
                        if (activeDownloads <= 0) {
                            // Clamp active count
                            activeDownloads = 0;

                            // Save
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                    // Notify that file is in cache
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get result details
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.KEY");
                boolean valid = ((fromUri != null) && (fromUri.length() > 0));
                if (valid) {
                    // Check on pending status (set after queuing, cleared after download)
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        // Remove from pending set
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Clamp active count
                            activeDownloads = 0;

                            // Save
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get result details
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.KEY");
                boolean valid = ((fromUri != null) && (fromUri.length() > 0));
                if (valid) {
                    // Check on pending status (set after queuing, cleared after download)
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        // Remove from pending set
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Clamp active count
                            activeDownloads = 0;

                            // Save
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Go ahead and call onRebind() if clients return
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification channel on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel in getNotificationBuilder. On Android 8+ a
            // notification posted to a channel that does not exist is not shown. IMPORTANCE_LOW
            // posts without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure a usable audio cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        cache.statusCallback = statusCallback;

        // Create download receiver
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Create saver receiver
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset local state
                savingFileName = "";
            }
        }

        // Create loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset local state
                loadingFileName = "";
            }
        }

        // Create updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Perform intent action
        String action = intent.getAction();
        // Every start request must carry an action. START and SET_ITEM do nothing beyond starting
        // the service.
        if (action.equals("net.mivorio.dev715649.app1009484.AudioCache.action.START")) {
            // Does nothing
        } else if (action.equals("net.mivorio.dev715649.app1009484.AudioCache.action.SAVE_CACHE")) {
            // Save the given file name, or current one
            String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");
            // With no name given and no current name, fileName stays null or empty, and startSave
            // ignores the request.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // Check whether any changes need to be saved
            boolean mustOnlyIfChanged =
                    intent.getBooleanExtra(
                            "net.mivorio.dev715649.app1009484.extra.ONLY_IF_CHANGED",
                            false);
            // Without ONLY_IF_CHANGED a save starts even when nothing has changed.
            if (!mustOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("net.mivorio.dev715649.app1009484.AudioCache.action.LOAD_CACHE")) {
            // Get requested file name
            String fileName = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FILENAME");
            // Use current file name, if present
            if ((fileName == null) || (fileName.length() == 0)) {
                // With neither name available, loadCache ignores the request.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // Load cache
            loadCache(fileName);
        } else if (action.equals("net.mivorio.dev715649.app1009484.AudioCache.action.SET_ITEM")) {
            // No action
        } else if (action.equals("net.mivorio.dev715649.app1009484.AudioCache.action.DOWNLOAD")) {
            // Get details
            String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY_INTENT");

            // Start download
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev715649.app1009484.AudioCache.action.DELETE")) {
            // Get details
            String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");

            // Delete file
            deleteFromCache(fromUri);
        }

        // Keep running until stopped or destroyed
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Remove downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove saver receiver
        if (saverReceiver != null) {
            // The saving and loading names are cleared here before saveIfChanged below. A save of
            // the current name still in flight therefore does not make startSave refuse the final
            // save.
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset local state
            savingFileName = "";
        }

        // Remove loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // Reset local state
            loadingFileName = "";
        }

        // Remove updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes
        saveIfChanged();

        // Release audio cache
        if (cache != null) {
            // Maps stay reachable through the static cachesByName after the service is gone.
            // Detaching the callbacks keeps them from calling into this destroyed instance, and
            // setCurrentFile reattaches a later instance's callbacks.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        // Chain to handler
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Attempt to download an URL into the application cache
     * @param fromUri The URL to download
     * @return True if download started or already in cache
     */
    public final boolean downloadFile(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Queues fromUri for download into the current map. Returns true if the URL is already
     * pending, already cached with its file present, or newly queued. Returns false if there is no
     * map, the URL is null or empty, or CachePrefs.isCacheAvailable() refuses. A URL already
     * pending changes nothing. Only a newly queued URL raises activeDownloads and enters the
     * foreground, which its completion event ends.
     */
    public final boolean queueDownload(String fromUri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // Check whether pending
        if (isPending(fromUri)) {
            // Already queued
            return true;
        }

        // Verify cache initialized
        if (cache != null) {
            boolean success = false;
            // Verify parameters
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // Do not queue when already in cache, unless overwriting
                if (!overwrite && cache.isCached(fromUri)) {
                    // Verify file exists at [presumed] path
                    String path = cache.getPath(fromUri);
                    // A cached item whose file has gone missing falls through and is downloaded
                    // again, if policy allows.
                    File file = new File(path);
                    if (file.exists()) {
                        // Set to completed
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        // Indicate already downloaded
                        broadcastAlreadyInCache(fromUri, path);

                        // Success
                        return true;
                    }
                }
                // Download only if policy allows
                if (CachePrefs.isCacheAvailable()) {
                    // Start downloading
                    startDownloadForeground(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // Mark as queued
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    // Ensure files directory exists
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    // Create a cache path
                    String cachePath = cache.createPath(fromUri);
                    // Add to cache
                    cache.addItem(fromUri, cachePath);
                    // Download in background
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", fromUri);
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", autoplay);
                    // Add name of current audio cache
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    // Add timestamp to indicate when a download was queued
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // bypasses the already-cached check above.
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.OVERWRITE", false);
                    // Set unacceptable mime types
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("net.mivorio.dev715649.app1009484.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The URL is marked pending only on this path, after startService. The early
                    // returns above leave it unmarked.
                    startService(intent);
                    // Indicate pending, once queued successfully
                    addPending(fromUri);
                    // Successful queueing
                    success = true;
                }
            }
            return success;
        } else {
            return false;
        }
    }

    public final void cancelDownload(String fromUri) {
        // Verify cache initialized
        if (cache != null) {
            // Verify parameters
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // A cancel request is sent only for items in QUEUED or DOWNLOADING state.
                CacheItem.CacheState state = cache.getState(fromUri);
                // Can only cancel while queued or downloading
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    // Cancel downloading intent
                    Intent intent = new Intent("net.mivorio.dev715649.app1009484.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", fromUri);
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.TIMESTAMP", System.currentTimeMillis());
                    // Add audio cache name
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the item is found cached, before any background delete finishes. The
     * outcome follows as a DELETED or ERROR broadcast. When the file is already absent, the item
     * is marked uncached and READY with no broadcast. An empty path also returns true and changes
     * nothing.
     */
    public final boolean deleteFromCache(String fromUri) {
        boolean success = false;
        // Verify cache initialized
        if (cache != null) {
            // Verify parameters
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // Delete only if policy allows
                if (CachePrefs.isCacheAvailable()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getPath(fromUri);
                        if ((path != null) && (path.length() > 0)) {
                            // Remove from cache
                            File file = new File(path);
                            if (file.exists()) {
                                // Delete in background
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        if (success) {
                                            // The callback reads the cache field when the delete
                                            // finishes, so the update goes to whichever map is
                                            // current at that time; after onDestroy there is none.
                                            if (cache != null) {
                                                cache.setCached(fromUri, false);
                                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                            }
                                            // Indicate deleted
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                cache.setCached(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean checkItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public final void setItemFlag(String key, boolean isCached) {
        if (cache != null) {
            cache.setCached(key, isCached);
        }
    }

    public final void setItemValue(String key, int value) {
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemValueAndState(String key, int value, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setValueAndState(key, value, state);
        }
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Selects an existing file as the current audio cache.
     * If there is already an active audio cache, it is saved first.
     *
     * @param fileName The name of the [registered or non-existent] file
     */
    public final void selectFile(String fileName) {
        // Nothing selected: do nothing
        if (fileName.length() > 0) {
            // fileName must not be null. With no map loaded, the named file is selected without
            // saving or merging anything.
            if (cache != null) {
                // Already selected: do nothing
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // Merge an un-named audio cache into the selected one
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // A nameless current map cannot be saved, so its items are merged into the
                    // selected file instead.
                    setCurrentFile(fileName, true);
                    return;
                }
                // Save current cache
                saveCurrent();
            }
            // Select this audio cache
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Makes fileName current. A map already registered under that name is reused, with this
     * instance's callbacks reattached; with keepPrevious, the current map's items are merged into
     * it. Otherwise a new map, holding the current map's items with keepPrevious, is registered
     * under the name and a load from storage is requested.
     */
    private void setCurrentFile(String fileName, boolean keepPrevious) {
        AudioCacheMap loadedCache = getRegisteredCache(fileName);
        // A cache has been loaded from disk
        if (loadedCache != null) {
            // Reset the cache events
            loadedCache.deleteCallback = deleteCallback;
            loadedCache.statusCallback = statusCallback;
            // Merge in current audio cache, unless already current
            if (keepPrevious && (cache != null) && (loadedCache != cache)) {
                loadedCache.merge(cache);
            }

            // Select this audio cache
            cache = loadedCache;
        } else {
            // Create a new audio cache
            AudioCacheMap previous = keepPrevious ? cache : null;
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
            if (previous != null) {
                cache.merge(previous);
            }
            // Listen to cache events
            cache.statusCallback = statusCallback;
            // Load at some point in the future
            registerCache(fileName, cache);
            loadCache(fileName);
        }
        currentFileName = fileName;
    }

    /**
     * Save the current audio cache
     */
    private void saveCurrent() {
        // Store current audio cache
        registerCache(currentFileName, cache);
        // Save to service
        saveCache(currentFileName);
    }

    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis(). A change and a save within the same
        // millisecond count as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return ((pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri));
    }

    /**
     * Save the current audio cache asynchronously [in background], if it has unsaved changes.
     */
    private void saveIfChanged() {
        // Saves under currentFileName. With no current name nothing is saved, and the change stays
        // unsaved.
        if (hasUnsavedChanges()) {
            // Save cache
            startSave(currentFileName, cache);
        }
    }

    /**
     * Save the current audio cache under the given name, asynchronously [in background].
     *
     * @param fileName The name to save under
     */
    private void saveCache(String fileName) {
        // Save the audio cache
        startSave(fileName, cache);
    }

    /**
     * Starts an asynchronous save of the given cache.
     *
     * @param fileName The name to save under
     * @param fileCache The given cache
     */
    private void startSave(String fileName,
                           AudioCacheMap fileCache) {
        // Registering first makes this map reachable through getRegisteredCache under fileName
        // before the saver starts. Only one save is tracked. A second request for the name already
        // saving is dropped. A request for another name replaces savingFileName, and results of
        // the earlier save are then ignored.
        if (fileName != null && fileName.length() > 0) {
            if ((fileCache != null) && !fileName.equals(savingFileName)) {
                // Save cache to storage in background service
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Register the cache under this name
                registerCache(fileName, fileCache);
                // Service params
                saveIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILENAME",
                        fileName);
                // Indicate which save is pending
                savingFileName = fileName;
                // On Android 8+ this uses startForegroundService, and the started service must
                // call startForeground within a few seconds.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Load the audio cache, if not currently loading
     *
     * @param fileName The name of the [registered] audio cache to load
     */
    final void loadCache(String fileName) {
        // Only one load is tracked in loadingFileName. A second request for the name already
        // loading is dropped. A request for another name replaces it, and cancel or error results
        // for the earlier name are then ignored.
        if ((fileName != null) && (fileName.length() > 0)) {
            // If already loading, do nothing
            if (!fileName.equals(loadingFileName)) {
                // Load cache from storage in background service
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                // Service params
                loadIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILENAME",
                        fileName);
                // Indicate which load is pending
                loadingFileName = fileName;
                startService(loadIntent);
                // Remove previously pending request, if it is this one
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Merges a file into the current audio cache file, if available, and deletes
     * the source file to conserve storage space
     *
     * @param fileName The name of the audio file to merge and delete
     */
    public final void mergeAndDelete(String fileName) {
        // Load cache from storage in background service
        if ((fileName.length() > 0) && !isMarkedNotFound(this, fileName)) {
            // Do not re-merge already current file
            if (!fileName.equals(currentFileName)) {
                // fileName must not be null. This load is not recorded in loadingFileName, so it
                // can run alongside a normal load. Its results are told apart by the
                // MERGE_AND_DELETE extra.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                // Service params
                loadIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILENAME",
                        fileName);
                loadIntent.putExtra("net.mivorio.dev715649.app1009484.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    /**
     * Mark a file to indicate that it does not exist, so it will not be
     * merged in the future.
     *
     * @param context The application context (must not be null)
     * @param fileName The audio cache file name
     */
    private static void markNotFound(Context context,
                                     String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    // Flags live in the private "AudioCacheService" preferences, keyed by
                    // "notfound_" plus the file name. apply() writes to disk in the background,
                    // but isMarkedNotFound sees the new value at once.
                    sharedPrefsEditor.putBoolean("notfound_" + fileName, true);
                    sharedPrefsEditor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context,
                                           String fileName) {
        boolean isNotFound = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                isNotFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return isNotFound;
    }

    /**
     * Adds a named cache to the static caches
     * @param fileName The name to register
     * @param fileCache The cache to add (may be null to clear)
     */
    public static void registerCache(String fileName,
                                      AudioCacheMap fileCache) {
        // The registry is static, so maps outlive a service instance and are found again by the
        // next one. An empty or null name is ignored, and a null map removes the entry.
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (fileCache != null) {
                    cachesByName.put(fileName, fileCache);
                } else {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getRegisteredCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName != null) {
                return cachesByName.get(fileName);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Indicate the start of a download.
     *
     * Show a notification.
     * Increment active downloads.
     *
     */
    private void startDownloadForeground(Notification notification) {
        // Increment active downloads
        activeDownloads++;

        // Show notification
        startForeground(R.id.audio_download_notification, notification);
    }

    static int defaultCapacity() {
        return 1024;
    }

    // Async
    private Set<String> pendingUrls;
    /**
     * Downloads counted since the foreground notification was shown. Reaching 0 saves changes and
     * removes the notification.
     */
    private int activeDownloads;
    /**
     * Static registry of maps by file name, shared by all instances and created on first
     * registerCache.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    private FileDownloaderReceiver downloaderReceiver;
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Get associated audio cache, if any
            String cacheOfUrl =
                    intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.AUDIO_CACHE_FILENAME");
            // A download is tagged with the cache name that was current when it was queued. If the
            // current file has changed since, this is false and the DOWNLOADED branch forwards the
            // result to AudioCacheUpdater for the tagged file.
            boolean isCurrentCache = (cacheOfUrl != null) && cacheOfUrl.equals(currentFileName);

            // DOWNLOADING action
            if ("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");
                // Only handle downloads of the current cache or of known items
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Receivers are unregistered in onDestroy before cache is set to null, so
                    // cache is set whenever this runs.
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // The step below marks the URL pending even if it was not queued here,
                        // without raising activeDownloads.
                        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH");
                        // Indicate downloading
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Set pending status
                        addPending(fromUri);

                        // Rebroadcast so this service ends up sending message to all subscribers
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // DOWNLOADED action
            if ("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");
                // Only handle downloads of the current cache or of known items
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // Change cache item state
                        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay?
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", false);
                        // Autoplay fires before pending state and counts are updated. A cancelled
                        // PendingIntent only skips autoplay.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intent cancelled: do not autoplay
                                }
                            }
                        }
                        // Check on pending status (set after queuing, cleared after download)
                        boolean isQueueEvent = isCurrentCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Rebroadcast so this service ends up sending message to all subscribers
                        broadcastDownloaded(fromUri, toPath);
                        // Queued result listener/notifier
                        if (isQueueEvent) {
                            // Decrement active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Clamp active count
                                activeDownloads = 0;

                                // Save
                                saveIfChanged();
                                // Stop notification
                                stopForeground(true);
                            }
                        }
                    }

                    // Update the audio cache the download belongs to, when not current
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH");
                        if ((cacheOfUrl != null) && !cacheOfUrl.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("net.mivorio.dev715649.app1009484.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, into the updater request. The puts below then
                                // set the routing values over them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.mivorio.dev715649.app1009484.extra.AUDIO_CACHE_FILENAME", cacheOfUrl);
                            updaterIntent.putExtra("net.mivorio.dev715649.app1009484.extra.KEY", fromUri);
                            updaterIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS action
            else if ("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");
                // Only handle downloads of the current cache or of known items
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // Get progress details
                        long progress = intent.getLongExtra("net.mivorio.dev715649.app1009484.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("net.mivorio.dev715649.app1009484.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH");

                        // Generate file name from path
                        String fileName = "";
                        if (path != null) {
                            // Takes the text after the last '/', or after the last '\\' when there
                            // is no '/'. For example, "a/b/c.mp3" gives "c.mp3", and a path with
                            // neither separator is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileName = path.substring(slash + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        // Show notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // The int casts truncate byte counts above Integer.MAX_VALUE (about 2
                        // GiB). With TOTAL_BYTES missing, max is 0 and no progress bar is drawn.
                        // The id matches startForeground, so this replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // CANCELLED action
            else if ("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");
                // Only handle downloads of the current cache or of known items
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // Change cache item state
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Potential queued result listener/notifier
                        if (isCurrentCache || isPending(fromUri)) {
                            // Clear pending status
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Decrement active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Clamp active count
                                activeDownloads = 0;

                                // Save
                                saveIfChanged();
                                // Stop notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // ERROR action
            else if ("net.mivorio.dev715649.app1009484.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI");
                // Only handle downloads of the current cache or of known items
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // Change cache item state
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        // Display error information, if present
                        String errorMessage =
                                intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.ERROR_MESSAGE");
                        // A message from the downloader is rebroadcast in the FILE extra. Without
                        // one, the generic error broadcast is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // Rebroadcast so this service ends up sending message to all subscribers
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        // Generic error notification
                        else {
                            // Rebroadcast so this service ends up sending message to all subscribers
                            broadcastError();
                        }
                        // Potential queued result listener/notifier
                        if (isCurrentCache || isPending(fromUri)) {
                            // Clear pending status
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Decrement active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Clamp active count
                                activeDownloads = 0;

                                // Save
                                saveIfChanged();
                                // Stop notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the map with the result of removing an item's file. Success and failure each
     * produce one broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onItemDeleted(String key, String path, boolean success) {
            if (success) {
                // Indicate deleted
                broadcastDeleted(key, path);
            } else {
                // Indicate error
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every item state change marks the cache as changed, so the next saveIfChanged writes it. The
     * change is rebroadcast with the state name and key before it reaches statusListener.
     */
    private CacheStatusCallback statusCallback = new CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Indicate last change
            lastChangeTime = System.currentTimeMillis();
            // Broadcast a status change event intent
            Intent doneIntent = new Intent();
            doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.STATUS_CHANGE");
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.STATUS", state.name());
            doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILE", key);
            broadcastManager.sendBroadcast(doneIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };
    private CacheStatusCallback statusListener;
    /**
     * Instance initializers run in textual order, so deleteCallback above is already set when this
     * map is built. Moving this field above it would hand the map a null delete callback. The
     * status callback is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteCallback);

    // Broadcasting
    LocalBroadcastManager broadcastManager;
    /**
     * All broadcasts go through LocalBroadcastManager, so they reach receivers in this process
     * only, and each carries CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast a download completed intent
        Intent doneIntent = new Intent();
        doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.DOWNLOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", fromUri);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(doneIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Broadcast a file already in cache intent
        Intent doneIntent = new Intent();
        doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.ALREADY_IN_CACHE");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", fromUri);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(doneIntent);
    }

    final void broadcastLoaded(String fileName) {
        // Broadcast a loaded intent
        Intent doneIntent = new Intent();
        doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.LOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(doneIntent);
    }

    final void broadcastCancelled(String fileName) {
        // Broadcast a cancelled intent
        Intent doneIntent = new Intent();
        doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.CANCELLED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(doneIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast a deleted intent
        Intent doneIntent = new Intent();
        doneIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.DELETED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", fromUri);
        doneIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(doneIntent);
    }

    final void broadcastError() {
        // Broadcast an error intent
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Old style error is default error
        errorIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike broadcastError, this carries the text in ERROR_MESSAGE and the source URL in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // Broadcast an error intent
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev715649.app1009484.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add error message (new style)
        errorIntent.putExtra("net.mivorio.dev715649.app1009484.extra.ERROR_MESSAGE", errorMessage);
        // Add source file
        errorIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    // Notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One builder is shared by all download notifications, and values set on it persist between
     * builds. queueDownload resets the text to "" but keeps the last progress values. The channel
     * id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Create the download notification builder once
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
