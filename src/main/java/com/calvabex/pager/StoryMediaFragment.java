/*
 * Shows one media image of a story as a pager page, with a play icon on top when the item is a
 * video. newInstance stores the story index, the media index, the URL and the video flag as
 * arguments, and onCreate reads them before onCreateView uses them. Tapping the image finds the
 * story's content item in the static content list of the host activity, which is StoryView or
 * StoryViewForPush. It then shows a locked-content dialog that offers login, or opens MediaViewer
 * at this media's index with the media list of the parent StoryDetailFragment.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

public class StoryMediaFragment extends Fragment implements View.OnClickListener {

	/**
	 * Bundle keys written by newInstance and read by onCreate; both sides must use the same key or
	 * the field falls back to its default.
	 */
	private static final String IMG_URL = "imgUrl";
	private static final String STORY_INDEX = "storyNum";
	private static final String MEDIA_INDEX = "mediaNum";
	private static final String IMG_VIDEO = "isVdo";
	private String imgUrl;
	private int storyNum;
	private ImageView imgView;
	private int mediaIndex;
	private boolean isVideo;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the fields default to a null URL, story and media index 0, and not a
		// video.
		imgUrl = getArguments() != null ? getArguments().getString(IMG_URL) : null;
		storyNum = getArguments() != null ? getArguments().getInt(STORY_INDEX) : 0;
		mediaIndex = getArguments() != null ? getArguments().getInt(MEDIA_INDEX) : 0;
		isVideo = getArguments() != null ? getArguments().getBoolean(IMG_VIDEO) : false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the container's layout params are not applied and the attachToRoot
		// flag has no effect.
		View v = inflater.inflate(R.layout.story_detail_media_fragment, null, true);
		imgView = (ImageView) v.findViewById(R.id.featureImage);
		imgView.setOnClickListener(this);
		DisplayImageOptions imgOptions = Utils.getImageOptions();
		// Universal Image Loader fetches the image asynchronously into imgView, using the app's
		// shared display options.
		ImageLoader.getInstance().displayImage(imgUrl, imgView, imgOptions);
		if(isVideo)
			v.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
		return v;
	}

	/**
	 * isVideo is a boxed Boolean that putBoolean unboxes, so callers must pass a non-null value.
	 */
	public static StoryMediaFragment newInstance(int storyNum, int currentMediaIndex, String imageUrl, Boolean isVideo) {
		StoryMediaFragment f = new StoryMediaFragment();

		Bundle args = new Bundle();
		args.putString(IMG_URL, imageUrl);
		args.putInt(STORY_INDEX, storyNum);
		args.putInt(MEDIA_INDEX, currentMediaIndex);
		args.putBoolean(IMG_VIDEO,isVideo);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(View v) {
		int itemId = v.getId();
		try {
			if (itemId == R.id.featureImage) {
				List<ContentTable.ContentItem> contentList = null;
				// Under any other host activity contentList stays null, and the tap does nothing.
				if(getActivity() instanceof StoryView)
					contentList = StoryView.getContentList();
				else if(getActivity() instanceof StoryViewForPush)
					contentList = StoryViewForPush.getContentList();	
				// Bounds check on the story index: with 3 items, storyNum 2 passes, while storyNum
				// 3 needs a size of 4 and returns.
				if(contentList == null || contentList.size()  < storyNum + 1)
					return;
				ContentTable.ContentItem lstItem = contentList.get(storyNum);
				Subscription.Status subscriptionStatus;
				// Stories opened from a push, or any story while the pay meter is off, skip the
				// subscription lookup and count as subscribed.
				if (getActivity() instanceof StoryViewForPush || !PayMeterOverlay.isPayMeterEnabled(getActivity())) {
					subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
				} else {
					subscriptionStatus = Subscription.getStatus(getActivity(), lstItem);
				}
				if (subscriptionStatus != Subscription.Status.SL_SUBSCRIBED) {

					// Action for the dialog's Login button: it asks the StoryView host to show its
					// login page.
					Runnable launchLoginActivity = new Runnable() {
						public void run() {
							((StoryView)getActivity()).showLoginPage(false);
						}
					};
					Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, 
							R.string.login, android.R.string.cancel, launchLoginActivity, null);
				} else {
					Intent intent = null;
					SectionHandler.NewsSection section = null;
					if(getActivity() instanceof StoryView)
						section = ((StoryView)getActivity()).getSection(storyNum);
					else if(getActivity() instanceof StoryViewForPush)
						section = ((StoryViewForPush)getActivity()).getSection(storyNum);
					// The viewer receives the host's section for this story, the tapped media
					// index and the title with HTML tags stripped.
					intent = new Intent(getActivity(), MediaViewer.class);
					intent.putExtra("section", section);
					intent.putExtra("mediaIndex", mediaIndex);
					intent.putExtra("storyTitle", Utils.stripHTMLTags(lstItem.getTitle()));
					try{
						// The media list is handed to MediaViewer statically before the activity
						// starts. Any exception in this block ends the tap without opening the
						// viewer.
						MediaViewer.setMediaList(((StoryDetailFragment)getParentFragment()).htmlBuilder.mediaList);
						startActivity(intent);
						// Slide transition: the new screen enters from the right while this one
						// leaves to the left.
						getActivity().overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
					}catch(Exception ex){}
				}
			}
		} catch (Exception e) {
			// Any other failure during the tap is only logged.
			e.printStackTrace();
		}
	}	

}
