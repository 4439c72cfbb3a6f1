/*
 * Turns server JSON into app data: a sections response, whose config block is saved to shared
 * preferences and whose categories become SectionTable.Section objects, and content responses,
 * which become ContentTable.ContentItem lists. parseSections reads the whole body into one string
 * through parseString and builds a JSONObject. It then saves the config through parseConfig, which
 * ends with parseConfigDFPAds and a single apply, and maps each category through readSectionJson.
 * parseContent instead walks the stream token by token through parseContentList, parseContentItem
 * and parseMedia, so that body is never held as one string. The device type, fixed when the parser
 * is built, picks tablet or phone ad keys, and every method that takes an InputStream closes it
 * and reports read or JSON failures by returning null.
 */
package com.calvabex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content JSON Response Parser
 */
public class JsonParser 
{
    /**
     * Used to open the WHIZ_APP_PREFS preferences, read string resources and create the ad HTML
     * files; only parseConfig uses it, so it must be non-null before that method runs.
     */
    private final Context mContext;
	/**
	 * Set once in the constructor as the opposite of MFApp.isPhone(); parseConfig and
	 * parseConfigDFPAds use it to choose between the tablet and phone config keys.
	 */
	private final boolean isTablet;
	
	public JsonParser(Context context)
	{
		mContext = context;
		isTablet = !MFApp.isPhone();
	}
	
    /**
     * Reads the whole stream as UTF-8 and joins the lines with no separator, because readLine
     * drops line terminators: a body of "a\nb" comes back as "ab". Returns null if reading fails,
     * and the finally block closes the stream in every case.
     */
    private String parseString(InputStream inputStream) {
        BufferedReader reader = null;

        String content = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        return content;
    }
    
    /**
     * Returns null when the body could not be read or is not a JSON object, for example a
     * top-level array or a truncated body; the JSONException is only printed.
     */
    private JSONObject parseJSON(InputStream inputStream)
    {
        String content = parseString(inputStream);
        if(content != null)
        {
            try {
                    return new JSONObject(content);
            } catch (JSONException e) {
                    e.printStackTrace();
            }
        }
        return null;
    }
    
    // Fields every category object must contain
    private static String requiredCategoryFields[] = {
        "id",
        "orderflag",
        "parent_id",
        "my_mf",
        "use_feature_story",
        "prod_code",
        "name",
        "label",
        "ipad_label",
        "banner_ad_code",
        "banner_ad_width",
        "banner_ad_height",
        "atype",
        "parser_type",
        "uri",
        "device",
        "ipad_catorder",
        "ipadtemplate",
        "inline_ad_frequency",
        "icon_uri"
    };
    
    /**
     * Builds a Section from one category object. Every listed field must be present, and a present
     * null counts as present; otherwise null is returned. The ad fields after them are optional
     * and skipped when absent or null. Being static, it asks MFApp.isPhone() on each call instead
     * of using isTablet.
     */
    public static SectionTable.Section readSectionJson(JSONObject category)
    {
        SectionTable.Section section = new SectionTable.Section();
        try {
            for(String field : requiredCategoryFields)
            {
                if(!category.has(field))
                    throw new JSONException("Missing category field: " + field);
            }
            // getInt accepts a number or a numeric string, while the next integers go through
            // getString and Integer.parseInt, so 12 and "12" both give 12. A value such as "abc"
            // throws NumberFormatException, which is not caught here and reaches the caller.
            section.setSectionId(category.getInt("id"));
            section.setParentId(Integer.parseInt(category.getString("parent_id")));
            // Any non-zero number sets the flag: "0" gives false, while "1" or "2" give true.
            section.setFavorite(Integer.parseInt(category.getString("my_mf")) != 0);
            section.setUseFeatureStory(Integer.parseInt(category.getString("use_feature_story")) != 0);
            section.setProductCode(category.getString("prod_code"));
            section.setSectionName(category.getString("name"));
            // The label is stored after Utils.stripHTMLTags has removed its HTML tags.
            section.setSectionLabel(Utils.stripHTMLTags(category.getString("label")));
            section.setSectionAType(category.getString("atype"));
            section.setParserType(category.getString("parser_type"));
            section.setSourceUri(category.getString("uri"));
            section.setDevice(category.getString("device"));
            section.setInlineAdFrequency(Integer.parseInt(category.getString("inline_ad_frequency")));

            // The phone banner is set on every device; on tablets the ipad_dfp_banner value below
            // replaces it when that key is present and not null.
            if(!category.isNull("phone_dfp_banner"))
            {
            	section.setDfpBannerAd(category.getString("phone_dfp_banner"));
            }

            if(!MFApp.isPhone())
            {
            	if(!category.isNull("ipad_dfp_banner"))
                {
                	section.setDfpBannerAd(category.getString("ipad_dfp_banner"));
                }
                if(!category.isNull("ipad_dfp_fullpage_landscape"))
                {
                	section.setDfpFullPageAdLandscape(category.getString("ipad_dfp_fullpage_landscape"));
                }
                if(!category.isNull("ipad_dfp_fullpage_portrait"))
                {
                	section.setDfpFullPageAdPortrait(category.getString("ipad_dfp_fullpage_portrait"));
                }
                if(!category.isNull("ipad_dfp_article_landscape"))
                {
                	section.setDfpArticleAdLandscape(category.getString("ipad_dfp_article_landscape"));
                }
                if(!category.isNull("ipad_dfp_article_portrait"))
                {
                	section.setDfpArticleAdPortrait(category.getString("ipad_dfp_article_portrait"));
                }
            	if(!category.isNull("preroll_url_ipad"))
            	{
            		section.setPrerollAdUrl(category.getString("preroll_url_ipad"));
            	}
              
            }
            else
            {
            	// Phones have one full-page unit, so the same phone_dfp_fullpage value fills both
            	// the portrait and the landscape slot.
            	if(!category.isNull("phone_dfp_fullpage"))
                {
            		section.setDfpFullPageAdPortrait(category.getString("phone_dfp_fullpage"));
            		section.setDfpFullPageAdLandscape(category.getString("phone_dfp_fullpage"));
                }
            	if(!category.isNull("preroll_url_phone"))
            	{
            		section.setPrerollAdUrl(category.getString("preroll_url_phone"));
            	}
            }

            } catch (JSONException e) {
                    // A missing required field or a value of the wrong JSON type ends here,
                    // discarding the partly filled section so that null is returned.
                    e.printStackTrace();
                    section = null;
            }
        return section;
    }
    
    /**
     * Maps each array element in order. A non-object element is printed and left out, while a
     * category that readSectionJson rejects is still added as a null entry, so the result can
     * contain nulls.
     */
    private Vector<SectionTable.Section> parseSectionList(JSONArray categoryArray)
    {
        Vector<SectionTable.Section> sectionList = new Vector<SectionTable.Section>(0);

        for(int i = 0; i < categoryArray.length(); i++)
        {
            try {
                JSONObject category = categoryArray.getJSONObject(i);
                SectionTable.Section section = readSectionJson(category);
                sectionList.add(section);
            } catch (JSONException e) {
                    e.printStackTrace();
            }
        }
        return sectionList;
    }
    
    /**
     * Copies the DFP ad settings into the given editor without applying it; parseConfig applies
     * afterwards. phone_dfp_banner is stored on every device and tablets also store
     * ipad_dfp_banner. Both device types write the full-page units under the shared
     * dfp_fullpage_landscape and dfp_fullpage_portrait keys and the preroll under preroll_url.
     */
    private void parseConfigDFPAds(JSONObject config, SharedPreferences.Editor editor)
    {
    	// A JSONException, for example from a non-numeric dfp_ads, stops the remaining puts; the
    	// puts already made stay in the editor and are still applied by parseConfig.
    	try 
    	{
    		if(!config.isNull("dfp_ads"))
            {
            	// The integer flag becomes a boolean: 0 gives false and any other number gives
            	// true.
            	editor.putBoolean("dfp_ads", config.getInt("dfp_ads") != 0);
            }
        	if(!config.isNull("article_ads"))
            {
            	editor.putBoolean("article_ads", config.getInt("article_ads") != 0);
            }

            if(!config.isNull("phone_dfp_banner"))
            {
            	editor.putString("phone_dfp_banner", config.getString("phone_dfp_banner"));
            }
            if(isTablet)
            {
                if(!config.isNull("ipad_dfp_banner"))
                {
                   editor.putString("ipad_dfp_banner", config.getString("ipad_dfp_banner"));
                }
                if(!config.isNull("ipad_dfp_fullpage_landscape"))
                {
                   editor.putString("dfp_fullpage_landscape", config.getString("ipad_dfp_fullpage_landscape"));
                }
                if(!config.isNull("ipad_dfp_fullpage_portrait"))
                {
                   editor.putString("dfp_fullpage_portrait", config.getString("ipad_dfp_fullpage_portrait"));
                }
                if(!config.isNull("ipad_dfp_article_landscape"))
                {
                   editor.putString("ipad_dfp_article_landscape", config.getString("ipad_dfp_article_landscape"));
                }
                if(!config.isNull("ipad_dfp_article_portrait"))
                {
                   editor.putString("ipad_dfp_article_portrait", config.getString("ipad_dfp_article_portrait"));
                }
            	if(!config.isNull("preroll_url_ipad"))
            	{
            		editor.putString("preroll_url", config.getString("preroll_url_ipad"));
            	}
            }
            else
            {
                if(!config.isNull("phone_dfp_fullpage"))
                {
                	editor.putString("dfp_fullpage_landscape", config.getString("phone_dfp_fullpage"));
                	editor.putString("dfp_fullpage_portrait", config.getString("phone_dfp_fullpage"));
                }
            	if(!config.isNull("preroll_url_phone"))
            	{
            		editor.putString("preroll_url", config.getString("preroll_url_phone"));
            	}            	
            }
		} 
    	catch (JSONException e) 
    	{
		}
    }
    
    /**
     * Saves the config block to the WHIZ_APP_PREFS shared preferences through one editor that is
     * applied once at the end. A key that is absent or null in the JSON leaves its stored value
     * untouched. The exceptions are paper_name and ios_colorscheme, which fall back to resources,
     * and banner_adcode and banner_ad_path, which are written whenever their branch is reached.
     */
    private void parseConfig(JSONObject config)
    {
    	SharedPreferences settings = mContext.getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = settings.edit();
        // A JSONException anywhere in this block skips every later put, including the ad settings
        // and parseConfigDFPAds. The steps after the catch still run, so the editor is applied
        // with whatever was put before the failure.
        try {
			
        	if(!config.isNull("featured_story_height"))
        	{
        		editor.putInt("featured_story_height", config.getInt("featured_story_height"));
        	}
			if(!config.isNull("publication_wsm_name"))
			{
				editor.putString("publication_wsm_name", config.getString("publication_wsm_name"));
			}
			if(!config.isNull("publisher_website"))
			{
				editor.putString("publisher_website", config.getString("publisher_website"));
			}
			// An empty or missing paper_name falls back to the appName string resource, so this
			// key is set on every pass that reaches here.
			if(!config.isNull("paper_name") && config.getString("paper_name").length() > 0)
			{
				editor.putString("paper_name", config.getString("paper_name"));
			}
			else
			{
				editor.putString("paper_name", mContext.getString(R.string.appName));
			}
			if(!config.isNull("isay_email"))
			{
				editor.putString("isay_email", config.getString("isay_email"));
			}
            if(!config.isNull("about_text"))
            {
            	editor.putString("about_text", config.getString("about_text"));
            }
            if(!config.isNull("timezone"))
            {
            	editor.putString("timezone", config.getString("timezone"));
            }
            if(!config.isNull("copyright"))
            {
            	editor.putString("copyright", config.getString("copyright"));
            }
            if(!config.isNull("twitter_handle"))
            {
            	editor.putString("twitter_handle", config.getString("twitter_handle"));
            }
            if(!config.isNull("flurry_key_android"))
            {
            	editor.putString("flurry_key_android", config.getString("flurry_key_android"));
            }
            if(!config.isNull("google_analytics_key_android"))
            {
            	editor.putString("google_analytics_key_android", config.getString("google_analytics_key_android"));
            }
            if(!config.isNull("google_analytics_key_rollup"))
            {
            	editor.putString("google_analytics_key_rollup", config.getString("google_analytics_key_rollup"));
            }
            if(!config.isNull("feedback_email"))
            {
            	editor.putString("feedback_email", config.getString("feedback_email"));
            }
            if(!config.isNull("terms_conditions_url"))
            {
            	editor.putString("terms_conditions_url", config.getString("terms_conditions_url"));
            }
            if(!config.isNull("privacy_policy_url"))
            {
            	editor.putString("privacy_policy_url", config.getString("privacy_policy_url"));
            }
            if(!config.isNull("forgot_password_url"))
            {
            	editor.putString("forgot_password_url", config.getString("forgot_password_url"));
            }
            if(!config.isNull("login_help_url"))
            {
            	editor.putString("login_help_url", config.getString("login_help_url"));
            }
            if(!config.isNull("faq_url"))
            {
            	editor.putString("faq_url", config.getString("faq_url"));
            }
            // Integer flags become booleans, with 0 giving false and any other number true; a
            // non-numeric value throws JSONException and ends the block.
            if(!config.isNull("offline_mode_enabled"))
            {
            	editor.putBoolean("offline_mode_enabled", config.getInt("offline_mode_enabled") != 0);
            }
            if(!config.isNull("paymeter_config_android"))
            {
            	editor.putString("paymeter_config_android", config.getString("paymeter_config_android"));
            }
            if(!config.isNull("ios_colorscheme"))
    		{
            	int color = 0;
            	try
            	{
            		// If getString fails, color stays 0 and 0 is stored. When the key is null or
            		// absent, or the value is not a colour, the default scheme from resources is
            		// stored instead.
            		color = Color.parseColor(config.getString("ios_colorscheme"));
            	}
            	catch(JSONException ex)
            	{            		
            	}
            	catch(IllegalArgumentException ex)
            	{
            		color = Color.parseColor(mContext.getResources().getString(R.string.defaultColorScheme));
            	}
            	// parseColor accepts forms such as "#336699" or "#FF336699"; the stored int
            	// includes the alpha byte, so "#336699" is stored with full alpha.
            	editor.putInt("ios_colorscheme", color);
    		}
    		else
            {
                editor.putInt("ios_colorscheme", Color.parseColor(mContext.getResources().getString(R.string.defaultColorScheme)));
            }
    		if(!config.isNull("weather_url"))
            {
            	editor.putString("weather_url", config.getString("weather_url"));
            }
    		if(!config.isNull("zipcode"))
            {
            	editor.putString("zipcode", config.getString("zipcode"));
            }      
    		if(!config.isNull("login_stub_code"))
            {
            	editor.putString("login_stub_code", config.getString("login_stub_code"));
            } 
    		if(!config.isNull("auth_stub_code"))
            {
            	editor.putString("auth_stub_code", config.getString("auth_stub_code"));
            }
    		if(!config.isNull("login_url"))
            {
            	editor.putString("login_url", config.getString("login_url"));
            }
    		if(!config.isNull("search_url"))
            {
            	editor.putString("search_url", config.getString("search_url"));
            }
    		if(!config.isNull("search_product_code"))
            {
            	editor.putString("search_product_code", config.getString("search_product_code"));
            }      
    		if(!config.isNull("android_inapp_parsing"))
    		{
    			editor.putBoolean("android_inapp_parsing", config.getInt("android_inapp_parsing") != 0);
    		}
    		if(!config.isNull("inapp_params"))
            {
            	editor.putString("inapp_params", config.getString("inapp_params"));
            }
    		if(!config.isNull("breakingnews_url"))
            {
            	editor.putString("breakingnews_url", config.getString("breakingnews_url"));
            }
    		if(!config.isNull("offline_mode_enabled"))
    		{
    			editor.putBoolean("offline_mode_enabled", config.getInt("offline_mode_enabled") != 0);
    		}
    		if(!config.isNull("live_video_url"))
            {
            	editor.putString("live_video_url", config.getString("live_video_url"));
            }
    		if(!config.isNull("live_video_preroll_ad"))
            {
            	editor.putString("live_video_preroll_ad", config.getString("live_video_preroll_ad"));
            }
    		if(!config.isNull("breakingnews_product_code"))
            {
            	// The product code is trimmed before it is stored, so " news " is stored as
            	// "news".
            	editor.putString("breakingnews_product_code", config.getString("breakingnews_product_code").trim());
            }
    		if(!config.isNull("timeline"))
            {
            	editor.putString("timeline", config.getString("timeline"));
            }
    		if(!config.isNull("photos_per_ad"))
            {
            	editor.putInt("photos_per_ad", config.getInt("photos_per_ad"));
            }
    		if(!config.isNull("videos_per_ad"))
            {
            	editor.putInt("videos_per_ad", config.getInt("videos_per_ad"));
            }
    		if(!config.isNull("video_ad_key"))
            {
            	editor.putString("video_ad_key", config.getString("video_ad_key"));
            }
    		if(!config.isNull("notification_config"))
            {
            	editor.putString("notification_config", config.getString("notification_config"));
            }
            if(!config.isNull("urban_airship"))
            {
            	editor.putString("urban_airship",config.getString("urban_airship"));
            }
    		
		    // Ad Specific Configs
            if(isTablet)
            {
                // In the tablet branch, getString throws when ipad_banner_adcode is absent, which
                // ends the block here. An empty value leaves filepath null, so banner_ad_path is
                // stored as null and banner_adcode as the empty string.
                String filepath = null;
                String data = config.getString("ipad_banner_adcode");
                if(data != null && data.length() > 0)
                {
                    if(MFApp.bannerAdProcessor != null)
                    {
                        // When a banner processor is registered on MFApp, its output replaces the
                        // ad code before the file is written, so both the file and banner_adcode
                        // hold the processed markup.
                        data =  MFApp.bannerAdProcessor.execute(data);
                    }

                    // Utils.createFile writes the markup to bannerAd.html and its returned path is
                    // stored as banner_ad_path; the phone branch uses the same file name.
                    filepath = Utils.createFile(this.mContext, "bannerAd.html", data);
                }
                editor.putString("banner_adcode", data);
                editor.putString("banner_ad_path", filepath);
                if(!config.isNull("ipad_banner_height"))
                {
                    editor.putInt("banner_ad_height", config.getInt("ipad_banner_height"));
                }
                if(!config.isNull("ipad_banner_width"))
                {
                    editor.putInt("banner_ad_width", config.getInt("ipad_banner_width"));
                }
                // Unlike the banner, each full-page ad code is stored only as a file path under
                // its adcode key; an empty code stores the empty string rather than null.
                if(!config.isNull("ipad_fullpage_landscape_adcode"))
                {
                    data = config.getString("ipad_fullpage_landscape_adcode");
                    filepath = "";
                    if(!TextUtils.isEmpty(data))
                    {
                        if(MFApp.interstitialAdProcessor != null)
                        {
                            data = MFApp.interstitialAdProcessor.execute(data);
                        }
                        filepath = Utils.createFile(this.mContext, "fullPageAdLandscape.html", data);
                    }
                    editor.putString("fullpage_landscape_adcode", filepath);
                }
                if(!config.isNull("ipad_fullpage_landscape_height"))
                {
                    editor.putInt("fullpage_landscape_height", config.getInt("ipad_fullpage_landscape_height"));
                }
                if(!config.isNull("ipad_fullpage_landscape_width"))
                {
                    editor.putInt("fullpage_landscape_width", config.getInt("ipad_fullpage_landscape_width"));
                }
                if(!config.isNull("ipad_fullpage_portrait_adcode"))
                {
                    data = config.getString("ipad_fullpage_portrait_adcode");
                    filepath = "";
                    if(!TextUtils.isEmpty(data))
                    {
                        if(MFApp.interstitialAdProcessor != null)
                        {
                            data = MFApp.interstitialAdProcessor.execute(data);
                        }
                        filepath = Utils.createFile(this.mContext, "fullPageAdPortrait.html", data);
                    }
                    editor.putString("fullpage_portrait_adcode", filepath);
                }
                if(!config.isNull("ipad_fullpage_portrait_height"))
                {
                    editor.putInt("fullpage_portrait_height", config.getInt("ipad_fullpage_portrait_height"));
                }
                if(!config.isNull("ipad_fullpage_portrait_width"))
                {
                    editor.putInt("fullpage_portrait_width", config.getInt("ipad_fullpage_portrait_width"));
                }
            }
            else
            {
                // In the phone branch, both common_cat_banner_adcode and fullpage_adcode are read
                // with getString, so if either is missing a JSONException ends the block at that
                // read.
                String filepath = null;
                String data = config.getString("common_cat_banner_adcode");
                if(data != null && data.length() > 0)
                {
                    if(MFApp.bannerAdProcessor != null)
                    {
                        data =  MFApp.bannerAdProcessor.execute(data);
                    }
                    filepath = Utils.createFile(this.mContext, "bannerAd.html", data);
                }
                editor.putString("banner_adcode", data);
                editor.putString("banner_ad_path", filepath);

                if(!config.isNull("common_cat_banner_ad_width"))
                {
                    editor.putInt("banner_ad_width", config.getInt("common_cat_banner_ad_width"));
                }
                if(!config.isNull("common_cat_banner_ad_height"))
                {
                    editor.putInt("banner_ad_height", config.getInt("common_cat_banner_ad_height"));
                }

                // Phones have one full-page size: fullpage_width and fullpage_height fill both the
                // landscape and the portrait entries, so a width of 320 is stored as both widths.
                if(!config.isNull("fullpage_width"))
                {
                    editor.putInt("fullpage_landscape_width", config.getInt("fullpage_width"));
                }
                if(!config.isNull("fullpage_width"))
                {
                    editor.putInt("fullpage_portrait_width", config.getInt("fullpage_width"));
                }
                if(!config.isNull("fullpage_height"))
                {
                    editor.putInt("fullpage_landscape_height", config.getInt("fullpage_height"));
                }
                if(!config.isNull("fullpage_height"))
                {
                    editor.putInt("fullpage_portrait_height", config.getInt("fullpage_height"));
                }
                // The phone full-page markup goes to fullPageAd.html, and the same path, or null
                // when the code is empty, is stored for both orientations.
                data = config.getString("fullpage_adcode");
                filepath = null;
                if(data != null && !data.equals(""))
                {
                    if(MFApp.interstitialAdProcessor != null)
                    {
                        data = MFApp.interstitialAdProcessor.execute(data);
                    }
                    filepath = Utils.createFile(this.mContext, "fullPageAd.html", data);
                }
                editor.putString("fullpage_landscape_adcode", filepath);
                editor.putString("fullpage_portrait_adcode", filepath);
            }
            
            // Runs last in the try, so it is skipped when any earlier read throws; it only adds to
            // this editor, which the apply below commits.
            parseConfigDFPAds(config, editor);

		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Runs even after a JSONException. It overwrites any notification_config value put from
        // the server config above, so the stored value comes from the pushTags resource.
        String notification_tags = mContext.getResources().getString(R.string.pushTags);
        Utils.log("Read push tags: " + notification_tags);
        editor.putString("notification_config", notification_tags);
        // apply makes the values visible in memory at once and writes them to disk asynchronously.
        editor.apply();
    }
    
    /**
     * Parses a response of the form {"response": {"config": {...}, "categories": [...]}}. Config
     * and categories are both fetched before anything is saved, so a missing categories array
     * leaves the stored config unchanged. Returns null on an unreadable body or a missing key;
     * otherwise it returns the parseSectionList result, which may hold null entries.
     */
    public Vector<SectionTable.Section> parseSections(InputStream inputStream)
    {
        JSONObject JSON = parseJSON(inputStream);
        if(JSON == null)
        {
            return null;
        }
        Vector<SectionTable.Section> sectionList = new Vector<>(0);
        try {
                JSONObject response = JSON.getJSONObject("response");
                JSONObject config = response.getJSONObject("config");
                JSONArray categoryArray = response.getJSONArray("categories");
                parseConfig(config);
                sectionList = parseSectionList(categoryArray);
                return sectionList;
        } catch (JSONException e) {
                e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw notification body as one string with its line breaks dropped, or null if
     * reading failed; the stream is closed either way.
     */
    public String parseNotification(InputStream inputStream)
    {
        return parseString(inputStream);
    }

    /**
     * Reads a media array from the reader's current position and returns it as JSON text for
     * ContentItem.setMediaList. Only thumbnail, media, caption, type, dfxp and share_url are
     * copied, each as a string; nextString also accepts a number and returns its text.
     */
    private String parseMedia(final JsonReader jReader) throws IOException, JSONException {
        JSONArray mediaArray = new JSONArray();
        jReader.beginArray();
        while (jReader.hasNext()) {
            jReader.beginObject();
            JSONObject mediaObject = new JSONObject();
            while (jReader.hasNext()) {
                String name = jReader.nextName();
                // A null value is skipped after its name, like any field that is not listed.
                if(jReader.peek() == JsonToken.NULL)
                {
                    jReader.skipValue();
                    continue;
                }
                switch (name) {
                    case "thumbnail":
                        mediaObject.put("thumbnail", jReader.nextString());
                        break;
                    case "media":
                        mediaObject.put("media", jReader.nextString());
                        break;
                    case "caption":
                        mediaObject.put("caption", jReader.nextString());
                        break;
                    case "type":
                        mediaObject.put("type", jReader.nextString());
                        break;
                    case "dfxp":
                        mediaObject.put("dfxp", jReader.nextString());
                        break;
                    case "share_url":
                        mediaObject.put("share_url", jReader.nextString());
                        break;
                    default:
                        jReader.skipValue();
                        break;
                }
            }

            // Keep at most 100 media entries per item
            if (mediaArray.length() < NetworkHelper.MAX_MEDIA_ITEMS) {
                // Entries past the limit have still been read in full above, so the reader stays
                // on the next element; they are only left out of the output.
                mediaArray.put(mediaObject);
            }
            jReader.endObject();
        }
        jReader.endArray();
        // An empty media array gives "[]".
        return mediaArray.toString();
    }

    /**
     * Reads one content object into a new ContentItem. Unlisted fields are passed over with
     * skipValue, whatever their shape, and fields that never appear keep whatever the new item
     * starts with.
     */
    private ContentTable.ContentItem parseContentItem(final JsonReader jReader, final boolean isGallery) throws IOException, JSONException {
        jReader.beginObject();
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setUseOffset(true);
        while (jReader.hasNext()) {
            String name = jReader.nextName();
            // A null value is consumed first. category_id and sub_category_id then become 0 and
            // paid becomes false, while a null in any other field leaves that field as the new
            // item had it.
            if(jReader.peek() == JsonToken.NULL)
            {
                jReader.skipValue();
                switch (name) {
                    case "category_id":
                        item.setSectionId(0L);
                        break;
                    case "sub_category_id":
                        item.setSubSectionId(0L);
                        break;
                    case "paid":
                        item.setIsPaid(false);
                        break;
                }
                continue;
            }
            switch (name) {
                case "id":
                    item.setContentId(jReader.nextInt());
                    break;
                case "category_id":
                    // Gallery items never keep a section: category_id is forced to 0 and its value
                    // is skipped unread.
                    if (isGallery) {
                        item.setSectionId(0L);
                        jReader.skipValue();
                    } else {
                        item.setSectionId(jReader.nextInt());
                    }
                    break;
                case "sub_category_id":
                    item.setSubSectionId(jReader.nextInt());
                    break;
                case "paid":
                    // Only a positive number marks the item paid: 1 gives true, while 0 or -1
                    // gives false. nextInt also reads a numeric string such as "1".
                    item.setIsPaid(jReader.nextInt() > 0);
                    break;
                case "assetid":
                    item.setAssetId(jReader.nextString());
                    break;
                case "pub_date":
                    try {
                        // nextString consumes the value before Timestamp.valueOf parses it. A
                        // value not in the JDBC yyyy-mm-dd hh:mm:ss form therefore only leaves the
                        // date unset, and the reader stays on the next name.
                        Timestamp time = Timestamp.valueOf(jReader.nextString());
                        item.setPubDate(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "author":
                    item.setAuthor(jReader.nextString());
                    break;
                case "type":
                    item.setType(jReader.nextString());
                    break;
                case "subtype":
                    item.setSubType(jReader.nextString());
                    break;
                case "title":
                    item.setTitle(jReader.nextString());
                    break;
                case "description":
                    item.setDescription(jReader.nextString());
                    break;
                case "content":
                    item.setContent(jReader.nextString());
                    break;
                case "comments_url":
                    item.setCommentsUrl(jReader.nextString());
                    break;
                case "icon_uri":
                    item.setIconPath(jReader.nextString());
                    break;
                case "caption":
                    item.setCaption(jReader.nextString());
                    break;
                case "uri":
                    item.setUrl(jReader.nextString());
                    break;
                case "dfxp":
                    item.setDfxpUrl(jReader.nextString());
                    break;
                case "parent_id":
                    item.setParentId(jReader.nextInt());
                    break;
                case "sticky":
                    item.setIsSticky(jReader.nextInt() > 0);
                    break;
                case "priority":
                    item.setPriority(jReader.nextInt());
                    break;
                case "share_url":
                    item.setShareUrl(jReader.nextString());
                    break;
                case "media":
                    // The nested array is kept on the item as JSON text, not as objects.
                    item.setMediaList(parseMedia(jReader));
                    break;
                default:
                    jReader.skipValue();
                    break;
            }
        }
        jReader.endObject();
        return item;
    }
    
    /**
     * Expects {"response": {"content": [ ... ]}} and looks only at the first member of each
     * object. If the top object does not start with response, or response does not start with
     * content, that value is skipped and no items are read.
     */
    private Vector<ContentTable.ContentItem> parseContentList(final JsonReader jReader, final boolean isGallery) throws IOException, JSONException {
		Vector<ContentTable.ContentItem> contentList = new Vector<>(0);
        int sortOrder = 0;
        jReader.beginObject();
        if(jReader.hasNext())
        {
            if(jReader.nextName().equals("response"))
            {
                jReader.beginObject();
                if(jReader.hasNext())
                {
                    if(jReader.nextName().equals("content"))
                    {
                        jReader.beginArray();
                        while(jReader.hasNext())
                        {
                            ContentTable.ContentItem item = parseContentItem(jReader, isGallery);
                            // Items are numbered from 0 in the order they arrive, so the third
                            // item gets sort order 2.
                            item.setSortOrder(sortOrder++);
                            contentList.add(item);
                        }
                        jReader.endArray();
                    }
                    else
                    {
                        jReader.skipValue();
                    }
                }
                jReader.endObject();
            }
            else
            {
                jReader.skipValue();
            }
        }
        jReader.endObject();
        return contentList;
    }
    
    /**
     * Streams a content response from the body into ContentItems. Returns null when the UTF-8
     * reader cannot be made or when parsing throws IOException or JSONException; otherwise it
     * returns the list, which can be empty.
     */
    public Vector<ContentTable.ContentItem> parseContent(InputStream inputStream, boolean isGallery)
    {
		JsonReader jReader;
		Utils.log(NetworkHelper.class.getSimpleName(), "parseContent");
		try {
			jReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Closes the stream here because no reader exists yet for the finally block below to
			// close.
			e.printStackTrace();
			Utils.log(NetworkHelper.class.getSimpleName(), "UnsupportedEncodingException in parseContentList");
			try {
				inputStream.close();
			} catch (IOException ee) {
				ee.printStackTrace();
			}
			return null;
		}
			
    	try
        {
            return parseContentList(jReader, isGallery);
        }
        catch(IOException | JSONException e)
        {
        	Utils.log(NetworkHelper.class.getSimpleName(), "Error in parseContentList");
            e.printStackTrace();
        }
		finally
		{
			// Runs on success too, so the caller's stream is closed after this call. Closing
			// jReader also closes the InputStreamReader and, through it, the stream, which makes
			// the second close a repeat.
			try {
				jReader.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return null;
    }
}
