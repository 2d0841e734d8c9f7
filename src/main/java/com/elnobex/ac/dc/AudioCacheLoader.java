/*
 * Runs as an IntentService that reads the cache file named by the FILENAME extra and, only when
 * the whole file reads, registers the map through AudioCacheService.putCacheMap. It always answers
 * with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and which carries
 * the request's extras, so that listeners can match the answer to the request.
 */
package com.elnobex.ac.dc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Чтение файла кэша в AudioCacheMap, которая регистрируется через AudioCacheService.putCacheMap. */
public class AudioCacheLoader extends IntentService {

    /**
     * The name labels the worker thread; requests run one at a time on it.
     */
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.FILENAME");
        // Stays LOADED unless a catch changes it. FileNotFoundException is caught before
        // IOException because it is a subclass. IllegalArgumentException comes from Status.valueOf
        // meeting an unknown name.
        String result = "LOADED";
        try { AudioCacheService.putCacheMap(filename, read(this, filename)); }
        catch (FileNotFoundException ex) { result = "FILE_NOT_FOUND"; }
        catch (IOException | IllegalArgumentException ex) { result = "ERROR"; }
        //---------------------------------------------------------------------------------------------------------------
        /* Ответ с дополнительными данными исходного Intent (FILENAME, MERGE_AND_DELETE). */
        Intent broadcastIntent = new Intent("com.elnobex.ac.dc.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, FILENAME included, onto the answer.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Формат файла кэша: число записей, затем для каждой URL, имя файла, отметка о загрузке, состояние и позиция. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Built with no delete callback and no status listener, so reading reports nothing.
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less gives an empty map. A URL that appears twice has its fields
            // overwritten by the later record.
            for (int n = in.readInt(); n > 0; n--) {
                // Field order must match AudioCacheSaver.write exactly, or later fields are read
                // from the wrong bytes.
                String urlStr = in.readUTF();
                map.setFileName(urlStr, in.readUTF());
                map.setDownloaded(urlStr, in.readBoolean());
                map.setStatus(urlStr, CacheItem.Status.valueOf(in.readUTF()));
                map.setPosition(urlStr, in.readInt());
            }
            return map;
        }
        finally { in.close(); }
    }
}
