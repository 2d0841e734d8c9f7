/*
 * Holds the artist, album and comment read from one track's tag, fixed once built.
 */
package com.elnobex.ac.dc;

/**
 * What a track's own tag says; null where the tag has no such frame.
 */
final class TrackMetadata {

	final String artist;

	final String album;

	final String comment;

	TrackMetadata(String artist, String album, String comment) {
		this.artist = artist;
		this.album = album;
		this.comment = comment;
	}
}
