/*
 * Tests for FileDownloader as a started service and for FileFetcher on its own. Downloads are
 * queued through Host against files Host serves. Broadcasts are recorded in order, and each
 * download in a test is expected to report DOWNLOADING, PROGRESS and DOWNLOADED before the next
 * one starts.
 */
package com.elnobex.ac.dc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String X = "com.elnobex.ac.dc.extra.";

    private Host host;

    @Before public void setUp() throws Exception {
        host = new Host();
        for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED" }) {
            host.listen("com.elnobex.ac.dc.FileDownloader.broadcast." + action);
        }
    }

    @After public void tearDown() { host.close(); }

    /**
     * The "caller" extra is not a downloader key. It is expected back on the broadcasts, which
     * shows that the starting intent's extras are echoed.
     */
    private void download(String file, String path, Intent extras) {
        Intent intent = new Intent(host.app, FileDownloader.class).putExtras(extras).putExtra("caller", "mine");
        host.start(FileDownloader.class, intent.putExtra(X + "FROM_URI", host.base + file).putExtra(X + "TO_PATH", path));
    }

    @Test public void downloadsToAPathOrIntoAFolderAndKeepsAnExistingFileWithoutOverwrite() {
        File dir = host.app.getCacheDir();
        File path = new File(dir, "a.mp3");
        // When TO_PATH is a directory, the file takes the URL's last segment as its name inside
        // it.
        download("untagged.mp3", dir.getPath(), new Intent());
        // ACCEPT_HEADER is expected to reach the server as the request's Accept header, which
        // host.accept records.
        download("tagged.mp3", path.getPath(), new Intent().putExtra(X + "ACCEPT_HEADER", "audio/*"));
        host.run();
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), host.actions());
        assertEquals(new File(dir, "untagged.mp3").getPath(), host.broadcasts.get(2).getStringExtra(X + "TO_PATH"));
        assertEquals("mine", host.last("PROGRESS").getStringExtra("caller"));
        assertEquals(151, host.last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(path.getPath(), host.last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("audio/*", host.accept);
        assertEquals(151, path.length());
        host.broadcasts.clear();
        // With OVERWRITE false and a file already at the path, only DOWNLOADED is sent. No third
        // request is made and the 151-byte file is unchanged.
        download("untagged.mp3", path.getPath(), new Intent().putExtra(X + "OVERWRITE", false));
        host.run();
        assertEquals(asList("DOWNLOADED"), host.actions());
        assertEquals(151, path.length());
        assertEquals(2, host.requests.size());
    }

    @Test public void missingUriServerErrorAndUnacceptableTypeBroadcastErrorAndNoFile() {
        // An intent without FROM_URI fails before DOWNLOADING, with "Invalid parameters".
        host.start(FileDownloader.class, new Intent(host.app, FileDownloader.class).putExtra(X + "TO_PATH", "/x"));
        host.run();
        assertEquals("Invalid parameters", host.last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        File path = new File(host.app.getCacheDir(), "b");
        host.files.put("page.html", "<html/>".getBytes());
        download("missing.mp3", path.getPath(), new Intent());
        // A response whose type is listed as unacceptable ends in ERROR after DOWNLOADING, just
        // like the 404. Neither leaves a file at the path.
        download("page.html", path.getPath(), new Intent().putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html"))));
        host.run();
        assertEquals(asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), host.actions());
        assertFalse(path.exists());
    }

    @Test public void cancelStopsTheRunningDownloadOnceUnlessStampedBeforeItAndTheQueuedOneRuns() throws Exception {
        download("slow/tagged.mp3", new File(host.app.getCacheDir(), "c.mp3").getPath(), new Intent().putExtra(X + "TIMESTAMP", 1000L));
        // The cancels are started only after host.arrived is acquired and before host.gate is
        // released. The expected actions show the cancel landing on the slow download.
        host.arrived.acquire();
        download("untagged.mp3", new File(host.app.getCacheDir(), "d.mp3").getPath(), new Intent());
        Intent cancel = new Intent("com.elnobex.ac.dc.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", host.base + "slow/tagged.mp3");
        // A cancel stamped 999, earlier than the download's 1000, must be ignored. The unstamped
        // one must stop the download, so exactly one CANCELLED is expected, and then the queued
        // d.mp3 runs in full.
        host.start(FileDownloader.class, new Intent(cancel).putExtra(X + "TIMESTAMP", 999L));
        host.start(FileDownloader.class, cancel);
        host.gate.countDown();
        host.run();
        assertEquals(asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), host.actions());
    }

    @Test public void fetcherReportsTheTotalThenEachChunkAndStopsWhenAsked() throws Exception {
        host.files.put("big", new byte[100000]);
        List<Long> reports = new ArrayList<>();
        File target = new File(host.app.getCacheDir(), "big");
        // The listener asks for 30000-byte chunks over a 100000-byte body. It reports the total
        // first, then the running count after each chunk.
        FileFetcher.fetch(host.base + "big", target, null, null, new FileFetcher.FetchListener() {
            @Override public int getChunkSize() { return 30000; }
            @Override public void setTotalBytes(long total) { reports.add(total); }
            // Returning true stops the fetch. Three reports means the total, one count at or under
            // 60000 that lets it continue, and one over it that stops it, and the file holds
            // exactly that last count.
            @Override public boolean onProgress(long bytesSoFar) { reports.add(bytesSoFar); return bytesSoFar > 60000; }
        });
        assertEquals(3, reports.size());
        assertEquals(100000L, (long) reports.get(0));
        assertEquals(target.length(), (long) reports.get(2));
    }
}
