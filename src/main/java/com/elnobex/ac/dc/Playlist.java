/*
 * Holds tracks plus four caches of what M3U and PLS entries listed. Loader stores them in a binary
 * file in this order: id, location, the track count and four strings per track, then each cache as
 * a count and, per key, the key, a value count and the values. Expander builds a playlist by
 * resolving each array entry against location, reading list entries once into the caches and
 * expanding them into their listed tracks. build hands the caches to the result, and the Loader
 * constructor takes them over by reference.
 */
package com.elnobex.ac.dc;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks and the location that their relative file names are resolved against. A
 * {@link Loader} writes it to a private app file and reads it back; an {@link Expander} makes it
 * from the app's arrays.
 */
public class Playlist {

	/**
	 * The setting that points the playlist's location elsewhere than R.string.playlist_location.
	 */
	static final String PREF_LOCATION = "playlist_location";

	/**
	 * Matches lines such as "File3=a.mp3" or "title3=Song", any case; group 2 is the entry number
	 * that pairs a file with its title.
	 */
	private static final Pattern PLS_LINE = Pattern.compile("(File|Title)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

	/**
	 * "#EXTINF:123,Name" gives "Name"; the tag itself must be upper case.
	 */
	private static final Pattern EXTINF_LINE = Pattern.compile("#EXTINF:[^,]*,(.*)");

	public String id;

	public String location;

	public final List<AudioItem> tracks = new ArrayList<>();

	/*
	 * What reading a playlist entry (an M3U or PLS file) learned, keyed by the entry's file: the
	 * files that it lists, and their titles, descriptions and track types.
	 */
	public Map<String, String[]> fileTypeCache = new HashMap<>();
	/**
	 * The arrays under one key are parallel: index j in each describes the j-th file that entry
	 * lists.
	 */
	public Map<String, String[]> titleCache = new HashMap<>();
	public Map<String, String[]> descriptionCache = new HashMap<>();
	public Map<String, String[]> trackTypeCache = new HashMap<>();

	/**
	 * Used by Loader() and by Expander, which fill the fields themselves.
	 */
	private Playlist() {
	}

	/**
	 * Takes what the loader holds. One that holds no location, a new playlist, gets the location
	 * setting, which then also stands as the id. No flags are defined yet: pass 0.
	 */
	Playlist(Loader loader, Context context, byte flags) {
		// Tracks are copied into this playlist's own list, but the four cache maps are shared with
		// the loader's playlist, not copied.
		Playlist pl = loader.playlist;
		location = (pl.location != null) ? pl.location : PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_LOCATION, context.getString(R.string.playlist_location));
		id = (pl.id != null) ? pl.id : location;
		tracks.addAll(pl.tracks);
		fileTypeCache = pl.fileTypeCache;
		titleCache = pl.titleCache;
		descriptionCache = pl.descriptionCache;
		trackTypeCache = pl.trackTypeCache;
	}

	/**
	 * Fixed order shared by load and write; changing it makes older files read into the wrong
	 * caches.
	 */
	private List<Map<String, String[]>> caches() {
		return Arrays.asList(fileTypeCache, titleCache, descriptionCache, trackTypeCache);
	}

	/**
	 * Reads a playlist from a private app file, or writes one to it, in one format.
	 */
	public static class Loader {

		enum LoadState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Set on the loading thread and read by isCancelled; volatile so a cancel from another
		 * thread is seen.
		 */
		volatile LoadState state;

		/**
		 * When the loaded file was last written, in milliseconds.
		 */
		long lastModified;

		private final Playlist playlist;

		Loader() {
			this(new Playlist());
		}

		Loader(Playlist pl) {
			playlist = pl;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * A missing file is a FileNotFoundException; a cancel stops it between tracks.
		 */
		void load(Context context, String filename) throws IOException {
			// The file is opened outside the try, so a missing file throws with state still
			// LOADING and nothing to close.
			state = LoadState.LOADING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			lastModified = context.getFileStreamPath(filename).lastModified();
			try {
				playlist.id = in.readUTF();
				playlist.location = in.readUTF();
				for (int n = in.readInt(); n > 0; n--) {
					// A cancel returns between tracks and leaves the tracks read so far in the
					// playlist, with the caches unread.
					if (isCancelled()) {
						return;
					}
					// Java evaluates arguments left to right, so url, title, description and track
					// type are read in the order write stores them.
					playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				for (Map<String, String[]> cache : playlist.caches()) {
					for (int n = in.readInt(); n > 0; n--) {
						String key = in.readUTF();
						String[] values = new String[in.readInt()];
						for (int i = 0; i < values.length; i++) {
							values[i] = in.readUTF();
						}
						cache.put(key, values);
					}
				}
				state = LoadState.LOADED;
			} catch (IOException ex) {
				state = LoadState.FAILED;
				throw ex;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes to a stream the caller owns and neither flushes nor closes it. writeUTF throws
		 * NullPointerException on a null field and UTFDataFormatException on a string over 65535
		 * encoded bytes.
		 */
		void write(DataOutputStream os) throws IOException {
			os.writeUTF(playlist.id);
			os.writeUTF(playlist.location);
			os.writeInt(playlist.tracks.size());
			for (AudioItem item : playlist.tracks) {
				os.writeUTF(item.url);
				os.writeUTF(item.title);
				os.writeUTF(item.description);
				os.writeUTF(item.trackType);
			}
			for (Map<String, String[]> cache : playlist.caches()) {
				os.writeInt(cache.size());
				for (Map.Entry<String, String[]> entry : cache.entrySet()) {
					os.writeUTF(entry.getKey());
					os.writeInt(entry.getValue().length);
					for (String value : entry.getValue()) {
						os.writeUTF(value);
					}
				}
			}
		}
	}

	/**
	 * Makes a playlist from the app's arrays, one track per entry; an entry whose file is itself an
	 * M3U or PLS playlist stands as the tracks that it lists.
	 */
	public static class Expander {

		enum ExpandState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile ExpandState state = ExpandState.STARTED;

		public Map<String, String[]> fileTypeCache = new HashMap<>();
		public Map<String, String[]> titleCache = new HashMap<>();
		public Map<String, String[]> descriptionCache = new HashMap<>();
		public Map<String, String[]> trackTypeCache = new HashMap<>();

		private final Playlist playlist = new Playlist();

		/**
		 * volatile so cancel from another thread stops the loop at its next check.
		 */
		private volatile boolean cancelled;

		/**
		 * location must be an absolute URL, since expand parses it; otherwise the
		 * MalformedURLException, an IOException, fails the expansion.
		 */
		Expander(String id, String location) {
			playlist.id = id;
			playlist.location = location;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
			state = ExpandState.CANCELLED;
		}

		/**
		 * A playlist entry is read from its URL, a relative name against the location, unless the
		 * caches hold its file. A cancel stops it between entries; an entry that can't be read
		 * fails it.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpandState.RUNNING;
			try {
				for (int i = 0; i < files.length; i++) {
					if (cancelled) {
						return this;
					}
					String file = files[i];
					URL url = new URL(new URL(playlist.location), file);
					String lower = file.toLowerCase(Locale.US);
					// Locale.US keeps lowercasing the same in every locale. An entry already in
					// fileTypeCache is never read again, so repeated entries cost one fetch.
					if (!fileTypeCache.containsKey(file) && (lower.endsWith(".m3u") || lower.endsWith(".pls"))) {
						read(file, url, lower.endsWith(".pls"), titles[i], descriptions[i], trackTypes[i]);
					}
					String[] listed = fileTypeCache.get(file);
					// No cache entry means a plain track, added with its resolved URL and the
					// array's details.
					if (listed == null) {
						playlist.tracks.add(new AudioItem(url.toString(), titles[i], descriptions[i], trackTypes[i]));
						continue;
					}
					// Each listed file becomes a track with the details stored at the same index
					// in the other caches.
					for (int j = 0; j < listed.length; j++) {
						playlist.tracks.add(new AudioItem(listed[j], titleCache.get(file)[j],
								descriptionCache.get(file)[j], trackTypeCache.get(file)[j]));
					}
				}
				// A cancel has already set CANCELLED itself, so FINISHED is set only when the loop
				// ran through.
				if (!cancelled) {
					state = ExpandState.FINISHED;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// Tracks added so far remain, but build then answers null.
				state = ExpandState.FAILED;
			}
			return this;
		}

		/**
		 * Reads the M3U or PLS entry at its URL into the caches, keyed by its file: the files that it
		 * lists, against that URL, with their titles where it gives them and the entry's own details
		 * otherwise.
		 */
		private void read(String file, URL url, boolean pls, String title, String description, String trackType)
				throws IOException {
			// Sorted by number, so PLS entries come out in index order, not line order: File10 and
			// File2 give 2, then 10.
			SortedMap<Integer, String> files = new TreeMap<>();
			Map<Integer, String> titles = new HashMap<>();
			String extinf = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					Matcher m = (pls ? PLS_LINE : EXTINF_LINE).matcher(line);
					if (pls && m.matches()) {
						("file".equalsIgnoreCase(m.group(1)) ? files : titles).put(Integer.valueOf(m.group(2)), m.group(3).trim());
					} else if (!pls && m.matches()) {
						// The EXTINF title is held for the next file line only, then cleared.
						extinf = m.group(1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// M3U files are numbered 0, 1, 2 in line order; the title goes in first
						// under the same number the file is about to get.
						titles.put(files.size(), extinf);
						files.put(files.size(), line);
						extinf = null;
					}
				}
			} finally {
				reader.close();
			}
			// Rows are files, titles, descriptions and track types, each as long as the number of
			// listed files.
			String[][] learned = new String[4][files.size()];
			int i = 0;
			for (Map.Entry<Integer, String> entry : files.entrySet()) {
				String listedTitle = titles.get(entry.getKey());
				learned[0][i] = new URL(url, entry.getValue()).toString();
				// A missing or empty listed title falls back to the entry's own title from the
				// arrays.
				learned[1][i] = (listedTitle != null && listedTitle.length() > 0) ? listedTitle : title;
				learned[2][i] = description;
				learned[3][i++] = trackType;
			}
			// Nothing is cached until every listed file has resolved, so a failed read leaves no
			// key and containsKey stays false for that file.
			titleCache.put(file, learned[1]);
			descriptionCache.put(file, learned[2]);
			trackTypeCache.put(file, learned[3]);
			fileTypeCache.put(file, learned[0]);
		}

		/**
		 * The playlist, with the caches; null unless the expansion ran to its end.
		 */
		Playlist build() {
			// Null for STARTED, RUNNING, FAILED and CANCELLED alike.
			if (state != ExpandState.FINISHED) {
				return null;
			}
			// The caches are handed over by reference, so the built playlist and this expander
			// share them.
			playlist.fileTypeCache = fileTypeCache;
			playlist.titleCache = titleCache;
			playlist.descriptionCache = descriptionCache;
			playlist.trackTypeCache = trackTypeCache;
			return playlist;
		}
	}
}
