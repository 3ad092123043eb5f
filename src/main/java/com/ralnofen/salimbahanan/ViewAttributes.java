package com.ralnofen.salimbahanan;

/**
 * The attribute sets that the app's own views read.
 */
final class ViewAttributes {

	private ViewAttributes() {
	}

	static final class Styleable {

		/**
		 * In the order AspectRatioImageView reads them: adjust, ancestor, widthRatio, heightRatio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
