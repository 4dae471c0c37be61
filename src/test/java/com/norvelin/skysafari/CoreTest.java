package com.norvelin.skysafari;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Issue #2: the start, the settings container and the screen stack. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends TestSupport
	{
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
			assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
			}
		activity.findViewById(R.id.main_rightPopupBtn).performClick();
		idle();
		assertTrue(dialogTexts().size() > 0);
		}

	@Test
	public void fragmentStackAddsPopsAndPopsToNamed()
		{
		SkySafariActivity activity = startApp();
		FragmentManager fm = activity.getFragmentManager();
		open(new SettingsMainFragment());
		open(new SettingsGridsAndRefFragment());
		open(new SettingsHorizonAndSkyFragment());
		assertEquals(3, fm.getBackStackEntryCount());
		assertTrue(top(activity) instanceof SettingsHorizonAndSkyFragment);

		CommonFragment.popFragment();
		assertEquals(2, fm.getBackStackEntryCount());
		assertTrue(top(activity) instanceof SettingsGridsAndRefFragment);

		open(new SettingsHorizonAndSkyFragment());
		CommonFragment.popToFragmentNamed(SettingsMainFragment.class.getName());
		assertEquals(1, fm.getBackStackEntryCount());
		assertTrue(top(activity) instanceof SettingsMainFragment);
		assertFalse(top(activity).isHidden());

		CommonFragment.popToFragmentNamed(null);
		assertEquals(0, fm.getBackStackEntryCount());
		}

	@Test
	public void csettingsWritesAndReadsBackNestedObjects()
		{
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nested.txt");
		long root = CSettings.createCSettings("Root", "top");
		CSettings.addValue(root, "Number", 2.5);
		long child = CSettings.createCSettings("Child", "first");
		CSettings.addValue(child, "Text", "a = {b}\tc");
		long grandChild = CSettings.createCSettings("Leaf", "x");
		CSettings.addValue(grandChild, "Depth", 3);
		CSettings.addObject(child, "Leaf", grandChild);
		CSettings.addObject(root, "Child", child);
		CSettings.addObject(root, "Child", CSettings.createCSettings("Child", "second"));
		CSettings.writeCSettingsToPath(root, file.getPath(), 0);
		CSettings.destroyCSettings(root);

		long read = CSettings.readCSettingsFromPath(file.getPath());
		assertNotEquals(0, read);
		assertEquals(2.5, CSettings.getValue(read, "Number", 0, 0.0), 0);
		assertEquals(2, CSettings.countObjects(read, "Child"));
		long first = CSettings.getObject(read, "Child", 0);
		assertEquals("a = {b}\tc", CSettings.getValue(first, "Text", 0, ""));
		assertEquals(3, CSettings.getValue(CSettings.getObject(first, "Leaf", 0), "Depth", 0, 0.0), 0);
		assertNull(CSettings.getValue(read, "Missing", 0));
		CSettings.destroyCSettings(read);

		assertEquals(0, CSettings.readCSettingsFromPath(new File(file.getParent(), "none.txt").getPath()));
		}
	}
