package com.norvelin.skysafari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SCParseUserMgr;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The one helper the tests share: starts the app as the launcher does, opens screens in the main
 * activity's container, runs the main looper, reads what a screen shows, and resets the Parse SDK
 * between tests. Test classes extend it.
 */
public abstract class TestSupport
	{
	/** The main activity's controller, for pausing and resuming it as the system does. */
	public static ActivityController<SkySafariActivity> mainActivity;

	/** Starts the launcher activity and the main activity it hands on to, and lets them settle. */
	public static SkySafariActivity startApp()
		{
		return startApp(new Intent(RuntimeEnvironment.getApplication(), SkySafariLauncher.class));
		}

	public static SkySafariActivity startApp(Intent launchIntent)
		{
		mainActivity = Robolectric.buildActivity(SkySafariActivity.class, launch(launchIntent)).setup();
		SkySafariActivity activity = mainActivity.get();
		idle();
		settleUserData();
		return activity;
		}

	/** Starts the launcher activity; gives the intent it hands on to. */
	public static Intent launch(Intent launchIntent)
		{
		SkySafariLauncher launcher = Robolectric.buildActivity(SkySafariLauncher.class, launchIntent).setup().get();
		return shadowOf(launcher).getNextStartedActivity();
		}

	/** Waits for the start's sign-up and sync of the user's data, as a user would before acting. */
	public static void settleUserData()
		{
		SCParseUser user = SCParseUser.currentUser();
		if (user == null || user.getUserData() == null)
			return;
		waitFor(() -> {
			try
				{
				Field signingUp = SCParseUserMgr.class.getDeclaredField("signingUpUser");
				signingUp.setAccessible(true);
				return signingUp.get(SCParseUserMgr.inst()) == null && !user.getUserData().isLoading();
				}
			catch (ReflectiveOperationException e)
				{
				throw new AssertionError(e);
				}
			}, 60);
		}

	/** Adds a screen to the main activity's container, as the app's buttons do. */
	public static <T extends Fragment> T open(T fragment)
		{
		CommonFragment.addFragment(fragment, R.id.mainContentView);
		idle();
		return fragment;
		}

	/** Runs the main looper until nothing is left to run now (Parse callbacks, posted work). */
	public static void idle()
		{
		for (int i = 0; i < 50; i++)
			{
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(Looper.getMainLooper()).isIdle())
				break;
			}
		}

	/** Runs the main looper until the condition holds, or fails after the given seconds. */
	public static void waitFor(java.util.function.BooleanSupplier condition, int seconds)
		{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
			{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + seconds + " s");
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			}
		}

	/** A static field of a class (engine and stand-in state), set first when a value is given. */
	public static Object stat(Class<?> c, String name, Object value)
		{
		try
			{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			if (value != null)
				f.set(null, value);
			return f.get(null);
			}
		catch (ReflectiveOperationException e)
			{
			throw new AssertionError(e);
			}
		}

	/** Pulls to refresh as the user's swipe does, and waits until the refresh ends. */
	public static void pullToRefresh(SwipeRefreshLayout swipe, int seconds) throws Exception
		{
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener)listener.get(swipe)).onRefresh();
		waitFor(() -> !swipe.isRefreshing(), seconds);
		}

	/** Every visible text under a view, depth first. */
	public static List<String> texts(View root)
		{
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
		}

	private static void collect(View v, List<String> out)
		{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			out.add(((TextView)v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				collect(((ViewGroup)v).getChildAt(i), out);
		}

	/** The texts of the dialog shown last, or an empty list. */
	public static List<String> dialogTexts()
		{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return new ArrayList<>();
		return texts(d.getWindow().getDecorView());
		}

	/** The Parse SDK keeps its set-up in statics: drop it so the next test's start initializes it again. */
	@After
	public void resetParse() throws Exception
		{
		Method initialized = com.parse.Parse.class.getDeclaredMethod("isInitialized");
		initialized.setAccessible(true);
		if (!(Boolean)initialized.invoke(null))
			return;
		// a sign-up, sync or save still running when Parse goes would call into it afterwards
		settleUserData();
		Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
		network.setAccessible(true);
		ThreadPoolExecutor[] pools = { (ThreadPoolExecutor)network.get(null), (ThreadPoolExecutor)bolts.Task.BACKGROUND_EXECUTOR };
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 30000; quiet < 5 && System.currentTimeMillis() < end; )
			{
			idle();
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			for (ThreadPoolExecutor pool : pools)
				busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(20);
			}
		Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		}
	}
