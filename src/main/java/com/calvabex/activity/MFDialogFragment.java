package com.calvabex.activity;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's own dialog fragments.
 */
public class MFDialogFragment extends DialogFragment
{
}
