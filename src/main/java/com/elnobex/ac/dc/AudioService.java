package com.elnobex.ac.dc;

/**
 * Holds the playlist that the playlist manager last loaded or expanded, for playback. Only the
 * manager's hooks are here; no playback is asked for.
 */
public class AudioService {

	/**
	 * volatile so that a playlist stored from a service thread is seen by readers on any thread.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist pl) {
		playlist = pl;
	}

	static void onPlaylistExpanded(Playlist pl) {
		playlist = pl;
	}
}
