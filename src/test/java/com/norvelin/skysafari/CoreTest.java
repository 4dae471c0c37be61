/*
 * Starts the app and checks the main screen's views, then opens the search, observe and settings
 * screens with their buttons, and finally checks that the right popup opens a dialog.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and its screens. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends TestSupport
	{
	/**
	 * The fragment now in the main content area, which is the screen a button opened.
	 */
	private static Fragment top(SkySafariActivity activity)
		{
		return activity.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	@Test
	public void startShowsTheMainScreenAndEachButtonOpensItsScreen()
		{
		SkySafariActivity activity = startApp();
		assertSame(activity, SkySafariActivity.currentInstance);
		assertNotNull(activity.chartView);
		assertNotNull(activity.findViewById(R.id.main_timeLabel));
		assertNotNull(activity.findViewById(R.id.mainContentView));

		int[] buttons = { R.id.main_searchBtn, R.id.main_observeBtn, R.id.main_settingsBtn };
		Class<?>[] screens = { SearchFragment.class, ObservingListsFragment.class, SettingsMainFragment.class };
		for (int i = 0; i < buttons.length; i++)
			{
			activity.findViewById(buttons[i]).performClick();
			idle();
			assertEquals(screens[i], top(activity).getClass());
			// The count stays at 1 on each pass, so a button pressed while another screen is open
			// does not stack a second entry on the back stack.
			assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
			}
		activity.findViewById(R.id.main_rightPopupBtn).performClick();
		idle();
		assertTrue(dialogTexts().size() > 0);
		}
	}
