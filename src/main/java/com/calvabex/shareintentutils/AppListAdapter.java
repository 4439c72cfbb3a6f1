/*
 * Builds each row as a bare TextView, reusing a recycled one. Each row shows the app's title and,
 * when the icon map has an entry for its package name, that icon at its left. Apps and icons are
 * set separately, so rows show text alone until setIcons supplies the map.
 */
package com.calvabex.shareintentutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of the share dialog: each app's label with its icon, once the icons have been loaded.
 */
public class AppListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<App> mApps;
    private Map<String, Drawable> mIcons;

    public AppListAdapter(Context context) {
        mContext = context;
    }

    public void setListItems(List<App> apps) {
        mApps = apps;
    }

    /**
     * Icons keyed by package name; may be called from a background thread.
     */
    public void setIcons(Map<String, Drawable> icons) {
        mIcons = icons;
    }

    @Override
    public int getCount() {
        // setListItems must be called before the list asks for rows; a null list throws here.
        return mApps.size();
    }

    @Override
    public App getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        // 8dp in pixels, for example 16 at density 2. Icons are 5 times this, 40dp square.
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        if (row == null) {
            row = new TextView(mContext);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
        }
        App app = mApps.get(position);
        row.setText(app.getTitle());
        Drawable icon = mIcons == null ? null : mIcons.get(app.getPackageName());
        if (icon != null) {
            icon.setBounds(0, 0, pad * 5, pad * 5);
        }
        // Passing a null icon also clears any icon left on a recycled row.
        row.setCompoundDrawables(icon, null, null, null);
        return row;
    }
}
