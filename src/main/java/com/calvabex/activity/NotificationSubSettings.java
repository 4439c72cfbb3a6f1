/*
 * Lets the user turn each tag of one named sub-menu on or off, as an activity started by
 * NotificationSettings. onCreate reads the sub-menu name and enabled tags from the intent and
 * applies them to its own PushNotification instance. It then builds a fast-scroll list, indexed by
 * first letter, from the matching tag list. Checkbox clicks enable or disable tags on that
 * instance. finishNotifications runs on back or on a back/banner click, gathers the enabled tags
 * into a result intent and closes with RESULT_OK.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ua.NotificationTagList;
import com.calvabex.ua.NotificationTagList.NotificationTag;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationSubSettings extends MFActivity implements View.OnClickListener {

	PushNotification notification;
	String subMenu;
	private List<NotificationTagList> tagLists = null;
	private SettingsMenuItem[] tags;
	private Class<?> mCallerActivity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.notification_sub_settings);
		Intent intent = getIntent();
		mCallerActivity = (Class<?>) intent.getSerializableExtra("CallerActivity");
		subMenu = intent.getStringExtra("SubMenu");
		TextView title = (TextView) findViewById(R.id.pushNotificationSubMenu);
		title.setText(subMenu+ " Notifications");
		notification = new PushNotification(this);
		tagLists = notification.getNotificationTags();
		ArrayList<String> enabledTags = intent.getStringArrayListExtra("enabledTags");
		// Applied before setupUI so the first drawing of the checkboxes reflects the list the
		// parent sent, not whatever state this PushNotification instance starts with.
		setTags(enabledTags);
		setupUI(subMenu);
	}

	protected void onResume()
	{
		super.onResume();

	}

	/**
	 * For every tag of the named sub-menu, enables it if it is in enabledTags and disables it
	 * otherwise. Tags of other lists are not touched.
	 */
	private void setTags(ArrayList<String> enabledTags) {
		for(NotificationTagList tagList:tagLists) {
			if (tagList.getName().contentEquals(subMenu)) {
				for(NotificationTag tag:tagList.getTags()) {
					if (enabledTags.contains(tag.getTag()))
						notification.enableTag(tag.getTag());
					else
						notification.disableTag(tag.getTag());
				}
			}
		}
	}

	/**
	 * Counts the tags of every list with this name; createMenuArray fills exactly this many slots.
	 */
	private int countMenuSize(String subMenu) {		
		int cnt=0;
		for (NotificationTagList tagList:tagLists) {

			if (tagList.getName().contentEquals(subMenu)) {
				for (NotificationTag tag:tagList.getTags()) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	private SettingsMenuItem[] createMenuArray(String subMenu) {

		int ndx = 0;
		int size = countMenuSize(subMenu);
		SettingsMenuItem[] tagArray = new SettingsMenuItem[size];
		for (NotificationTagList tagList:tagLists) {
			if (tagList.getName().contentEquals(subMenu)) {
				for (NotificationTag tag:tagList.getTags()) {
					tagArray[ndx] = new SettingsMenuItem(tag.getName(), tag.getTag());
					ndx++;
				}
			}
		}        
		return tagArray;
	}

	private class SettingsMenuItem
	{
		private final String name;
		private final String tag;

		SettingsMenuItem(String name, String tag) {
			this.name = name;
			this.tag = tag;
		}
		public String getName() {return this.name;}
		public String getTag(){return this.tag;}

		/**
		 * Because getSections returns the items themselves, this first character is the label the
		 * fast-scroll thumb shows. It needs a name of at least one character.
		 */
		public String toString() { return this.name.substring(0, 1); }
	}

	private class MenuArrayAdapter extends ArrayAdapter<SettingsMenuItem> implements SectionIndexer {
		private final Context context;
        HashMap<String, Integer> alphaIndexer;

		public MenuArrayAdapter(Context context, int textViewResourceId, SettingsMenuItem[] tags) {
			super(context, textViewResourceId, tags);
			this.context = context;
			NotificationSubSettings.this.tags = tags;
	        alphaIndexer = new HashMap<>();

	        // Maps each first letter to the first row that starts with it. For example, the names
	        // Alpha, Apple, Beta give A to 0 and B to 2.
	        for (int i = 0; i < tags.length; i++)
	        {
	            String letter = tags[i].getName().substring(0, 1);

	            if (!alphaIndexer.containsKey(letter))
	                alphaIndexer.put(letter, i);
	        }
		}

		/**
		 * Reuses convertView when one is given. The text, checked state and click listener are
		 * reset on every call, so a recycled row never keeps the previous row's tag.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
			} else {
				rowView = convertView;
			}

			TextView textView = (TextView) rowView.findViewById(R.id.notificationMenuItemCheckText);
			textView.setText(tags[position].getName());
			CheckBox enabled = (CheckBox) rowView.findViewById(R.id.notificationMenuItemCheck);
			enabled.setChecked(notification.isTagEnabled(tags[position].getTag()));
            enabled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String tagName = tags[position].getTag();
					CheckBox	cb = (CheckBox)v;
                    if (notification.isTagEnabled(tagName)) {
						notification.disableTag(tagName);
						cb.setChecked(false);
					}
                    else {
						notification.enableTag(tagName);
						cb.setChecked(true);
					}
				}
			});
			return rowView;
		}

		@Override
	    public Object[] getSections() {
	        return tags;
	    }

	    @Override
	    public int getPositionForSection(int section)
	    {
	        // Takes the letter of the item at the section index and returns the first row with
	        // that letter from alphaIndexer.
	        String letter = (tags[section].getName()).substring(0, 1);

	        return alphaIndexer.get(letter);
	    }

	    @Override
	    public int getSectionForPosition(int position)
	    {
	        return 0;
	    }
	}

	private void setupUI(String subMenu) {
		SettingsMenuItem[] menuArray = createMenuArray(subMenu);
		ListView listView = (ListView)findViewById(R.id.notificationMenu);
		MenuArrayAdapter arrayAdapter = new MenuArrayAdapter(this, R.layout.notification_settings_tag, menuArray);
		listView.setAdapter(arrayAdapter);
		listView.setFastScrollEnabled(true);

		try
		{
			View header = findViewById(R.id.header);
			ImageView banner_iv = (ImageView)findViewById(R.id.bannerImage);
			UIUtils.paintBanner(banner_iv, header);
			// The banner closes the screen through onClick only when no caller activity was passed
			// in the intent.
			if (mCallerActivity == null) {
				banner_iv.setOnClickListener(this);
			}
		}catch(Exception e){
			e.printStackTrace();

		}
	}

	/**
	 * Collects the enabled tags of this sub-menu and returns them with the sub-menu name under
	 * "enabledTags" and "subMenu", the keys onActivityResult in NotificationSettings reads. The
	 * result is always RESULT_OK, then the activity closes with a fade-out.
	 */
	private void finishNotifications() {
		Intent resultIntent = new Intent();
		ArrayList<String> tags = new ArrayList<String>();
		for (NotificationTagList tagList:tagLists) {
			if (tagList.getName().contentEquals(subMenu)) {
				for (NotificationTag tag:tagList.getTags()) {
					if (notification.isTagEnabled(tag.getTag())) {
						tags.add(tag.getTag());
					}
				}
			}
		}
		resultIntent.putStringArrayListExtra("enabledTags",tags);
		resultIntent.putExtra("subMenu", subMenu);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		overridePendingTransition(0, R.anim.fade_out);				
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back || id == R.id.bannerImage) {
			finishNotifications();
		}
	}

	@Override
	public void onBackPressed() {
		finishNotifications();
	}
}
