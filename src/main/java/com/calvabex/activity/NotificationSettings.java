/*
 * Shows the push-notification settings screen as a fragment. createMenuArray turns the tag lists
 * from PushNotification into one array of typed rows, and MenuArrayAdapter draws each row by its
 * type. The checkboxes for receive, sound, vibration and top-level tags call PushNotification
 * setters directly. Sub-menu rows open NotificationSubSettings for a result, and onActivityResult
 * applies the tags it returns. Undo, default and remove-all rows act through handleClick. onStop
 * calls saveEnabledTags, and a static field tracks the live instance so removeFragment can pop it
 * from the back stack.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ua.NotificationTagList;
import com.calvabex.ua.NotificationTagList.NotificationTag;
import com.calvabex.ua.PushNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettings extends Fragment {

	/**
	 * Filled once in onCreateView from PushNotification; every lookup by menu name walks this
	 * whole list.
	 */
	private List<NotificationTagList> tagLists = null;
	private PushNotification notification;
	/**
	 * Assigned by the MenuArrayAdapter constructor, so click handling and row drawing index the
	 * same array the list shows.
	 */
	private SettingsMenuItem[] tags;
	private MenuArrayAdapter arrayAdapter;
	private Class<?> mCallerActivity;
	public static final String TAG = "NOTIFICATION_SETTINGS_FRAGMENT";
	/**
	 * Holds the most recently constructed instance until it is destroyed; removeFragment consults
	 * it.
	 */
	private static NotificationSettings mNotificationSettings = null;
	/**
	 * Cached so the view and adapter are built once per fragment instance.
	 */
	private View root_view = null;

    /**
     * Each new instance replaces the tracked one, so removeFragment acts on the most recently
     * constructed fragment.
     */
    public NotificationSettings() {
        super();
		mNotificationSettings = this;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public void onDestroy() {
        // A closed screen is let go, so it does not keep its view and activity.
        if (mNotificationSettings == this)
            mNotificationSettings = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Setup runs only on the first call. Later calls, such as when the fragment returns from
        // the back stack, hand back the same view with its adapter and checkbox states.
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.notification_settings, container, false);

            notification = new PushNotification(this.getActivity());
            mCallerActivity = (Class<?>) getActivity().getIntent().getSerializableExtra("CallerActivity");
            tagLists = notification.getNotificationTags();
            setupUI();
        }
		return root_view;
    }

	/**
	 * Pops the top back-stack entry at once, but only while the tracked instance is visible. With
	 * no instance, or a hidden one, the stack is left untouched.
	 */
	public static void removeFragment(FragmentManager fm) {
		if (mNotificationSettings != null) {
			if (mNotificationSettings.isVisible())
				fm.popBackStackImmediate();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws every row so checkbox states and sub-menu counts follow PushNotification after
		// another screen returns. arrayAdapter is already set because onCreateView runs before
		// onResume.
		arrayAdapter.notifyDataSetChanged();
	}

	private void finishNotificationSettings() {
		notification.saveEnabledTags();
	}

	@Override
	public void onStop() {
		// Saving on every stop means changes made here and those copied back from sub-menus are
		// handed to saveEnabledTags even if the user leaves without an explicit action.
		finishNotificationSettings();
		super.onStop();
	}

	/**
	 * Counts enabled tags across all lists whose name equals the given menu name; a name with no
	 * matching list gives 0. The result is the number shown on a sub-menu row.
	 */
	private int getEnabledTagCount(String Menu) {
		int tagCnt = 0;
		for (NotificationTagList tagList : tagLists) {
			if (tagList.getName().contentEquals(Menu)) {
				for (NotificationTag tag : tagList.getTags()) {
					if (notification.isTagEnabled(tag.getTag()))
						tagCnt++;
				}
			}
		}
		return tagCnt;
	}

	/**
	 * Returns the exact row count createMenuArray fills. Elements is the title heading and Actions
	 * starts at the three switches. sCnt adds one heading per non-empty section plus the edit
	 * heading, and Actions gains the three edit rows once any tag or sub-menu exists. Example: one
	 * top-level list with 2 tags and 1 other list gives 2 + 1 + 1 + 3 + 6 = 13. With no lists at
	 * all, it gives 4.
	 */
	private int countMenuSize() {
		int TopCnt = 0;
		int SubCnt = 0;
		int sCnt = 0;
		int Elements = 1;
		int Actions = 3;
		for (NotificationTagList tagList : tagLists) {
			if (tagList.getName().contentEquals(NotificationTagList.TOP_LEVEL)) {
				for (NotificationTag tag : tagList.getTags()) {
					TopCnt = TopCnt + 1;
				}
			} else
				SubCnt += 1;
		}
		if (TopCnt > 0)
			sCnt++;
		if (SubCnt > 0)
			sCnt++;
		if ((TopCnt > 0) || (SubCnt > 0)) {
			sCnt++;
			Actions = Actions + 3;
		}
		return TopCnt + SubCnt + Elements + sCnt + Actions;
	}

	/**
	 * Must fill exactly countMenuSize entries in this order: title, three switches, top-level
	 * section, sub-menu section, then the edit section. A row added here without a matching term
	 * in countMenuSize overflows the array, and a missing one leaves a null slot that the adapter
	 * would read.
	 */
	private SettingsMenuItem[] createMenuArray() {

		int ndx = 0;
		int size = countMenuSize();
		SettingsMenuItem[] tagArray = new SettingsMenuItem[size];
		tagArray[ndx] = new SettingsMenuItem();
		tagArray[ndx].setType(SettingsMenuItem.HEADING);
		tagArray[ndx++].setName("Notification settings");
		tagArray[ndx] = new SettingsMenuItem();
		tagArray[ndx++].setType(SettingsMenuItem.RECEIVE);
		tagArray[ndx] = new SettingsMenuItem();
		tagArray[ndx++].setType(SettingsMenuItem.SOUND);
		tagArray[ndx] = new SettingsMenuItem();
		tagArray[ndx++].setType(SettingsMenuItem.VIBRATION);
		// first puts the section heading in only once, just before the first top-level tag.
		// elements records whether any tag or sub-menu row was added, so the edit section appears
		// only then.
		boolean first = true;
		boolean elements = false;
		for (NotificationTagList tagList : tagLists) {
			if (tagList.getName().contentEquals(NotificationTagList.TOP_LEVEL)) {
				for (NotificationTag tag : tagList.getTags()) {
					if (first) {
						elements = true;
						first = false;
						tagArray[ndx] = new SettingsMenuItem();
						tagArray[ndx].setType(SettingsMenuItem.HEADING);
						tagArray[ndx++].setName("Select Notifications You Want to Receive");
					}
					tagArray[ndx] = new SettingsMenuItem();
					tagArray[ndx].setType(SettingsMenuItem.TAG);
					tagArray[ndx].setName(tag.getName());
					tagArray[ndx++].setTag(tag.getTag());
				}
			}
		}
		// Reset so the "Additional Notifications" heading is written once, before the first
		// non-top-level list.
		first = true;
		for (NotificationTagList tagList : tagLists) {
			if (!tagList.getName().contentEquals(NotificationTagList.TOP_LEVEL)) {
				if (first) {
					elements = true;
					first = false;
					tagArray[ndx] = new SettingsMenuItem();
					tagArray[ndx].setType(SettingsMenuItem.HEADING);
					tagArray[ndx++].setName("Additional Notifications");
				}
				tagArray[ndx] = new SettingsMenuItem();
				tagArray[ndx].setType(SettingsMenuItem.SUB_MENU);
				tagArray[ndx++].setName(tagList.getName());
			}
		}
		if (elements)	{
			tagArray[ndx] = new SettingsMenuItem();
			tagArray[ndx].setType(SettingsMenuItem.HEADING);
			tagArray[ndx++].setName("Edit Notifications");
			tagArray[ndx] = new SettingsMenuItem();
			tagArray[ndx++].setType(SettingsMenuItem.UNDO);
			tagArray[ndx] = new SettingsMenuItem();
			tagArray[ndx++].setType(SettingsMenuItem.SET_DEFAULTS);
			tagArray[ndx] = new SettingsMenuItem();
			tagArray[ndx++].setType(SettingsMenuItem.REMOVE_ALL);
		}
		return tagArray;
	}

	/**
	 * Builds the intent that opens one sub-menu. It carries the list name under "SubMenu" and the
	 * currently enabled tags of that list under "enabledTags", the keys NotificationSubSettings
	 * reads in onCreate.
	 */
	private Intent getIntentEnabledTags(String subMenu) {
		Intent menu = new Intent(getActivity(), NotificationSubSettings.class);
		ArrayList<String> tags = new ArrayList<String>();
		for (NotificationTagList tagList : tagLists) {
			if (tagList.getName().contentEquals(subMenu)) {
				for (NotificationTag tag : tagList.getTags()) {
					if (notification.isTagEnabled(tag.getTag()))
						tags.add(tag.getTag());
				}
			}
		}
		menu.putExtra("SubMenu", subMenu);
		menu.putStringArrayListExtra("enabledTags", tags);
		return menu;
	}

	/**
	 * One list row. type selects the layout in getView and the action in handleClick. name is the
	 * heading text, tag label or sub-menu list name. tag is set only on TAG rows.
	 */
	private class SettingsMenuItem {
		public static final int INVALID = -1;
		public static final int LABEL = 0;
		public static final int TAG = 1;
		public static final int SUB_MENU = 2;
		public static final int UNDO = 3;
		public static final int REMOVE_ALL = 4;
		public static final int SET_DEFAULTS = 5;
		public static final int HEADING = 6;
		public static final int SOUND = 7;
		public static final int VIBRATION = 8;
		public static final int RECEIVE = 9;
		private int type = INVALID;
		private String name = null;

		public void setType(int iType) {
			type = iType;
		}

		public void setName(String iName) {
			name = iName;
		}

		public int getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		private String tag = null;

		public void setTag(String iTag) {
			tag = iTag;
		}

		public String getTag() {
			return tag;
		}
	}

	/**
	 * Only sub-menu and edit-action rows react to a row click. Checkbox rows handle their own
	 * clicks through listeners set in getView, and headings fall through the switch. Request code
	 * 1 is the one onActivityResult checks.
	 */
	private void handleClick(View view, View v, int position, long id) {
		SettingsMenuItem item = tags[position];
		switch (item.type) {
			case SettingsMenuItem.SUB_MENU:
				startActivityForResult(getIntentEnabledTags(item.getName()), 1);
				break;
			case SettingsMenuItem.UNDO:
				undoChanges();
				arrayAdapter.notifyDataSetChanged();
				break;
			case SettingsMenuItem.REMOVE_ALL:
				removeAllTags();
				arrayAdapter.notifyDataSetChanged();
				break;
			case SettingsMenuItem.SET_DEFAULTS:
				setDefaults();
				arrayAdapter.notifyDataSetChanged();
				break;
		}
	}



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer to request 1 is applied. Each tag of the returned sub-menu is
		// enabled if it is listed and disabled otherwise, so a tag missing from the list ends up
		// off. The list is redrawn whatever the result.
		if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> enabledTags = data.getStringArrayListExtra("enabledTags");
					String subMenu = data.getStringExtra("subMenu");
					for (NotificationTagList tagList : tagLists) {
						if (tagList.getName().contentEquals(subMenu)) {
							for (NotificationTag tag : tagList.getTags()) {
								if (enabledTags.contains(tag.getTag()))
									notification.enableTag(tag.getTag());
								else
									notification.disableTag(tag.getTag());
							}
						}
					}
				}
			}
		arrayAdapter.notifyDataSetChanged();
	}

	private void setDefaults() {
		notification.setDefaults();
	}

	private void undoChanges() {
		notification.undoTagEdits();
	}

	private void removeAllTags() {
		notification.clearAllTags();
	}

	private class MenuArrayAdapter extends ArrayAdapter<SettingsMenuItem> {
		private final Context context;

		public MenuArrayAdapter(Context context, int textViewResourceId, SettingsMenuItem[] tags) {
			super(context, textViewResourceId, tags);
			this.context = context;
			// Points the fragment's tags field at this array so getItemViewType, getView and
			// handleClick all see the same rows.
			NotificationSettings.this.tags = tags;
		}
        @Override
        public int getViewTypeCount() {
            // The row types run from LABEL (0) to RECEIVE (9). ListView needs every value from
            // getItemViewType to be below this count.
            return 10;
        }
		@Override
		public int getItemViewType(int position) {
			return tags[position].type;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each checkbox listener is bound only to the
			// position it was built for.
			View rowView = null;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (getItemViewType(position)) {
				case SettingsMenuItem.LABEL:
					rowView = inflater.inflate(R.layout.notification_settings_label, parent, false);
					TextView labelView = (TextView) rowView.findViewById(R.id.notificationMenuItemLabel);
					labelView.setText(tags[position].getName());
					break;
				case SettingsMenuItem.SOUND:
					rowView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
					CheckBox enable_sound = (CheckBox) rowView.findViewById(R.id.notificationMenuItemCheck);
					enable_sound.setChecked(notification.isSoundEnable());
					TextView sound_text = (TextView) rowView.findViewById(R.id.notificationMenuItemCheckText);
					sound_text.setText("Notification Sound");
            		// The click flips the stored setting instead of reading the checkbox, then
            		// sets the checkbox to the new value, so both stay in step. The vibration and
            		// receive rows below work the same way.
            		enable_sound.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
							CheckBox	cb = (CheckBox)v;
							boolean isChecked = !notification.isSoundEnable();
							cb.setChecked(isChecked);
							notification.setSoundEnable(isChecked);
						}
					});
					break;
				case SettingsMenuItem.VIBRATION:
					rowView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
					CheckBox enable_vibrate = (CheckBox) rowView.findViewById(R.id.notificationMenuItemCheck);
					enable_vibrate.setChecked(notification.isVibrationEnable());
					TextView v_text = (TextView) rowView.findViewById(R.id.notificationMenuItemCheckText);
					v_text.setText("Notification Vibration");
            		enable_vibrate.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
							CheckBox	cb = (CheckBox)v;
							boolean isChecked = !notification.isVibrationEnable();
							cb.setChecked(isChecked);
							notification.setVibrationEnable(isChecked);
						}
					});
					break;
				case SettingsMenuItem.RECEIVE:
					rowView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
					CheckBox enable_push = (CheckBox) rowView.findViewById(R.id.notificationMenuItemCheck);
					enable_push.setChecked(notification.isPushEnable());
					TextView push_text = (TextView) rowView.findViewById(R.id.notificationMenuItemCheckText);
					push_text.setText("Receive Notifications");
            		enable_push.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
							CheckBox	cb = (CheckBox)v;
							boolean isChecked = !notification.isPushEnable();
							cb.setChecked(isChecked);
							notification.setPushEnable(isChecked);
						}
					});
					break;
				case SettingsMenuItem.HEADING:
					rowView = inflater.inflate(R.layout.notification_settings_heading, parent, false);
					TextView headingView = (TextView) rowView.findViewById(R.id.notificationMenuItemHeading);
					headingView.setText(tags[position].getName());
					break;
				case SettingsMenuItem.TAG:
					rowView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
					TextView textView = (TextView) rowView.findViewById(R.id.notificationMenuItemCheckText);
					textView.setText(tags[position].getName());
					CheckBox enabled = (CheckBox) rowView.findViewById(R.id.notificationMenuItemCheck);
					enabled.setChecked(notification.isTagEnabled(tags[position].getTag()));
            		// position is final and captured, so the listener toggles the tag of the row
            		// it was created for.
            		enabled.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
							String	tagName = tags[position].getTag();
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
					break;
				case SettingsMenuItem.SUB_MENU:
					rowView = inflater.inflate(R.layout.notification_settings_sub_menu, parent, false);
					TextView subMenuView = (TextView) rowView.findViewById(R.id.notificationMenuItemSubMenu);
					subMenuView.setText(tags[position].getName());
					TextView subMenuCountView = (TextView) rowView.findViewById(R.id.notificationMenuItemSubMenuCount);
					// Shows how many tags of this sub-menu are enabled right now. It is recomputed
					// on each redraw, which onResume and onActivityResult trigger.
					subMenuCountView.setText(Integer.toString(getEnabledTagCount(tags[position].getName())));
					break;
				case SettingsMenuItem.UNDO:
					rowView = inflater.inflate(R.layout.notification_settings_action, parent, false);
					TextView undoView = (TextView) rowView.findViewById(R.id.notificationMenuItemAction);
					undoView.setText("Undo Changes");
					break;
				case SettingsMenuItem.REMOVE_ALL:
					rowView = inflater.inflate(R.layout.notification_settings_action, parent, false);
					TextView removeAllView = (TextView) rowView.findViewById(R.id.notificationMenuItemAction);
					removeAllView.setText("Remove All Notifications");
					removeAllView.setTextColor(Color.RED);
					break;
				case SettingsMenuItem.SET_DEFAULTS:
					rowView = inflater.inflate(R.layout.notification_settings_action, parent, false);
					TextView setDefaultView = (TextView) rowView.findViewById(R.id.notificationMenuItemAction);
					setDefaultView.setText("Use Default Notifications");
					break;
			}
			return rowView;
		}
	}

    /**
     * Builds the row array and adapter once and routes row clicks to handleClick. This must run
     * before onResume, which uses arrayAdapter.
     */
    private void setupUI() {
        SettingsMenuItem[] menuArray = createMenuArray();
        ListView listView = (ListView) root_view.findViewById(R.id.notificationMenu);
        arrayAdapter = new MenuArrayAdapter(getActivity(), R.layout.notification_settings_tag, menuArray);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleClick(parent, view, position, id);
            }
        });
    }
}
