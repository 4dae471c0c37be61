package com.norvelin.skysafari;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

/**
 * Base of the app's activities. Holds the edition flags (exactly one edition is set per build;
 * a run or a test may set another before the activity starts), the activity in front and the
 * app name.
 */
public class CommonActivity extends Activity
	{
	public static boolean SKY_SAFARI_LITE = false;
	public static boolean SKY_SAFARI_PLUS = false;
	public static boolean SKY_SAFARI_PRO = true;
	public static boolean SKY_PORTAL = false;
	public static boolean STAR_SEEK = false;
	public static boolean STELLA_ACCESS = false;
	public static boolean SKY_BOX = false;
	public static boolean PLUTO_SAFARI = false;
	public static boolean FOR_CHROME = false;
	public static boolean STARRY_NIGHT_HS = false;
	public static boolean STARRY_NIGHT_MS = false;
	public static boolean STARRY_NIGHT_COL = false;

	public static Activity currentActivity;
	public static String appName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		currentActivity = this;
		appName = getString(R.string.app_name);
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		currentActivity = this;
		}

	/**
	 * The colour used for selection marks and tinted rows: red in night vision, a plain blue
	 * otherwise.
	 */
	public static int getTintColor()
		{
		if (SkySafariActivity.isNightVision())
			return Color.rgb(255, 0, 0);
		else
			return Color.rgb(51, 153, 255);
		}
	}
