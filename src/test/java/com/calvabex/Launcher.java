/*
 * Runs the app as a device would, from its launcher intent. It waits for the splash screen to
 * start the section front, then waits for the section list to get rows. It prints the section
 * labels and every visible non-empty text on screen, then draws the window into a bitmap and saves
 * it as a PNG under target/screenshots.
 */
package com.calvabex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFront;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import contentserver.ContentServer;

/**
 * The README's start: plays the device's part. Starts the content-server stand-in, launches the launcher
 * intent, lets the app run until the section front shows, prints the sections and headlines on screen and
 * saves a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		ContentServer.start();
		// The launch intent comes from the package manager, so the activity started is the one the
		// manifest marks as the launcher.
		Activity splash = AppRunner.start(AppRunner.launchIntent());
		// Waits up to 30 seconds for the splash activity to start another one; null if none does.
		Activity front = AppRunner.follow(splash, 30000);
		if (!(front instanceof SectionFront)) {
			// Names the activity reached last, which is the splash when nothing followed it.
			throw new AssertionError("The section front did not show; reached " + (front == null ? splash : front));
		}
		ListView list = front.findViewById(android.R.id.list);
		// The result is not checked, so the texts and the screenshot are still produced if no rows
		// appear within 20 seconds.
		AppRunner.runUntil(() -> list != null && list.getChildCount() > 0, 20000);
		System.out.println("Sections:");
		for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
			System.out.println("  " + section.mLabel);
		}
		System.out.println("On screen:");
		printTexts(front.getWindow().getDecorView());
		View root = front.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the screenshot is the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
