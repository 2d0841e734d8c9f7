/*
 * Tests for AudioCacheService and its cache maps, driven through Host. Each test starts the
 * service with AudioCache action intents, or calls it directly, and then checks the broadcasts
 * Host recorded, the files on disk and the map entries. restart() throws away both the service and
 * its shared in-memory map, so the next start has to read the cache file back. Download and cancel
 * timing is set by the order of host.arrived and host.gate.
 */
package com.elnobex.ac.dc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The shared prefix of every extra's key.
     */
    private static final String X = "com.elnobex.ac.dc.extra.";

    private Host host;

    private String url;

    @Before public void setUp() throws Exception {
        host = new Host();
        url = host.base + "tagged.mp3";
        // Every AudioCache broadcast action is registered, so host.broadcasts and host.actions()
        // reflect the full order of events.
        for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            host.listen("com.elnobex.ac.dc.AudioCache.broadcast." + action);
        }
    }

    @After public void tearDown() { host.close(); }

    /**
     * Only broadcasts that carry a STATUS extra are kept, in the order they arrived, such as
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) { if (intent.hasExtra(X + "STATUS")) { statuses.add(intent.getStringExtra(X + "STATUS")); } }
        return statuses;
    }

    /**
     * host.run() comes before the service is returned, so the action's work and broadcasts are
     * finished when the caller asserts.
     */
    private AudioCacheService send(String action, Intent extras) {
        host.start(AudioCacheService.class, new Intent("com.elnobex.ac.dc.AudioCache.action." + action).putExtras(extras));
        host.run();
        return host.service(AudioCacheService.class);
    }

    private AudioCacheService restart() {
        // The service is destroyed and the static map for CACHE_FILE is set to null. Without both
        // steps a new start could reuse memory instead of loading the file.
        host.services.remove(AudioCacheService.class).onDestroy();
        AudioCacheService.putCacheMap(Audio271328.CACHE_FILE, null);
        host.broadcasts.clear();
        return host.service(AudioCacheService.class);
    }

    @Test public void trackCachedFromTheListIsSavedAndFoundByANewStart() {
        RecyclerView list = host.launch().get().findViewById(R.id.tracks);
        // The array is a holder the anonymous receiver can write into, since a captured local must
        // be effectively final.
        Notification[] shown = new Notification[1];
        host.listen(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                shown[0] = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            }
        }, "com.elnobex.ac.dc.FileDownloader.broadcast.PROGRESS");
        // The first row's cache button must queue, download and save the track. The notification's
        // progress maximum of 151 matches the 151-byte file on disk.
        list.getChildAt(0).findViewById(R.id.cache).performClick();
        host.run();
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(151, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String path = host.last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(151, new File(path).length());
        assertNotNull(host.last("SAVED"));
        restart();
        AudioCacheService service = host.launch().get().cacheService;
        // After the restart, launching the activity should produce only a LOADED broadcast, with
        // the saved path found again.
        assertEquals(asList("LOADED"), host.actions());
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));
        // Asking for a track that is already cached still returns true. The answer is
        // ALREADY_IN_CACHE with the same path, and no foreground notification is shown.
        assertTrue(service.downloadFile(url));
        host.run();
        assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test public void autoplayIsSentOnceDownloadedAndFailuresMarkTheItem() {
        Intent play = new Intent(host.app, Audio271328.class);
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        send("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // The AUTOPLAY_INTENT is expected to be sent once the download ends, starting the activity
        // it names.
        assertEquals(play.getComponent(), shadowOf(host.app).getNextStartedActivity().getComponent());
        host.broadcasts.clear();
        AudioCacheService service = send("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", host.base + "missing.mp3"));
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
        // A missing file must end in ERROR with the 404 in its FILE extra, and must not be marked
        // as downloaded.
        assertTrue(host.last("ERROR").getStringExtra(X + "FILE").contains("404"));
        assertFalse(service.isDownloaded(host.base + "missing.mp3"));
        host.broadcasts.clear();
        assertTrue(service.downloadFile(host.base + "slow/untagged.mp3"));
        // The service's download intent is handed to FileDownloader by hand. The cancel is sent
        // after host.arrived is acquired and before host.gate is released, and the item is
        // expected to end up CANCELLED.
        host.start(FileDownloader.class, shadowOf(host.app).getNextStartedService());
        host.arrived.acquireUninterruptibly();
        host.start(FileDownloader.class, new Intent("com.elnobex.ac.dc.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", host.base + "slow/untagged.mp3"));
        host.gate.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(host.base + "slow/untagged.mp3").status);
    }

    @Test public void deleteRemovesTheFileOrReportsWhyNot() {
        AudioCacheService service = send("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", url));
        String path = service.getFilePath(url);
        send("DELETE", new Intent().putExtra(X + "FROM_URI", url));
        // Deletion is finished only when DELETED arrives. The entry is kept, back at READY and no
        // longer downloaded.
        host.runUntil(() -> host.last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.isDownloaded(url));
        // A directory with a child now sits under the entry's file name, so deleting it must fail
        // and report the directory's path.
        File full = new File(path + ".d", "inside");
        assertTrue(full.mkdirs());
        service.cacheMap.setFileName(url, full.getParentFile().getName());
        service.setItemDownloaded(url, true);
        assertTrue(service.deleteCachedFile(url));
        host.runUntil(() -> host.last("ERROR") != null);
        assertEquals("Unable to delete " + full.getParent(), host.last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test public void cacheSavesAndLoadsItsFileAndMergesAnotherDeletingIt() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile(Audio271328.CACHE_FILE, true);
        host.run();
        // With no saved cache file yet, setting it as current is expected to broadcast only ERROR.
        assertEquals(asList("ERROR"), host.actions());
        service.setItemStatus(url, CacheItem.Status.READY);
        service.setItemPosition(url, 42);
        // ONLY_IF_CHANGED still saves here, because status and position were just changed.
        send("SAVE_CACHE", new Intent().putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(Audio271328.CACHE_FILE, host.last("SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("other-url", "other.mp3");
        AudioCacheSaver.write(host.app, "other", other);
        service = restart();
        service.setCurrentFile(Audio271328.CACHE_FILE, true);
        host.run();
        assertEquals(42, service.getItem(url).position);
        // The second LOADED comes from this merge. The test expects the other map's entry added,
        // the position 42 kept, and the "other" file deleted, after which isNotFound reports it.
        host.start(AudioCacheLoader.class, new Intent().putExtra(X + "FILENAME", "other").putExtra(X + "MERGE_AND_DELETE", true));
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
        assertEquals(asList("LOADED", "LOADED"), host.actions());
        assertEquals("other.mp3", service.getItem("other-url").fileName);
        assertEquals(42, service.getItem(url).position);
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
        // A one-byte file cannot be read as a cache, so loading it must broadcast ERROR.
        new FileOutputStream(host.app.getFileStreamPath("broken")).write(7);
        send("LOAD_CACHE", new Intent().putExtra(X + "FILENAME", "broken"));
        assertEquals("ERROR", host.actions().get(2));
        AudioCacheSaver.write(host.app, "other", other);
        // Loading the same file twice in a row should give two LOADED broadcasts.
        send("LOAD_CACHE", new Intent().putExtra(X + "FILENAME", "other"));
        send("LOAD_CACHE", new Intent().putExtra(X + "FILENAME", "other"));
        assertEquals(asList("LOADED", "LOADED"), host.actions().subList(3, host.actions().size()));
    }

    @Test public void downloadFinishedForAnotherCacheFileIsRecordedThereAndPlayed() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile(Audio271328.CACHE_FILE, true);
        Intent play = new Intent(host.app, Audio271328.class);
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url, false, true, autoplay));
        // The current file is switched before host.run(), so the finished download must be written
        // into the CACHE_FILE on disk, not the new current map, and autoplay must still fire.
        service.setCurrentFile("other", false);
        host.run();
        assertTrue(AudioCacheLoader.read(host.app, Audio271328.CACHE_FILE).hasFile(url));
        assertFalse(service.hasFile(url));
        assertNotNull(host.last("DOWNLOADED"));
        assertEquals(play.getComponent(), shadowOf(host.app).getNextStartedActivity().getComponent());
    }

    @Test public void boundServiceWorksOnItsCurrentMap() {
        AudioCacheService service = host.service(AudioCacheService.class);
        assertSame(service, ((ServiceBinder<?>) service.onBind(null)).getService());
        // Setting the flag and status with no file behind them makes isDownloaded true but hasFile
        // false, and the status change is broadcast as DOWNLOADED.
        service.setItemDownloaded(url, true);
        service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        host.run();
        assertTrue(service.isDownloaded(url));
        assertFalse(service.hasFile(url));
        assertEquals(asList("DOWNLOADED"), statuses());
        // Maps are stored statically by file name; getCacheMap returns the same instance that
        // putCacheMap stored.
        AudioCacheService.putCacheMap("other", service.cacheMap);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("other"));
    }

    @Test public void mapMergeKeepsTheDownloadedEntryAndDeletesTheOtherFile() throws Exception {
        host.service(AudioCacheService.class);
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        List<String> deleted = new ArrayList<>();
        mine.deleteCallback = (u, file, result) -> deleted.add(u + " " + new File(file).getName() + " " + result);
        String name = mine.makeFileName(url);
        // The generated name ends with the URL's last segment, yet two URLs with the same last
        // segment must get different names.
        assertTrue(name.endsWith("tagged.mp3") && !name.equals(mine.makeFileName(host.base + "x/tagged.mp3")));
        mine.setFileName("a", "a1");
        mine.setDownloaded("a", true);
        theirs.setFileName("a", "a2");
        theirs.setDownloaded("a", true);
        theirs.setFileName("b", "b2");
        theirs.setDownloaded("b", true);
        mine.setFileName("b", "b1");
        theirs.setFileName("c", "c2");
        // The directory and the a2 file must exist, so the merge's deletion can succeed and report
        // true.
        new File(mine.getDirectory()).mkdirs();
        assertTrue(new File(mine.getDirectory(), "a2").createNewFile());
        // For "a", downloaded in both maps, the merge keeps mine and deletes theirs. For "b",
        // downloaded only in theirs, theirs wins. For "c", only in theirs, it is added. Only a2 is
        // reported as deleted.
        mine.merge(theirs);
        assertEquals(asList("a1", "b2", "c2"), asList(mine.getItem("a").fileName, mine.getItem("b").fileName, mine.getItem("c").fileName));
        assertEquals(asList("a a2 true"), deleted);
    }
}
