package com.calvabex.utils;

/**
 * Hooks for an outside SDK that adds sections to the app; register it with
 * MFApp.setExternalSDKHandler.
 */
public interface ExternalSDKHandler {
	void onCreateDefaultActivity();

	void onResumeDefaultActivity();

	void onPauseDefaultActivity();

	void onDestroyDefaultActivity();

	SectionHandler.NewsSection[] createSections();

	void onSectionSelected(SectionHandler.NewsSection selectedSection);
}
