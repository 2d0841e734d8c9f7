package com.elnobex.ac.dc;

/**
 * Shows the metadata dialog of {@link Audio271328} with only the item's own details.
 */
final class Audio271328$18 implements Runnable {

	final Audio271328 outer;
	
	final AudioItem audioItem;

	Audio271328$18(Audio271328 anOuter, AudioItem anAudioItem) {
		outer = anOuter;
		audioItem = anAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio271328.access$5300(outer);
		Audio271328.access$5500(outer);
		// Unlike the metadata callback, no loaded fields exist here. Only title and description
		// come from the item, and everything else is blanked so nothing from an earlier item is
		// shown.
		outer.metadataTitle = audioItem.title;
		outer.metadataArtist = "";
		outer.metadataAlbum = "";
		outer.metadataComment = "";
		outer.metadataNotes = "";
		outer.metadataDescription = audioItem.description;
		Audio271328.access$5100(outer);
		outer.showingMetadata = true;
		outer.showDialog(2);

	}
}
