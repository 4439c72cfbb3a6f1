/*
 * Shows a feedback form as a dialog fragment: the user enters name, phone, email and comments, may
 * pick a photo or video, and sends it all through an email intent. setupUI fills the fields from
 * stored user preferences and wires the buttons. Picking media runs through getMediaChoice;
 * onActivityResult then turns the picked item into a file path and shows a thumbnail. Sending runs
 * validateUpload, which saves the contact fields and calls sendEmail, which shows a disclaimer
 * before launching the mail app. The picked path (mstrSelectedImagePath) and the media kind
 * (miMediaChoice) carry state between these steps, and an OK result for SEND_EMAIL closes the
 * dialog.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Implements View.OnClickListener only for the back button; every other button gets its own
 * anonymous listener in setupUI.
 */
public class ISay extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ISAY_DIALOG_FRAGMENT";

    /**
     * Set in onCreateView and read by every helper that looks up a widget, so those helpers must
     * not run before the view is inflated.
     */
    private View mParentView = null;
    /**
     * SELECT_MEDIA and SEND_EMAIL are the request codes passed to startActivityForResult and
     * matched in onActivityResult, so they must stay distinct.
     */
    private final int SELECT_MEDIA = 1;
    private final int SEND_EMAIL = 2;
    private String iSayTitle;
    /**
     * Stays null until a pick resolves to a path; sendEmail attaches a file only when this is
     * non-null.
     */
    private String mstrSelectedImagePath = null;

    private final int MEDIA_CHOICE_PHOTO = 1;
    private final int MEDIA_CHOICE_VIDEO = 2;
    /**
     * Records which button of the choice dialog was pressed, so onActivityResult can build an
     * image or a video thumbnail; it starts as photo.
     */
    private int miMediaChoice = MEDIA_CHOICE_PHOTO;

    @Override
	@Nullable
    public
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the dialog fragment attaches the view itself;
        // setupUI must follow because it reads mParentView.
        mParentView = inflater.inflate(R.layout.i_say, container, false);
        setupUI();
        return mParentView;
    }

    private void setupUI() {
        // On phones setPageSize makes the dialog fill the screen, so an opaque white background
        // replaces the transparent window from onCreateDialog.
        if (MFApp.isPhone()) {
            mParentView.setBackgroundColor(Color.WHITE);
        }

        Button btnBack = (Button) mParentView.findViewById(R.id.back);
        btnBack.setOnClickListener(this);
        UIUtils.setAppColor(btnBack);

        ConfigPrefs.AppPrefs cpa = new ConfigPrefs.AppPrefs(getActivity());
        // Kept in a field because sendEmail also puts this title into the email subject.
        iSayTitle = cpa.getIsayTitle();
        TextView title = (TextView) mParentView.findViewById(android.R.id.title);
        title.setText(iSayTitle);

        // Autofill name, phone and email id
        ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(getActivity());

        EditText txtName = (EditText) mParentView.findViewById(R.id.name);
        UIUtils.setEditTextClearButtonListener(txtName);
        String strName = cp.getUserName();
        // A stored value fills the field only when present; a null preference leaves the layout's
        // own text.
        if (strName != null) {
            txtName.setText(strName);
        }

        EditText txtPhone = (EditText) mParentView.findViewById(R.id.phone);
        UIUtils.setEditTextClearButtonListener(txtPhone);
        String strPhone = cp.getUserPhone();
        if (strPhone != null) {
            txtPhone.setText(strPhone);
        }

        EditText txtEmail = (EditText) mParentView.findViewById(R.id.email);
        UIUtils.setEditTextClearButtonListener(txtEmail);
        String strEmail = cp.getUserEmail();
        if (strEmail != null) {
            txtEmail.setText(strEmail);
        }

        // The thumbnail button and the media button open the same choice dialog, so tapping the
        // thumbnail replaces the picked item.
        ImageButton ib = (ImageButton) mParentView.findViewById(R.id.photo);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ISay.this.getMediaChoice();
            }
        });

        Button btnMedia = (Button) mParentView.findViewById(R.id.btn);
        btnMedia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				ISay.this.getMediaChoice();
            }
        });

        // Send only validates here; validateUpload decides whether sendEmail runs.
        Button btnSend = (Button) mParentView.findViewById(R.id.send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ISay.this.validateUpload();
            }
        });
        UIUtils.setAppColor(btnSend);
    }

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title feature must be requested before any content is set on the window;
		// onCreateDialog runs before the fragment's view is attached, so this order holds.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// request a window without the title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

    @Override
    public void onResume() {
        // The size is applied on every resume and configuration change because the layout is set
        // on the dialog's window, which exists only after onCreateDialog.
        setPageSize();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setPageSize();
        super.onConfigurationChanged(newConfig);
    }

    private void setPageSize() {
        // Phones keep MATCH_PARENT in both directions; other devices get the fixed dialogWidth and
        // dialogHeight dimensions.
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;

        if (!MFApp.isPhone()) {
            width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }
        getDialog().getWindow().setLayout(width, height);
    }

	public void getMediaChoice()
	{
		// Both choices launch the same pick intent inside a chooser under SELECT_MEDIA; they
		// differ only in the MIME type and the choice they record.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		dialogBuilder.setMessage("You want to add Photo Or Video?").setCancelable(true).setPositiveButton("Photo", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				miMediaChoice = MEDIA_CHOICE_PHOTO;

				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "Select Media"), SELECT_MEDIA);
			}
		}).setNegativeButton("Video", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				miMediaChoice = MEDIA_CHOICE_VIDEO;

				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				startActivityForResult(Intent.createChooser(intent, "Select Media"), SELECT_MEDIA);
			}
		});
		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

	/**
	 * One-button informational alert; onActivityResult uses it when a video thumbnail cannot be
	 * built.
	 */
	public void messageBox(String strMsgText)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		dialogBuilder.setMessage(strMsgText).setPositiveButton("Continue", null);

		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

	/**
	 * Finds the media store image row whose DATA column equals path, takes its _ID and requests
	 * the micro thumbnail for it. Returns null when the cursor is null or has no matching row, and
	 * closes the cursor in both branches.
	 */
	public Bitmap getThumbnail(String path) throws Exception
	{
		Bitmap bitmap = null;
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																				new String[]{MediaStore.Images.ImageColumns._ID},
																				MediaStore.Images.Media.DATA + " = ?",
																				new String[]{path},
																				null);
		if (cursor != null && cursor.moveToFirst())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			// Closed before the thumbnail call because only the id is needed from it.
			cursor.close();
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,
															   null);
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		return bitmap;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK pick is processed, an OK send closes the dialog, and any other result that is not
        // a cancel shows a toast through the host activity, which must be an MFFragmentActivity
        // for the cast to succeed.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_MEDIA) {
                try {
                    Uri selectedImageUri = data.getData();
                    // A file-scheme result already carries the path; any other result is resolved
                    // by querying its DATA column in getMediaPath.
                    if (data.getScheme() != null && data.getScheme().equals("file")) {
                        mstrSelectedImagePath = selectedImageUri.getPath();
                    } else {
                        mstrSelectedImagePath = getMediaPath(selectedImageUri);
                    }

                    // Only a resolved path swaps the media button for the thumbnail button; when
                    // it is null the form is left as it was and nothing will be attached.
                    if (mstrSelectedImagePath != null) {
                        View view = mParentView.findViewById(R.id.btn);
                        view.setVisibility(View.INVISIBLE);
                        ImageButton b = (ImageButton) mParentView.findViewById(R.id.photo);
                        b.setVisibility(View.VISIBLE);

                        // Photos get their thumbnail from getThumbnail; videos use
                        // setVideoThumbnail, and when it reports false a message explains that the
                        // video is still attached, because the path is already stored.
                        if (miMediaChoice == MEDIA_CHOICE_PHOTO) {
                            Bitmap bitmap = getThumbnail(mstrSelectedImagePath);
                            if (bitmap != null) {
                                b.setImageBitmap(bitmap);
                            }
                        } else if (miMediaChoice == MEDIA_CHOICE_VIDEO) {
                            // Use reflection for getting video thumbnail
                            if (!setVideoThumbnail(selectedImageUri)) {
                                messageBox("Thumbnail for selected video cannot be shown in your version of Android OS. " +
                                        "Still your selected video will be attached and sent to " + getString(R.string.appName));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures while building a thumbnail are only printed, so
                    // mstrSelectedImagePath may already hold the new path.
                    e.printStackTrace();
                }
            } else if (requestCode == SEND_EMAIL) {
                dismiss();
            }
        } else if (requestCode == SEND_EMAIL && resultCode != Activity.RESULT_CANCELED) {
            ((MFFragmentActivity) getActivity()).showToast("Error sending email! Please try again...!!");
        } else if (requestCode == SELECT_MEDIA && resultCode != Activity.RESULT_CANCELED) {
            ((MFFragmentActivity) getActivity()).showToast("Error selecting photo/video! Please try again...!!");
        }
    }

    /**
     * Finds MediaStore.Video.Thumbnails, its MICRO_KIND field and getThumbnail(ContentResolver,
     * long, int, Options) by reflection. Returns false when the class, field or method lookup
     * throws, and true once the method is found, even if the later query or invoke fails or yields
     * no bitmap.
     */
    public boolean setVideoThumbnail(Uri selectedImageUri) {
        boolean bThumbAvailable = false;
        try {
            Class<?> thumbnails = Class.forName("android.provider.MediaStore$Video$Thumbnails");
            Field microKind = thumbnails.getField("MICRO_KIND");
            int kind = (Integer) microKind.get(null);
            try {
                Method getThumbnail = thumbnails.getMethod("getThumbnail", new Class[]
                        {ContentResolver.class, long.class, int.class, BitmapFactory.Options.class});

                // Set as soon as the method exists, so the caller's message appears only when the
                // lookup fails.
                bThumbAvailable = true;
                ImageButton btn = (ImageButton) mParentView.findViewById(R.id.photo);
                ContentResolver cr = getActivity().getContentResolver();
                // Row id read from the picked uri; getImageOrigId returns -1 when its query fails.
                int origImageId = getImageOrigId(selectedImageUri);

                // The target argument is ignored for a static method, and the boxed int id is
                // widened to the declared long by reflection.
                Bitmap bm = (Bitmap) getThumbnail.invoke(thumbnails, cr, origImageId, kind, null);
                if (bm != null) {
                    btn.setImageBitmap(bm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bThumbAvailable;
    }

    /**
     * Queries the uri for its DATA column and reads the first row; any exception, including a
     * missing row, is printed and leaves path null. The finally block closes the cursor on every
     * path.
     */
    public String getMediaPath(Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }

    /**
     * Reads column 0 (the _ID projection) of the first row; returns -1 when the query or read
     * throws, and the cursor is always closed in finally.
     */
    public int getImageOrigId(Uri uri) {
        int imageId = -1;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media._ID};
            cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            imageId = cursor.getInt(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return imageId;
    }

	/**
	 * Shows a disclaimer naming the configured paper; only "I Agree" builds and starts the email
	 * intent, while Cancel closes the alert and leaves the form open.
	 */
	public void sendEmail(final String strMsgText)
	{
		final String paperName =  new ConfigPrefs.AppPrefs(getActivity()).getPaperName();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		dialogBuilder.setMessage("By uploading photos or videos, you certify that you have all rights to them " +
										"and grant the " + paperName + " permission to use them in any form.")
						.setCancelable(true)
						.setTitle("Disclaimer:")
						.setPositiveButton("I Agree", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setData(Uri.parse("mailto:editor@newsdesk.example"));
								String iSayEmailId = new ConfigPrefs.AppPrefs(getActivity()).getIsayEmailId();
								String[] recipients;
								// A non-empty configured address becomes the sole recipient;
								// otherwise the fixed default address is used.
								if (iSayEmailId != null && iSayEmailId.length() > 0)
									recipients = new String[] {iSayEmailId};
								else
									recipients = new String[] {"editor@newsdesk.example"};
								try {
									emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
									// For example, a paper name of "Daily" and a title of "Your
									// Say" give the subject "Daily (Your Say)".
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, paperName + " (" + iSayTitle + ")");
									emailIntent.putExtra(Intent.EXTRA_TEXT, strMsgText);
									if (mstrSelectedImagePath != null) {
										// The picked file goes in as a file uri attachment only
										// when a pick resolved to a path.
										emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mstrSelectedImagePath)));
									}
									// setType clears the data set earlier, so the intent is
									// resolved by this MIME type alone.
									emailIntent.setType("message/rfc822");
									startActivityForResult(emailIntent, SEND_EMAIL);
								} catch (ActivityNotFoundException e) {
									// When no activity handles the intent directly, it is retried
									// through a chooser, still under SEND_EMAIL so the result
									// comes back to onActivityResult.
									startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), SEND_EMAIL);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

    /**
     * Saves the trimmed name, phone and email to user preferences before checking anything, so
     * they persist even when validation fails. Only the comments are required: when they are empty
     * the field gets focus, a toast is shown and false is returned; otherwise sendEmail runs and
     * true is returned.
     */
    public boolean validateUpload() {
        boolean valid = true;

        EditText txtName = (EditText) mParentView.findViewById(R.id.name);
        String strName = txtName.getText().toString().trim();
        ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(getActivity());
        cp.setUserName(strName);

        EditText txtPhone = (EditText) mParentView.findViewById(R.id.phone);
        String strPhone = txtPhone.getText().toString().trim();
        cp.setUserPhone(strPhone);

        EditText txtEmail = (EditText) mParentView.findViewById(R.id.email);
        String strEmail = txtEmail.getText().toString().trim();
        cp.setUserEmail(strEmail);

        EditText txtComments = (EditText) mParentView.findViewById(R.id.comments);
        String strComments = txtComments.getText().toString().trim();
        if (strComments.length() == 0) {
            txtComments.requestFocus();
            valid = false;
            ((MFFragmentActivity) getActivity()).showToast("Please enter comments");
        } else {
            // For example, name "Sam", an empty email, phone "555" and comments "Hi" give "Sender
            // Name: Sam\nEmail Id: \nPhone#: 555\nComments: Hi".
            String strMsgText = "Sender Name: " + strName + "\nEmail Id: " + strEmail + "\nPhone#: " + strPhone;
            strMsgText = strMsgText + "\nComments: " + strComments;

            sendEmail(strMsgText);
        }

        return valid;
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, so any other id is ignored.
        if (view.getId() == R.id.back) {
            dismiss();
        }
    }
}
