package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog. With handleBack set, the Back key cancels the dialog (its cancel
 * listener runs) even while the activity ignores Back.
 */
public class SSProgressDialog extends ProgressDialog
	{
	public boolean handleBack;

	public SSProgressDialog(Context context)
		{
		super(context);
		}

	@Override
	public void onBackPressed()
		{
		if (handleBack)
			cancel();
		else
			super.onBackPressed();
		}
	}
