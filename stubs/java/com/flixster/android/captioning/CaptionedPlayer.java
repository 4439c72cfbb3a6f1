// Stand-in for Flixster captioning's CaptionedPlayer (not served here): loads a DFXP (TTML) file and, on each roll,
// writes the lines of the captions whose begin..end holds the video's position into the caption views. It tells its
// handler 0 to roll (again every 250 ms until the video's activity finishes), 1 if the file can't be read, 2 if it can't
// be parsed.
package com.flixster.android.captioning;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.VideoView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class CaptionedPlayer {
    private static final class Caption {
        final long begin;
        final long end;
        final String text;

        Caption(long begin, long end, String text) {
            this.begin = begin;
            this.end = end;
            this.text = text;
        }
    }

    private VideoView videoView;
    private CaptionView[] captionViews;
    private Handler handler;
    private volatile List<Caption> captions = Collections.emptyList();
    private volatile int generation;

    public void prepareCaptions(Context context, VideoView vv, CaptionView[] captionViews, String captionsUrl) {
        prepareCaptions(context, vv, captionViews, captionsUrl, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    rollCaptions();
                }
            }
        });
    }

    public void prepareCaptions(Context context, VideoView vv, CaptionView[] captionViews, final String captionsUrl,
            final Handler notificationHandler) {
        if (handler != null) {
            handler.removeMessages(0);
        }
        videoView = vv;
        this.captionViews = captionViews;
        handler = notificationHandler;
        captions = Collections.emptyList();
        final int current = ++generation;
        new Thread(() -> {
            List<Caption> loaded;
            try (InputStream in = new URL(captionsUrl).openStream()) {
                loaded = parse(in);
            } catch (IOException e) {
                notificationHandler.sendEmptyMessage(1);
                return;
            } catch (Exception e) {
                notificationHandler.sendEmptyMessage(2);
                return;
            }
            if (current == generation) {
                captions = loaded;
                notificationHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    public void rollCaptions() {
        int position = videoView.getCurrentPosition();
        List<String> lines = new ArrayList<>();
        for (Caption c : captions) {
            if (position >= c.begin && position < c.end) {
                Collections.addAll(lines, c.text.split("\n"));
            }
        }
        // the newest lines when there are more than views
        int first = Math.max(0, lines.size() - captionViews.length);
        for (int i = 0; i < captionViews.length; i++) {
            captionViews[i].setText(first + i < lines.size() ? lines.get(first + i) : "");
        }
        handler.removeMessages(0);
        if (!(videoView.getContext() instanceof Activity) || !((Activity) videoView.getContext()).isFinishing()) {
            handler.sendEmptyMessageDelayed(0, 250);
        }
    }

    private static List<Caption> parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList ps = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "p");
        List<Caption> list = new ArrayList<>();
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            long begin = parseTime(p.getAttribute("begin"));
            String end = p.getAttribute("end");
            long until = end.isEmpty() ? begin + parseTime(p.getAttribute("dur")) : parseTime(end);
            StringBuilder text = new StringBuilder();
            appendText(p, text);
            list.add(new Caption(begin, until, text.toString().trim().replaceAll(" *\n *", "\n")));
        }
        return list;
    }

    // Text of a caption, with <br/> as a line break.
    private static void appendText(Node node, StringBuilder text) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                text.append(child.getNodeValue().replaceAll("\\s+", " "));
            } else if ("br".equals(child.getLocalName())) {
                text.append('\n');
            } else {
                appendText(child, text);
            }
        }
    }

    // TTML times: clock "hh:mm:ss(.fff)" or "hh:mm:ss:ff" (frames at 30 fps), or offsets "1.5s", "500ms", "2m", "1h".
    private static long parseTime(String time) {
        String t = time.trim();
        if (t.contains(":")) {
            String[] parts = t.split(":");
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
            if (parts.length > 3) {
                seconds += Double.parseDouble(parts[3]) / 30;
            }
            return Math.round(seconds * 1000);
        }
        if (t.endsWith("ms")) {
            return Math.round(Double.parseDouble(t.substring(0, t.length() - 2)));
        }
        double unit = t.endsWith("h") ? 3600000 : t.endsWith("m") ? 60000 : 1000;
        return Math.round(Double.parseDouble(t.replaceAll("[hms]$", "")) * unit);
    }
}
