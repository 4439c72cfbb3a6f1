/*
 * Fetches publication data over HTTPS and hands each response to a parser, the local database or
 * both. Requests go through createConnection, which rewrites the URL to https, sets timeouts and
 * optional Basic auth, and sends the GET by reading the response code; getInputStreamFromURL wraps
 * the response body in a buffered stream. getSections compares the app version and the
 * Last-Modified header with saved preferences to choose between fresh and cached sections.
 * getContents tries an XML feed before a JSON endpoint, saves full items on a background thread
 * and returns light copies. The other methods each read one feed (story, live TV, weather,
 * notification, short URL), and no state is kept in fields.
 */
package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetworkHelper
{
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so each phase of a stalled
	 * request can block for up to 8 seconds.
	 */
	public static final int CONNECTION_TIME_OUT = 8000;
	public static final int MAX_MEDIA_ITEMS = 100;
	public static final int MAX_STORIES = 40;
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	/**
	 * Same as the three-argument overload with no credentials, so no Authorization header is sent.
	 */
	public static HttpURLConnection createConnection(String strUrl)
	{
		return createConnection(strUrl,null,null);
	}

	/**
	 * Opens a GET connection and sends it right away by asking for the response code, so callers
	 * receive a connection whose status is already known. A status other than 200 is only logged
	 * and the connection is still returned. Any exception is printed and whatever connection
	 * exists at that point, possibly null, is returned.
	 */
	public static HttpsURLConnection createConnection(String strUrl, String userName, String passWord)
	{
		HttpsURLConnection conn = null;

		try
		{
			//check if url is encrypted or not...if not, replace http with https...
			if(!strUrl.startsWith("https"))
			{
				strUrl = strUrl.replace("http","https");
			}

			URL url = new URL(strUrl);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			conn.setReadTimeout(CONNECTION_TIME_OUT);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			// A JVM-wide system property, so it changes keep-alive for every later connection in
			// the process, not only this one.
			System.setProperty("http.keepAlive", "false");

			//for basic authentication...
			if (userName != null && passWord != null)
			{
				String userPassword = userName + ":" + passWord;
				// NO_WRAP keeps the encoded value on one line, because a line break would split
				// the header. For example, "a:b" encodes to "YTpi".
				String encoding = Base64.encodeToString(userPassword.getBytes(),Base64.NO_WRAP);

				conn.setRequestProperty("Authorization", "Basic " + encoding);
			}

			// Sends the request and blocks until the response headers arrive or the read timeout
			// expires.
			int statusCode = conn.getResponseCode();
			if(statusCode != HttpURLConnection.HTTP_OK)
			{
				Utils.log(strUrl + "\nHTTP Error " + statusCode + ": " + statusCode);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return conn;
	}

	private static BufferedInputStream getInputStreamFromURL(String strUrl)
	{
		return getInputStreamFromURL(strUrl, null, null);
	}

	/**
	 * Returns null when no connection could be made or the body could not be opened;
	 * getInputStream throws on error statuses, and that exception is caught here.
	 */
	private static BufferedInputStream getInputStreamFromURL(String strUrl, String userName, String password)
	{
		BufferedInputStream buffStream = null;

		try
		{
			HttpsURLConnection conn = createConnection(strUrl, userName, password);
			if(conn != null)
			{
				buffStream = new BufferedInputStream(conn.getInputStream());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return buffStream;
	}

	/**
	 * Reads the stream into a single buffer and decodes it with the platform default charset.
	 * Reading stops at end of stream or when the buffer is full. The stream is closed whether or
	 * not reading succeeds, and null is returned on failure.
	 */
	protected static String readInputStream(InputStream inStream, long contentLength)
	{
		String strContent = null;
		try
		{
			// A known length of 100 gives a 101-byte buffer; callers here pass 0, which gives
			// 65536 bytes.
			int bufferSize = (int) ((contentLength > 0) ? contentLength + 1 : 64*1024);
			int bytesRead, totalBytesRead = 0;
			byte bytes[] = new byte[bufferSize];

			// When the buffer is full the requested length is 0, so read returns 0 and the loop
			// ends.
			while((bytesRead = inStream.read(bytes, totalBytesRead, bufferSize - totalBytesRead)) > 0)
			{
				totalBytesRead += bytesRead;
			}

			// One byte past the data read is included unless the buffer is full; in an unfilled
			// buffer that byte is still zero, which createShortUrl() strips off.
			strContent = new String(bytes, 0, Math.min(totalBytesRead + 1, bufferSize));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			strContent = null;
			Utils.log("readInputStream():failed...");
		}
		finally
		{
			try
			{
				inStream.close();
			}
			catch (Exception e)
			{}
		}

		return strContent;
	}

	/**
	 * Returns the parsed sections after they are stored, cached sections when the server offers
	 * nothing new and no body could be read, or null after showing a toast.
	 */
	public static Vector<SectionTable.Section> getSections(Context context)
	{
        int pubId = context.getResources().getInteger(R.integer.pubId);
        String baseUrl = context.getString(R.string.baseUrl);
        // With pubId 7 this gives baseUrl + "publication/7?limit=0&device=android&version=...".
        String pubUrl = baseUrl + "publication/" + pubId + "?limit=" + 0 + "&" + getAnalyticsData(context);

		Utils.log(pubUrl);

        Vector<SectionTable.Section> sectionList = null;
        BufferedInputStream inStream = null;

        try
		{
			boolean isNewDataAvailabe = false;

			HttpURLConnection conn = createConnection(pubUrl,"USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER");
			if(conn != null)
				inStream = new BufferedInputStream(conn.getInputStream());

			String strLastModified = conn.getHeaderField("Last-Modified");
			long lastModified = -1;

			try
			{
				// A missing header, or one that is not a plain integer, leaves lastModified at -1.
				lastModified = Long.parseLong(strLastModified);
			}
			catch (Exception e)
			{
			}

			//new data is needed if the app version or the Last-Modified value changed...
			ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(context);

			int currentVersion = Utils.getAppVersionCode(context);
			int lastVersion = prefs.getLastModifiedVersion();

			Log.w("createConnection()","LastVersion: " + lastVersion + " / CurrentVersion: " + currentVersion);

			// For example, a saved version of 12 against a running version of 13 marks the data as
			// new even when Last-Modified is unchanged.
			if(currentVersion != lastVersion)
			{
				isNewDataAvailabe = true;
			}
			else
			{
				//check if Last-Modified value is different from the saved one...
				long lastSaved = prefs.getLastModified();

				Log.w("createConnection()","Last-Modified: " + lastModified + " / Last-Saved: " + lastSaved);

				if(lastModified != lastSaved)
				{
					isNewDataAvailabe = true;
				}
			}

			// Both values are saved before parsing, so the next call compares against this
			// response even if parsing below fails.
			prefs.setLastModified(lastModified);
			prefs.setLastModifiedVersion(currentVersion);

			// Cached data is used only when there is no body and nothing new. If a body exists it
			// is parsed whatever isNewDataAvailabe says. No body combined with new data falls
			// through to the error toast.
			if(inStream == null && !isNewDataAvailabe)
			{
				//relogin into cms...
				LoginManager.reLogin(context);

				//return cached data...
				SectionTable table = new SectionTable();
				sectionList = table.getSectionList(-1,"\"order\"");
				return sectionList;
			}
			else if(inStream != null)
			{
				//0. parsing sections...
				JsonParser jsonParser = new JsonParser(context);
				sectionList = jsonParser.parseSections(inStream);

				// A null or empty parse result falls through to the error toast and a null return.
				if(sectionList != null && sectionList.size() > 0)
				{
					//relogin into cms...
					LoginManager.reLogin(context);

					// The list returned by Database.parseSections replaces the parsed one and is
					// what the caller receives.
					sectionList = Database.parseSections(context, sectionList);
					return sectionList;
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
        finally
		{
			if(inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		//fetching failed...notify user...
		MFActivity activity = (MFActivity) context;
		// The cache flag only changes the toast text; this path always returns null and loads no
		// cached data itself.
		if(new ConfigPrefs.UserPrefs(context).isCacheAvilable())
		{
			activity.showToastOnUiThread("Error fetching data from server. Loading app with cached data...");
		}
		else
		{
			activity.showToastOnUiThread("Error fetching data from server. Please try again later...");
		}

		return null;
	}


	/**
	 * Returns null when the stream cannot be opened or parsing throws; the stream is closed in
	 * every case.
	 */
	public static String getNotification(Context context, String notificationUrl) {
		String alert = null;
		InputStream inputStream = null;
		try {
			inputStream = getInputStreamFromURL(notificationUrl);
			if (inputStream != null) {
				JsonParser jParser = new JsonParser(context);
				alert = jParser.parseNotification(inputStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return alert;
	}

	public static Vector<ContentTable.ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section, boolean cacheResults)
	{
		return getContents(context,section,false);
	}

	/**
	 * The gallery id is placed in mSectionId, so the JSON fallback queries "category?parent_id="
	 * with that id.
	 */
	public static Vector<ContentTable.ContentItem> getGalleryContents(Context context, long sectionId, long galleryId)
	{
		SectionHandler.NewsSection gallerySection = new SectionHandler.NewsSection();
		gallerySection.mSectionId = (int)galleryId;
		return getContents(context,gallerySection,true);
	}

	/**
	 * Returns null only when there is no connection or the outer block throws. Otherwise it
	 * returns a possibly empty vector of mini copies, while the full items replace the stored
	 * content on a separate thread.
	 */
	private static Vector<ContentTable.ContentItem> getContents(Context context, SectionHandler.NewsSection section, boolean isGallery)
	{
		Vector<ContentTable.ContentItem> miniContentList = null;

		//1. if no connection, return null...
		if(isNetworkConnected(context, true) == false)
		{
			return null;
		}

		try
		{
			Vector<ContentTable.ContentItem> contentList = null;
			boolean xmlParsing = new ConfigPrefs.AppPrefs(context).useInAppParsing();

			// Search goes through the XML feed even when in-app parsing is off, and breaking news
			// always tries it, even without a URL.
			if((section.mUrl != null && (xmlParsing || (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID))) || section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID)
			{
				try
				{
					String url = section.mUrl;
					//if search section, concat search keyword with url and call RSS...
					if(section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID)
					{
						// The search term is appended without URL encoding.
						url += section.mSearchTerm;
					}

					Utils.log(url);
					BufferedInputStream inputStream = getInputStreamFromURL(url);
					if(inputStream != null)
					{
						XmlParser parser = new XmlParser();
						contentList = parser.parseContent(inputStream, section);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// The JSON fallback runs only when the XML path produced no list, and never for search or
			// breaking news.
			if(contentList == null && section.mSectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID && section.mSectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID)
			{
				String jsonUrl = "";
				if(isGallery)
				{
					// For gallery 55 this gives baseUrl +
					// "category?parent_id=55&device=android&version=...".
					jsonUrl = context.getString(R.string.baseUrl) + "category?parent_id=" + section.mSectionId + "&" + getAnalyticsData(context);
				}
				else
				{
					// For section 12 this gives baseUrl +
					// "category/12?device=android&version=...".
					jsonUrl = context.getString(R.string.baseUrl) + "category/" + section.mSectionId + "?" + getAnalyticsData(context);
				}

				//in case, rss fetching fails, call json...
				Utils.log("Json fallback: " + jsonUrl);

				// retreiving json data...
				try
				{
					BufferedInputStream inputStream = getInputStreamFromURL(jsonUrl, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
					JsonParser jParser = new JsonParser(context);
					contentList = jParser.parseContent(inputStream,isGallery);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			//get mini content...
			miniContentList = new Vector<ContentTable.ContentItem>(0);

			if (contentList != null && contentList.size() > 0)
			{
				int size = contentList.size();
				for(int i=0;i<size;i++)
				{
					if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID)
					{
						// Search and breaking-news results are retagged with those ids so they are
						// stored apart from regular sections.
						contentList.get(i).setSectionId(SectionHandler.NewsSection.SEARCH_SECTION_ID);
					}
					else if(section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID)
					{
						contentList.get(i).setSectionId(SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID);
					}

					// The caller gets light copies; the full items are kept only in
					// tempContentList for the database save.
					miniContentList.add(ContentTable.ContentItem.createMiniCopy(contentList.get(i)));
				}

				//store content in background...
				final Vector<ContentTable.ContentItem> tempContentList = contentList;
				// The method returns before this thread finishes, so a database read made right
				// after the call may still see the old rows. Old rows are deleted before the new
				// ones are saved.
				new Thread("Database.saveContent()")
				{
					@Override
					public void run()
					{
						if(isGallery)
							new ContentTable().deleteGalleryContent(section.mSectionId);
						else
							new ContentTable().deleteSectionContent(section.mSectionId);

						// The section's last-updated time is set only when the save reports
						// success.
						if(Database.saveContent(tempContentList) == true)
						{
							//update last updated date for this section...
							long lastUpdated = new Date().getTime();
							new SectionTable().setLastUpdated(section.mSectionId, lastUpdated);
						}
					}
				} .start();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			miniContentList = null;
		}

		return miniContentList;
	}


	/**
	 * Treats the first parsed item as the story. Its earlier copy is deleted by asset and section
	 * ids, then every parsed item is saved on the calling thread. Returns null when offline or
	 * when nothing was parsed.
	 */
	public static ContentTable.ContentItem getStory(Context context, SectionHandler.NewsSection section)
	{
		ContentTable.ContentItem story = null;

		//if not connected...return null...
		if(isNetworkConnected(context, true) == false)
		{
			return null;
		}

		Vector<ContentTable.ContentItem> contentList = null;

		try
		{
			Utils.log(section.mUrl);

			BufferedInputStream inputStream = getInputStreamFromURL(section.mUrl);
			if(inputStream != null)
			{
				XmlParser parser = new XmlParser();
				contentList = parser.parseContent(inputStream,section);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if(contentList != null && contentList.size() > 0)
			{
				story = contentList.get(0);

				//remove previous similar story from content list...
				new ContentTable().delete(story.getAssetId(),story.getSectionID());

				Database.saveContent(contentList);
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			story = null;
		}

		return story;
	}


	/**
	 * Reads only the first <item> of the live feed, whose description holds the stream URL. Any
	 * non-empty paid value other than "0", such as "1", marks the item as paid. Returns null on an
	 * empty feed or on any exception.
	 */
	public static ContentTable.ContentItem getLiveTVFeed(Context context)
	{
		try
		{
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			String liveTvFeed = appPrefs.getLiveVideoUrl();

	    	InputStream inputStream = getInputStreamFromURL(liveTvFeed);
	    	XmlDOMParser parser = new XmlDOMParser();
	    	Document doc = parser.getDocument(inputStream);
	    	NodeList nodes = doc.getElementsByTagName("item");

	    	if(nodes != null && nodes.getLength() > 0)
	    	{
	    		Utils.log("live tv feed NOT empty");

		    	ContentTable.ContentItem story = new ContentTable.ContentItem();
		    	Element element = (Element)nodes.item(0);
		    	String url = parser.getValue(element,"description");
		    	story.setUrl(url);

		    	String title = parser.getValue(element,"title");
		    	story.setTitle(title);
		    	
				String sharingUrl = parser.getValue(element,"link");
				story.setShareUrl(sharingUrl);
				
				String paidTag = parser.getValue(element,"paid");
				if(!StringUtils.isEmpty(paidTag) && !paidTag.equals("0"))
				{
					story.setIsPaid(true);
				}

		    	return story;
	    	}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		return null;
	}


	public static Weather.WeatherInfo getWeather(Context context, boolean largeImage)
	{
		Weather.WeatherInfo weather = null;

		try
		{
			ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(context);
			String weatherFeed = prefs.getWeatherUrl();
			String zipCode = prefs.getZipCode();

			// Both the feed URL and the zip code must be set; an empty value or the literal text
			// "null" counts as unset.
			if(weatherFeed == null || weatherFeed.length() == 0 || weatherFeed.equalsIgnoreCase("null") || zipCode == null || zipCode.length() == 0 || zipCode.equalsIgnoreCase("null"))
			{
				//we're done...
				return null;
			}

	    	InputStream inputStream = getInputStreamFromURL(weatherFeed+"?zip_code="+zipCode);

			// Length 0 selects the 64 KiB buffer, so a larger response is cut off at that size.
			String weatherJson = readInputStream(inputStream,0);
			JSONObject rootObj = new JSONObject(weatherJson);
			JSONObject channel = rootObj.getJSONObject("rss").getJSONObject("channel");
			// optJSONObject yields null when "item" is missing; the getString calls below then
			// throw and are caught. Fields not yet filled stay unset in the returned object.
			JSONObject weatherItem = channel.optJSONObject("item");

			weather = new Weather.WeatherInfo();

			if(largeImage)
			{
				weather.mWeatherImage = weatherItem.getString("conditioniconlarge");
			}
			else
			{
				weather.mWeatherImage = weatherItem.getString("conditioniconsmall");
			}

			weather.mConditionText = weatherItem.getString("conditiontext");
			weather.mLocation = weatherItem.getString("location");
			weather.mTemperature = weatherItem.getString("temperature");
			weather.mWeatherDetailsUrl = channel.getString("link");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		return weather;
	}


	/**
	 * Sends the URL-encoded long URL to a shortening service whose response body is the short URL.
	 * Returns null on any failure, including an empty body.
	 */
	public static String createShortUrl(String longUrl)
	{
		String shortUrl = null;
		try
		{
			String urlToShorten = "https://tinyurl.com/api-create.php?url=" + URLEncoder.encode(longUrl, "UTF-8");

			InputStream inputStream = getInputStreamFromURL(urlToShorten);
			shortUrl = readInputStream(inputStream,0);

			//filter out any unwanted characters...
			int lastChar = (int) shortUrl.charAt(shortUrl.length()-1);
			// A 20-byte reply read into a 65536-byte buffer comes back as 21 characters with a
			// trailing zero, which is removed here.
			if(lastChar == 0)
			{
				shortUrl = shortUrl.substring(0,shortUrl.length() - 1);
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			shortUrl = null;
		}

		return shortUrl;
	}


	/**
	 * Checks the active network first, then any network reported as connected. An exception counts
	 * as no connection. The toast appears only when showToast is true and the context is an
	 * MFActivity.
	 */
	public static boolean isNetworkConnected(Context appContext, boolean showToast)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected() == true)
				return true;

			NetworkInfo[] networks = cm.getAllNetworkInfo();

			for(NetworkInfo network: networks)
			{
				if(network.isConnected() == true)
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(showToast && appContext instanceof MFActivity)
		{
			((MFActivity)appContext).showToastOnUiThread("Cannot connect to internet. Please try again later...");
		}
		return false;
	}


	private static String getAnalyticsData(Context context)
	{
		// For an appVersionString of "2.3" this returns "device=android&version=2.3", which is
		// appended without encoding.
		return "device=android&version="+context.getString(R.string.appVersionString);
	}
}
