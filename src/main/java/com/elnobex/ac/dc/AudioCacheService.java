/*
 * Android service that owns the current audio cache map, downloads audio URLs into files under the
 * app cache directory, and has the map written and read by separate saver and loader services.
 * Requests arrive as start intents or as calls on a bound instance. startDownload marks an item
 * QUEUED, starts FileDownloader, counts the download in activeDownloads and holds a foreground
 * notification until that counter is back at zero. Four receivers registered in onCreate take
 * replies from the downloader, saver, loader and updater and re-announce them as AudioCache
 * broadcasts. Maps pass between services by name through the static cacheMaps registry.
 */
package com.elnobex.ac.dc;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Служба кэша аудиозагрузок */
public class AudioCacheService extends Service implements CacheEventListener {

    /* Коллекция переданных объектов типа AudioCacheMap, ключами их доступа служат имена файлов. */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** Добавление данных кэша в коллекцию, ключом служит имя файла кэша.
     * Если map равен null, запись с этим ключом удаляется. */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key. The registry
        // is static, so it outlives any one service instance, including across onDestroy.
        if (filename == null || filename.length() <= 0) { return; }
        //---------------------------------------------------------------------------------------------------------------
        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
        //---------------------------------------------------------------------------------------------------------------
        if (cacheMaps != null) {
            // A null map removes the entry instead of storing it; ConcurrentHashMap would throw
            // NullPointerException on a null value.
            if (map != null) { cacheMaps.put(filename, map); }
            else { cacheMaps.remove(filename); }
        }
    }

    /** Получение данных кэша из коллекции.
     * См. также комментарий в методе putCacheMap. */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null both for an empty name and for a name never registered, and callers such as
        // setCurrentFile read null as "no map for this file yet".
        if (filename == null || filename.length() <= 0) { return null; }
        //---------------------------------------------------------------------------------------------------------------
        if (cacheMaps == null) { return null; }
        //---------------------------------------------------------------------------------------------------------------
        return ((cacheMaps != null) ? cacheMaps.get(filename) : null);
    }

    /* Пометка файла кэша как не найденного. */
    private static void markNotFound(Context context, String filename) {
        // The flag lives in the private preferences file "AudioCacheService" under the key
        // "notfound_" plus the cache file name. For example, "a.cache" becomes "notfound_a.cache".
        // isNotFound reads the same key. This class only ever writes true and never removes it.
        if (filename == null || filename.length() <= 0) { return; }
        //---------------------------------------------------------------------------------------------------------------
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following isNotFound call in this process already sees true.
                editor.apply();
            }
        }
    }

    /* Проверка, помечен ли файл кэша как не найденный. */
    static boolean isNotFound(Context context, String filename) {
        // An empty name reports false, and a name that was never marked reads the default false.
        // The filename must not be null here because length() is called on it directly.
        if (filename.length() <= 0) { return false; }
        //---------------------------------------------------------------------------------------------------------------
        boolean rv = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) { rv = prefs.getBoolean("notfound_" + filename, false); }
        return rv;
    }

    /** Имя файла текущего кэша. */
    String currentFile = "";
    /** Менеджер широковещательных сообщений. */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose AudioCacheLoader is running; "" means none. loadFile refuses a
     * second load of this name, and AudioCacheLoaderReceiver only acts on CANCELLED,
     * FILE_NOT_FOUND and ERROR replies that name it.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose AudioCacheSaver is running; "" means none. startSaving refuses
     * a new save of this name, and AudioCacheSaverReceiver only acts on replies that name it.
     */
    private String savingFile;
    /**
     * A load waiting for a save to end. Each of the three saver outcomes starts it through
     * loadFile and then clears it, and loadFile also clears it when that name is loaded directly.
     */
    private String queuedLoadFile = "";
    /**
     * Map of the current cache file. setCurrentFile and the merge-and-delete load replace it, and
     * onDestroy sets it to null, after which the item accessors fall back to their empty results.
     */
    AudioCacheMap cacheMap;

    /**
     * itemListener and successful loads stamp lastAccessTime; a finished save copies saveStartTime
     * into lastSaveTime. The cache counts as unsaved while lastAccessTime is later. Example: a
     * status change at 1000, a save started at 1200 and its SAVED reply give lastSaveTime 1200,
     * which is clean; a change at 1300 during that save leaves it unsaved.
     */
    private long lastAccessTime, lastSaveTime, saveStartTime;

    /* Состояние загрузок и уведомления о них. */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so its content text and progress carry over
     * from one build to the next until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate and used both to create the channel and to post progress updates under
     * the foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * URLs with a download in flight, created lazily and set back to null whenever it becomes
     * empty. startDownload returns early for a URL in it, and each finish path removes the URL
     * before adjusting activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Null means not registered. onCreate only builds a receiver whose field is null, and
     * onDestroy unregisters each non-null one and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives SAVED, CANCELLED and ERROR from AudioCacheSaver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Receives LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from AudioCacheLoader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives SAVED, CANCELLED and ERROR from AudioCacheUpdater, which records downloads made for
     * a cache file other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional outside observer that itemListener calls after it has sent its broadcast; while it
     * is null, only the broadcast goes out.
     */
    private CacheEventListener.StatusListener listener;

    /**
     * Installed as the delete callback on every map this service adopts. It turns a successful
     * delete into a DELETED broadcast, and a failed one into an ERROR broadcast carrying a
     * formatted message.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override public final void onDeleteResult(String urlStr, String deleteFileName, boolean result) {
            if (result) { broadcastDeleted(urlStr, deleteFileName); }
            else { broadcastFileError(urlStr, getString(R.string.unable_to_delete_file, deleteFileName)); }
        }
    };
    /**
     * Installed as the status listener on every adopted map, so every status change marks the
     * cache unsaved by moving lastAccessTime past lastSaveTime.
     */
    private CacheEventListener.StatusListener itemListener = new CacheEventListener.StatusListener() {
        @Override public final void onStatusChanged(String urlStr, CacheItem.Status status) {
            // Stamping happens before the broadcast, so a receiver that asks for a save right away
            // already finds unsaved changes.
            lastAccessTime = System.currentTimeMillis();
            //-----------------------------------------------------------------------------------------------------------
            /* Отправка широковещательного сообщения */ {
                // STATUS_CHANGE carries the status as its enum name string and the item URL in the
                // FILE extra.
                Intent intent = new Intent();
                intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.elnobex.ac.dc.extra.STATUS", status.name());
                intent.putExtra("com.elnobex.ac.dc.extra.FILE", urlStr);
                broadcastManager.sendBroadcast(intent);
            }
            //-----------------------------------------------------------------------------------------------------------
            if (listener != null) { listener.onStatusChanged(urlStr, status); }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        //---------------------------------------------------------------------------------------------------------------
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(AudioCacheService.this);
        /* Контекст для проверки сети и папка загруженных файлов. */
        Interwebs.context = getApplicationContext();
        // The audio directory is static on AudioCacheMap and set to a folder named "audio" under
        // the app cache directory. startDownload creates it before each download, so it need not
        // exist yet.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        //---------------------------------------------------------------------------------------------------------------
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id passed to NotificationCompat.Builder in
            // getNotificationBuilder. Low importance, no lights, no vibration, no badge, and hidden
            // on the lock screen. Before API 26 there are no channels and the id is ignored.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        //---------------------------------------------------------------------------------------------------------------
        /* Создание пустого кэша при необходимости. */
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) { cacheMap = new AudioCacheMap(mapListener); }
        // The listener is attached whichever branch above ran. Without it, status changes would
        // neither broadcast nor mark the cache unsaved.
        cacheMap.statusListener = itemListener;
        //---------------------------------------------------------------------------------------------------------------
        if (downloaderReceiver == null) {
            // The downloader's five actions are handled by one receiver that branches on the
            // action string.
            IntentFilter intentFilter = new IntentFilter("com.elnobex.ac.dc.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elnobex.ac.dc.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elnobex.ac.dc.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elnobex.ac.dc.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.ac.dc.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) { broadcastManager.registerReceiver(downloaderReceiver, intentFilter); }
        }
        //---------------------------------------------------------------------------------------------------------------
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.ac.dc.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile becomes "" only together with registration, so the same-file guard in
                // startSaving starts from "nothing is saving".
                savingFile = "";
            }
        }
        //---------------------------------------------------------------------------------------------------------------
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.ac.dc.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFile is likewise reset to "" on registration, so the first loadFile call
                // is not taken for a repeat.
                loadingFile = "";
            }
        }
        //---------------------------------------------------------------------------------------------------------------
        if (updaterReceiver == null) {
            // The updater's SAVED action shares its suffix with the saver's, but its prefix
            // differs, so the two receivers never take each other's messages.
            IntentFilter intentFilter = new IntentFilter("com.elnobex.ac.dc.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.ac.dc.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { broadcastManager.registerReceiver(updaterReceiver, intentFilter); }
        }
    }

    /**
     * START and SET_ITEM change nothing here but still start the service. START_NOT_STICKY means
     * the system does not restart a killed service unless start intents are still waiting.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        //---------------------------------------------------------------------------------------------------------------
        if (action.equals("com.elnobex.ac.dc.AudioCache.action.START")) {
            /* Ничего не делаем. */
        }
        else if (action.equals("com.elnobex.ac.dc.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startSaving ignores the call and no save starts.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) { fileName = currentFile; }
            //-----------------------------------------------------------------------------------------------------------
            if (intent.getBooleanExtra("com.elnobex.ac.dc.extra.ONLY_IF_CHANGED", false)) {
                // With ONLY_IF_CHANGED, the save starts only when lastAccessTime is later than
                // lastSaveTime; without it, the save always starts, subject to startSaving's own
                // checks.
                if (hasUnsavedChanges()) { saveFile(fileName); }
            }
            else { saveFile(fileName); }
        }
        else if (action.equals("com.elnobex.ac.dc.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
            // Same fallback as for saving. loadFile then drops an empty name, or a name that is
            // already loading.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) { fileName = currentFile; }
            //-----------------------------------------------------------------------------------------------------------
            loadFile(fileName);
        }
        else if (action.equals("com.elnobex.ac.dc.AudioCache.action.SET_ITEM")) { }
        else if (action.equals("com.elnobex.ac.dc.AudioCache.action.DOWNLOAD")) {
            // The extras are passed as they are; startDownload rejects a null or empty URL by
            // returning false.
            String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elnobex.ac.dc.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elnobex.ac.dc.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnobex.ac.dc.extra.AUTOPLAY_INTENT");
            startDownload(urlStr, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elnobex.ac.dc.AudioCache.action.DELETE")) {
            String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
            // The boolean result is discarded here; a caller that starts the service learns the
            // outcome only through the DELETED or ERROR broadcasts.
            deleteCachedFile(urlStr);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The three setters forward to the current map and do nothing once onDestroy has nulled it.
     */
    public final void setItemPosition(String urlStr, int position) {
        if (cacheMap != null) { cacheMap.setPosition(urlStr, position); }
    }
    public final void setItemStatus(String urlStr, CacheItem.Status status) {
        if (cacheMap != null) { cacheMap.setStatus(urlStr, status); }
    }
    public final void setItemDownloaded(String urlStr, boolean downloaded) {
        if (cacheMap != null) { cacheMap.setDownloaded(urlStr, downloaded); }
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null, so callers can read fields off
     * the result.
     */
    public final CacheItem getItem(String urlStr) { return ((cacheMap != null) ? cacheMap.getItem(urlStr) : CacheItem.empty()); }

    /**
     * Reports false once the map has been dropped; otherwise it reads the item's downloaded flag.
     */
    public final boolean isDownloaded(String urlStr) { return (cacheMap != null) && cacheMap.getItem(urlStr).downloaded; }
    public final boolean hasFile(String urlStr) { return ((cacheMap != null && cacheMap.hasFile(urlStr))); }
    public final String getFilePath(String urlStr) { return (cacheMap != null) ? cacheMap.getFilePath(urlStr) : ""; }

    /**
     * Shorthand for a download with no overwrite and no autoplay; it returns startDownload's
     * result unchanged.
     */
    public final boolean downloadFile(String urlStr) { return startDownload(urlStr, false, false, null); }

    public final boolean deleteCachedFile(String urlStr) {
        // Returns false, with nothing changed, when there is no map, the URL is empty,
        // Interwebs.isAvailable() is false, or the map has no file for the URL. Otherwise it
        // returns true, which means the deletion was started or the record was reset, not that a
        // file is gone.
        if (cacheMap == null || urlStr == null || urlStr.length() <= 0 || !Interwebs.isAvailable() || !cacheMap.hasFile(urlStr)) { return false; }
        //---------------------------------------------------------------------------------------------------------------
        /* Чтение пути к файлу, подлежащему удалению. */{
            // An empty path skips all work, but the method still returns true.
            final String filename = cacheMap.getFilePath(urlStr);
            if (filename != null && filename.length() > 0) {
                if (new File(filename).exists()) {
                    // On success the callback marks the item as not downloaded and READY, then
                    // broadcasts DELETED with the path. On failure it broadcasts ERROR with the
                    // URL and a message naming the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                cacheMap.setDownloaded(urlStr, false);
                                cacheMap.setStatus(urlStr, CacheItem.Status.READY);
                                //-----------------------------------------------------------------------------------------------------------
                                broadcastDeleted(urlStr, filename);
                            }
                            else { broadcastFileError(urlStr, getString(R.string.unable_to_delete_file, filename)); }
                        }
                    });
                    task.execute(filename);
                }
                else {
                    // When the file is already missing from disk, the record is reset at once, and
                    // only the STATUS_CHANGE from itemListener goes out.
                    cacheMap.setDownloaded(urlStr, false);
                    cacheMap.setStatus(urlStr, CacheItem.Status.READY);
                }
            }
        }
        //---------------------------------------------------------------------------------------------------------------
        return true;
    }

    /**
     * Strict comparison: equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() { return (lastAccessTime > lastSaveTime); }
    /**
     * Used at each point where downloads drain to zero and in onDestroy; it saves under
     * currentFile, which startSaving ignores when empty.
     */
    private void saveCurrent() { if (hasUnsavedChanges()) { saveFile(currentFile); } }

    /**
     * Switches the service to another cache file. When no map is registered under the name, a
     * fresh empty map is registered and a load starts. When one is registered, it is adopted,
     * optionally after merging the outgoing map into it.
     */
    final void setCurrentFile(String filename, boolean merge) {
        // On the LOADED reply for this file the receiver calls back in here, and the map
        // registered under the name is then adopted.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            // loadFile runs before currentFile changes, but it does not read currentFile, so the
            // order does not matter to it.
            loadFile(filename);
        }
        else {
            // Both callbacks are set on the registered map, so its events reach this service even
            // if another instance set them before.
            map.deleteCallback = mapListener;
            map.statusListener = itemListener;
            // merge is called on the registered map with the outgoing map as argument, and the
            // registered map then becomes current. If both are the same object, as when the
            // registry still holds the map created in the first branch, no merge happens.
            if (merge && cacheMap != null && map != cacheMap) { map.merge(cacheMap); }
            cacheMap = map;
        }
        // Downloads started from now on carry this name in AUDIO_CACHE_FILENAME, and
        // FileDownloaderReceiver treats replies with this name as current.
        currentFile = filename;
    }

    /**
     * The current map is saved under whatever name is given, and startSaving also registers it
     * under that name, even when the name differs from currentFile.
     */
    final void saveFile(String filename) { startSaving(filename, cacheMap); }
    final void loadFile(String filename) {
        // A name equal to loadingFile is ignored, so repeated requests start only one
        // AudioCacheLoader. loadingFile is cleared on LOADED for it or the current file, and on
        // CANCELLED, FILE_NOT_FOUND and ERROR.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) { return; }
        //---------------------------------------------------------------------------------------------------------------
        /* Загрузка кэша */ {
            // The loader gets only the file name. Its replies arrive at AudioCacheLoaderReceiver
            // as local broadcasts.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elnobex.ac.dc.extra.FILENAME", filename);
            // loadingFile is set before the loader starts, so a reply, or another load of the same
            // name, already sees it.
            loadingFile = filename;
            startService(intent);
            //-----------------------------------------------------------------------------------------------------------
            if (filename.equals(queuedLoadFile)) { queuedLoadFile = ""; }
        }
    }
    /**
     * Nothing happens for an empty name, a null map, or a name that is still saving; such a
     * request is dropped, not queued. savingFile then holds the latest name started.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (!(filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the name, so the map is placed in the static registry under
            // that name before the saver starts.
            putCacheMap(filename, map);
            intent.putExtra("com.elnobex.ac.dc.extra.FILENAME", filename);
            // From here until a SAVED, CANCELLED or ERROR reply for this name, another save of the
            // same name is refused.
            savingFile = filename;
            // On SAVED this start time, not the finish time, becomes lastSaveTime, so changes
            // stamped during the save still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            //-----------------------------------------------------------------------------------------------------------
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /* Передача сведений о загрузке, относящейся к другому файлу кэша, в AudioCacheUpdater. */
    private void startCacheUpdater(String cacheFile, String key, String path, Intent source) {
        // All three of cache file, key and path are required; if any is missing, the download is
        // not recorded anywhere.
        if (cacheFile == null || cacheFile.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) { return; }
        //---------------------------------------------------------------------------------------------------------------
        Intent backgroundIntent = new Intent("com.elnobex.ac.dc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // Every extra of the downloader's intent is copied, including AUTOPLAY and
        // AUTOPLAY_INTENT. The three extras set next overwrite any copied value under the same
        // key.
        if (source != null) { backgroundIntent.putExtras(source.getExtras()); }
        backgroundIntent.putExtra("com.elnobex.ac.dc.extra.AUDIO_CACHE_FILENAME", cacheFile);
        backgroundIntent.putExtra("com.elnobex.ac.dc.extra.KEY", key);
        backgroundIntent.putExtra("com.elnobex.ac.dc.extra.PATH", path);
        // The updater starts as a foreground service, as the saver does.
        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, backgroundIntent);
    }

    /** Отправка широковещательного сообщения об удалении файла. */
    final void broadcastDeleted(String urlStr, String file) {
        // DELETED carries the URL in FROM_URI and the file path in TO_PATH, the same layout as
        // DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", urlStr);
        intent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /** Отправка широковещательного сообщения о завершении загрузки. */
    final void broadcastDownloaded(String urlStr, String file) {
        // DOWNLOADED is sent both by FileDownloaderReceiver and by AudioCacheUpdaterReceiver.
        Intent intent = new Intent();
        intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", urlStr);
        intent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This ERROR form carries the URL in FILE and a text in ERROR_MESSAGE. The same action is also
     * sent by broadcastError, with an empty FILE, and by the downloader error branch, with the
     * message in FILE.
     */
    final void broadcastFileError(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.ac.dc.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elnobex.ac.dc.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /** Отправка широковещательного сообщения об ошибке. */
    final void broadcastError() {
        // No ERROR_MESSAGE extra is added, and FILE is empty, so listeners cannot tell which file
        // failed.
        Intent intent = new Intent();
        intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.ac.dc.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /** Отправка широковещательного сообщения об отмене. */
    final void broadcastCancelled(String filename) {
        // CANCELLED is used for both cancelled saves and cancelled loads, and carries only the
        // cache file name.
        Intent intent = new Intent();
        intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.ac.dc.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /** Отправка широковещательного сообщения о загрузке кэша. */
    final void broadcastLoaded(String filename) {
        // LOADED names the cache file that was read; in the merge-and-delete case this is the
        // merged source file, not currentFile.
        Intent intent = new Intent();
        intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.ac.dc.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The set is created on first use; adding a URL that is already present leaves a single entry.
     */
    private void addPending(final String urlStr) {
        // ArraySet keeps the small pending set compact, and it is dropped back to null whenever
        // the last URL leaves.
        if (pendingDownloads == null) { pendingDownloads = new android.support.v4.util.ArraySet<>(); }
        pendingDownloads.add(urlStr);
    }
    /**
     * A null URL, or a null set, reports false instead of throwing.
     */
    final boolean isPending(final String urlStr) {
        return (pendingDownloads != null) && (urlStr != null) && pendingDownloads.contains(urlStr);
    }
    /**
     * The builder targets the "audio_cache" channel created in onCreate; on API levels below 26
     * the channel id is ignored.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        // The same builder instance comes back on every call, so callers that set text or progress
        // change what later builds show.
        return notificationBuilder;
    }
    /**
     * Returns true when the download was started, was already pending, or the file is already
     * cached. Returns false for an empty URL, a missing map, or when Interwebs.isAvailable() is
     * false. Example: a second request for a pending URL returns true at once, without counting a
     * second download.
     */
    public final boolean startDownload(final String urlStr, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // The pending check comes before the map check, so a pending URL returns true even after
        // the map is gone.
        if (isPending(urlStr)) { return true; }
        //---------------------------------------------------------------------------------------------------------------
        if (cacheMap == null || urlStr == null || urlStr.length() <= 0) { return false; }
        // overwrite only decides whether an existing cached file short-circuits the download. The
        // downloader itself is always given OVERWRITE false below.
        if (!overwrite && cacheMap.hasFile(urlStr)) {
            // The map's record alone is not trusted. If the recorded file is missing on disk,
            // execution falls through and downloads it again.
            final String filename = cacheMap.getFilePath(urlStr);
            if (new File(filename).exists()) {
                // Setting READY goes through itemListener, so this short-cut still sends
                // STATUS_CHANGE and marks the cache unsaved before ALREADY_IN_CACHE.
                cacheMap.setStatus(urlStr, CacheItem.Status.READY);
                //-----------------------------------------------------------------------------------------------------------
                Intent downloadIntent = new Intent();
                downloadIntent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.ALREADY_IN_CACHE");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", urlStr);
                downloadIntent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(downloadIntent);
                //-----------------------------------------------------------------------------------------------------------
                return true;
            }
        }
        // This check comes after the cache short-cut, so a cached file is reported without network
        // access; a false result here leaves status and counter unchanged.
        if (!Interwebs.isAvailable()) { return false; }
        // Only a download that starts is counted, so each has its finish. The same builder is
        // reused for every notification. Its text is reset here, and PROGRESS later fills in the
        // file name and progress.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // Each counted start is matched by one decrement on DOWNLOADED, CANCELLED or ERROR, and
        // the counter is clamped at zero there.
        activeDownloads++;
        // The same notification id is used later for progress updates, so those replace this
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
        //---------------------------------------------------------------------------------------------------------------
        /* Подготовка к загрузке */ {
            // QUEUED is set before the file name is made, so observers see the item queued even
            // before the downloader starts.
            cacheMap.setStatus(urlStr, CacheItem.Status.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            // The file name is stored in the map before the intent is built, so the TO_PATH read
            // below is the path just assigned.
            String cacheFile = cacheMap.makeFileName(urlStr);
            cacheMap.setFileName(urlStr, cacheFile);
        }
        //---------------------------------------------------------------------------------------------------------------
        /* Загрузка */ {
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", urlStr);
            // TO_PATH is the full path inside the map's directory; PROGRESS strips it back to the
            // bare file name for display.
            intent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", cacheMap.getFilePath(urlStr));
            intent.putExtra("com.elnobex.ac.dc.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.elnobex.ac.dc.extra.AUTOPLAY", autoplay);
            // The downloader echoes this name back, and FileDownloaderReceiver compares it with
            // currentFile to decide whether the reply belongs to the current map or goes to the
            // updater.
            intent.putExtra("com.elnobex.ac.dc.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.elnobex.ac.dc.extra.TIMESTAMP", System.currentTimeMillis());
            // The autoplay intent travels with the download and is sent on DOWNLOADED, or on the
            // updater's SAVED reply, only when AUTOPLAY is true.
            if (autoplayIntent != null) { intent.putExtra("com.elnobex.ac.dc.extra.AUTOPLAY_INTENT", autoplayIntent); }
            //-----------------------------------------------------------------------------------------------------------
            intent.putExtra("com.elnobex.ac.dc.extra.OVERWRITE", false);
            //-----------------------------------------------------------------------------------------------------------
            ArrayList<String> headers = new ArrayList<>();
            headers.add("text/html");
            intent.putStringArrayListExtra("com.elnobex.ac.dc.extra.UNACCEPTABLE_MIME_TYPES", headers);
            //-----------------------------------------------------------------------------------------------------------
            startService(intent);
            //-----------------------------------------------------------------------------------------------------------
            addPending(urlStr);
        }
        //---------------------------------------------------------------------------------------------------------------
        return true;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, on later binds after all clients
     * have unbound.
     */
    @Override public boolean onUnbind(Intent intent) { return true; }
    /**
     * Each bind returns a new ServiceBinder holding this instance, through which callers reach the
     * public methods directly.
     */
    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
    @Override public void onLowMemory() {
        super.onLowMemory();
    }
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Listeners are dropped first so that no broadcast reaches this instance after it is gone.
     * savingFile is then reset so that the same-file guard in startSaving cannot block the
     * final save. saveCurrent must run before cacheMap is set to null, because saveFile reads
     * cacheMap.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        //---------------------------------------------------------------------------------------------------------------
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        //---------------------------------------------------------------------------------------------------------------
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        //---------------------------------------------------------------------------------------------------------------
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        //---------------------------------------------------------------------------------------------------------------
        saveCurrent();
        //---------------------------------------------------------------------------------------------------------------
        if (cacheMap != null) {
            // The map can stay in the static registry after this instance is gone, so its
            // callbacks are cleared to stop it from calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        //---------------------------------------------------------------------------------------------------------------
        super.onDestroy();
    }
    /* Обработчик сообщений загрузчика файлов. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //---------------------------------------------------------------------------------------------------------------
            String cacheKey = intent.getStringExtra("com.elnobex.ac.dc.extra.AUDIO_CACHE_FILENAME");
            // Replies without a cache file name count as not current, and are then handled only
            // when the current map already has the URL.
            boolean isCurrent = (cacheKey != null) && cacheKey.equals(currentFile);
            //---------------------------------------------------------------------------------------------------------------
            if ("com.elnobex.ac.dc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
                // Replies are accepted only for the current cache file or for URLs the current map
                // already knows.
                if (urlStr != null && urlStr.length() > 0 && (isCurrent || cacheMap.hasItem(urlStr))) {
                    String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.TO_PATH");
                    cacheMap.setStatus(urlStr, CacheItem.Status.DOWNLOADING);
                    // A DOWNLOADING reply marks the URL pending even when it was not started from
                    // this instance. activeDownloads is not raised for it, and the clamp at zero
                    // absorbs its later decrement.
                    addPending(urlStr);
                    //-----------------------------------------------------------------------------------------------------------
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", urlStr);
                    downloadingIntent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            /* Окончание загрузки: отметка в кэше, автовоспроизведение при необходимости, оповещение. */
            if ("com.elnobex.ac.dc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // DOWNLOADED is handled both when it belongs to the current map and, through the
                // updater, when it belongs to another cache file. A non-current URL that the
                // current map also knows takes both paths.
                final String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(urlStr)) {
                        /* Получение заданного пути к файлу. */
                        String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the flag set.
                        cacheMap.setDownloaded(urlStr, true);
                        cacheMap.setStatus(urlStr, CacheItem.Status.DOWNLOADED);
                        //-----------------------------------------------------------------------------------------------------------
                        boolean autoplay = intent.getBooleanExtra("com.elnobex.ac.dc.extra.AUTOPLAY", false);
                        /* Если файл был загружен в режиме автовоспроизведения и имеет сформированный Intent, то запускаем с него воспроизведение. */
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnobex.ac.dc.extra.AUTOPLAY_INTENT");
                            //-------------------------------------------------------------------------------------------------------
                            if (autoplayIntent != null) {
                                // A cancelled autoplay intent is ignored; the download stays
                                // recorded and announced.
                                try { autoplayIntent.send(); }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        //-----------------------------------------------------------------------------------------------------------
                        boolean update = isCurrent || isPending(urlStr);
                        // update was read above before the URL leaves the pending set, because
                        // isPending would report false afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlStr);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        //-----------------------------------------------------------------------------------------------------------
                        broadcastDownloaded(urlStr, filename);
                        //-----------------------------------------------------------------------------------------------------------
                        if (update) {
                            // Example: two downloads started give a count of 2. The first finish
                            // leaves 1, and the notification stays. The second gives 0: the cache
                            // is saved if it has changed, and stopForeground(true) removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                //---------------------------------------------------------------------------------------------------
                                saveCurrent();
                                //---------------------------------------------------------------------------------------------------
                                stopForeground(true);
                            }
                        }
                    }
                    /* Загрузка для другого файла кэша записывается через AudioCacheUpdater. */
                    if (!isCurrent) {
                        // The download is recorded into its own cache file by AudioCacheUpdater.
                        // The updater's SAVED reply then clears the pending entry and the count.
                        String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.TO_PATH");
                        startCacheUpdater(cacheKey, urlStr, filename, intent);
                    }
                }
            }
            //---------------------------------------------------------------------------------------------------------------
            else if ("com.elnobex.ac.dc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for the current cache file or for URLs known to the
                // current map; it does not change any item status.
                String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
                //-----------------------------------------------------------------------------------------------------------
                if (urlStr != null && urlStr.length() > 0 && (isCurrent || cacheMap.hasItem(urlStr))) {
                    /* Обновление уведомления о ходе загрузки. */
                    long receivedBytes = intent.getLongExtra("com.elnobex.ac.dc.extra.PROGRESS_BYTES", 0);
                    // Missing extras read as 0.
                    long totalBytes = intent.getLongExtra("com.elnobex.ac.dc.extra.TOTAL_BYTES", 0);
                    //-------------------------------------------------------------------------------------------------------
                    String fileName = intent.getStringExtra("com.elnobex.ac.dc.extra.TO_PATH");
                    // Only the last path segment is displayed. Example: ".../audio/abc.mp3" shows
                    // "abc.mp3". A backslash is tried only when there is no slash, and a name with
                    // neither is shown whole.
                    if (fileName != null) {
                        /* Выделение только имени файла из пути. */
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) { index = fileName.lastIndexOf('\\'); }
                        //---------------------------------------------------------------------------------------------------
                        if (index >= 0) { fileName = fileName.substring(index + 1); }
                    }
                    else { fileName = ""; }
                    //-------------------------------------------------------------------------------------------------------
                    Notification notification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) totalBytes, (int) receivedBytes, false)
                        .build();
                    // Posting under the foreground notification id replaces the notification shown
                    // by startForeground. The byte counts were cast to int for setProgress, so
                    // values above Integer.MAX_VALUE do not keep their size.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    //-------------------------------------------------------------------------------------------------------
                }
            }
            //---------------------------------------------------------------------------------------------------------------
            else if ("com.elnobex.ac.dc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download is marked CANCELLED in the map. Apart from the
                // STATUS_CHANGE from itemListener, no broadcast of its own goes out.
                String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0 && (isCurrent || cacheMap.hasItem(urlStr))) {
                    cacheMap.setStatus(urlStr, CacheItem.Status.CANCELLED);
                    //-----------------------------------------------------------------------------------------------------------
                    boolean update = isCurrent || isPending(urlStr);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlStr);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        //-------------------------------------------------------------------------------------------------------
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            //---------------------------------------------------------------------------------------------------------------
            else if ("com.elnobex.ac.dc.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlStr = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
                // Same guard as the other branches, written as a negation: a non-empty URL that is
                // current or known to the map.
                if (!(urlStr == null || urlStr.length() <= 0 || !(isCurrent || cacheMap.hasItem(urlStr)))) {
                    // ERROR is set through itemListener before the error broadcast, so the status
                    // change is sent first.
                    cacheMap.setStatus(urlStr, CacheItem.Status.ERROR);
                    //-------------------------------------------------------------------------------------------------------
                    String errorMessage = intent.getStringExtra("com.elnobex.ac.dc.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra of ERROR; otherwise
                    // broadcastError sends ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elnobex.ac.dc.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else { broadcastError(); }
                    //-------------------------------------------------------------------------------------------------------
                    boolean update = isCurrent || isPending(urlStr);
                    // As with DOWNLOADED and CANCELLED, the count only drops for replies that are
                    // current or still pending, and reaching zero saves and leaves the foreground.
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlStr);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        //---------------------------------------------------------------------------------------------------
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            //---------------------------------------------------------------------------------------------------------------
        }
    }
    /* Обработчик сообщений о сохранении кэша. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Replies are matched against savingFile, so a reply for any other name changes nothing.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.ac.dc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                //-----------------------------------------------------------------------------------------------------------
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is the moment the save started. A status change stamped after
                    // it may be missing from the file, so it stays unsaved.
                    lastSaveTime = saveStartTime;
                    // lastSaveTime is set just before SAVED is sent, so a listener that checks for
                    // unsaved changes sees the new state.
                    broadcastSaved(filename);
                    savingFile = "";
                    //-------------------------------------------------------------------------------------------------------
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        // A load queued while the save was running starts now. All three outcomes
                        // (saved, cancelled, error) release it, so a failed save does not block
                        // it.
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                    //-------------------------------------------------------------------------------------------------------
                }
            }
            else if ("com.elnobex.ac.dc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                //-----------------------------------------------------------------------------------------------------------
                if (filename != null && filename.equals(savingFile)) {
                    // The cancelled save does not change lastSaveTime, so the changes stay unsaved
                    // and the next saveCurrent writes them again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    //-------------------------------------------------------------------------------------------------------
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                    //-------------------------------------------------------------------------------------------------------
                }
            }
            else if ("com.elnobex.ac.dc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                //-----------------------------------------------------------------------------------------------------------
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save sends the generic ERROR without a file name and also leaves
                    // lastSaveTime unchanged.
                    broadcastError();
                    savingFile = "";
                    //-------------------------------------------------------------------------------------------------------
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                    //-------------------------------------------------------------------------------------------------------
                }
            }
        }
        /**
         * SAVED carries only the cache file name.
         */
        final void broadcastSaved(String filename) {
            /* Отправка широковещательного сообщения с именем сохранённого файла. */
            Intent intent = new Intent();
            intent.setAction("com.elnobex.ac.dc.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnobex.ac.dc.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /* Обработчик сообщений о загрузке кэша из файла. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED replies take one of three paths: merge another file into the current map and
         * delete it, adopt the current file's map, or only announce a load of some other file.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.ac.dc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded file is folded into the current cache and
                    // then removed. The current file itself is never merged this way.
                    if (intent.getBooleanExtra("com.elnobex.ac.dc.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        /* Слияние загруженных данных с текущим кэшем и удаление исходного файла. */ {
                            if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                                /* Получение данных кэша из коллекции по имени файла. Если данных нет, ничего не делаем. */
                                AudioCacheMap map = getCacheMap(filename);
                                // Without a registered map for the name there is nothing to merge;
                                // nothing is deleted and no LOADED goes out.
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteCallback = mapListener;
                                        map.statusListener = itemListener;
                                        // The loaded map receives the current map's data through
                                        // merge, replaces it as cacheMap, and is then registered
                                        // under currentFile.
                                        if (map != cacheMap && cacheMap != null) { map.merge(cacheMap); }
                                        cacheMap = map;
                                        putCacheMap(currentFile, cacheMap);
                                    }
                                    //-----------------------------------------------------------------------------------------------------------
                                    File file = getFileStreamPath(filename);
                                    final String deleteFileName = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            // The delete result is not used; the file is marked as
                                            // not found in any case.
                                            @Override public final void onResult(boolean result) { }
                                        });
                                        task.execute(deleteFileName);
                                    }
                                    // Marking the name not found lets isNotFound report true for
                                    // it later; the registry entry for the source file is removed
                                    // right after.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) { cacheMaps.remove(filename); }
                                    //-----------------------------------------------------------------------------------------------------------
                                    delete = true;
                                }
                            }
                        }
                        // The merged map counts as changed, so it is written on the next
                        // saveCurrent, and LOADED names the source file.
                        if (delete) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Adopts the registered map for the current file and merges the map that
                        // was current into it, unless both are the same object.
                        setCurrentFile(filename, true);
                        //-----------------------------------------------------------------------------------------------------------
                        if (filename.equals(queuedLoadFile)) { queuedLoadFile = ""; }
                        //-----------------------------------------------------------------------------------------------------------
                        lastAccessTime = System.currentTimeMillis();
                        //-----------------------------------------------------------------------------------------------------------
                        broadcastLoaded(filename);
                        //-----------------------------------------------------------------------------------------------------------
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // A load of another file leaves its map registered under that name.
                        broadcastLoaded(filename);
                        // The map loaded for another file stays registered under its own name and
                        // is not made current.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.elnobex.ac.dc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                // Only a cancel for the load in progress is announced; others are ignored.
                if (filename == null || !filename.equals(loadingFile)) { return; }
                //---------------------------------------------------------------------------------------------------------------
                broadcastCancelled(filename);
                //---------------------------------------------------------------------------------------------------------------
                loadingFile = "";
            }
            else if ("com.elnobex.ac.dc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                // For a merge source, a missing file is only marked not found, with no broadcast;
                // otherwise a missing file is reported only when it is the load in progress.
                if (intent.getBooleanExtra("com.elnobex.ac.dc.extra.MERGE_AND_DELETE", false)) { markNotFound(AudioCacheService.this, filename); }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.elnobex.ac.dc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
                // Errors while loading a merge source are dropped silently; other errors are
                // reported only for the load in progress.
                if (!intent.getBooleanExtra("com.elnobex.ac.dc.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /* Обработчик сообщений AudioCacheUpdater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //---------------------------------------------------------------------------------------------------------------
            if ("com.elnobex.ac.dc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.elnobex.ac.dc.extra.KEY");
                // Replies without a key are ignored; the key is the download URL passed to
                // startCacheUpdater.
                if (uri == null || uri.length() <= 0) { return; }
                //-----------------------------------------------------------------------------------------------------------
                String path = intent.getStringExtra("com.elnobex.ac.dc.extra.PATH");
                //---------------------------------------------------------------------------------------------------------------
                /* Если загрузка была произведена в режиме автовоспроизведения, запускаем воспроизведение. */
                boolean autoplay = intent.getBooleanExtra("com.elnobex.ac.dc.extra.AUTOPLAY", false);
                // Autoplay runs here for downloads recorded into another cache file, using the
                // extras the updater sends back.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnobex.ac.dc.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try { autoplayIntent.send(); }
                        catch (PendingIntent.CanceledException ex) { }
                    }
                }
                //-----------------------------------------------------------------------------------------------------------
                boolean update = isPending(uri);
                // update is false when the URL is no longer pending, for example after
                // FileDownloaderReceiver already finished it. The counter is then left as it is,
                // but DOWNLOADED is still sent.
                if (update) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                }
                //-----------------------------------------------------------------------------------------------------------
                broadcastDownloaded(uri, path);
                //---------------------------------------------------------------------------------------------------------------
                if (update) {
                    // The count drops only for URLs that were pending, and reaching zero saves the
                    // current cache and leaves the foreground, as on the downloader side.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //---------------------------------------------------------------------------------------------------------------
                        saveCurrent();
                        //---------------------------------------------------------------------------------------------------------------
                        stopForeground(true);
                    }
                }
            }
            //---------------------------------------------------------------------------------------------------------------
            else if ("com.elnobex.ac.dc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elnobex.ac.dc.extra.KEY");
                // Only pending URLs are handled; the cancel itself produces no broadcast here.
                if (uri == null || uri.length() <= 0 || !isPending(uri)) { return; }
                //-----------------------------------------------------------------------------------------------------------
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                }
                //-----------------------------------------------------------------------------------------------------------
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
            //---------------------------------------------------------------------------------------------------------------
            else if ("com.elnobex.ac.dc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elnobex.ac.dc.extra.KEY");
                // An updater error clears the pending entry and the count, but sends no error
                // broadcast of its own.
                if (uri == null || uri.length() <= 0 || !isPending(uri)) { return; }
                //-----------------------------------------------------------------------------------------------------------
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                }
                //-----------------------------------------------------------------------------------------------------------
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
            //---------------------------------------------------------------------------------------------------------------
        }
    }

}
