/*
 * Builds a video story's detail page: a feature image sized to 40% of the screen height, the title
 * and a description with HTML tags stripped. Tapping the play icon opens VideoViewer, after the
 * same pay-meter access check that other story pages use. Both building the view and handling a
 * click look up the story by index in StoryView's static content list. That index comes from the
 * arguments set by newInstance and read in onCreate.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.VideoViewer;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

public class VideoDetailFragment extends Fragment implements View.OnClickListener{

	/**
	 * The "resId" key carries the story index, not a resource ID.
	 */
	private static final String STORY_DATA_EXTRA = "resId";
	private int mStoryNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate; if there are none, the story index is 0.
		mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.video_detail_fragment, null, true);
		
		ImageView videoImage = (ImageView) v.findViewById(R.id.videoImage);
		ImageView playIcon = (ImageView) v.findViewById(R.id.playVideo);

		playIcon.setOnClickListener(this);
		// The fields are filled only when the index is in range. Otherwise the layout's defaults
		// stay, the play icon still responds, and onClick repeats the check.
		List<ContentTable.ContentItem> contentList = StoryView.getContentList();
		if(contentList != null && contentList.size() >= mStoryNum + 1) {
			ContentTable.ContentItem video = contentList.get(mStoryNum);
			loadFeatureImage(videoImage, video.getIconPath());
			TextView txtTitle = (TextView) v.findViewById(R.id.title);
			txtTitle.setText(video.getTitle());
			TextView txtDescription = (TextView) v.findViewById(R.id.description);
			String desc = video.getDescription();
			desc = Utils.stripHTMLTags(desc);
			// A description that is empty after stripping tags leaves the layout's default text in
			// place.
			if(!TextUtils.isEmpty(desc))
				txtDescription.setText(desc);
		}

		// The cast requires the image to sit in a FrameLayout. For example, a logical screen
		// height of 1920 px gives an image height of 768 px.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoImage.getLayoutParams();
		int height = UIUtils.getLogicalScreenHeight(getActivity());
		lp.height = (int) (height * 0.40);
		videoImage.setLayoutParams(lp);
		
		return v;
	}

	public static VideoDetailFragment newInstance(int storyNum) {
		VideoDetailFragment f = new VideoDetailFragment();

		Bundle args = new Bundle();
		args.putInt(STORY_DATA_EXTRA, storyNum);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(View v) {
		int itemId = v.getId();
		if (itemId == R.id.playVideo) {
			List<ContentTable.ContentItem> contentList = StoryView.getContentList();
			// Same bounds check as when building the view: storyNum n needs a list of at least n +
			// 1 items.
			if(contentList == null || contentList.size() < mStoryNum + 1)
				return;
			ContentTable.ContentItem video = contentList.get(mStoryNum);
			Subscription.Status subscriptionStatus;
			// While the pay meter is off every video counts as subscribed; otherwise the status is
			// worked out for this item.
			if (!PayMeterOverlay.isPayMeterEnabled(getActivity())) {
				subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
			} else {
				subscriptionStatus = Subscription.getStatus(getActivity(), video);
			}
			if (subscriptionStatus != Subscription.Status.SL_SUBSCRIBED) {
				// Login button action for the locked-content dialog: it asks the StoryView host to
				// show its login page.
				Runnable launchLoginActivity = new Runnable() {
					public void run() {
						((StoryView)getActivity()).showLoginPage(false);
					}
				};
				Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg,
						R.string.login, android.R.string.cancel, launchLoginActivity, null);
			} else {
				String videoTitle;
				String videoUrl;
				String videoShareUrl;
				try {
					videoTitle = video.getTitle();
					videoUrl = video.getUri();
					videoShareUrl = video.getShareUrl();
					Intent videoIntent = new Intent(getActivity(), VideoViewer.class);
					// The values of section_label, selected_video_index and FromMediaViewer are
					// fixed and do not come from the item.
					videoIntent.putExtra("section_label", "FirehoseFragment");
					videoIntent.putExtra("video_title",
							Utils.stripHTMLTags(videoTitle));
					videoIntent.putExtra("video_url",
							videoUrl);
					videoIntent.putExtra("video_icon", 
							video.getIconPath());
					videoIntent.putExtra("share_url", 
							videoShareUrl);
					videoIntent.putExtra("selected_video_index",	0);
					videoIntent.putExtra("FromMediaViewer",true);
					// A preroll ad URL is added only when a section is found for the item's
					// section ID.
					SectionHandler.NewsSection section = SectionHandler.getSection(video.getSectionID());
					if(section != null) {
						videoIntent.putExtra("preroll_ad_url", section.mPrerollAdUrl);
					}
					startActivity(videoIntent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the feature image asynchronously with the shared display options; errors are only
	 * logged.
	 */
	public void loadFeatureImage(ImageView imgView, String imgUrl) {
		try {
			DisplayImageOptions imgOptions = Utils.getImageOptions();
			ImageLoader.getInstance().displayImage(imgUrl, imgView, imgOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
