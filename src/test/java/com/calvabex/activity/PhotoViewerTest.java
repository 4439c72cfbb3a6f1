/*
 * Drives the photo gallery screen under Robolectric with native graphics, so bitmaps are really
 * drawn and their pixel colours can be read. Each test opens the gallery by tapping its row on the
 * section front. It then acts through clicks and taps, letting the looper and frames run after
 * each one. Checks read the shown photo's centre colour, its caption and each thumbnail's frame
 * colour, along with the intents the viewer starts for sharing and for a full-page ad.
 */
package com.calvabex.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvabex.AppRunner;
import com.calvabex.ads.FullPageAd;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
	/**
	 * RGB values without alpha, to compare with the masked pixel reads. In gallery order the three
	 * photos are red, orange and blue.
	 */
	static final int RED = 0xC82828, ORANGE = 0xF0961E, BLUE = 0x285AC8;
	static final int MARKED = 0xFF6D00, PLAIN = 0x9E9E9E;

	private static PhotoViewer openGallery() throws Exception {
		SectionFront front = FrontScreen.start();
		Screens.tapRow(front, "Winter market in pictures");
		// Waits up to ten seconds for the front to start the viewer, then creates the viewer from
		// that intent.
		return AppRunner.start(Screens.started(front, PhotoViewer.class, 10000));
	}

	/** The colour of the thumbnail's frame. */
	private static int frame(View thumb) {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// Drawing a new drawable from the background's constant state keeps setBounds from
		// resizing the drawable the thumbnail itself uses. Pixel (0, 10) lies on the left edge
		// halfway down, and the mask drops alpha.
		Drawable d = thumb.getBackground().getConstantState().newDrawable();
		d.setBounds(0, 0, 20, 20);
		d.draw(new Canvas(b));
		return b.getPixel(0, 10) & 0xFFFFFF;
	}

	private static void click(PhotoViewer pv, View v) {
		v.performClick();
		// Settling lets page scrolls finish and delayed posts run before the next check reads the
		// screen.
		Screens.settle(pv);
	}

	@Test
	public void galleryFromTheFrontPagesThroughItsPhotos() throws Exception {
		PhotoViewer pv = openGallery();
		ViewGroup thumbs = pv.findViewById(R.id.thumbnails);
		assertEquals("Winter market in pictures", Screens.text(pv, R.id.sectionName));
		assertEquals(RED, Screens.imageColor(pv, R.id.imageView));
		assertEquals("Stalls open at noon.", Screens.text(pv, R.id.imageDesc));
		// Thumbnails are tagged with their photo index, and the first photo starts out marked.
		assertEquals(MARKED, frame(thumbs.findViewWithTag(0)));

		click(pv, thumbs.findViewWithTag(2));
		assertEquals(BLUE, Screens.imageColor(pv, R.id.imageView));
		assertEquals("Crowds on the square.", Screens.text(pv, R.id.imageDesc));
		assertEquals(MARKED, frame(thumbs.findViewWithTag(2)));
		assertEquals(PLAIN, frame(thumbs.findViewWithTag(0)));

		// From photo 2, prev shows photo 1 and next returns to photo 2.
		click(pv, pv.findViewById(R.id.prev));
		assertEquals(ORANGE, Screens.imageColor(pv, R.id.imageView));
		assertEquals("The lights go on at dusk.", Screens.text(pv, R.id.imageDesc));
		click(pv, pv.findViewById(R.id.next));
		assertEquals("Crowds on the square.", Screens.text(pv, R.id.imageDesc));

		Screens.tap(Screens.shown(pv, R.id.imageView));
		assertEquals(View.GONE, pv.findViewById(R.id.header).getVisibility());
		assertEquals(View.GONE, pv.findViewById(R.id.footer).getVisibility());
		Screens.tap(Screens.shown(pv, R.id.imageView));
		assertEquals(View.VISIBLE, pv.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, pv.findViewById(R.id.footer).getVisibility());
	}

	@Test
	public void sharingAPhotoSendsTheChosenAppItsTitleAndLink() throws Exception {
		// Registers a single ACTION_SEND text/plain activity, so the share dialog lists exactly
		// one app.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.Compose");
		pm.addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		pm.addIntentFilterForActivity(mail, send);

		PhotoViewer pv = openGallery();
		View share = pv.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		click(pv, share);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView apps = dialog.findViewById(R.id.custom_share_list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(null, 0, 0);

		// With a null class, started returns the first intent that names a package.
		Intent sent = Screens.started(pv, null, 10000);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.google.android.gm", sent.getPackage());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Stalls") && text.contains("https://localhost:8443/pages/story.html?id=1003"));
	}

	@Test
	public void aFullPageAdShowsAtEveryFourthPhoto() throws Exception {
		PhotoViewer pv = openGallery();
		// Views so far: photo 0 on opening, then 1 and 2. After three views no ad has started, and
		// a zero timeout only checks the queue.
		click(pv, pv.findViewById(R.id.next));
		click(pv, pv.findViewById(R.id.next));
		assertNull(Screens.started(pv, FullPageAd.class, 0));
		// Going back to photo 1 is the fourth view, which is expected to start the ad.
		click(pv, pv.findViewById(R.id.prev));
		Intent ad = Screens.started(pv, FullPageAd.class, 2000);
		assertEquals("/6499/courier/fullpage", ad.getStringExtra("AdCodePortrait"));
	}
}
