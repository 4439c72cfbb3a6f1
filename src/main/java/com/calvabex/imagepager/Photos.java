package com.calvabex.imagepager;

import com.calvabex.activity.PhotoViewer;

public class Photos {

	/**
	 * Each item is the photo's URL from PhotoViewer.mPhotoList; no list gives a size of 0.
	 */
	public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {

		@Override
		public Object getItem(int num) {
			return PhotoViewer.mPhotoList == null ? null : PhotoViewer.mPhotoList.get(num).getUri();
		}

		@Override
		public int getSize() {
			return PhotoViewer.mPhotoList == null ? 0 : PhotoViewer.mPhotoList.size();
		}
	};
}
