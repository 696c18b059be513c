// Stand-in for loopj's smart-image-view (com.loopj.android.image.SmartImageTask), which no registry serves.
// Only its completion listener is used; the loading itself is done by SmartImageView through universal-image-loader.
package com.loopj.android.image;

public class SmartImageTask {

	public static abstract class OnCompleteListener {
		public abstract void onComplete();
	}
}
