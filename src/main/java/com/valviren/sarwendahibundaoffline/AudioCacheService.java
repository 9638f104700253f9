/*
 * Keeps the in-memory map of cached audio items for the active cache file and drives background
 * services that download, save, load and update cache files, reacting to their local broadcasts.
 * Requests arrive as start commands or bound calls, go to the current map, and come back as local
 * broadcasts once the map reports a status change or a worker replies. A static registry shares
 * maps by cache filename with the worker services, while timestamps mark the cache dirty so a save
 * runs when the last tracked download ends or the service is destroyed. Outgoing broadcasts rely
 * on onCreate having set localBroadcastManager.
 */
package com.valviren.sarwendahibundaoffline;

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

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Capacity handed to every AudioCacheMap this service builds; getDefaultCapacity exposes it to
     * other classes in the package.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Static registry of maps keyed by cache filename, shared by every instance and reachable
     * through getCache. It stays null until the first registerCache call with a non-empty name, so
     * readers must test for null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file that currentMap belongs to. It is the fallback name for SAVE_CACHE
     * and LOAD_CACHE, and downloader replies are matched against it to tell whether they belong to
     * the current cache.
     */
    String currentFilename = "";

    /**
     * Set by the constructor, replaced by switchCache or a merging load, and nulled in onDestroy;
     * every item method checks it for null and then does nothing or returns a default.
     */
    AudioCacheMap currentMap = null;

    /**
     * Number of tracked downloads holding the foreground notification. A started download raises
     * it; a DOWNLOADED, CANCELLED or ERROR reply for a tracked URI lowers it. It is clamped at
     * zero, and reaching zero saves any changes and drops the notification.
     */
    private int foregroundCount;
    /**
     * URIs whose download is in flight, used to ignore repeated requests. It is set back to null
     * whenever its last entry is removed, so every check tests for null before use.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of building
     * a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional outside listener; mapStatusListener forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheStatusListener statusListener;
    /**
     * Millisecond timestamp of the latest status change or load; compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save whose SAVED reply matched savingFilename, not the time the reply
     * arrived.
     */
    private long lastSaveTime;
    /**
     * When the save in flight was started. Its SAVED reply makes this the last save time.
     */
    private long savingStartTime;
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save under the same name
     * until a SAVED, CANCELLED or ERROR reply clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; startLoader refuses to start the same load twice while
     * it is set.
     */
    private String loadingFilename;
    /**
     * Cache file to load once the running save ends; the saver reply handlers start it and then
     * clear it.
     */
    private String queuedFilename = "";

    /**
     * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
     * with a localized message naming the file on failure.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener(){
        @Override
        public final void onFileDeleted(final String uri, final String filename, final boolean result){
            if(result) {
                broadcastDeleted(uri, filename);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    static int getDefaultCapacity(){
        return DEFAULT_CAPACITY;
    }

    /**
     * Every call raises the count, even when the notification is already showing; startForeground
     * with the same id only replaces the notification content.
     */
    private void startForegroundNotification(Notification notification){
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The map built here has no status listener yet; onCreate keeps this map because it is neither
     * null nor EMPTY and then attaches mapStatusListener.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values. The registry is static, so a registered map outlives
     * the service instance that put it there.
     */
    public static void registerCache(final String filename, final AudioCacheMap map){
        if (filename != null && filename.length() > 0){
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null){
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Sets the boolean "notfound_" + filename to true in the private preferences file
     * "AudioCacheService"; for example "old.cache" becomes key "notfound_old.cache". apply writes
     * to disk asynchronously, and a null or empty filename writes nothing.
     */
    private static void markFileNotFound(final Context context, final String filename){
        if (filename != null && filename.length() > 0){
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null){
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so the map is reachable
     * through getCache by that name. The start time is recorded so changes made while the save
     * runs stay newer than lastSaveTime. A repeated call for the name already being saved is
     * ignored.
     */
    private void startSaver(final String filename, final AudioCacheMap map){
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the platform expects the
            // saver to enter the foreground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(final String filename){
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null){
            map = caches.get(filename);
        }
        return map;
    }

    /**
     * Saves currentMap under currentFilename only while the cache is dirty; startSaver does
     * nothing when currentFilename is still empty.
     */
    private void saveIfChanged(){
        if (hasUnsavedChanges()){
            startSaver(currentFilename, currentMap);
        }
    }

    private void broadcastAlreadyInCache(final String uri, final String filename) {
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI", uri);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved. Example: save started at 1000 and change at 1000 gives false; a change at 1005 gives
     * true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once, so repeated progress updates stay silent and the user cannot dismiss the
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * ArraySet created on first use; adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addPendingDownload(final String uri){
        if(pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Saves currentMap under the given name with no dirty check, even when the name differs from
     * currentFilename.
     */
    final void saveCache(final String filename){
        startSaver(filename, currentMap);
    }

    /**
     * Item setters delegate to the current map and silently do nothing once onDestroy has nulled
     * it.
     */
    public final void setItemSize(final String uri, final int size){
        if(currentMap != null){
            currentMap.setSize(uri, size);
        }
    }

    public final void setItemProgress(final String uri, final int progress, final CacheItem.CacheItemStatus status){
        if(currentMap != null){
            currentMap.setProgress(uri, progress, status);
        }
    }

    public final void setItemStatus(final String uri, final CacheItem.CacheItemStatus status){
        if(currentMap != null){
            currentMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(final String uri, final String filename) {
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI", uri);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    /**
     * Each status change the map reports marks the cache dirty by stamping lastChangeTime, then is
     * rebroadcast with the status name and URI and forwarded to statusListener. The status calls
     * made elsewhere in this service therefore all make the next saveIfChanged write the cache.
     */
    private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener(){

        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheItemStatus status){
            lastChangeTime = System.currentTimeMillis();
            final Intent in = new Intent();
            in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.STATUS_CHANGE");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            in.putExtra("com.valviren.sarwendahibundaoffline.extra.STATUS", status.name());
            in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(in);
            if (statusListener != null){
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * With no map registered for the filename, a fresh empty map is registered and the loader is
     * started to fill it. Otherwise the registered map gets this service's listeners and, when
     * merge is set, absorbs the current map's items. Example: switching to "b" while only "a" is
     * registered creates and registers a new map for "b" and starts loading "b". currentFilename
     * changes in both cases.
     */
    final void switchCache(final String filename, final boolean merge){
        final AudioCacheMap newMap = getCache(filename);
        if(newMap == null){
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
            currentMap.statusListener = mapStatusListener;
            registerCache(filename, currentMap);
            startLoader(filename);
        } else {
            newMap.listener = mapListener;
            newMap.statusListener = mapStatusListener;
            if(merge && currentMap != null && newMap != currentMap){
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false for a missing map, an empty URI, or no network.
     * overwrite only skips the cached-file check.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if(isPendingDownload(uri)){
            return true;
        }

        if (currentMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // A URI the map lists as cached but whose file is missing on disk falls through
                // and is downloaded again.
                if (currentMap.isCached(uri)) {
                    final String filename = currentMap.getPath(uri);
                    final File file = new File(filename);
                    if (file.exists()) {
                        currentMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(uri, filename);
                        return true;
                    }
                }
            }

            if (NetworkChecker.isAvailable()) {
                // Each download started here raises the foreground count and shows the
                // notification. The downloader and updater receivers lower the count again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Marking it QUEUED goes through mapStatusListener, so the cache is dirty from
                // this point.
                currentMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);

                final File outdir = new File(currentMap.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                outdir.mkdirs();
                // The temporary path is stored in the map before the downloader starts, and
                // TO_PATH is read from the map after that.
                final String path = currentMap.createTempPath(uri);
                currentMap.setTempPath(uri, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI", uri);
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH", currentMap.getPath(uri));
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY", autoplay);
                // Tags the job with the cache file it was started for, so replies can still be
                // matched after the current cache has switched.
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null){
                    intent.putExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.valviren.sarwendahibundaoffline.extra.OVERWRITE", false);
                // The downloader receives text/html as a MIME type it should not accept.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.valviren.sarwendahibundaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Recorded only after the start succeeds; a repeat request for the same URI then
                // returns early at the top of this method.
                addPendingDownload(uri);

                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory(){
        if(currentMap != null){
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Skips a null or empty name and a name already loading. Clearing a matching queuedFilename
     * stops the saver reply handlers from loading the same file again.
     */
    final void startLoader(final String filename){
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(queuedFilename)){
                queuedFilename = "";
            }
        }
    }

    final void broadcastDeleted(final String uri, final String filename){
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI", uri);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    public final void setItemFlag(final String uri, final boolean value){
        if(currentMap != null){
            currentMap.setFlag(uri, value);
        }
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures that have no item URI or message.
     */
    final void broadcastError() {
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(in);
    }

    /**
     * FILE carries the item URI, and ERROR_MESSAGE holds the text shown to the user.
     */
    final void broadcastErrorMessage(final String file, final String error) {
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.ERROR_MESSAGE", error);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(in);
    }

    final boolean isPendingDownload(final String uri){
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    public final boolean downloadItem(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the item is cached and the map is present with the network up, even if
     * its path is empty or deletion later fails. An existing file is deleted asynchronously and
     * the callback reports the result. When the file is already gone, the flag and status are
     * reset at once without a DELETED broadcast.
     */
    public final boolean deleteItem(final String uri){
        if(currentMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable()) {
            if (currentMap.isCached(uri)) {
                final String filename = currentMap.getPath(uri);
                if (filename != null && filename.length() > 0) {
                    final File deletefile = new File(filename);
                    if(deletefile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                if(result){
                                    currentMap.setFlag(uri, false);
                                    currentMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(uri, filename);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }).execute(filename);
                    } else {
                        currentMap.setFlag(uri, false);
                        currentMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(final String uri){
        if(currentMap != null){
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String uri){
        if(currentMap != null){
            return currentMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isItemCached(final String uri){
        if(currentMap != null){
            return currentMap.isCached(uri);
        }
        return false;
    }

    public final String getItemPath(final String uri){
        if(currentMap != null){
            return currentMap.getPath(uri);
        }
        return "";
    }

    /**
     * Reverse lookup: returns the map's key for a stored filename, or an empty string when there
     * is no map.
     */
    public final String getItemKey(final String filename){
        if(currentMap != null){
            return currentMap.getKey(filename);
        }
        return "";
    }

    final void broadcastLoaded(final String filename) {
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    final void broadcastCancelled(final String filename) {
        final Intent in = new Intent();
        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder wrapping this service, so clients call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null or shared EMPTY map, so the status listener set next is never attached
        // to the shared EMPTY instance.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY){
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        }
        currentMap.statusListener = mapStatusListener;
        // Each receiver is registered only when its field is null, so a second onCreate does not
        // register it twice. The saving and loading names are reset together with their receivers.
        if(downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if(updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so worker replies arriving during teardown reach no
        // handlers.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just reset, so this save is not blocked by an earlier one. startSaver
        // registers the map statically, so the saver can still reach it after currentMap is nulled
        // below.
        saveIfChanged();
        if(currentMap != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed service.
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond making sure the service is running.
        final String action = intent.getAction();
        if(action.equals("com.valviren.sarwendahibundaoffline.AudioCache.action.START")){

        } else if(action.equals("com.valviren.sarwendahibundaoffline.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0){
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only while the cache is dirty; without it,
            // the save always runs.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()){
                saveCache(filename);
            }
        } else if (action.equals("com.valviren.sarwendahibundaoffline.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0){
                filename = currentFilename;
            }
            startLoader(filename);
        } else if(action.equals("com.valviren.sarwendahibundaoffline.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.valviren.sarwendahibundaoffline.AudioCache.action.DOWNLOAD")){
            final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.valviren.sarwendahibundaoffline.AudioCache.action.DELETE")){
            final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients unbound.
        return true;
    }

    /**
     * Handles downloader replies, which are accepted when they are tagged with the current cache
     * file or name a URI the current map already holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = filename != null && filename.equals(currentFilename);
            // Adding the URI here also tracks downloads this instance did not start, so their
            // later replies lower the foreground count.
            if("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0){
                    if(isCurrentCache || currentMap.hasItem(uri)) {
                        final String targetfile = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH");
                        currentMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                        addPendingDownload(uri);
                        final Intent in = new Intent();
                        in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.DOWNLOADING");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI", uri);
                        in.putExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH", targetfile);
                        localBroadcastManager.sendBroadcast(in);

                    }
                }
            }
            // This check is a separate if, not an else, so it runs after the DOWNLOADING branch;
            // the two actions never match together.
            if("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0){
                    if(isCurrentCache || currentMap.hasItem(uri)) {
                        final String targetfile = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH");
                        currentMap.setFlag(uri, true);
                        currentMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // Autoplay fires only after the map records the item as downloaded. For
                        // another cache file it fires on the updater's SAVED below. A cancelled
                        // PendingIntent is ignored.
                        if(isCurrentCache && intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY", false)){
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e){

                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, because removing it
                        // first would make isPendingDownload false and skip the decrement.
                        boolean isForegroundCountDown = isCurrentCache || isPendingDownload(uri);
                        if(pendingDownloads != null){
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, targetfile);
                        if(isForegroundCountDown) {
                            --foregroundCount;

                            // The last tracked download ending writes the dirty cache and removes
                            // the notification; the clamp keeps extra replies from driving the
                            // count negative.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also holds the URI, so a download tagged with
                    // another cache file is always recorded in that file.
                    if(!isCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        final String targetfile = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 && targetfile != null && targetfile.length() > 0){
                            Intent updateIntent = new Intent("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay ones, and then
                            // overrides the cache filename, KEY and PATH.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.valviren.sarwendahibundaoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.valviren.sarwendahibundaoffline.extra.KEY", uri);
                            updateIntent.putExtra("com.valviren.sarwendahibundaoffline.extra.PATH", targetfile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentMap.hasItem(uri)) {
                        final long pos = intent.getLongExtra("com.valviren.sarwendahibundaoffline.extra.PROGRESS_BYTES", 0);
                        final long len = intent.getLongExtra("com.valviren.sarwendahibundaoffline.extra.TOTAL_BYTES", 0);
                        final String targetfile = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.TO_PATH");
                        // Shows only the last path segment, trying '/' before '\\'. Example:
                        // "/a/b/song.mp3" shows "song.mp3", and "c:\\x\\t.mp3" shows "t.mp3". A
                        // path with neither separator is shown whole.
                        String filenameDisplay = "";
                        if (targetfile != null) {
                            int slashPos = targetfile.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = targetfile.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filenameDisplay = targetfile.substring(slashPos + 1);
                            } else {
                                filenameDisplay = targetfile;
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filenameDisplay)
                                .setProgress((int) len, (int) pos, false)
                                .build();
                        // Reuses the foreground notification id, so this updates the notification
                        // shown by startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.CANCELLED".equals(action)){
                final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0){
                    if(isCurrentCache || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                        // Only replies from the current cache or for a tracked URI lower the
                        // foreground count.
                        if (isCurrentCache || isPendingDownload(uri)) {
                            if(pendingDownloads != null){
                                pendingDownloads.remove(uri);
                                if(pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.ERROR".equals(action)){
                final String uri = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0){
                    if(isCurrentCache || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out as the FILE extra of the ERROR
                        // broadcast; otherwise broadcastError sends an empty FILE.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent in = new Intent();
                            in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.ERROR");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(in);
                        } else {
                            broadcastError();
                        }

                        if(isCurrentCache || isPendingDownload(uri)) {
                            if(pendingDownloads != null){
                                pendingDownloads.remove(uri);
                                if(pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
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
     * Handles saver replies; a reply for any name other than savingFilename is ignored. Each
     * accepted outcome clears savingFilename and starts the queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // The save time is taken only for the save this service started, as of its
                    // start, so changes made while it ran stay unsaved. A reply for another
                    // filename leaves the cache marked dirty.
                    lastSaveTime = savingStartTime;
                    final Intent in = new Intent();
                    in.setAction("com.valviren.sarwendahibundaoffline.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(in);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. MERGE_AND_DELETE marks a load that is folded into the current cache
     * instead of replacing it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                if(filename != null && filename.length() > 0){
                    boolean merged = false;
                    final boolean mergeFile = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.MERGE_AND_DELETE", false);
                    // Example: current cache "main" and loaded "old" with merge. The map of "old"
                    // absorbs the items of "main" and becomes current under the name "main". The
                    // file "old" is then deleted, marked not found, and removed from the registry.
                    if(mergeFile){
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap fileMap = getCache(filename);
                            if (fileMap != null) {
                                fileMap.listener = mapListener;
                                fileMap.statusListener = mapStatusListener;
                                if (fileMap != currentMap && currentMap != null) {
                                    fileMap.mergeFrom(currentMap);
                                }
                                currentMap = fileMap;
                                // Re-registering under currentFilename lets the next save of the
                                // current cache write the merged map.
                                registerCache(currentFilename, currentMap);
                                final File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the outcome of removing the merged cache file is not used
                                        }
                                    }).execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                    }
                    // A merge, or a plain load of the current file, stamps lastChangeTime so the
                    // result is saved later.
                    if(merged){
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (!mergeFile) {
                        // A plain load counts only for the current file; a late reply for a file
                        // no longer current is dropped, and loadingFilename stays set for it.
                        if (filename.equals(currentFilename)) {
                            // The map the loader registered becomes current, and items added in
                            // memory while it loaded are merged into it.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                final boolean mergeFile = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded in preferences; no error is broadcast
                // for it.
                if(mergeFile){
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
                final boolean mergeFile = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored; only a failure of the current
                // load is broadcast.
                if(!mergeFile) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads that were recorded into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.KEY");
                if(key != null && key.length() > 0){
                    final String targetfile = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.PATH");
                    // Autoplay is fired whether or not this instance tracks the key.
                    if(intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY", false)){
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valviren.sarwendahibundaoffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e){

                            }
                        }
                    }
                    // isPendingDownload being true guarantees pendingDownloads is non-null, so it
                    // can be used directly here.
                    if(isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()){
                            pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast in both branches; only a tracked key also lowers
                        // the foreground count.
                        broadcastDownloaded(key, targetfile);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, targetfile);
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A cancelled or failed update lowers the count only for a tracked key and
                    // sends no broadcast of its own.
                    if(isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
