/*
 * Shows one full-screen image page for either a PhotoViewer or a MediaViewer host. newInstance
 * stores the page index in the arguments and onCreate reads it back. onCreateView inflates the
 * layout, then onActivityCreated, which needs that view, picks the URL from the host's list and
 * hands it to the host's image worker. Touches on the image go to the host's gesture scanner, and
 * cancelWork releases the image view.
 */
package com.calvabex.imagepager;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

public class PhotoDetailFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "resId";
	private int mImageNum;
	private ImageView mImageView;
	
	private PhotosWorker mImageWorker;
	
	public static PhotoDetailFragment newInstance(int imageNum) {
		final PhotoDetailFragment f = new PhotoDetailFragment();
		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		f.setArguments(args);

		return f;
	}
	
	public PhotoDetailFragment() {
		super();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// A fragment created without newInstance, and so without arguments, gets -1 here.
		mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		

		final View v = inflater.inflate(R.layout.photo_detail_fragment, container, false);

		mImageView = (ImageView) v.findViewById(R.id.imageView);
		View spinner = v.findViewById(android.R.id.progress);
		UIUtils.setAppColor((ProgressBar)spinner);
		// The spinner is kept as the image view's tag, so code that is given only the image view
		// can still reach it.
		mImageView.setTag(spinner);
		
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			
			mImageView.setBackgroundColor(Color.BLACK); 
			
			// The host type decides the data source; any other host loads nothing and leaves the
			// image black with no touch handling.
			if (PhotoViewer.class.isInstance(getActivity())) {
				mImageWorker = ((PhotoViewer)getActivity()).getImageWorker();
				final PhotoViewer viewer = (PhotoViewer)getActivity();
				final String imageUrl = PhotoViewer.mPhotoList.get(mImageNum).getUri();
				mImageWorker.loadImage(imageUrl, mImageView);
				
				mImageView.setOnTouchListener(new View.OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touches go to the hosting viewer's gesture scanner, so swipes and taps
						// act the same on every page.
						return viewer.mGestureScanner.onTouchEvent(event);
					}
				});
			} else if (MediaViewer.class.isInstance(getActivity())) {				
				mImageWorker = ((MediaViewer)getActivity()).getImageWorker();
				final MediaViewer viewer = (MediaViewer)getActivity();
				boolean isVideo = false;
				
				String type = MediaViewer.getMediaList().get(mImageNum).type;
			    
			    if (type.equalsIgnoreCase("video")||
			    		type.equalsIgnoreCase("audio")) {
			    	isVideo = true;
			    }
				
				// Audio and video entries are shown by their thumbnail and other entries by their
				// url, the same choice MediaPhotos makes.
				final String imageUrl = isVideo ? MediaViewer.getMediaList().get(mImageNum).thumbnail : MediaViewer.getMediaList().get(mImageNum).url;
				mImageWorker.loadImage(imageUrl, mImageView);
				
				mImageView.setOnTouchListener(new View.OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return viewer.mGestureScanner.onTouchEvent(event);
					}
				});
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	public void cancelWork() {
		try {
			// Clears the drawable before dropping the view reference; any exception, including the
			// null field on a second call, is only printed.
			mImageView.setImageDrawable(null);
			mImageView = null;
		} catch (Exception E) {
			E.printStackTrace();
		}
	}
}
