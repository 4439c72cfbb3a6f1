/*
 * Shows a dialog that asks how to improve the app, with a text field, a send button and a
 * no-thanks button. Send adds build, OS, device, Android ID and serial details to the typed text,
 * hands it to an email app addressed to the feedback address from ConfigPrefs, and then closes the
 * dialog. No-thanks only closes it.
 */
package com.calvabex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class RateFeedback extends MFDialogFragment {
	private final int  ACTION_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
		// setStyle has to run before the dialog is created, which onCreate ensures; the Holo light
		// dialog theme with no title drops the title bar.
		setStyle(STYLE_NO_TITLE, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.rate_feedback, container);
		// A transparent window, so only the layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) view.findViewById(R.id.ratingRequest);
		// The prompt names the app using its appName string resource.
		text.setText("Please let us know how to make " + 
					 MFApp.getMFAppContext().getResources().getString(R.string.appName)
					 + " better for you.");

		Button noThanksButton = (Button) view.findViewById(R.id.rateNoThanks);
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		Button sendButton = (Button) view.findViewById(R.id.rateSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The field is read at send time, so an empty field still sends the technical
				// details on their own.
				EditText text = (EditText) view.findViewById(R.id.ratingFeedback);
				String message = text.getText().toString();

				sendEmail(message);
				dismiss();
			}
		});

		return view;
	}

	private void sendEmail(String message) {
		// Get the feedback email ID from preferences and call the registered
		// feedback App with all necessary data
		String emailId = new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getFeedbackEmailId();
		// Created outside the try so that the ActivityNotFoundException handler can reuse the
		// filled intent in a chooser.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		try {
			String mailBody = message
					+ "\n*-------------------*\n*Technical Details*\nApp build# "
					+ getString(R.string.appVersionString)
					+ "\nOS v " + Build.VERSION.RELEASE + " (" + Build.DISPLAY
					+ ");\nPhone Model " + Build.MANUFACTURER + " ("
					+ Build.MODEL + ")\nAndroid ID: "
					+ Settings.Secure.getString(MFApp.getMFAppContext().getContentResolver(),
							Settings.Secure.ANDROID_ID) + "\nSerial: " + Build.SERIAL
					+ "\n*-------------------*\n\n";

			String[] recipients = new String[] { emailId };
			String subjectSuffix = " Rating Feedback";

			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getPaperName() + subjectSuffix);
			emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
			// The message/rfc822 type limits the matching apps to email clients.
			emailIntent.setType("message/rfc822");
			// If no app handles the send directly, the same intent is offered through a system
			// chooser titled for feedback.
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			// cannot send email for some reason, show chooser
			startActivity(Intent.createChooser(emailIntent, "Submit Ratings Feedback"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
