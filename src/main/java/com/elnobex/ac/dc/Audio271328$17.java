package com.elnobex.ac.dc;

/**
 * Callback that fills in the track metadata of {@link Audio271328} and shows the metadata dialog.
 */
final class Audio271328$17 implements InfoCallback {

	final Audio271328 outer;
	
	final AudioItem audioItem;

	Audio271328$17(Audio271328 anOuter, AudioItem anAudioItem) {
		outer = anOuter;
		audioItem = anAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio271328.access$5300(outer);
		outer.metadataTitle = audioItem.title;
		// A null metadata blanks artist, album and comment, so values from a previously shown item
		// never carry over.
		if (metadata != null) {
			outer.metadataArtist = metadata.artist;
			outer.metadataAlbum = metadata.album;
			outer.metadataComment = metadata.comment;
		} else {
			outer.metadataArtist = "";
			outer.metadataAlbum = "";
			outer.metadataComment = "";
		}
		// Notes are always cleared. Title and description always come from the item itself.
		outer.metadataNotes = "";
		outer.metadataDescription = audioItem.description;
		Audio271328.access$5100(outer);
		// The flag is set before dialog 2 is requested.
		outer.showingMetadata = true;
		Audio271328.access$5500(outer);
		outer.showDialog(2);

	}
}
