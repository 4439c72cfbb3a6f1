package com.calvabex.imagepager;

import android.app.Activity;
import android.widget.ImageView;

import com.calvabex.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds the adapter that sizes a photo pager and loads each page's image.
 */
public class PhotosWorker {
	private ImageWorkerAdapter mAdapter;

	public PhotosWorker(Activity activity) {
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * The spinner kept as the image view's tag is hidden by the image listener once loading ends.
	 */
	public void loadImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, Utils.getImageOptions(), Utils.getImageListener());
	}

	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
