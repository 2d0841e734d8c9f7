/*
 * Every state a playlist can be in while it is loaded, expanded or saved.
 */
package com.elnobex.ac.dc;

/**
 * What {@link Audio271328_PlaylistManager} is doing, or last did, with a playlist.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
