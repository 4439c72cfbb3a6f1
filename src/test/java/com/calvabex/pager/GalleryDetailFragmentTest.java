/*
 * Opens a story, pages to a gallery entry and checks its title, photo count, browse label and
 * thumbnail colour. It then taps the thumbnail and checks the PhotoViewer that starts shows the
 * gallery name, the first photo's caption and a visible share button. Native graphics mode is set
 * so the thumbnail's rendered colour can be read.
 */
package com.calvabex.pager;

import android.view.View;

import com.calvabex.AppRunner;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.Screens;
import com.calvabex.activity.StoryView;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDetailFragmentTest {
	@Test
	public void galleryInAStoryShowsItsFirstPhotoAndOpensItsPhotos() throws Exception {
		StoryView sv = Screens.openStory("Harbour bridge reopens after repairs");
		Screens.turnTo(sv, "Harbour lights in pictures");
		assertEquals("Harbour lights in pictures", Screens.text(sv, R.id.title));
		assertEquals("2", Screens.text(sv, R.id.photoCount));
		assertEquals("Tap to browse the gallery (2)", Screens.text(sv, R.id.moreMediaLabel));
		assertEquals(0x823CAA, Screens.imageColor(sv, R.id.thumb));

		Screens.shown(sv, R.id.thumb).performClick();
		// The PhotoViewer intent is awaited for up to 10000 ms and then launched, so its views can
		// be checked.
		PhotoViewer pv = AppRunner.start(Screens.started(sv, PhotoViewer.class, 10000));
		assertEquals("Harbour lights in pictures", Screens.text(pv, R.id.sectionName));
		assertEquals("The quay at dusk.", Screens.text(pv, R.id.imageDesc));
		assertEquals(View.VISIBLE, pv.findViewById(R.id.share).getVisibility());
	}
}
