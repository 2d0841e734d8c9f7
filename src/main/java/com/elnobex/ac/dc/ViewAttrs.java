package com.elnobex.ac.dc;

/**
 * The attributes that the app's own views read from XML, as aapt declares them in R.
 */
final class ViewAttrs {

	static final class Styleable {

		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
