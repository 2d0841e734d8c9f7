/*
 * Groups the cache listener types; AudioCacheMap.setStatus calls StatusListener after storing the
 * new status.
 */
package com.elnobex.ac.dc;

/** Слушатели событий кэша аудиозагрузок. */
public interface CacheEventListener {

    /** Изменение состояния записи кэша с данным URL. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
