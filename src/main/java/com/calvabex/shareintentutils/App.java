/*
 * Plain holder: AppListAdapter shows the title and looks up the row's icon by the package name.
 */
package com.calvabex.shareintentutils;

/**
 * An installed app offered in the share dialog.
 */
public class App {

    private String mTitle;
    private String mPackageName;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
