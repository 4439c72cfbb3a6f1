/*
 * Parses resources under /data with the app's JSON and XML parsers and checks what is stored: the
 * section and content tables, the app and user preferences, saved stories, and the subscription
 * status derived from them. loadPublication parses and stores the sections, then polls until ids
 * 11 and 12 are listed, because saving runs on another thread and an earlier test may still be
 * writing. loadContent saves the parsed content; tests call it after loadPublication. Later tests
 * depend on the first two content items and on sections 11 and 12.
 */
package com.calvabex.database;

import android.app.Application;
import android.graphics.Color;

import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.JsonParser;
import com.calvabex.network.XmlParser;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The publication config, section list and content parsed and stored, saved stories, and subscription status. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private static InputStream data(String name) {
		// The leading slash makes the path absolute on the classpath. The stream is null if the
		// file is missing.
		return DataLayerTest.class.getResourceAsStream("/data/" + name);
	}

	private Vector<SectionTable.Section> loadPublication() throws Exception {
		Vector<SectionTable.Section> sections = Database.parseSections(app, new JsonParser(app).parseSections(data("publication.json")));
		SectionHandler.initSections(app, sections);
		// Database.parseSections saves on its own thread; an earlier test's start may still be saving its sections.
		for (int i = 0; i < 100 && !(sectionIds().contains(12) && sectionIds().contains(11)); i++) {
			Thread.sleep(50);
			if (i % 20 == 19) Database.parseSections(app, sections);
		}
		return sections;
	}

	private static List<Integer> sectionIds() {
		List<Integer> ids = new ArrayList<>();
		for (SectionTable.Section s : new SectionTable().getSectionList(-1, null)) {
			ids.add(s.getSectionId());
		}
		return ids;
	}

	private Vector<ContentTable.ContentItem> loadContent() throws Exception {
		Vector<ContentTable.ContentItem> items = new JsonParser(app).parseContent(data("content.json"), false);
		// Failing here on a false return points at the save itself, not at items missing later.
		assertTrue(Database.saveContent(items));
		return items;
	}

	@Test
	public void publicationConfigAndSectionsAreStored() throws Exception {
		loadPublication();
		ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(app);
		assertEquals("Test Gazette", prefs.getPaperName());
		assertEquals("https://localhost:8443/search/", prefs.getSearchUrl());
		List<String> labels = new ArrayList<>();
		// Makes at most three passes, reloading from the second pass on, until both labels appear.
		// Each label has the form id:label:productCode, so "11:Local:" means section 11 has an
		// empty product code.
		for (int i = 0; i < 3 && !(labels.contains("11:Local:") && labels.contains("12:Gold:GOLD")); i++) {
			if (i > 0) {
				loadPublication(); // an earlier test's start rewrote the table meanwhile
			}
			labels.clear();
			for (SectionTable.Section s : new SectionTable().getSectionList(-1, null)) {
				labels.add(s.getSectionId() + ":" + s.getSectionLabel() + ":" + s.getProductCode());
			}
		}
		assertTrue(labels.toString(), labels.contains("11:Local:") && labels.contains("12:Gold:GOLD"));
	}

	@Test
	public void jsonAndRssContentIsStored() throws Exception {
		loadPublication();
		loadContent();
		List<String> titles = new ArrayList<>();
		for (ContentTable.ContentItem item : new ContentTable().getAllContentList(11, false)) {
			titles.add(item.getTitle());
		}
		assertTrue(titles.toString(), titles.contains("Bridge reopens") && titles.contains("Budget vote"));

		Vector<ContentTable.ContentItem> rss = new XmlParser().parseContent(data("feed.xml"), SectionHandler.getSection(12));
		assertEquals(2, rss.size());
		// Feed order is kept: the first item is paid and the second is free.
		assertTrue(rss.get(0).isPaid());
		assertFalse(rss.get(1).isPaid());
		assertTrue(Database.saveContent(rss));
		// The first item listed for section 12 must be "Harbour plan".
		assertEquals("Harbour plan", new ContentTable().getAllContentList(12, false).get(0).getTitle());
	}

	@Test
	public void unusualButValidFieldsDoNotStopAParse() throws Exception {
		// A feed whose items are entries, with the image URL as the text of enclosureurl.
		Vector<ContentTable.ContentItem> rss = new XmlParser().parseContent(stream("<rss><channel><entry><guid>e1</guid>"
				+ "<title>Ferry returns</title><enclosureurl> https://localhost:8443/images/red.png </enclosureurl><paid>0</paid>"
				+ "</entry></channel></rss>"), new SectionHandler.NewsSection());
		// One item is parsed even though its element is entry and not item, and the enclosure URL
		// comes back without its surrounding spaces.
		assertEquals(1, rss.size());
		assertEquals("Ferry returns", rss.get(0).getTitle());
		assertEquals("https://localhost:8443/images/red.png", rss.get(0).getIconPath());

		// A media entry with a null caption.
		Vector<ContentTable.ContentItem> json = new JsonParser(app).parseContent(stream("{\"response\":{\"content\":[{\"id\":503,"
				+ "\"category_id\":11,\"assetid\":\"a503\",\"type\":\"gallery\",\"title\":\"Ferry in pictures\",\"uri\":\"https://localhost:8443/s/503\","
				+ "\"media\":[{\"type\":\"image\",\"caption\":null,\"media\":\"https://localhost:8443/images/red.png\"}]}]}}"), false);
		assertEquals("Ferry in pictures", json.get(0).getTitle());
		// The media list is read as a JSONArray to show that the image URL survived the null
		// caption.
		assertEquals("https://localhost:8443/images/red.png", new JSONArray(json.get(0).getMediaList()).getJSONObject(0).getString("media"));

		// A colour scheme that is not a colour leaves the default one.
		String publication = new String(data("publication.json").readAllBytes(), "UTF-8").replace("\"config\":{", "\"config\":{\"ios_colorscheme\":\"slate\",");
		assertTrue(publication.contains("slate"));
		assertFalse(new JsonParser(app).parseSections(stream(publication)).isEmpty());
		// The stored scheme must equal the default colour string from resources, parsed by
		// Color.parseColor.
		assertEquals(Color.parseColor(app.getString(R.string.defaultColorScheme)), new ConfigPrefs.AppPrefs(app).getColorScheme());
	}

	private static InputStream stream(String text) throws Exception {
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	@Test
	public void storyIsSavedListedAndRemoved() throws Exception {
		loadPublication();
		loadContent();
		ContentTable table = new ContentTable();
		// Removing first makes the test start from an unsaved story even if an earlier run left it
		// saved. The result is ignored here.
		table.removeSavedStory("a501", 11);
		assertTrue(table.saveStory("a501", 11));
		assertTrue(table.isSaved("a501", 11));
		List<String> saved = new ArrayList<>();
		for (ContentTable.ContentItem item : table.getSavedContentList()) {
			// The suffix puts the useOffset flag and the asset id into one string, so a single
			// contains check covers both.
			saved.add(item.getAssetId() + (item.getUseOffset() ? " in the paper's zone" : ""));
		}
		assertTrue(saved.toString(), saved.contains("a501 in the paper's zone"));
		assertTrue(table.removeSavedStory("a501", 11));
		assertFalse(table.isSaved("a501", 11));
	}

	@Test
	public void databaseVersionChangeClearsCacheMarkers() {
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(app);
		prefs.setCacheAvilable(true);
		prefs.setLastModified(1234L);
		((MFApp) app).onDatabaseChanged();
		assertFalse(prefs.isCacheAvilable());
		assertEquals(0L, prefs.getLastModified());
	}

	@Test
	public void subscriptionStatusFollowsPaidFlagLoginAndProducts() throws Exception {
		loadPublication();
		Vector<ContentTable.ContentItem> items = loadContent();
		ContentTable.ContentItem free = items.get(0), paid = items.get(1);
		// Section 12 carries product code GOLD, so moving the paid item there ties its access to
		// that product.
		paid.setSectionId(12);
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(app);
		// Clearing all products first means no product left over from earlier tests can grant
		// access.
		new ProductsTable().deleteAll();
		// The free item counts as subscribed. The paid item goes from no subscription, to limited
		// once logged in, to subscribed once a GOLD product is stored.
		assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(app, free));
		assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(app, paid));
		prefs.setLoggedIn(true);
		assertEquals(Subscription.Status.SL_LIMITED, Subscription.getStatus(app, paid));
		new ProductsTable().addProducts(new JSONArray().put(new JSONObject()
				.put("id", 1).put("subs_user_id", 7).put("product_code", "GOLD").put("expire_date", 4102444800L)));
		assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(app, paid));
	}
}
