/*
 * Hosts a screen with four tab buttons (sections, saved stories, search and settings) whose choice
 * swaps the fragment in R.id.fragment_container, plus back, offline and empty-area controls.
 * initFragment wires the buttons and shows the sections and search tabs only when configuration
 * allows. It then opens on the sections tab. setSelectedButton marks one tab selected through
 * updateSelectedButton, which tints icons and backgrounds with the app color and copies the chosen
 * tab's content description into the title view.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineOptions;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class SettingsPage extends Fragment implements View.OnClickListener
{
    private View mViewParent = null;
    /**
     * Set by the constructor, so getInstance returns the most recently constructed instance, or
     * null before any exists.
     */
    private static SettingsPage mSettingsPage = null;
    public static final String                ID = "SETTINGS_PAGE_FRAGMENT";
    /**
     * Static title view, overwritten by each initFragment call and shared by all instances.
     */
    static TextView selected_option;
    ImageButton btnSections, btnSearch, btnSaved, btnSettings;

    public SettingsPage()
    {
        mSettingsPage = this;
    }

    public static SettingsPage getInstance()
    {
        return mSettingsPage;
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
                            )
    {
        mViewParent = inflater.inflate(R.layout.activity_settings_page, container, false);

        initFragment();

        return mViewParent;
    }
    protected void initFragment()
    {
        // On phones the empty area is hidden; it still gets the click listener below, which treats
        // a click on it as back.
        if(MFApp.isPhone())
        	mViewParent.findViewById(android.R.id.empty).setVisibility(View.GONE);
        btnSections = (ImageButton)mViewParent.findViewById(R.id.menu);

        ConfigPrefs.AppPrefs mAppPrefs = new ConfigPrefs.AppPrefs(getActivity());
        // Made visible only when offline mode is enabled; otherwise the button keeps the
        // visibility set in the layout.
        if(mAppPrefs.isOfflineModeEnabled())
        	btnSections.setVisibility(View.VISIBLE);
        UIUtils.setStroke(btnSections);
        btnSections.setOnClickListener(this);

        btnSaved = (ImageButton)mViewParent.findViewById(R.id.saved);
        btnSaved.setOnClickListener(this);
        UIUtils.setAppColor(btnSaved);
        UIUtils.setStroke(btnSaved);

        btnSearch = (ImageButton)mViewParent.findViewById(R.id.search);
        String mSearchUrl = mAppPrefs.getSearchUrl();
        // Search is shown and wired only with a non-empty search URL; when hidden, its id still
        // takes part in the comparisons in setSelectedButton and onClick.
        if(!TextUtils.isEmpty(mSearchUrl))
        {
	        btnSearch.setVisibility(View.VISIBLE);
	        btnSearch.setOnClickListener(this);
	        UIUtils.setAppColor(btnSearch);
	        UIUtils.setStroke(btnSearch);
        }
        btnSettings = (ImageButton)mViewParent.findViewById(R.id.setting);
        btnSettings.setOnClickListener(this);
        UIUtils.setAppColor(btnSettings);
        UIUtils.setStroke(btnSettings);

        selected_option = (TextView)mViewParent.findViewById(R.id.fragmentTitle);

        ImageView mSettingsPageBack = (ImageView)mViewParent.findViewById(R.id.back);
        mSettingsPageBack.setOnClickListener(this);
        UIUtils.setAppColor(mSettingsPageBack);
        
        ImageButton mBtnOffline = (ImageButton) mViewParent.findViewById(R.id.offline);
        mBtnOffline.setOnClickListener(this);
        UIUtils.setAppColor(mBtnOffline);
        
        mViewParent.findViewById(android.R.id.empty).setOnClickListener(this); 
        // Starting on the sections tab also places SectionSelectorFragment in the container.
        setSelectedButton(R.id.menu);
    }

    /**
     * setSelected runs first so that the background's current drawable is the selected-state one
     * when it is cast to GradientDrawable and filled with the app color. The cast requires each
     * tab's background to be a StateListDrawable of gradient shapes. Unselected tabs only get
     * their icon tinted. The title is hidden while search is selected and shown otherwise.
     */
    private void updateSelectedButton(ImageButton button, boolean selected) {
        button.setSelected(selected);
        if(selected) {
            StateListDrawable sld = (StateListDrawable)button.getBackground();
            GradientDrawable sd = (GradientDrawable)sld.getCurrent();
            sd.setColor(MFApp.getAppColor());
            button.setColorFilter(Color.WHITE);
            selected_option.setText(button.getContentDescription());
        }
        else button.setColorFilter(MFApp.getAppColor());
        if(button.getId() == btnSearch.getId()) {
            selected_option.setVisibility(selected? View.GONE: View.VISIBLE);
        }
    }

    /**
     * Each branch updates all four tabs with one of them selected, calls removeChildFragments,
     * then replaces the container's fragment with a new instance under that fragment's tag. An id
     * matching no tab does nothing. The manager used is the one holding this page, not a child
     * manager.
     */
    private void setSelectedButton(int buttonId) {
        if(buttonId == btnSections.getId()) {
            updateSelectedButton(btnSections, true);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, false);
            removeChildFragments(getFragmentManager());
            SectionSelectorFragment fragment = new SectionSelectorFragment();
            getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, SectionSelectorFragment.TAG)
            .commit();
        }
        else if(buttonId == btnSaved.getId()) {
            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, true);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, false);
            removeChildFragments(getFragmentManager());
            SavedStoryFragment fragment = new SavedStoryFragment();
            getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, SavedStoryFragment.TAG)
            .commit();
        }
        else if(buttonId == btnSearch.getId()) {
            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, true);
            updateSelectedButton(btnSettings, false);
            removeChildFragments(getFragmentManager());
            SearchFragment fragment = new SearchFragment();
            getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, SearchFragment.TAG)
            .commit();
        }
        else if(buttonId == btnSettings.getId()) {
            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, true);
            removeChildFragments(getFragmentManager());
            SettingsFragment fragment = new SettingsFragment();
            getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, SettingsFragment.TAG)
            .commit();
        }
    }

    @Override
    public void onClick(View v)
    {
    	if(v.getId() == btnSections.getId() || v.getId() == btnSaved.getId()
    			|| v.getId() == btnSearch.getId() || v.getId() == btnSettings.getId()) {
    		setSelectedButton(v.getId());
    	}
    	else if(v.getId() == R.id.offline) {
    		startActivity(new Intent(getActivity(), OfflineOptions.class));
    	}
    	else {
	    	// Any other view, such as the back arrow or the empty area, hides the soft keyboard
	    	// for its window before going back through the activity.
	    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	
	    	getActivity().onBackPressed();
    	}
    }

    /**
     * Asks NotificationSettings and AboutFragment to remove their fragments from the given manager
     * before a tab swap.
     */
    public static void removeChildFragments(FragmentManager fm) {
        NotificationSettings.removeFragment(fm);
        AboutFragment.removeFragment(fm);
    }
}
