/*
 * Shows one entry of the story list held by StoryView as a gallery page. The entry's position
 * comes in through the arguments set by newInstance and is read in onCreate, and onCreateView and
 * onClick each look it up again in StoryView's shared list. The page shows the title, the
 * description without HTML tags, the photo count and a thumbnail taken from the first item of the
 * entry's JSON media list. Tapping the thumbnail checks the subscription, turns each media item
 * into a ContentItem and hands that list to PhotoViewer through its static field before starting
 * it.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.Subscription.Status;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment implements OnClickListener  {
	
    /**
     * Position of the shown entry in StoryView's content list; it is 0 when no arguments were set.
     */
    private int mStoryNum;
 
    /**
     * 下のstoryViewのところから渡されるデータのIDです。
     */
    private static final String STORY_DATA_EXTRA = "resId";
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fragmentを生成する際引数からindexを受け取る
        mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 
        View v = inflater.inflate(R.layout.gallery_detail_fragment, null, true);
        
        ImageView imgThumb = (ImageView) v.findViewById(R.id.thumb);
        imgThumb.setOnClickListener(this);
        
        TextView photoCount = (TextView) v.findViewById(R.id.photoCount);
        
        TextView txtMoreMediaLabel = (TextView) v.findViewById(R.id.moreMediaLabel);
        
        List<ContentItem> contentList = StoryView.getContentList();
        // The size test guards the get below: with 3 items, positions 0 to 2 pass (2+1 <= 3) and 3
        // fails; if the list is missing or too short, the labels keep their layout text, but the
        // thumbnail height is still set below.
        if(contentList!=null && contentList.size() >= mStoryNum+1) {
        	ContentItem gallery = contentList.get(mStoryNum);
        	txtMoreMediaLabel.setText("Tap to browse the gallery (" + getPhotoCount(gallery) + ")");
        	photoCount.setText(""+getPhotoCount(gallery));
        	String mediaList = gallery.getMediaList();
        	// Stays empty when the media list is missing or unparsable or its first item is null,
        	// so the loader then gets an empty URL.
        	String thumbnailUrl = "";
            try {
        		JSONArray mediaArray = new JSONArray(mediaList);
        		if(mediaArray.length() > 0 && !mediaArray.isNull(0)) {
        			JSONObject mediaContent = mediaArray.getJSONObject(0);
        			String type = mediaContent.optString("type");
        			// For video or audio the "media" value is not an image, so the item's
        			// "thumbnail" is shown; any other type shows "media" itself.
        			if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
        				thumbnailUrl = mediaContent.optString("thumbnail");
        			}else {
        				thumbnailUrl = mediaContent.optString("media");
        			}
        		}
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        	loadFeatureImage(imgThumb, thumbnailUrl);
        	TextView txtTitle = (TextView) v.findViewById(R.id.title);
            txtTitle.setText(gallery.getTitle());
            
            TextView txtDesc = (TextView) v.findViewById(R.id.description);
            String strDesc = gallery.getDescription();
            strDesc = Utils.stripHTMLTags(strDesc);
            // An empty description keeps the layout's text rather than clearing it.
            if(!TextUtils.isEmpty(strDesc)) {
            	txtDesc.setText(strDesc);
            }
        }
        
        // The thumbnail must sit in a FrameLayout, otherwise this cast throws; its height becomes
        // 40% of the logical screen height, e.g. 1920 gives 768.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgThumb.getLayoutParams();
    	int height = UIUtils.getLogicalScreenHeight(getActivity());
    	lp.height = (int)(height*0.4);
    	imgThumb.setLayoutParams(lp);
        
        return v;
    }
 
    /**
     * このFragmentを生成します。
     */
    public static GalleryDetailFragment newInstance(int number) {
        GalleryDetailFragment f = new GalleryDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, number);
        f.setArguments(args);
        return f;
    }
    
	@Override
	public void onClick(View view) {
		
		if (view.getId() == R.id.thumb){
			
			try {
				List<ContentItem> contentList = StoryView.getContentList();
				if (contentList != null && contentList.size() >= mStoryNum + 1){
					ContentItem gallery = contentList.get(mStoryNum);
					final Status subscriptionStatus;
					// With the pay meter off, all content counts as subscribed; otherwise
					// Subscription decides for this entry.
					if(!PayMeterOverlay.isPayMeterEnabled(getActivity())) {
						subscriptionStatus = Status.SL_SUBSCRIBED;
					}else {
						subscriptionStatus = Subscription.getStatus(getActivity(), gallery);
					} 
					// Locked content stops here: the dialog's login button opens the login page
					// through the host activity, which must then be a StoryView, and cancel does
					// nothing.
					if (subscriptionStatus != Status.SL_SUBSCRIBED) {
						Runnable launchLoginActivity = new Runnable() {
							@Override
							public void run() {
								((StoryView) getActivity()).showLoginPage(false);
							}
						};
						Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, launchLoginActivity, null);
						return;
					} 
					
					JSONArray mediaArray = null;
					int count = 0;
					String mediaList = gallery.getMediaList();
					if (mediaList!=null && mediaList.length() > 0){
						mediaArray = new JSONArray(mediaList);
						count = mediaArray.length();
					}
					// An empty or missing media list does nothing on tap, with no toast.
					if(count > 0) {
						Vector<ContentItem> photoList = new Vector<ContentItem>(count);
						for (int i = 0; i < count; i++) {
							// Null items are skipped, so the photo list can be shorter than count;
							// each photo takes its URL, thumbnail and caption from the item, and
							// its section and share URL from the gallery.
							if(!mediaArray.isNull(i)) {
								ContentItem photo = new ContentItem();
								JSONObject mediaContent = mediaArray.getJSONObject(i);
								photo.setUrl(mediaContent.optString("media"));
								photo.setIconPath(mediaContent.optString("thumbnail"));
								photo.setDescription(mediaContent.optString("caption"));
								photo.setSectionId(gallery.getSectionID());
								photo.setShareUrl(gallery.getShareUrl());
								photoList.add(photo);
							}
						}
						if(photoList.size() != 0) {
							// PhotoViewer reads the photos from this static field, so the field
							// must be set before the activity starts.
							PhotoViewer.mPhotoList = photoList;
							Intent intent = new Intent(getActivity(), PhotoViewer.class);
							String albumTitle = gallery.getTitle();
							intent.putExtra("AlbumTitle", albumTitle);
							startActivity(intent);
						} else {
							Toast.makeText(getActivity(), "Sorry! No images in selected album. Please check again later!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}catch(Exception e) {
				// Any JSON or lookup failure is only printed, and the tap has no further effect.
				e.printStackTrace();
			}
		}
	}   

	/**
	 * Hands the URL to the shared ImageLoader with the app's display options; errors are printed
	 * and the view is left as it is.
	 */
	public void loadFeatureImage(ImageView imgView, String imgUrl) {
		try {
			DisplayImageOptions imgOptions = Utils.getImageOptions();
			ImageLoader.getInstance().displayImage(imgUrl, imgView, imgOptions);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts every item in the media JSON, null ones included; it returns 0 when the list is
	 * missing, empty or not valid JSON.
	 */
	private int getPhotoCount(ContentItem gallery) {
		try {
			String mediaList = gallery.getMediaList();
			if (mediaList!=null && mediaList.length() > 0){
				JSONArray mediaArray = new JSONArray(mediaList);
				return mediaArray.length();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
