package com.elnobex.ac.dc;

import android.widget.Toast;

/**
 * Dismisses the loading dialog of {@link Audio271328} and reports that track info is unavailable.
 */
final class Audio271328$19 implements Runnable {

	final Audio271328 outer;
	
	Audio271328$19(Audio271328 anOuter) {
		outer = anOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay on screen behind the message.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
