/*
 * Immutable track record; its four values are set once and read by the list, the dialogs and the
 * playlist format.
 */
package com.elnobex.ac.dc;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem {

	/** The track's file URL. */
	public final String url;

	public final String title;

	public final String description;

	public final String trackType;

	AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
