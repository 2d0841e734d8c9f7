/*
 * Tests the playlist manager service end to end through Host: each call starts it with an action
 * intent, lets Host run everything, then reads the status the service stored and the local
 * broadcasts it sent. Loading, expanding from resource arrays, saving and cancelling are covered,
 * including missing, stale, empty and unreadable input. Each test gets a fresh Host, so static
 * playlist state and the server start empty.
 */
package com.elnobex.ac.dc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built from this prefix, while the extra keys are written out
     * in full.
     */
    private static final String PREFIX = Audio271328_PlaylistManager.getPreferencePrefix();

    private Host host;

    @Before public void setUp() throws Exception {
        host = new Host();
        // Registered before any intent is sent, so every broadcast of these five kinds lands in
        // host.broadcasts.
        host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After public void tearDown() { host.close(); }

    private PlaylistStatus send(String action, String filename) {
        // An explicit intent, so start() hands it straight to the service without going through
        // the started-service queue.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio271328_PlaylistManager.class);
        host.start(Audio271328_PlaylistManager.class, intent.putExtra("com.elnobex.ac.dc.PlaylistManager.extra.FILENAME", filename));
        host.run();
        return Audio271328_PlaylistManager.readStatus(host.app);
    }

    private PlaylistStatus expand(String filename) {
        host.start(Audio271328_PlaylistManager.class, Audio271328_PlaylistManager.createExpandIntent(host.app, filename,
            R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true));
        host.run();
        return Audio271328_PlaylistManager.readStatus(host.app);
    }

    @Test public void loadIsFreshOnlyForAReadableFileYoungerThanTheMaxAge() throws Exception {
        Playlist playlist = new Playlist.Expander("id", host.base).expand(new String[] { "a.mp3" }, new String[] { "A" },
            new String[] { "d" }, new String[] { "t" }).build();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("saved", 0))) { new Playlist.Loader(playlist).write(out); }
        // Loader.write produces the file the LOAD action reads back; a fresh write counts as
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, send("LOAD", "saved"));
        assertEquals("id", host.last("PLAYLIST_LOADED").getStringExtra("com.elnobex.ac.dc.PlaylistManager.extra.PLAYLIST_ID"));
        // The track's relative name comes back resolved against the expander's base.
        assertEquals(host.base + "a.mp3", Audio271328_PlaylistManager.getLoadedPlaylist().tracks.get(0).url);
        assertEquals(PlaylistStatus.NOT_FOUND, send("LOAD", "missing"));
        File file = host.app.getFileStreamPath("saved");
        // Backdated 25 hours, which the test expects to be past the maximum age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        assertEquals(PlaylistStatus.STALE, send("LOAD", "saved"));
        // Truncates the file to zero bytes while keeping it present.
        new FileOutputStream(file).close();
        assertEquals(PlaylistStatus.ERROR_LOADING, send("LOAD", "saved"));
        assertEquals(PlaylistStatus.ERROR_LOADING, send("LOAD", ""));
        // Status and broadcast differ: the empty file and the empty name both give ERROR_LOADING,
        // but only the empty name sends ERROR, while missing, stale and empty files each send
        // PLAYLIST_NOT_LOADED.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), host.actions());
    }

    @Test public void secondStartLoadsTheSavedPlaylistAndExpandsItFromItsCaches() {
        host.launch();
        // The first launch has to fetch more.m3u from the server.
        assertTrue(host.requests.contains("more.m3u"));
        host.requests.clear();
        host.broadcasts.clear();
        Audio271328 activity = host.launch().get();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertEquals(asList("First Track", "Second Track", "Listed One", "Listed Two"), Host.titles(activity));
        assertEquals(host.base + "sub/two.mp3", Audio271328_PlaylistManager.getLoadedPlaylist().tracks.get(3).url);
        // The player service is handed the very instance the manager holds.
        assertSame(Audio271328_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
        assertEquals(asList(), host.requests);
    }

    @Test public void expandOrSaveWithNothingLoadedIsAnError() {
        // Nothing is loaded, because the Host constructor cleared it.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, expand("saved"));
        assertEquals(PlaylistStatus.ERROR_SAVING, send("SAVE", "saved"));
        assertEquals(asList("ERROR", "ERROR"), host.actions());
        // A failed save must leave no file behind.
        assertFalse(host.app.getFileStreamPath("saved").exists());
    }

    @Test public void playlistEntryOfAnExpansionIsReadWithItsTitlesAndAnUnreadableOneFailsIt() {
        // The second key is lowercase, has an absolute URL and has no matching title.
        host.files.put("list.pls", "[playlist]\nFile1=a.mp3\nTitle1=Listed A\nfile2=http://elsewhere/b.mp3\n".getBytes());
        // "../list.pls" against base/x/ resolves to base/list.pls, which is served from
        // host.files.
        Playlist playlist = new Playlist.Expander("id", host.base + "x/").expand(new String[] { "../list.pls" },
            new String[] { "List" }, new String[] { "d" }, new String[] { "t" }).build();
        // The entry "a.mp3" resolves against the list's own location rather than x/, giving
        // base/a.mp3.
        assertEquals(host.base + "a.mp3", playlist.tracks.get(0).url);
        assertEquals("Listed A", playlist.tracks.get(0).title);
        assertEquals("http://elsewhere/b.mp3", playlist.tracks.get(1).url);
        // With no Title2 in the list, the track falls back to the expansion's own title and
        // description.
        assertEquals("List", playlist.tracks.get(1).title);
        assertEquals("d", playlist.tracks.get(1).description);
        // gone.m3u is not on the server, so its 404 makes build() return null.
        assertNull(new Playlist.Expander("id", host.base).expand(new String[] { "gone.m3u" }, new String[] { "G" },
            new String[] { "d" }, new String[] { "t" }).build());
    }

    @Test public void cancelDuringAnExpansionStopsItAndThenALoad() throws Exception {
        // An empty playlist whose base is under slow/, so the expansion's fetch stalls at Host's
        // gate.
        Audio271328_PlaylistManager.setLoadedPlaylist(new Playlist.Expander("id", host.base + "slow/").expand(
            new String[0], new String[0], new String[0], new String[0]).build());
        // No run() here: the service's work has to be stopped while it is blocked on the server.
        host.start(Audio271328_PlaylistManager.class, Audio271328_PlaylistManager.createExpandIntent(host.app, "saved",
            R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true));
        // Returns only once a slow/ request has reached the server and is waiting.
        host.arrived.acquire();
        assertTrue(Audio271328_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio271328_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audio271328_PlaylistManager.isSavingOrExpanding(host.app));
        // Cancels while the fetch is still held at the gate.
        host.start(Audio271328_PlaylistManager.class, new Intent(PREFIX + "action.CANCEL"));
        // Opening the gate lets the blocked fetch finish after the cancel.
        host.gate.countDown();
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio271328_PlaylistManager.readStatus(host.app));
        // The cancel still applies to the next LOAD, which ends as CANCELLED_LOADING.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, send("LOAD", "saved"));
        assertEquals(asList("ERROR", "ERROR"), host.actions());
        // The cancelled expansion saves nothing.
        assertFalse(host.app.getFileStreamPath("saved").exists());
    }
}
