package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: hands its intent's action, data and extras (e.g. a tapped notification's)
 * to SkySafariActivity, or in the Pluto edition to PlutoBrowserActivity, then closes.
 */
public class SkySafariLauncher extends Activity
	{
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		Intent intent = new Intent(this, CommonActivity.PLUTO_SAFARI ? PlutoBrowserActivity.class : SkySafariActivity.class);

		intent.setAction(launchIntent.getAction());
		intent.setData(launchIntent.getData());

		if (launchIntent.getExtras() != null)
			intent.putExtras(launchIntent.getExtras());

		// an activity already running gets the intent in onNewIntent instead of a second copy
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
		finish();
		}
	}
