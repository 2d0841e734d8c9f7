/*
 * Implemented by ShowMetadataCallback; showTrackInfo calls it on the main thread, always with a
 * non-null metadata.
 */
package com.elnobex.ac.dc;

/**
 * Receives what a track's tag says.
 */
interface InfoCallback {

	void onMetadataLoaded(TrackMetadata metadata);
}
