/*
 * Builds the HTML page and media details for one stored story, for display in a web view. The
 * constructor runs the whole build: it loads the story from the content table, picks full text or
 * teaser by subscription status, and joins header, title, byline, body and footer strings into
 * storyHtml. It then fills the media fields from the story's JSON media list. The body passes
 * through width adjustments, optional YouTube iframe replacement, inline ad insertion and a login
 * or subscribe stub. Results are left in public fields for callers to read after construction, and
 * several settings come from static fields of StoryView.
 */
package com.calvabex.activity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.urbanairship.UAirship;
import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryHtmlBuilder {
    /**
     * Stays null when no story is found for the asset or when any step of the build throws.
     */
    public String storyHtml = null;
    /**
     * Lead image: the first media's thumbnail for video or audio, its media URL for other types,
     * or the story icon when there is no usable media list.
     */
    public String imgUrl = null;
    /**
     * Number of entries in the JSON media list with null entries included, so it can exceed
     * mediaList.size(); it is 1 when only the story icon is used.
     */
    public int mediaCount = 0;
    /**
     * Set when the first media entry has type video or audio; hasVideo is also set when any later
     * entry has one of these types.
     */
    public boolean firstMediaIsVideo = false;
    public boolean hasVideo = false;
    /**
     * Holds only the non-null JSON media entries; stays null when there are none.
     */
    public Vector<MediaViewer.Media> mediaList = null;

    /**
     * All work happens here, so every public field is already set when construction returns.
     */
    public StoryHtmlBuilder(Context context, SectionHandler.NewsSection section, String assetId) {
        buildStoryHtml(context, section, assetId);
    }

    /**
     * Returns two script tags around an inline script that assigns the account JSON and the story
     * URL to the JS variables str and refLink. The stored account info is extended with the
     * device's ANDROID_ID as PushToken, the push channel ID and an OS description. If the stored
     * JSON fails to parse, the stored string is used unchanged.
     */
    private String getGigyaScript(Context context, String storyUrl) {
        String gigyaScript = "<script src='https://my.publisher.example/templates/all/js/pgr_md5.js' ></script><script>var str='#gigya#';var refLink='#storylink#';</script><script src='https://my.publisher.example/templates/all/js/pgr_android.js'> </script>";
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
        String json = userPrefs.getGigyaAccountInfoJson();
        try {
            JSONObject jObj;
            if (TextUtils.isEmpty(json)) {
                jObj = new JSONObject();
            } else {
                jObj = new JSONObject(json);
            }
            String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            jObj.put("PushToken", androidId);
            String channelId = "";
            // Guarded separately so that a failure in the push library leaves PushChannel empty
            // while the other keys are still added.
            try {
                channelId = UAirship.shared().getPushManager().getChannelId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            jObj.put("PushChannel", channelId);
            jObj.put("OSVersion", "Android " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")");
            json = jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both values land inside single-quoted JS literals, so a quote in the account data would
        // otherwise end the string early.
        gigyaScript = gigyaScript.replace("#gigya#", escapeJsString(json));
        gigyaScript = gigyaScript.replace("#storylink#", escapeJsString(storyUrl));
        return gigyaScript;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // "</" becomes "<\/" so a "</script>" inside the value cannot end the script block.
        // Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");
    }

    private String getHtmlCopyrightText(Context context, String copyright, String storyUrl) {
        String footerHtml = "";
        if (GigyaLoginManager.shouldUseGigyaLoginManager(context)) {
            footerHtml = getGigyaScript(context, storyUrl);
        }
        if (copyright != null && copyright.length() > 0 && !copyright.equalsIgnoreCase("null")) {
            footerHtml += "<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>" + copyright + "</FONT></B></P></BODY></HTML>";
        } else {
            copyright = context.getString(R.string.appName);
            footerHtml = "<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>&copy; Copyright " + copyright + ", All Rights Reserved</FONT></B></P></BODY></HTML>";
        }

        return footerHtml;
    }

    /**
     * Saved stories are read with getSavedStoryContent and a second argument of 0, while other
     * sections are read by the section's ID. With the pay meter disabled the reader counts as
     * subscribed and gets the full content. Otherwise, any non-subscribed status gets only the
     * description as a teaser. Any exception is printed and leaves the fields as they were.
     */
    private void buildStoryHtml(Context context, SectionHandler.NewsSection section, String assetId) {

        try {
            ContentTable.ContentItem story;

            if (section.mSectionType == SectionHandler.SectionType.SAVED) {
                story = new ContentTable().getSavedStoryContent(assetId, 0);
            } else {
                story = new ContentTable().getStoryContent(assetId, section.mSectionId);
            }

            if (story != null) {
                String content = "";
                Subscription.Status subStatus = Subscription.Status.SL_SUBSCRIBED;
                if (!PayMeterOverlay.isPayMeterEnabled(context)) {
                    subStatus = Subscription.Status.SL_SUBSCRIBED;
                } else {
                    subStatus = Subscription.getStatus(context, story);
                }

                if (subStatus == Subscription.Status.SL_SUBSCRIBED) {
                    content = story.getContent();
                } else {
                    //Set the teaser text to description
                    content = story.getDescription();
                }
                Timestamp pubDate = story.getPubDate();

                boolean useOffset = story.getUseOffset();

                String author = story.getAuthor();
                if (author != null)
                    author = Utils.stripHTMLTags(author.trim()).trim();
                String title = story.getTitle();
                title = Utils.stripHTMLTags(title);

                String imageUrl = story.getIconPath();

                String imageCaption = story.getCaption();
                // Empty captions and the literal word "null" are normalized to null.
                if (imageCaption == null || imageCaption.length() == 0 || imageCaption.equalsIgnoreCase("null"))
                    imageCaption = null;

                String mediaList = story.getMediaList();

                //get inline banner ad frequency
                int sectionId = (int) story.getSectionID();
                int adFrequency = 0;
                // The search, breaking-news and push sections are not looked up, so they get no
                // inline ads (frequency 0).
                if (sectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID
                        && sectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID
                        && sectionId != SectionHandler.NewsSection.PUSH_STORY_SECTION_ID) {
                    // The frequency comes from the story's own section, which may differ from the
                    // section the story is shown in.
                    SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
                    adFrequency = newsSection.mInlineAdFrequency;
                }


                String storyUrl = story.getUri();

                // The header opens HTML and BODY, and only the footer closes them, so the pieces
                // must be joined in this order.
                storyHtml = getHtmlHeader(context) + getHtmlTitle(title) + getAuthorAndDate(section, context, author, pubDate, useOffset) +
                        getHtmlStory(context, content, adFrequency, subStatus) + getHtmlCopyrightText(context, StoryView.htmlCopyrightText, storyUrl);

                // Media details are filled only after the HTML is built, and only when a story was
                // found.
                prepareMediaDetails(context, assetId, mediaList, imageUrl, imageCaption);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Side margins are 8px on phones and 12px otherwise. The style caps images and iframes at the
     * view width, and jQuery is loaded from its public CDN.
     */
    private String getHtmlHeader(Context context) {
        int margin_px = 12;
        if (MFApp.isPhone()) margin_px = 8;

        String js = "<script type='text/javascript' src='https://code.jquery.com/jquery-3.2.1.min.js'></script>";
        String jsScroll = "<script type='text/javascript'>window.onscroll = function (e) { console.log('called when the window is scrolled.');}</script>";
        // Keep images and iframes from overflowing the view width
        return "<HTML><HEAD><meta name='viewport' content='width=device-width' /><style type='text/css'> iframe {max-width: 100%;} img {max-width: 100%;}</style> " + js + jsScroll + " </HEAD><BODY style= 'margin-left:" + margin_px + "px; margin-right:" + margin_px + "px; word-wrap: break-word; background: white; display:block;' id='bodyId'>";
    }

    private String getHtmlTitle(String title) {
        return "<H2 style='margin-top:5px; margin-bottom:4px;'>" + title + "</H2>";
    }

    /**
     * Dates are converted to StoryView.timeZone only when that zone is non-empty and the context
     * is a push story view, the story uses an offset, or the current section has no URL. A
     * formatting failure leaves strDate null, so the byline falls back to the author-only
     * paragraph; with neither author nor date, the result is empty.
     */
    private String getAuthorAndDate(SectionHandler.NewsSection section, Context context, String author, Timestamp pubDate, boolean useOffset) {
        String result = "";
        String strDate = null;
        String dateColor = null;

        if (pubDate != null) {
            try {
                // Convert to the configured time zone for push stories, offset stories or sections without a URL
                if ((context instanceof StoryViewForPush) || useOffset || StoryView.getSection().mUrl == null) {
                    if (StoryView.timeZone != null && StoryView.timeZone.length() > 0) {
                        pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, StoryView.timeZone);

                    }
                }

                strDate = ArticleTimeStamp.getTimeStamp(context, pubDate, true);
                dateColor = ArticleTimeStamp.getTimeStampColor(context, pubDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String authorText = "";
        if (author != null && author.length() > 0) {
            // The break puts the date on its own line below the author.
            authorText = author + "<BR/>";
        }

        if (strDate != null && strDate.length() > 0) {
            result = "<P style='margin-top:4px; margin-bottom:4px;'>"
                    + "<FONT color='#888888' size='2' style='font-weight:bold;'>" + authorText + "</FONT>"
                    + "<FONT color='" + dateColor + "' size='2' style='font-weight:bold;'>" + strDate + "</FONT>"
                    + "</P>";
        } else if (authorText.length() > 0) {
            result = "<P style='margin-top:4px; margin-bottom:4px;'><B><I><FONT color='GREY' size='2'>" + authorText + "</FONT></I></B></P>";
        }
        return result;
    }

    /**
     * Reloads the story and rebuilds mediaList alone, leaving mediaCount, imgUrl and the video
     * flags untouched; share_url is not read here. Null JSON entries are skipped, and an empty
     * result sets mediaList to null. A failure is printed and leaves mediaList unchanged.
     */
    public void createMediaList(SectionHandler.NewsSection section, String assetId) {
        Vector<MediaViewer.Media> newMediaList = new Vector<MediaViewer.Media>(0);
        ContentTable.ContentItem story;

        if (section.mSectionType == SectionHandler.SectionType.SAVED) {
            story = new ContentTable().getSavedStoryContent(assetId, 0);
        } else {
            story = new ContentTable().getStoryContent(assetId, section.mSectionId);
        }

        try {
            String mediaList = story.getMediaList();
            if (mediaList != null && mediaList.length() > 0) {
                JSONArray jArray = new JSONArray(mediaList);
                int len = jArray.length();
                for (int i = 0; i < len; ++i) {
                    if (!jArray.isNull(i)) {
                        MediaViewer.Media media = new MediaViewer.Media();
                        JSONObject jObj = jArray.getJSONObject(i);
                        media.url = jObj.optString("media");
                        media.thumbnail = jObj.optString("thumbnail");
                        media.type = jObj.optString("type");
                        media.caption = jObj.optString("caption");

                        newMediaList.add(media);
                    }
                }
            }
            if (newMediaList.size() > 0) {
                this.mediaList = newMediaList;
            } else {
                this.mediaList = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the JSON media list when its first entry is non-null; otherwise it falls back to a
     * single entry built from the story icon. With neither, only mediaCount may have been set.
     */
    private void prepareMediaDetails(Context context, String assetId, String mediaStr, String storyIconPath, String captionStr) {

        try {
            JSONArray jArray;
            mediaCount = 0;

            // A literal "null" string counts as no media.
            if (mediaStr != null && mediaStr.length() > 0 && !mediaStr.equalsIgnoreCase("null")) {
                jArray = new JSONArray(mediaStr);
                mediaCount += jArray.length();
            } else {
                jArray = null;
            }

            // Example: [{type:'video', thumbnail:'t.jpg', media:'v.mp4'}, null] gives mediaCount
            // 2, imgUrl t.jpg, both video flags set, and one entry in mediaList.
            if (jArray != null && jArray.length() > 0 && !jArray.isNull(0)) {
                //Let us assume the first media in the set, is the most prominent one
                JSONObject jObj = jArray.getJSONObject(0);
                String type = jObj.optString("type");
                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                    firstMediaIsVideo = true;
                    hasVideo = true;
                    imgUrl = jObj.optString("thumbnail");
                } else {
                    imgUrl = jObj.optString("media");
                }

                mediaList = new Vector<MediaViewer.Media>(mediaCount);

                // The loop runs to mediaCount, which equals the array length here, so null items
                // are skipped but still counted.
                for (int i = 0; i < mediaCount; ++i) {
                    if (!jArray.isNull(i)) {
                        jObj = jArray.getJSONObject(i);
                        MediaViewer.Media media = new MediaViewer.Media();
                        media.type = jObj.optString("type");
                        if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                            hasVideo = true;
                        }

                        media.url = jObj.optString("media");
                        media.thumbnail = jObj.optString("thumbnail");
                        media.caption = jObj.optString("caption");
                        media.share_url = jObj.optString("share_url");
                        mediaList.add(media);
                    }
                }
            } else if (!TextUtils.isEmpty(storyIconPath)) {
                // The icon fallback sets mediaCount to 1 even when the JSON array had entries but
                // its first one was null.
                mediaCount = 1;
                imgUrl = storyIconPath;
                // Create one media object
                MediaViewer.Media media = new MediaViewer.Media();
                media.type = "";
                media.url = storyIconPath;
                media.thumbnail = storyIconPath;
                media.caption = "";

                mediaList = new Vector<MediaViewer.Media>(mediaCount);
                mediaList.add(media);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces each YouTube iframe with a tappable thumbnail and leaves other iframes untouched.
     * The HTML is split on "<iframe", so each later piece starts with that tag's attributes and
     * runs up to the next iframe. Any failure, such as a piece without '>', makes the finally
     * block return the input unchanged.
     */
    private String processIFrameTags(Context context, String html) {
        String result = null;
        try {
            if (html.contains("<iframe")) {
                StringBuilder outHtml = new StringBuilder(0);
                String[] paras = html.split("<iframe");
                outHtml.append(paras[0]);
                for (int i = 1; i < paras.length; ++i) {
                    String para = paras[i];
                    String expression = para;
                    int endOfIframeTag = expression.indexOf('>');
                    // The iframe is enclosed within '<' and '>'.
                    expression = expression.substring(0, endOfIframeTag);
                    String origIframe = expression;

                    if (expression.contains("youtube.com")) {
                        expression = expression.replaceAll("\"", "'");
                        String link = expression.substring(expression.indexOf("src='") + 5);
                        link = link.substring(0, link.indexOf('\''));

                        String youTubeId = link.substring(link.lastIndexOf("/") + 1);

                        outHtml.append("<div style='position:relative; padding: 10px 0; text-align:center;'>");
                        // With the YouTube app installed, the link opens the video by its ID;
                        // otherwise a whiz:iframe- link carries the original iframe attributes.
                        if (StoryView.isYouTubeAppInstalled) {
                            outHtml.append("<a href='vnd.youtube:" + youTubeId);
                        } else {
                            outHtml.append("<a href='whiz:iframe-" + origIframe);
                        }
                        outHtml.append("'>");
                        outHtml.append("<img width='99%' src='https://img.youtube.com/vi/");
                        outHtml.append(youTubeId);
                        outHtml.append("/0.jpg' style='margin-bottom:10px;'>");

                        String youTubeImgPath = context.getString(R.string.youtubeIcon);
                        String imgStyle = "position: absolute;top: 45%;left: 45%; width: 48px; height:48px;";
                        // The div tag is left without its '>' here; the next append starts at the
                        // iframe tag's '>', which closes it.
                        outHtml.append("<img src='" + youTubeImgPath + "' style='" + imgStyle + "'></a></div");
                        // Also append the rest of the para
                        outHtml.append(para.replaceFirst("</iframe>", "").substring(endOfIframeTag));
                    } else {
                        // Non-YouTube iframes are restored exactly as they were split.
                        outHtml.append("<iframe");
                        outHtml.append(para);
                    }
                }
                result = outHtml.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result == null || result.length() == 0) result = html;
        }

        return result;
    }

    /**
     * Rewrites the whole piece after each occurrence of element, not just the tag itself. Double
     * quotes become single, pixel widths in styles and width attributes become 100%, and pixel
     * heights and height attributes are removed. Example: <img width="640" height="360"
     * src="a.jpg"> becomes <img  width='100%'  src='a.jpg'>. The element string also acts as a
     * split regex, so it must hold no regex metacharacters. On failure the input is returned
     * unchanged.
     */
    private String adjustElementWidth(Context context, String html, String element, boolean bMakeLink) {
        String result = null;
        try {
            if (html.contains(element)) {
                StringBuilder outHtml = new StringBuilder(0);
                String[] paras = html.split(element);
                outHtml.append(paras[0]);
                for (int i = 1; i < paras.length; ++i) {
                    String para = paras[i].replaceAll("\"", "'").replaceAll("width:\\d+px", "width:100%").replaceAll("height:\\d+px", "")
                            .replaceAll("width=['\"][^'\"]+['\"]", "width='100%'").replaceAll("height=['\"][^'\"]+['\"]", "");

                    outHtml.append(element + " " + para);
                }
                if (outHtml.length() > 0) result = outHtml.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result == null || result.length() == 0) result = html;
        }

        return result;
    }

    /**
     * Empty content or the word "null" becomes an empty string, leading whitespace is dropped, and
     * a <br/> is prepended unless the text starts with a paragraph. Element widths are adjusted
     * before iframe replacement, and the later width:Npx pass also catches styles outside those
     * elements. Ads go in before the login stub, which keeps the stub at the end. Errors are
     * printed, and the HTML built so far is still wrapped and returned.
     */
    private String getHtmlStory(Context context, String html, int adFrequency, Subscription.Status subStatus) {
        try {
            if (TextUtils.isEmpty(html) || html.equalsIgnoreCase("null")) {
                html = "";
            }

            html = html.replaceAll("^[\t \n\r]+", "");

            if (!html.startsWith("<p") && !html.startsWith("<P")) {
                html = "<br/>" + html;
            }

            html = adjustElementWidth(context, html, "<img", false);
            html = adjustElementWidth(context, html, "<embed", false);
            html = adjustElementWidth(context, html, "<object", false);
            // Iframes are replaced only when the inlineYouTube resource is false.
            if (!context.getResources().getBoolean(R.bool.inlineYouTube))
                html = processIFrameTags(context, html);

            html = html.replaceAll("width:\\d+px", "width:100%");

            // Insert in-article ads
            if (adFrequency > 0) {
                html = insertInlineAds(html, adFrequency);
            }

            //add LOGIN message to story content
            if (StoryView.loginUrl != null && StoryView.loginUrl.length() > 0) {
                // The stub is only considered when a login URL is configured.
                String inlineHtml = null;
                // With in-app purchase, non-subscribers get the android_login_stub from the stored
                // in-app config, with the restore message text cut out unless the
                // restore-subscription flag is set. A missing key throws, so no stub is added.
                if (IABConfig.useIAP(context)) {
                    if (subStatus != Subscription.Status.SL_SUBSCRIBED) {
                        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
                        String inappConfigJson = appPrefs.getInAppConfig();
                        JSONObject jObj = new JSONObject(inappConfigJson);
                        inlineHtml = jObj.getString("android_login_stub");
                        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
                        boolean isSUbReg = userPrefs.isRestoreSubscription();
                        if (!isSUbReg) {
                            String restoreMsg = jObj.getString("android_login_stub_restore_msg");
                            inlineHtml = inlineHtml.replace(restoreMsg, "");
                        }
                    }
                } else {
                    // Without in-app purchase, no subscription gets the login HTML and a limited
                    // one gets the subscribe HTML; other statuses get no stub.
                    if (subStatus == Subscription.Status.SL_NO_SUBSCRIPTION) {
                        inlineHtml = StoryView.loginHtml;
                    } else if (subStatus == Subscription.Status.SL_LIMITED) {
                        inlineHtml = StoryView.subscribeHtml;
                    }
                }

                if (inlineHtml != null && !inlineHtml.equalsIgnoreCase("null")) {
                    html += inlineHtml;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every image and iframe in the content is stretched to the wrapper's full width.
        return "<style>#contentWrap img, #contentWrap iframe {width:100%;}</style>" +
                "<div id='contentWrap' style='width:100%;'>" + html + "</div></P>";
    }

    /**
     * Splits on closing paragraph tags, appends </p> to every piece including the last, and adds
     * the banner after every adFrequency-th piece. Example: 7 pieces with frequency 3 put ads
     * after pieces 3 and 6. Nothing changes when the banner script is empty or the word "null".
     */
    private String insertInlineAds(String html, int adFrequency) {

        if (adFrequency > 0) {
            // Declared outside the loop so the check below can read how many pieces were emitted.
            int i = 0;
            try {
                if (StoryView.bannerAdScript != null && StoryView.bannerAdScript.length() > 0 && !StoryView.bannerAdScript.equalsIgnoreCase("null")) {
                    String[] paras = html.split("</[pP]>");
                    StringBuilder adHtml = new StringBuilder();
                    for (; i < paras.length; i++) {
                        adHtml.append(paras[i] + "</p>");
                        if ((i + 1) % adFrequency == 0) {
                            adHtml.append("<p align='center'><div style='width:90%;'>" + StoryView.bannerAdScript + "</div></p>");
                        }
                    }
                    html = adHtml.toString();
                }

                // With fewer pieces than adFrequency (e.g. 2 pieces, frequency 3) no ad was placed
                // in the loop, so one ad goes at the end. Without an ad script the loop never ran.
                if (i > 0 && i < adFrequency) {
                    html += "<p align='center'><div style='width:90%;'>" + StoryView.bannerAdScript + "</div></p>";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return html;
    }

}
