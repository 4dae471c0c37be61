package com.norvelin.skysafari;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application: keeps the app context for string look-ups from code that has no context, and
 * the activity in front, which hosts the fragment stack of CommonFragment.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks
	{
	private static Context appContext;
	private static Activity frontActivity;

	@Override
	public void onCreate()
		{
		super.onCreate();

		appContext = getApplicationContext();
		registerActivityLifecycleCallbacks(this);
		}

	public static Context getAppContext()
		{
		return appContext;
		}

	public static String retrieveString(int resId)
		{
		return appContext.getString(resId);
		}

	/**
	 * The activity most recently created or resumed that is not yet destroyed.
	 */
	static Activity getFrontActivity()
		{
		return frontActivity;
		}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		frontActivity = activity;
		}

	public void onActivityStarted(Activity activity)
		{
		}

	public void onActivityResumed(Activity activity)
		{
		frontActivity = activity;
		}

	public void onActivityPaused(Activity activity)
		{
		}

	public void onActivityStopped(Activity activity)
		{
		}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

	public void onActivityDestroyed(Activity activity)
		{
		if (frontActivity == activity)
			frontActivity = null;
		}
	}
