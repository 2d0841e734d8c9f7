/*
 * Plain mutable record that AudioCacheMap creates and edits in place; a new one is READY, not
 * downloaded, at position 0, with an empty file name.
 */
package com.elnobex.ac.dc;

/** Запись кэша: файл, отметка о загрузке, состояние и позиция воспроизведения. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Имя файла в папке кэша; пустое, пока имя не назначено. */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int position;

    /** Запись для URL, которого нет в кэше. */
    public static CacheItem empty() { return new CacheItem(); }
}
