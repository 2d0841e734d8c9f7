package com.elnobex.ac.dc;

/**
 * Callback that hands loaded track info back to {@link Audio271328}.
 */
final class Audio271328$16 implements TrackMetadataFragment.TrackCallback {

	final Audio271328 outer;
	
	final AudioItem audioItem;

	Audio271328$16(Audio271328 anOuter, AudioItem anAudioItem) {
		outer = anOuter;
		audioItem = anAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio271328.access$3300(outer, audioItem, trackInfo);
	}
	
	@Override
	public final void onLoadStatus(String url, int responseCode) {
		// remember the URL only for these response codes
		switch (responseCode) {
		// Only codes -1 and -3 record the URL in lastFailedUrl. Every other code, success
		// included, leaves the previous value in place.
		case -1:
		case -3:
			outer.lastFailedUrl = url;
			break;
		default:
			break;
		}
		
	}
}
