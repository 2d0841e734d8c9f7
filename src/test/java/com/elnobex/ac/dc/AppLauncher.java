/*
 * A Robolectric test that runs the app through Host as a launcher and prints results instead of
 * asserting. Host is closed by try-with-resources.
 */
package com.elnobex.ac.dc;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches Audio271328 in its host, Robolectric, with the playlist's location
 * pointed at src/test/resources/www served on this machine, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test public void start() throws Exception {
        try (Host host = new Host()) {
            Audio271328 activity = host.launch().get();
            ImageView header = activity.findViewById(R.id.header);
            // The size is printed only after the header has a drawable and host.run() has been
            // called, so the measured width and height are taken after an image is set.
            host.runUntil(() -> header.getDrawable() != null);
            host.run();
            System.out.println("Header: " + header.getMeasuredWidth() + " x " + header.getMeasuredHeight() + " px");
            for (String title : Host.titles(activity)) {
                System.out.println("Track: " + title);
            }
        }
    }
}
