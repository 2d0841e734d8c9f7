/*
 * Static helper that copies a URL's body into a file on the calling thread, reporting to a
 * listener as it goes. It checks the HTTP status and content type before any file is opened, then
 * reports the expected length. It then streams in 8 KB reads, reporting each time at least one
 * chunk has arrived since the last report, and lets the listener stop it.
 */
package com.elnobex.ac.dc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URI into a file, reporting its progress to a {@link FetchListener}.
 */
final class FileFetcher {

	interface FetchListener {

		/**
		 * Read again after every read, so it may change during a download; zero or less reports
		 * after every read.
		 */
		int getChunkSize();

		void setTotalBytes(long sizeInBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long bytesSoFar);
	}

	private FileFetcher() {
	}

	/**
	 * Sends the Accept header when one is given. A server error, or a content type that starts
	 * with one of the unacceptable MIME types, is an IOException and writes nothing. The total
	 * (-1 when the server gives none) is reported first, then the progress after each chunk and
	 * at the end.
	 */
	static void fetch(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
			FetchListener listener) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (connection instanceof HttpURLConnection) {
			// getResponseCode connects and sends the request, so the Accept header must be set
			// before it.
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + uri);
			}
		}
		String type = connection.getContentType();
		if (type != null && unacceptableMimeTypes != null) {
			for (String mimeType : unacceptableMimeTypes) {
				if (type.startsWith(mimeType)) {
					throw new IOException("Unacceptable content type " + type + " from " + uri);
				}
			}
		}
		// getContentLengthLong gives -1 when the server sends no length.
		listener.setTotalBytes(connection.getContentLengthLong());
		InputStream in = connection.getInputStream();
		try {
			// Opening truncates the target, so a stopped download leaves only the bytes received
			// so far.
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				long bytesSoFar = 0;
				long reported = 0;
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					bytesSoFar += n;
					// For example a chunk size of 10000 with 8192-byte reads: nothing at 8192, a
					// report at 16384, then the next at 24576 or more.
					if (bytesSoFar - reported >= listener.getChunkSize()) {
						reported = bytesSoFar;
						if (listener.onProgress(bytesSoFar)) {
							// Stopping skips the final report; both finally blocks still close the
							// streams.
							return;
						}
					}
				}
				// A last report covers the bytes since the previous one, and an empty body still
				// gets a report of 0.
				if (bytesSoFar != reported || bytesSoFar == 0) {
					listener.onProgress(bytesSoFar);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
