/*
 * Converts an RSS-style XML stream into a list of ContentItem records for one news section.
 * parseContent sets up a pull parser and passes it to parseRss, which sends each start-tag, text
 * and end-tag event to an inner Parser object; the stream is closed whatever the outcome. Parser
 * keeps one stack of tag names and one of State values, so the top state tells which field any
 * text belongs to. Items are collected only inside the single channel of the single root rss
 * element. Media children of a multimedia element are gathered into a JSON array string on the
 * item.
 */
package com.calvabex.network;

import android.util.Xml;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

	public XmlParser() {
	}

	/**
	 * Returns null when parsing throws XmlPullParserException or IOException, including the
	 * structural errors raised by Parser, and also when no channel was found, because items is
	 * created only at the channel start tag. Other exceptions are not caught here and reach the
	 * caller after the stream is closed. The stream is always closed, so callers must not reuse
	 * it.
	 */
	public Vector<ContentItem> parseContent(InputStream istream, NewsSection mNewsSection) {
		Vector<ContentItem> itemlist = null;
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			// With namespace processing off, getName returns the qualified name with any prefix,
			// so Parser's tag switch only matches unprefixed names.
			xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlParser.setInput(istream, null);
			itemlist = parseRss(xmlParser, mNewsSection);
		} catch (XmlPullParserException ex) {
			Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
			ex.printStackTrace();
		} catch (IOException e) {
			Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
			e.printStackTrace();
		} finally {
			try {
				istream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return itemlist;
	}

	/**
	 * Starts from the current event and advances with next(), which reports whitespace between
	 * elements as TEXT too; Parser ignores that text in states that carry no field.
	 */
	private Vector<ContentItem> parseRss(XmlPullParser parser, NewsSection section) throws XmlPullParserException, IOException {
		int evt_type = parser.getEventType();
		Parser rssparser = new Parser(parser, section);
		while (evt_type != XmlPullParser.END_DOCUMENT) {
			switch (evt_type) {
			case XmlPullParser.START_TAG:
				rssparser.startTag(parser.getName());
				break;
			case XmlPullParser.TEXT:
				rssparser.text(parser.getText());
				break;
			case XmlPullParser.END_TAG:
				rssparser.endTag(parser.getName());
				break;
			}
			evt_type = parser.next();
		}
		// Fails if any start tag was left unclosed.
		return rssparser.finish();
	}

	/**
	 * Each value names a context the parser recognises; inOther marks a tag that is unknown or
	 * under the wrong parent, so none of its descendants can match item-level cases.
	 */
	private enum State {
		inRss, inChannel, inItem, inItemTitle, inItemDescription, inItemContent, inItemLink, inItemGuid, inItemPaid, inItemPubDate, inItemAuthor, inItemEnclosureUrl, inItemCaption, inItemDfxp, inItemComments, inItemShareUrl, inMultiMedia, inMedia, inMediaShareUrl, inMediaThumbnail, inMediaLink, inMediaDfxp, inMediaCaption, inOther
	}

	private class Parser {
		/**
		 * states and tags are always pushed and popped together, so their depths match; tags is
		 * used to catch mismatched end tags and to tell enclosure from enclosureurl, which share a
		 * state.
		 */
		Stack<State> states = new Stack<State>();
		Stack<String> tags = new Stack<String>();
		/**
		 * Stays null until the channel start tag, and finish returns it unchanged.
		 */
		Vector<ContentItem> items = null;
		/**
		 * Non-null only between the start and end of an item or entry inside the channel.
		 */
		ContentItem item = null;
		boolean foundRss = false;
		/**
		 * Both item flags are reset for each item, which is kept only if at least one of them is
		 * set.
		 */
		boolean foundChannel = false, foundItemTitle, foundItemDescription;
		XmlPullParser xmlParser;
		NewsSection xmlSection;
		JSONObject mediaObject;
		JSONArray mediaArray;

		private Parser(XmlPullParser parser, NewsSection section) {
			super();
			xmlParser = parser;
			xmlSection = section;
			mediaObject = null;
			mediaArray = null;
		}

		private Vector<ContentItem> finish() throws XmlPullParserException {
			if (!states.isEmpty() || !tags.isEmpty())
				throw new XmlPullParserException("Unmatched start tags");
			return items;
		}

		private void startTag(String tag) throws XmlPullParserException {
			// Unrecognised or misplaced tags still push inOther, so their end tags pop a matching
			// entry.
			State state = State.inOther;
			tags.push(tag);
			switch (tag) {
			case "rss":
				// rss counts only as the root element; an rss tag nested anywhere else becomes
				// inOther.
				if (states.isEmpty()) {
					state = State.inRss;
					if (foundRss)
						throw new XmlPullParserException("Found second rss section");
					foundRss = true;
				}
				break;
			case "channel":
				if (states.peek() == State.inRss) {
					state = State.inChannel;
					if (foundChannel)
						throw new XmlPullParserException("Found second channel section");
					// The item list is created here, so a document with no channel yields null.
					items = new Vector<ContentItem>();
					foundChannel = true;
				}
				break;
			case "item":
			case "entry":
				if (states.peek() == State.inChannel) {
					state = State.inItem;
					item = new ContentItem();
					// An item defaults to paid until a paid element holding zero or a negative
					// number clears it.
					item.setIsPaid(true);
					item.setSectionId(xmlSection.mSectionId);
					item.setType("story");
					foundItemDescription = false;
					foundItemTitle = false;
				}
				break;
			case "enclosure":
				if (states.peek() == State.inItem) {
					state = State.inItemEnclosureUrl;
					// The enclosure URL is read from the url attribute and trimmed; text inside
					// enclosure is ignored in text().
					String iconUrl = xmlParser.getAttributeValue(null, "url");
					if (iconUrl != null) {
						iconUrl = iconUrl.trim();
						item.setIconPath(iconUrl);
					}
				}
				break;
			case "guid":
				if (states.peek() == State.inItem)
					state = State.inItemGuid;
				break;
			case "multimedia":
				if (states.peek() == State.inItem) {
					state = State.inMultiMedia;
					// Each multimedia element starts a fresh array, and its string is passed to
					// setMediaList when that element ends.
					mediaArray = new JSONArray();
				}
				break;
			case "title":
				if (states.peek() == State.inItem)
					state = State.inItemTitle;
				break;
			case "description":
				if (states.peek() == State.inItem) {
					state = State.inItemDescription;
					// Set at the start tag, so even an empty description element counts toward
					// keeping the item, whereas a title counts only once text arrives.
					foundItemDescription = true;
				}
				break;
			case "link":
				// link, dfxp, caption and share_url map to an item field or a media field
				// depending on the parent state.
				if (states.peek() == State.inItem)
					state = State.inItemLink;
				else if (states.peek() == State.inMedia)
					state = State.inMediaLink;
				break;
			case "dfxp":
				if (states.peek() == State.inItem)
					state = State.inItemDfxp;
				else if (states.peek() == State.inMedia)
					state = State.inMediaDfxp;
				break;
			case "author":
				if (states.peek() == State.inItem) {
					state = State.inItemAuthor;
				}
				break;
			case "enclosureurl":
				if (states.peek() == State.inItem)
					state = State.inItemEnclosureUrl;
				break;
			case "pubDate":
				if (states.peek() == State.inItem) {
					state = State.inItemPubDate;
				}
				break;
			case "caption":
				if (states.peek() == State.inItem) {
					state = State.inItemCaption;
				}
				if (states.peek() == State.inMedia) {
					state = State.inMediaCaption;
				}
				break;
			case "comments":
				if (states.peek() == State.inItem) {
					state = State.inItemComments;
				}
				break;
			case "content":
				if (states.peek() == State.inItem) {
					state = State.inItemContent;
				}
				break;
			case "paid":
				if (states.peek() == State.inItem) {
					state = State.inItemPaid;
				}
				break;
			case "share_url":
				if (states.peek() == State.inItem)
					state = State.inItemShareUrl;
				else if (states.peek() == State.inMedia) {
					state = State.inMediaShareUrl;
				}
				break;
			case "media":
				if (states.peek() == State.inMultiMedia) {
					// The type attribute is stored under "type"; when it is absent,
					// getAttributeValue returns null and JSONObject.put with a null value leaves
					// the key unset.
					mediaObject = new JSONObject();
					state = State.inMedia;
					try {
						String mediatype = xmlParser.getAttributeValue(null, "type");
						mediaObject.put("type", mediatype);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case "thumbnail":
				if (states.peek() == State.inMedia) {
					state = State.inMediaThumbnail;
				}
				break;
			}
			states.push(state);
		}

		/**
		 * Pops both stacks and checks that the names match. It then acts only when the popped
		 * state shows the element was recognised in its position.
		 */
		private void endTag(String tag) throws XmlPullParserException {
			if (states.isEmpty() || tags.isEmpty())
				throw new XmlPullParserException("Too many end tags");
			State state = states.pop();
			String tag2 = tags.pop();
			if (!tag2.equals(tag))
				throw new XmlPullParserException("Mismatched start and end tags \"" + tag2 + "\" \"" + tag + "\"");
			switch (tag) {
			case "item":
			case "entry":
				if (state == State.inItem) {
					// Once items holds NetworkHelper.MAX_STORIES entries, every later item is
					// still parsed but then dropped.
					if ((foundItemTitle || foundItemDescription) && items.size() < NetworkHelper.MAX_STORIES)
						items.add(item);
					item = null;
				}
				break;
			case "multimedia":
				if (state == State.inMultiMedia) {
					// Stored as a string such as [{"type":"...","thumbnail":"...","media":"..."}],
					// which Offline parses back with JSONArray.
					String mediaArrayString = mediaArray.toString();
					item.setMediaList(mediaArrayString);
					mediaArray = null;
				}
				break;
			case "media":
					if (state == State.inMedia) {
						// Media entries beyond NetworkHelper.MAX_MEDIA_ITEMS are dropped.
						if (mediaArray.length() < NetworkHelper.MAX_MEDIA_ITEMS)
							mediaArray.put(mediaObject);
						mediaObject = null;
					}
					break;
			}
		}

		/**
		 * Routes text by the top state. Each call overwrites the field, and states with no case
		 * ignore the text, including the whitespace around child elements.
		 */
		private void text(String text) {
			if (states.isEmpty())
				return;
			switch (states.peek()) {
			case inItemGuid:
				item.setAssetId(text);
				break;
			case inItemTitle:
				item.setTitle(text);
				// Set only here, so an empty title element does not count toward keeping the item.
				foundItemTitle = true;
				break;
			case inItemDescription:
				item.setDescription(text);
				foundItemDescription = true;
				break;
			case inItemLink:
				item.setUrl(text);
				break;
			case inItemDfxp:
				item.setDfxpUrl(text);
				break;
			case inItemEnclosureUrl:
				// enclosureurl carries the URL as its text; enclosure only in its url attribute.
				if (tags.peek().equals("enclosureurl"))
					item.setIconPath(text.trim());
				break;
			case inItemAuthor:
				item.setAuthor(text);
				break;
			case inItemPubDate:
				try {
					// The deprecated Date(String) constructor parses the feed date. It is then
					// formatted in the default time zone to the exact yyyy-MM-dd HH:mm:ss form
					// that Timestamp.valueOf requires. Any failure is printed and leaves the date
					// unset.
					Date date = new Date(text);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = sdf.format(date);
					Timestamp time = Timestamp.valueOf(formattedDate);
					item.setPubDate(time);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case inItemCaption:
				item.setCaption(text);
				break;
			case inItemComments:
				item.setCommentsUrl(text);
				break;
			case inItemContent:
				item.setContent(text);
				break;
			case inItemPaid:
				// Any positive integer marks the item paid; zero or a negative value marks it
				// free.
				item.setIsPaid(Integer.parseInt(text) > 0);
				break;
			case inItemShareUrl:
				item.setShareUrl(text.trim());
				break;
			case inMediaThumbnail:
				try {
					// The media keys thumbnail, media, dfxp, caption and share_url, together with
					// type, are the names Offline reads back from the media list.
					mediaObject.put("thumbnail", text.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case inMediaLink:
				try {
					mediaObject.put("media", text.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case inMediaDfxp:
				try {
					mediaObject.put("dfxp", text.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case inMediaCaption:
				try {
					mediaObject.put("caption", text.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case inMediaShareUrl:
				try {
					mediaObject.put("share_url", text.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

}
