// Stand-in for loopj's smart-image-view (com.loopj.android.image.SmartImageView), which no registry serves.
// An ImageView that loads the image at a URL through universal-image-loader and then calls the completion listener
// (whether the load succeeded or failed, as loopj's does).
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SmartImageView extends ImageView {

	/**
	 * Unlike loopj's, there is no AttributeSet constructor, so this stub cannot be inflated from
	 * layout XML.
	 */
	public SmartImageView(Context context) {
		super(context);
	}

	public void setImageUrl(String url, final SmartImageTask.OnCompleteListener completeListener) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		}
		loader.displayImage(url, this, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				complete();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				complete();
			}

			private void complete() {
				if (completeListener != null) {
					completeListener.onComplete();
				}
			}
		});
	}
}
