/*
 * Records one finished download in a cache file that may not be the one in use: it takes the
 * registered map for that file, or reads the file, or starts empty. It then marks the KEY URL
 * downloaded with the file name from PATH and writes the map. The answer is SAVED or ERROR under
 * this class's own action prefix.
 */
package com.elnobex.ac.dc;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/** Запись загрузки, завершённой для другого файла кэша (KEY, PATH), в этот файл. */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override protected void onHandleIntent(Intent intent) {
        // Note the extra is AUDIO_CACHE_FILENAME, not the FILENAME extra the parent reads.
        String filename = intent.getStringExtra("com.elnobex.ac.dc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnobex.ac.dc.extra.KEY");
        String path = intent.getStringExtra("com.elnobex.ac.dc.extra.PATH");
        boolean saved = false;
        try {
            /* Данные этого файла, если они уже в коллекции, иначе из самого файла. */
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing file gives a fresh empty map; a file with an unknown status name throws
            // IllegalArgumentException and ends in ERROR.
            if (map == null) { map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null); }
            // Only the last path part is kept, since the map resolves names against its directory;
            // "/x/y/a.mp3" gives "a.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When the map is the registered one, the change is also seen in memory by everyone
            // using it.
            write(this, filename, map);
            saved = true;
        }
        catch (IOException | IllegalArgumentException ex) { ex.printStackTrace(); }
        broadcast(intent, "com.elnobex.ac.dc.AudioCacheUpdater.broadcast.", saved);
    }
}
