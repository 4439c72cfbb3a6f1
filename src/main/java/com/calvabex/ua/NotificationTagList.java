package com.calvabex.ua;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of push tags, read from the notification_config preference (JsonParser writes it
 * from R.string.pushTags): a JSON array whose entries are either a tag {"name","tag"}, which goes
 * to the top-level list, or a named list {"name","tags":[tags]}.
 */
public class NotificationTagList {
	/**
	 * Name of the list of top-level tags, one no configured list can have.
	 */
	public static final String TOP_LEVEL = "  $$TOP$LEVEL$TAGS$";

	private final String mName;
	private final List<NotificationTag> mTags = new ArrayList<NotificationTag>();

	private NotificationTagList(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public List<NotificationTag> getTags() {
		return mTags;
	}

	/**
	 * The top-level list comes first; a malformed config gives only what was read before the fault.
	 */
	static List<NotificationTagList> read(Context context) {
		List<NotificationTagList> lists = new ArrayList<NotificationTagList>();
		NotificationTagList topLevel = new NotificationTagList(TOP_LEVEL);
		lists.add(topLevel);
		String config = context.getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE).getString("notification_config", "[]");
		try {
			JSONArray entries = new JSONArray(config);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				if (entry.has("tags")) {
					NotificationTagList list = new NotificationTagList(entry.getString("name"));
					JSONArray tags = entry.getJSONArray("tags");
					for (int j = 0; j < tags.length(); j++)
						list.mTags.add(new NotificationTag(tags.getJSONObject(j)));
					lists.add(list);
				} else {
					topLevel.mTags.add(new NotificationTag(entry));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lists;
	}

	public static class NotificationTag {
		private final String mName;
		private final String mTag;

		NotificationTag(JSONObject json) throws JSONException {
			mName = json.getString("name");
			mTag = json.getString("tag");
		}

		/**
		 * The label shown to the user.
		 */
		public String getName() {
			return mName;
		}

		/**
		 * The tag sent to the push service.
		 */
		public String getTag() {
			return mTag;
		}
	}
}
