/*
 * Runs as an IntentService that writes the map registered under the FILENAME extra back to that
 * private file, holding a foreground notification while the service exists. The answer is a local
 * broadcast whose action ends in SAVED or ERROR and carries the request's extras.
 * AudioCacheUpdater reuses onCreate, broadcast and write with its own action prefix.
 */
package com.elnobex.ac.dc;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Запись AudioCacheMap, зарегистрированной через AudioCacheService.putCacheMap, в её файл кэша. */
public class AudioCacheSaver extends IntentService {

    /**
     * Fixed notification id, so each new foreground start replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * Lets subclasses name their own worker thread.
     */
    AudioCacheSaver(String name) { super(name); }

    /** Служба запускается через startForegroundService, поэтому на время работы выходит на передний план. */
    @Override public void onCreate() {
        super.onCreate();
        Notification notification = (new NotificationCompat.Builder(this, "audio_cache"))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
        // On Q and later the service type is passed as well; it must be one the manifest declares
        // for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); }
        else { startForeground(NOTIFICATION_ID, notification); }
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
        // Null when nothing is registered under that name; the file is then left untouched and
        // ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        try {
            if (map != null) {
                write(this, filename, map);
                saved = true;
            }
        }
        catch (IOException ex) { ex.printStackTrace(); }
        broadcast(intent, "com.elnobex.ac.dc.AudioCacheSaver.broadcast.", saved);
    }

    /** Ответ SAVED или ERROR с дополнительными данными исходного Intent. */
    final void broadcast(Intent intent, String prefix, boolean saved) {
        Intent broadcastIntent = new Intent(prefix + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Формат файла описан в AudioCacheLoader.read. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE opening truncates any existing file, so the whole map is written anew each
        // time.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // A snapshot copy, so the count written first equals the number of records that follow
            // even while the live map changes.
            Map<String, CacheItem> items = new HashMap<>(map.items);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                // Stored by name and read back with valueOf, so renaming a constant makes older
                // files fail with ERROR on load.
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
            }
        }
        finally { out.close(); }
    }
}
