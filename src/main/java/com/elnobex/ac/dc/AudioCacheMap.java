/*
 * Keeps one mutable CacheItem per URL in a concurrent map. A setter creates the URL's item on
 * first use, while getters never add one. merge folds another map in, keeping downloaded entries
 * over undownloaded ones and deleting the files of downloaded entries it drops. File names are
 * stored bare and resolved against the static directory shared by every instance.
 */
package com.elnobex.ac.dc;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Записи кэша аудиозагрузок по URL. */
public class AudioCacheMap {

    /** Кэш, которого ещё нет; AudioCacheService заменяет его своим. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Папка загруженных файлов; её задаёт AudioCacheService при запуске. */
    static String directory = "";

    /** Результат удаления файла, сделанного картой. */
    public interface DeleteCallback {
        /**
         * result is File.delete's answer, false when the file could not be deleted.
         */
        void onDeleteResult(String url, String fileName, boolean result);
    }

    /**
     * Null unless set from outside; while null, setStatus reports to no one.
     */
    CacheEventListener.StatusListener statusListener;
    DeleteCallback deleteCallback;
    /**
     * ConcurrentHashMap lets AudioCacheSaver copy it while others write, and it rejects a null URL
     * with NullPointerException.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback callback) { deleteCallback = callback; }

    /**
     * A first setter call for a URL creates a READY, undownloaded item with an empty name, so
     * hasItem is true after any setter.
     */
    private CacheItem item(String urlStr) {
        CacheItem item = items.get(urlStr);
        if (item == null) {
            item = new CacheItem();
            items.put(urlStr, item);
        }
        return item;
    }

    public final void setPosition(String urlStr, int position) { item(urlStr).position = position; }
    public final void setDownloaded(String urlStr, boolean downloaded) { item(urlStr).downloaded = downloaded; }
    public final void setFileName(String urlStr, String fileName) { item(urlStr).fileName = fileName; }

    /** Сообщает statusListener о каждом изменении. */
    public final void setStatus(String urlStr, CacheItem.Status status) {
        item(urlStr).status = status;
        if (statusListener != null) { statusListener.onStatusChanged(urlStr, status); }
    }

    public final CacheItem getItem(String urlStr) {
        CacheItem item = items.get(urlStr);
        // The empty item returned for an unknown URL is not stored, so changes made to it are
        // lost.
        return (item != null) ? item : CacheItem.empty();
    }
    public final boolean hasItem(String urlStr) { return items.containsKey(urlStr); }
    /** Файл загружен и его имя известно. */
    public final boolean hasFile(String urlStr) {
        CacheItem item = items.get(urlStr);
        return (item != null) && item.downloaded && item.fileName.length() > 0;
    }
    /** Полный путь к файлу записи; "" без имени файла. */
    public final String getFilePath(String urlStr) {
        CacheItem item = items.get(urlStr);
        // For example directory "/d" and name "a.mp3" give "/d/a.mp3"; the path comes back even
        // when the file is not yet downloaded.
        return (item == null || item.fileName.length() <= 0) ? "" : new File(directory, item.fileName).getPath();
    }
    public final String getDirectory() { return directory; }

    /** Новое имя файла для каждой загрузки: хеш URL, время и имя файла из URL. */
    public final String makeFileName(String urlStr) {
        // Integer.toHexString reads the hash as unsigned, so a negative hash gives eight digits; a
        // hash of 255 at 4096 ms gives "ff-1000-" plus the guessed name.
        return Integer.toHexString(urlStr.hashCode()) + '-' + Long.toHexString(System.currentTimeMillis()) + '-'
            + URLUtil.guessFileName(urlStr, null, null);
    }

    /**
     * Добавляет записи другой карты. Для URL, который есть в обеих, остаётся загруженная запись,
     * а при равенстве — запись этой карты. Файл загруженной записи, которая не осталась, удаляется,
     * и результат передаётся в deleteCallback.
     */
    public final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Their item wins only where this map has none, or theirs is downloaded and this one
            // is not; for two downloaded items, this map's is kept.
            CacheItem kept = (mine == null || (theirs.downloaded && !mine.downloaded)) ? theirs : mine;
            // dropped is null only when this map had no item, since kept is then theirs.
            CacheItem dropped = (kept == mine) ? theirs : mine;
            // The kept item is the same object as before, not a copy, so both maps may share it
            // afterwards.
            items.put(entry.getKey(), kept);
            // A dropped item with the same file name as the kept one is not deleted, since that
            // file belongs to the kept item.
            if (dropped != null && dropped.downloaded && !dropped.fileName.equals(kept.fileName)) {
                File file = new File(directory, dropped.fileName);
                boolean result = file.delete();
                if (deleteCallback != null) { deleteCallback.onDeleteResult(entry.getKey(), file.getPath(), result); }
            }
        }
    }
}
