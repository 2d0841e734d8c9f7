/*
 * Fetches a track over HTTP on a new named thread per call and parses its ID3 tag from the
 * response body. Both callbacks run on that worker thread, not the UI thread, and always in this
 * order: status first, then info. A failure never skips them; it only changes the code or leaves
 * the info null.
 */
package com.elnobex.ac.dc;

import android.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Headless fragment that reads a track at its URL in the background, while its screen waits
 * behind the loading dialog.
 */
public class TrackMetadataFragment extends Fragment {

	static final String TAG = "TrackMetadataFragment";

	interface TrackCallback {

		void onTrackInfoLoaded(TrackInfo trackInfo);

		/**
		 * The HTTP response code; -1 when the read failed with none, -3 when the URL is not an
		 * HTTP one.
		 */
		void onLoadStatus(String url, int responseCode);
	}

	/**
	 * Hands back the response code, then the track's TrackInfo: null unless the server answered
	 * 2xx and the tag could be read.
	 */
	void load(final String url, final TrackCallback callback) {
		new Thread(TAG) {
			@Override
			public void run() {
				int responseCode = -1;
				TrackInfo trackInfo = null;
				try {
					URLConnection connection = new URL(url).openConnection();
					// A non-HTTP connection, such as one for a file: URL, is turned into
					// MalformedURLException. As a result it shares the -3 code with a URL that
					// fails to parse.
					if (!(connection instanceof HttpURLConnection)) {
						throw new MalformedURLException("Not an HTTP URL: " + url);
					}
					responseCode = ((HttpURLConnection) connection).getResponseCode();
					// Integer division picks any 2xx: 206 / 100 is 2. A 404 gives 4, so the body
					// is never read and trackInfo stays null.
					if (responseCode / 100 == 2) {
						InputStream in = connection.getInputStream();
						try {
							trackInfo = TrackInfo.read(in);
						} finally {
							// The stream is closed even when TrackInfo.read throws EOFException on
							// a truncated tag. That exception then reaches the IOException catch,
							// with responseCode still holding the 200.
							in.close();
						}
					}
				} catch (MalformedURLException ex) {
					responseCode = -3;
				} catch (IOException ex) {
					// Any other I/O failure keeps the code reached so far: -1 if the failure came
					// before a response, otherwise the server's code.
					ex.printStackTrace();
				}
				callback.onLoadStatus(url, responseCode);
				callback.onTrackInfoLoaded(trackInfo);
			}
		}.start();
	}
}
