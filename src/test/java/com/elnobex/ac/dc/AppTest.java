/*
 * End-to-end Robolectric tests of the main screen, driven through Host. They cover the startup
 * playlist and cache, the header image decoded by Glide, list teardown, and the detail dialog
 * shown when a track's title is tapped.
 */
package com.elnobex.ac.dc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Each test gets a new Host that tearDown closes. The tap test closes it early, and that is
     * what makes its last lookup fail.
     */
    private Host host;

    @Before public void setUp() throws Exception { host = new Host(); }

    @After public void tearDown() { host.close(); }

    @Test public void startShowsHeaderAndExpandedSavedPlaylistAndMakesCacheCurrent() {
        Audio271328 activity = host.launch().get();
        ImageView header = activity.findViewById(R.id.header);
        // The header counts as drawn only once it has a drawable and a 2:1 measured shape; for
        // example, a 1080 px width must give a 540 px height.
        host.runUntil(() -> header.getDrawable() != null && header.getMeasuredHeight() == header.getMeasuredWidth() / 2);
        assertEquals(asList("First Track", "Second Track", "Listed One", "Listed Two"), Host.titles(activity));
        assertEquals(PlaylistStatus.SAVED, Audio271328_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath(Audio271328.PLAYLIST_FILE).exists());
        assertEquals(Audio271328.CACHE_FILE, activity.cacheService.currentFile);
    }

    @Test public void glideTakesTheModuleAndDecodesAJpegAsArgb8888() throws Exception {
        Audio271328 activity = host.launch().get();
        ImageView header = activity.findViewById(R.id.header);
        host.runUntil(() -> header.getDrawable() != null);
        Object placeholder = header.getDrawable();
        File jpeg = new File(activity.getCacheDir(), "header.jpg");
        // A real 40x20 JPEG on disk gives Glide something to decode, so the test checks the
        // decoded bitmap's config, not the placeholder.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Glide.with(activity).load(jpeg).into(header);
        // Checking only the type could match the earlier drawable. Comparing against the
        // placeholder makes sure this is the newly loaded image.
        host.runUntil(() -> header.getDrawable() instanceof GlideBitmapDrawable && header.getDrawable() != placeholder);
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) header.getDrawable()).getBitmap().getConfig());
    }

    @Test public void listDropsItsAdapterAndRecyclesItsViewsOnceGone() {
        ActivityController<Audio271328> controller = host.launch();
        RecyclerView list = controller.get().findViewById(R.id.tracks);
        // Four rows are shown. After the list is detached, the test expects the adapter to be
        // cleared and all four views to be in the pool under view type 0.
        assertEquals(4, list.getChildCount());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(4, list.getRecycledViewPool().getRecycledViewCount(0));
    }

    /**
     * Tapping a title must show a ProgressDialog at once. The wait ends when another dialog
     * replaces it or a toast appears, so on failure the returned dialog may still be the progress
     * dialog.
     */
    private Dialog tap(Audio271328 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.tracks);
        list.getChildAt(row).findViewById(R.id.title).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getTextOfLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The result is "title|message"; any dialog that is not an AlertDialog fails with
     * ClassCastException.
     */
    private static String shown(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle() + "|" + shadowOf((AlertDialog) dialog).getMessage();
    }

    @Test public void tappedTrackShowsItsDetailsFromItsTag() {
        Audio271328 activity = host.launch().get();
        assertEquals("First Track|Test Artist\nTest Album\nA comment\nThe first track", shown(tap(activity, 0)));
        // The second track's message has a single line, so frames missing from a tag are expected
        // to be left out rather than shown empty.
        assertEquals("Second Track|The second track", shown(tap(activity, 1)));
        assertTrue(activity.showingMetadata);
        // With Host closed, the third row's fetch must fail. The test then expects the toast, the
        // failed URL recorded as one.mp3, and no dialog with id 3.
        host.close();
        tap(activity, 2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(host.base + "one.mp3", activity.lastFailedUrl);
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
