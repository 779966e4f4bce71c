/*
 * Keeps an in-memory audio cache map for the current cache file and drives separate services that
 * download items, load and save cache files, and record downloads into other cache files. Requests
 * arrive as start intents in onStartCommand or as direct calls from bound clients, and results
 * return as local broadcasts that four inner receivers turn into map updates and AudioCache
 * broadcasts for the rest of the app. savingFile, loadingFile and pendingLoad keep a load from
 * running against a save of the same file. pendingDownloads and activeDownloads decide when the
 * service leaves the foreground, and lastChangeTime against lastSaveTime decides whether a save is
 * needed. A static registry hands cache maps between this service and its workers by file name.
 */
package com.tormetro.newalbum;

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

import com.tormetro.newalbum.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * The receivers stay null until onCreate registers them, and onDestroy unregisters them and
     * sets them back to null, so each null check doubles as an "is registered" flag.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Keys with a download in flight, either started by download() or reported as DOWNLOADING by
     * the downloader; the set is dropped back to null whenever it empties, so a null set means
     * none are pending.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Number of foreground holds taken by download(); receivers decrement it and leave the
     * foreground once it reaches 0.
     */
    private int activeDownloads = 0;
    /**
     * Turns the map's file delete results into DELETED broadcasts on success or ERROR broadcasts
     * carrying a localized reason on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleteResult(String file, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(file, path);
            else
                broadcastFailed(file, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built when the service object is constructed, before onCreate runs; onCreate replaces it if
     * it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Stamps every status change so hasPendingChanges() reports unsaved work, then broadcasts the
     * change and forwards it to the optional listener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, ItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(file, status);

            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    };
    private StatusListener listener = null;
    /**
     * Name of the cache file in use, empty until switchCache sets it; SAVE_CACHE and LOAD_CACHE
     * requests with no name fall back to it.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcaster;
    /**
     * Each holds the name of the cache file whose load or save is in flight, or an empty string
     * when none is.
     */
    private String loadingFile, savingFile;
    /**
     * A load asked for while that same file was being saved; a saver receiver starts it once the
     * save ends.
     */
    private String pendingLoad = "";
    /**
     * Millisecond clocks: a change at 1000 and a save started at 1200 leave nothing pending (1000
     * > 1200 is false), while a change at 1300 during that save stays pending.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // Cache maps shared by cache file name
    private static Map<String, AudioCacheMap> registry = null;

    /**
     * Empty or null names are ignored; a null cache removes the entry for the name, and the map is
     * created lazily on the first named call.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (registry == null)
                registry = new ConcurrentHashMap<>();

            if (registry != null) {
                if (cache != null)
                    registry.put(fileName, cache);
                else
                    registry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is held
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && registry != null)
            return registry.get(fileName);

        return null;
    }

    /**
     * Reads the flag markNotFound stored under "notfound_" plus the name in the service's private
     * preferences; fileName must not be null, since its length is read first, and an empty name
     * gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;

        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
                result = preferences.getBoolean("notfound_" + fileName, false);
        }

        return result;
    }

    /**
     * Only ever writes true; apply() updates the in-memory preferences at once and writes to disk
     * in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this service in a new ServiceBinder, so bound clients call its methods
        // directly rather than through start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the "audio_cache" id must match the
        // one used in getNotificationBuilder, and the channel is kept quiet: low importance,
        // hidden on the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        // Attaching itemListener is what makes status changes stamp lastChangeTime and reach the
        // STATUS_CHANGE broadcast.
        cacheMap.listener = itemListener;

        // Each receiver is registered only on the local broadcaster, so it hears broadcasts sent
        // within this process, and only when it is not already registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormetro.newalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tormetro.newalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tormetro.newalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tormetro.newalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tormetro.newalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormetro.newalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tormetro.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tormetro.newalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Start with no save in flight, so the equals checks in startSave and load compare
                // against an empty string.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormetro.newalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tormetro.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tormetro.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tormetro.newalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormetro.newalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tormetro.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tormetro.newalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so none of them runs against the map after it is detached
        // and set to null below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving before the map is detached: startSave registers the map under currentFileName, so
        // the saver can still reach it after this service drops its reference.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may live on in the registry, so its callbacks are cut to keep it from
            // calling into the destroyed service.
            cacheMap.listener = null;
            cacheMap.notifier = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    private void saveIfChanged() {
        // Uses currentFileName, so with no current file startSave's guard skips the save.
        if (hasPendingChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // Skips an empty name, a null map, or a second save of the file already being saved; a
        // save of another file replaces savingFile, so only the newest save is tracked.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered so the map can be looked up by this name through getCache.
            AudioCacheService.registerCache(fileName, cacheMap);
            intent.putExtra("com.tormetro.newalbum.extra.FILENAME", fileName);
            // The saver hands this back with its result, so changes made while it writes stay
            // pending.
            intent.putExtra("com.tormetro.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
            savingFile = fileName;
            // From Android O on, a service started this way has to call startForeground soon after
            // it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing beyond starting the service if
        // it is not already running.
        String action = intent.getAction();

        if (action.equals("com.tormetro.newalbum.AudioCache.action.START")) {
        } else if (action.equals("com.tormetro.newalbum.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.tormetro.newalbum.extra.ONLY_IF_CHANGED", false);

            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED the save runs only when a change was stamped after the last
            // successful save; otherwise it runs regardless.
            if (onlyIfChanged) {
                if (hasPendingChanges())
                    save(fileName);
            }

            else
                save(fileName);
        } else if (action.equals("com.tormetro.newalbum.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = currentFileName;

            load(fileName);
        } else if (action.equals("com.tormetro.newalbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.tormetro.newalbum.AudioCache.action.DOWNLOAD")) {
            // Maps the DOWNLOAD extras onto download(); a missing AUTOPLAY_INTENT comes through as
            // null.
            String key = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tormetro.newalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tormetro.newalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormetro.newalbum.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.tormetro.newalbum.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI"));
        }

        // The system does not recreate the service after killing it unless new start intents
        // arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    void save(String fileName) {
        startSave(fileName, cacheMap);
    }

    void load(String fileName) {
        // A load of the file already loading is ignored, and one of the file being saved is
        // queued until the save ends. Starting it clears a matching queued load.
        if (fileName != null && fileName.equals(savingFile)) {
            pendingLoad = fileName;
        } else if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tormetro.newalbum.extra.FILENAME", fileName);

            // Set before the loader starts, so a repeat request for the same file is ignored until
            // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
            loadingFile = fileName;
            startService(intent);

            if (fileName.equals(pendingLoad))
                pendingLoad = "";

        }
    }

    /**
     * Makes fileName the current cache, reusing the registered map when one exists and rewiring
     * its callbacks to this service, or else registering a fresh map and starting a load for it.
     */
    void switchCache(String fileName, boolean copyItems) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.listener = itemListener;
            registerCache(fileName, cacheMap);
            // The loader's reply arrives later, after currentFileName has been set below, so
            // AudioCacheLoaderReceiver treats it as the current file.
            load(fileName);
        } else {
            cache.notifier = mapListener;
            cache.listener = itemListener;

            // With copyItems, the items of the map in use are merged into the registered one
            // before it takes over.
            if (copyItems && cacheMap != null && cache != cacheMap)
                cache.mergeItems(cacheMap);

            cacheMap = cache;
        }

        currentFileName = fileName;
    }

    public boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending or already cached with its file on disk, true
     * when a downloader was started, and false when there is no map, the key is empty, or storage
     * is not ready.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean launched = false;

        if (this.isPending(key))
            return true;

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                String fileName;

                // A cached key whose file has gone missing falls through and is downloaded again
                // to a newly generated path.
                if (!overwrite && cacheMap.isCached(key)) {
                    fileName = cacheMap.getPath(key);

                    if (new File(fileName).exists()) {
                        cacheMap.setStatus(key, ItemState.READY);
                        Intent inCache = new Intent();
                        inCache.setAction("com.tormetro.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                        inCache.addCategory(Intent.CATEGORY_DEFAULT);
                        inCache.putExtra("com.tormetro.newalbum.extra.FROM_URI", key);
                        inCache.putExtra("com.tormetro.newalbum.extra.TO_PATH", fileName);
                        broadcaster.sendBroadcast(inCache);
                        return true;
                    }
                }

                if (CacheSettings.isStorageReady()) {
                    cacheMap.setStatus(key, ItemState.QUEUED);
                    // Makes sure the cache directory exists before a path inside it is handed to
                    // the downloader.
                    new File(cacheMap.getCacheDir()).mkdirs();

                    // The new path is stored in the map before the downloader starts, so the
                    // TO_PATH extra and the map agree.
                    fileName = cacheMap.generatePath(key);
                    cacheMap.setPath(key, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.tormetro.newalbum.extra.FROM_URI", key);
                    intent.putExtra("com.tormetro.newalbum.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.tormetro.newalbum.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.tormetro.newalbum.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache it was started for; FileDownloaderReceiver
                    // compares it with currentFileName to tell whether the cache has changed
                    // meanwhile.
                    intent.putExtra("com.tormetro.newalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.tormetro.newalbum.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        intent.putExtra("com.tormetro.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);

                    intent.putExtra("com.tormetro.newalbum.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    intent.putStringArrayListExtra("com.tormetro.newalbum.extra.UNACCEPTABLE_MIME_TYPES", list);

                    // The builder is shared with the progress updates, so its content text is
                    // reset to empty before the foreground notification is built.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText("").build();
                    // activeDownloads counts foreground holds. Every receiver that decrements it
                    // clamps it at 0, then saves and drops the foreground state.
                    activeDownloads++;
                    // Only a request that starts a downloader holds the service in the foreground
                    // under the single download notification; it is released only when
                    // activeDownloads drops back to 0 in a receiver.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);

                    // Recording the key makes later requests for it return true at once, with no
                    // second downloader.
                    addPendingDownload(key);
                    launched = true;
                }
            }
        }

        return launched;
    }

    public void setItemStatus(String key, ItemState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public void setItemProgress(String key, int totalBytes) {
        if (cacheMap != null)
            cacheMap.setProgress(key, totalBytes);
    }

    /**
     * Stores where playback of the item resumes. The change is stamped, so the next
     * saveIfChanged() persists it.
     */
    public void setPlaybackPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true once the key is cached and storage is ready, even when the path turns out empty
     * or the file is gone; the file itself is removed asynchronously and its outcome reported by
     * broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        boolean deletionPending = false;

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (CacheSettings.isStorageReady()) {
                    if (cacheMap.isCached(key)) {
                        deletionPending = true;
                        final String path = cacheMap.getPath(key);

                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The map is held here, since onDestroy may clear cacheMap before
                                // the delete ends.
                                final AudioCacheMap map = cacheMap;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        if (success) {
                                            map.setCached(key, false);
                                            map.setStatus(key, ItemState.READY);
                                            broadcastDeleted(key, path);
                                        } else
                                            broadcastFailed(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                            } else {
                                // When the file is already missing, the item is only marked
                                // uncached and READY, and no DELETED broadcast is sent.
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, ItemState.READY);
                            }
                        }
                    }
                }
            }
        }

        return deletionPending;
    }

    private void addPendingDownload(String key) {
        // ArraySet keeps each key once, so a key reported twice is still a single entry.
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();

        this.pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public CacheItem getItem(String key) {
        // With no map, getItem returns CacheItem.createEmpty() instead of querying a map.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.createEmpty();
    }

    public boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    public boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public String getFilePath(String key) {
        // An empty string when there is no map; otherwise whatever the map holds for the key.
        String path = "";

        if (cacheMap != null)
            path = cacheMap.getPath(key);

        return path;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the download and progress notifications share the title, icon
        // and the "audio_cache" channel.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
     * process get them; the status travels as the enum constant's name.
     */
    void broadcastStatus(String file, ItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.STATUS", status.name());
        intent.putExtra("com.tormetro.newalbum.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.FROM_URI", key);
        intent.putExtra("com.tormetro.newalbum.extra.TO_PATH", fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE and no ERROR_MESSAGE, used for load, save and download
     * failures that carry no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.FROM_URI", key);
        intent.putExtra("com.tormetro.newalbum.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but names the item and adds a human-readable
     * reason.
     */
    void broadcastFailed(String file, String reason) {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.extra.ERROR_MESSAGE", reason);
        intent.putExtra("com.tormetro.newalbum.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    public void setSticky(String key, boolean sticky) {
        // Stickiness is stored as the map's cached flag, the same flag the downloader receiver
        // sets on DOWNLOADED.
        if (cacheMap != null)
            cacheMap.setCached(key, sticky);
    }

    /**
     * Each downloader event is applied only when it belongs to the current cache or its key exists
     * in the current map; only DOWNLOADED, CANCELLED and ERROR release a foreground hold.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache currently in use
            boolean forCurrentCache = fileName != null && fileName.equals(currentFileName);

            if ("com.tormetro.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.tormetro.newalbum.extra.TO_PATH");
                        cacheMap.setStatus(from, ItemState.DOWNLOADING);
                        // Even a download this instance did not start is recorded, so download()
                        // will not launch a second one for the key.
                        addPendingDownload(from);
                        Intent downloading = new Intent();
                        downloading.setAction("com.tormetro.newalbum.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.tormetro.newalbum.extra.FROM_URI", from);
                        downloading.putExtra("com.tormetro.newalbum.extra.TO_PATH", to);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.tormetro.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    // True means this event releases one of the holds counted in activeDownloads.
                    boolean reducePending = true;

                    if (forCurrentCache || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.tormetro.newalbum.extra.TO_PATH");
                        cacheMap.setCached(from, true);
                        cacheMap.setStatus(from, ItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.tormetro.newalbum.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormetro.newalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For another cache's download, a hold is released only if the key is
                        // pending here; example: started in cache A (count 1), user switches to B,
                        // which also has the key, so the DOWNLOADED arrives with forCurrentCache
                        // false but isPending true, and the count drops to 0.
                        if (!forCurrentCache) {
                            if (isPending(from))
                                reducePending = true;
                            else
                                reducePending = false;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Uses the TO_PATH reported by the downloader, not the path stored in the
                        // map.
                        broadcastDownloaded(from, to);

                        if (reducePending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saves before leaving the foreground, so the downloaded state is
                                // written out once the last active download ends.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the key exists in the current map, and needs the cache
                    // file name, the key and the destination path to be non-empty.
                    if (!forCurrentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String to = intent.getStringExtra("com.tormetro.newalbum.extra.TO_PATH");

                        if (fileName != null && fileName.length() > 0 && from != null && from.length() > 0 && to != null && to.length() > 0) {
                            Intent updateRequest = new Intent("com.tormetro.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every downloader extra, so the autoplay flag and intent
                            // travel with the update request.
                            if (intent != null)
                                updateRequest.putExtras(intent.getExtras());

                            updateRequest.putExtra("com.tormetro.newalbum.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateRequest.putExtra("com.tormetro.newalbum.extra.KEY", from);
                            updateRequest.putExtra("com.tormetro.newalbum.extra.PATH", to);
                            // The updater is started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateRequest);
                        }
                    }
                }
            }

            if ("com.tormetro.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(from)) {
                        // Both counts come in as longs and are cast to int for setProgress.
                        long progress = intent.getLongExtra("com.tormetro.newalbum.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.tormetro.newalbum.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.tormetro.newalbum.extra.TO_PATH");

                        int i;
                        String status = "";

                        if (to != null) {
                            // Shows just the file name: "/music/cache/song.mp3" gives
                            // lastIndexOf('/') = 12 and status "song.mp3"; a path with only
                            // backslashes is split at the last backslash, and one with neither
                            // separator is shown whole.
                            i = to.lastIndexOf('/');

                            if (i < 0)
                                i = to.lastIndexOf('\\');

                            status = to;

                            if (i >= 0)
                                status = to.substring(i + 1);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();

                        Notification notification = builder.setContentText(status)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Reuses the id passed to startForeground, so the foreground notification
                        // is updated in place rather than a new one posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.tormetro.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(from)) {
                        // A hold is released for the current cache's downloads, or for another
                        // cache's when the key is pending here.
                        boolean reducePending = forCurrentCache;
                        cacheMap.setStatus(from, ItemState.CANCELLED);

                        if (reducePending || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.tormetro.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.tormetro.newalbum.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(from)) {
                        boolean reducePending = forCurrentCache;
                        cacheMap.setStatus(from, ItemState.ERROR);
                        // A non-empty message from the downloader is sent in the FILE extra of an
                        // ERROR broadcast; without one the generic broadcastError is sent.
                        String message = intent.getStringExtra("com.tormetro.newalbum.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.tormetro.newalbum.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.tormetro.newalbum.extra.FILE", message);
                            broadcaster.sendBroadcast(error);
                        } else
                            broadcastError();

                        if (reducePending || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies naming a file other than savingFile are ignored; whether the save succeeded, was
     * cancelled or failed, savingFile is cleared and any queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tormetro.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime moves only on success, so after a cancel or an error the
                    // changes stay pending for the next saveIfChanged(). It is the time the save
                    // started, so a change made while the saver wrote stays pending too.
                    lastSaveTime = intent.getLongExtra("com.tormetro.newalbum.extra.TIMESTAMP", 0);
                    Intent saved = new Intent();
                    saved.setAction("com.tormetro.newalbum.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.tormetro.newalbum.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(saved);
                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // load() sees savingFile already cleared, so it starts the loader instead
                        // of queueing again.
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.tormetro.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.tormetro.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes: a plain load of the current file, and MERGE_AND_DELETE,
     * which folds another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tormetro.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.tormetro.newalbum.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then delete its file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);

                            if (cache != null) {
                                cache.notifier = mapListener;
                                cache.listener = itemListener;

                                // The items of the map in use are merged into the loaded map,
                                // which then becomes current and is registered under
                                // currentFileName rather than under its own name.
                                if (cache != cacheMap) {
                                    if (cacheMap != null)
                                        cache.mergeItems(cacheMap);

                                }

                                cacheMap = cache;
                                registerCache(currentFileName, cacheMap);
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Flagged so isNotFound reports this file from now on, and its
                                // registry entry is dropped, leaving the merged data reachable
                                // only under currentFileName.
                                markNotFound(AudioCacheService.this, fileName);

                                if (registry != null)
                                    registry.remove(fileName);

                                // Stamped so the next saveIfChanged writes the merged map under
                                // currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // switchCache with copyItems picks up the loaded map from the registry and
                        // merges the items of the map in use into it.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingLoad))
                            pendingLoad = "";

                        // Stamped so the merged result is written out by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }

            if ("com.tormetro.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.tormetro.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                // During a merge a missing file is only flagged as not found; no error is
                // broadcast and loadingFile is left as is.
                if (intent.getBooleanExtra("com.tormetro.newalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.tormetro.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = null;

                // Errors from merge loads are dropped; only errors for the file in loadingFile are
                // reported.
                if (!intent.getBooleanExtra("com.tormetro.newalbum.extra.MERGE_AND_DELETE", false)) {
                    fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");

                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads into cache files other than the
     * current one; holds are released only for keys pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tormetro.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tormetro.newalbum.extra.KEY");

                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.tormetro.newalbum.extra.PATH");

                    if (intent.getBooleanExtra("com.tormetro.newalbum.extra.AUTOPLAY", false)) {
                        // The autoplay extras reach this receiver because the downloader's extras
                        // were copied into the update request.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormetro.newalbum.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Checked before removal, since removing the key would make isPending false.
                    boolean reducePending = isPending(key);

                    if (reducePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, to);

                    if (reducePending) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A cancelled or failed update sends no broadcast; it only ends the pending entry and
            // its foreground hold.
            if ("com.tormetro.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tormetro.newalbum.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.tormetro.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tormetro.newalbum.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
