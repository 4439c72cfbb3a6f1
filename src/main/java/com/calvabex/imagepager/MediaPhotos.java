/*
 * Gives the photo worker a read-only view of the media viewer's shared list. A null list counts as
 * empty, audio or video items yield their thumbnail, and all other items yield their url.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewer;

public class MediaPhotos {

	public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {

		@Override
		public Object getItem(int num) {
			if (MediaViewer.getMediaList() == null) {
				return null;
			} else {
				 final String type = MediaViewer.getMediaList().get(num).type;
				    
				    if (type.equalsIgnoreCase("video")||
				    		type.equalsIgnoreCase("audio")) {
				    	return MediaViewer.getMediaList().get(num).thumbnail;
				    }
				    else {				    
				    	return MediaViewer.getMediaList().get(num).url;
				    }
			}
		}

		@Override
		public int getSize() {
			return MediaViewer.getMediaList() == null ? 0 : MediaViewer.getMediaList().size();
		}
	};
}
