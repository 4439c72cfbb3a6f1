/*
 * Exercises the iSay form on a Robolectric section front. openISay picks the form from the
 * settings menu list, set fills its fields, and tap answers the latest alert dialog and drains the
 * main looper. The single test checks several things in turn: the empty-comments toast, a photo
 * attached through an activity result, and the mail intent's recipient, body and stream. It also
 * checks that EmptyGallery's cursor is closed when the picked item has no row, and that the
 * contact fields come back when the form is reopened. Later steps reuse the same form, so the
 * order of steps matters.
 */
package com.calvabex.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler.NewsSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ISayTest {
	/**
	 * Clicks every row whose NewsSection label is "iSay"; there is no break, so a duplicate label
	 * would be clicked again. The cast assumes every item in the list is a NewsSection.
	 */
	private static ISay openISay(SectionFront front) {
		ListView sections = SettingsPage.getInstance().getView().findViewById(android.R.id.list);
		for (int i = 0; i < sections.getCount(); i++) {
			if ("iSay".equals(((NewsSection) sections.getItemAtPosition(i)).mLabel)) {
				sections.performItemClick(null, i, i);
			}
		}
		// Runs work posted by the click before the fragment is looked up by ISay.TAG.
		shadowOf(Looper.getMainLooper()).idle();
		return (ISay) front.getSupportFragmentManager().findFragmentByTag(ISay.TAG);
	}

	private static void set(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/**
	 * Takes a DialogInterface.BUTTON_* constant and presses that button on the most recently shown
	 * alert dialog. It then idles the looper so that whatever the press posts, such as starting an
	 * activity, has run before the test looks for it.
	 */
	private static void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A gallery app's provider with no rows. */
	public static class EmptyGallery extends ContentProvider {
		/**
		 * Static, so it keeps the last cursor handed out by any instance, and the test can check
		 * afterwards that the code under test closed it.
		 */
		static Cursor given;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns a cursor with the asked columns but no rows, so any move to a first row
			// fails.
			return given = new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void iSaySendsCommentsAndPhotoByMailAndKeepsContact() throws Exception {
		SectionFront front = SettingsFragmentTest.openMenu();
		View form = openISay(front).getView();
		set(form, R.id.name, "Ann Lee");
		set(form, R.id.phone, "555-0100");
		set(form, R.id.email, "ann@example.org");
		// Name, phone and email are filled but comments are empty, so the send is refused with a
		// toast before any dialog or intent appears.
		form.findViewById(R.id.send).performClick();
		assertEquals("Please enter comments", ShadowToast.getTextOfLatestToast());

		set(form, R.id.comments, "The river path is flooded.");
		form.findViewById(R.id.btn).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		Uri photo = Uri.fromFile(new File(front.getFilesDir(), "flood.jpg"));
		// Result code -1 is Activity.RESULT_OK; the intent carries the file Uri as the picked
		// photo.
		shadowOf(front).receiveResult(shadowOf(front).getNextStartedActivity(), -1, new Intent().setData(photo));
		// Once a photo is attached, btn is hidden as INVISIBLE, so it still takes its layout
		// space.
		assertEquals(View.INVISIBLE, form.findViewById(R.id.btn).getVisibility());
		form.findViewById(R.id.send).performClick();
		// Sending now shows a confirming dialog; its positive answer starts the mail intent that
		// is checked next.
		tap(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(front).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("isay@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The four lines must appear in this order, joined by \n; contains allows other text
		// before and after them.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Sender Name: Ann Lee\nEmail Id: ann@example.org\nPhone#: 555-0100\nComments: The river path is flooded."));
		assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// A gallery that has nothing for the picked item: its cursor is closed all the same.
		Robolectric.setupContentProvider(EmptyGallery.class, "gallery.test");
		form.findViewById(R.id.photo).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		// This content Uri is served by EmptyGallery, whose query yields no rows; the only check
		// is that the cursor got closed.
		shadowOf(front).receiveResult(shadowOf(front).getNextStartedActivity(), -1, new Intent().setData(Uri.parse("content://gallery.test/images/7")));
		assertTrue(EmptyGallery.given.isClosed());

		form.findViewById(R.id.back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh view is built on reopening; its name and email are refilled from what was
		// entered before, while the phone is not checked.
		View next = openISay(front).getView();
		assertEquals("Ann Lee", ((EditText) next.findViewById(R.id.name)).getText().toString());
		assertEquals("ann@example.org", ((EditText) next.findViewById(R.id.email)).getText().toString());
	}
}
