/*
 * Robolectric tests of the search screen, which is opened from the main search button. Search
 * results and list pages appear in the search screen's inner container, while object info pages
 * appear in the main content view. rows() reads the first text of each row the adapter builds, and
 * tapRow() clicks a row by that text, so the tests work by visible names. The tests cover text
 * search, the built-in object lists, selection history across a restart, the list settings page
 * (sorting, highlighting, making an observing list) and the info page's center button.
 * messierSettings and pressInSettings are package-visible helpers.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.app.Instrumentation;
import android.widget.ListView;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search, the object lists, list settings, object info and the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport
	{
	private static SearchFragment openSearch(SkySafariActivity activity)
		{
		activity.findViewById(R.id.main_searchBtn).performClick();
		idle();
		return (SearchFragment)activity.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	private static Fragment top(SkySafariActivity activity, int container)
		{
		return activity.getFragmentManager().findFragmentById(container);
		}

	private static void find(SearchFragment search, String name)
		{
		search.searchTF.setText(name);
		search.searchBtn.performClick();
		idle();
		}

	private static ListView listOf(Fragment f)
		{
		ListView list = (ListView)f.getView().findViewById(R.id.objectList_mainList);
		// Object list pages use objectList_mainList. When a fragment has none, the search screen's
		// own list is used.
		return list != null ? list : (ListView)f.getView().findViewById(R.id.search_mainList);
		}

	/** The first text of each row, as the list's adapter makes it. */
	private static List<String> rows(Fragment f)
		{
		ListView list = listOf(f);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		return out;
		}

	private static void tapRow(Fragment f, String text)
		{
		int position = rows(f).indexOf(text);
		assertTrue(text, position >= 0);
		ListView list = listOf(f);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		}

	/** Opens a list from the search screen and returns its page. */
	private static Fragment openList(SkySafariActivity activity, SearchFragment search, String title)
		{
		tapRow(search, title);
		// List pages are placed in the inner container, not the main content view.
		return top(activity, R.id.search_mainContentView);
		}

	private static String string(int id)
		{
		return MyApplication.retrieveString(id);
		}

	@Test
	public void searchAlertsOpensObjectInfoOrListsTheResults()
		{
		SkySafariActivity activity = startApp();
		SearchFragment search = openSearch(activity);

		// Empty text and a name with no match each raise an alert instead of showing a page.
		find(search, "");
		assertTrue(dialogTexts().contains(string(R.string.searchfrag_searchenterobjectname)));
		find(search, "Xyzzy");
		assertTrue(dialogTexts().contains(string(R.string.searchfrag_noresultsfound)));

		// A single match goes straight to the info page; the lowercase "mars" still finds Mars. "M
		// 4" matches several objects and gives a result list.
		find(search, "mars");
		Fragment info = top(activity, R.id.mainContentView);
		assertTrue(info instanceof ObjectInfoFragment);
		assertTrue(texts(info.getView()).containsAll(Arrays.asList("Mars", "Planet in Capricornus, mag 1.2")));
		CommonFragment.popFragment();

		find(search, "M 4");
		Fragment results = top(activity, R.id.search_mainContentView);
		assertTrue(results instanceof ObjectListFragment);
		assertEquals(Arrays.asList("M 42 (Orion Nebula)", "M 44 (Beehive Cluster)", "M 45 (Pleiades)"), rows(results));
		}

	@Test
	public void eachListShowsItsCatalogueObjectsAndAnEmptyOneAToast()
		{
		SkySafariActivity activity = startApp();
		SearchFragment search = openSearch(activity);
		String settingsRow = string(R.string.objectlist_listsettings);

		Fragment planets = openList(activity, search, ObjectListMgr.kPlanetList);
		// Every list page starts with the list-settings row, so the objects begin at index 1.
		assertEquals(Arrays.asList(settingsRow, "Sun", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto", "1 Ceres"), rows(planets));
		CommonFragment.popFragment();

		Fragment stars = openList(activity, search, ObjectListMgr.kBrightStarList);
		List<String> starRows = rows(stars);
		// 26 rows means the settings row plus 25 stars. Row 2 is Sirius, whose second text is its
		// description.
		assertEquals(26, starRows.size());
		assertEquals(Arrays.asList("Sun", "Alpha CMa (Sirius)", "Alpha Car (Canopus)"), starRows.subList(1, 4));
		ListView list = listOf(stars);
		assertTrue(texts(list.getAdapter().getView(2, null, list)).contains("Star in Canis Major, mag -1.5"));
		CommonFragment.popFragment();

		Fragment messier = openList(activity, search, ObjectListMgr.kMessierList);
		List<String> messierRows = rows(messier);
		// 17 rows means the settings row plus 16 Messier objects, so M 104 at index 16 is the last
		// one.
		assertEquals(17, messierRows.size());
		assertEquals(Arrays.asList("M 1", "M 8", "M 13"), messierRows.subList(1, 4));
		assertEquals("M 104", messierRows.get(16));
		CommonFragment.popFragment();

		Fragment constellations = openList(activity, search, ObjectListMgr.kConstellationList);
		assertEquals(Arrays.asList(settingsRow, "Cassiopeia", "Orion", "Ursa Major"), rows(constellations));
		CommonFragment.popFragment();

		// An empty list opens no page. The search screen stays on top, the inner container stays
		// empty and a toast is shown.
		tapRow(search, ObjectListMgr.kCometList);
		assertSame(search, top(activity, R.id.mainContentView));
		assertNull(top(activity, R.id.search_mainContentView));
		assertEquals(string(R.string.searchfrag_noobjectstodisplay), ShadowToast.getTextOfLatestToast());
		}

	@Test
	public void historyShowsTheLastSelectedFirstAndSurvivesARestart()
		{
		SkySafariActivity activity = startApp();
		SearchFragment search = openSearch(activity);
		// Vega is picked from a search, M 31 from the Messier list and Mars from a search. The
		// history lists them with the most recent first.
		find(search, "Vega");
		CommonFragment.popFragment();
		tapRow(openList(activity, search, ObjectListMgr.kMessierList), "M 31");
		// Tapping M 31 stacks its info page above the list page, so both are popped back to the
		// search screen.
		CommonFragment.popToFragmentNamed(SearchFragment.class.getName());
		find(search, "Mars");
		CommonFragment.popFragment();
		List<String> expected = Arrays.asList("Mars", "M 31 (Andromeda Galaxy)", "Alpha Lyr (Vega)");
		assertEquals(expected, rows(openList(activity, search, ObjectListMgr.kHistoryList)).subList(0, 3));

		// Pausing the activity saves the history. Sirius is selected after the pause, so the
		// restarted app must not list it.
		new Instrumentation().callActivityOnPause(activity);
		// selected after the save: a restart must not bring it back
		CommonFragment.popFragment();
		find(search, "Sirius");

		SkySafariActivity restarted = startApp();
		search = openSearch(restarted);
		assertEquals(expected, rows(openList(restarted, search, ObjectListMgr.kHistoryList)).subList(0, 3));

		// selecting one again moves it to the front, without a second entry
		CommonFragment.popFragment();
		find(search, "Vega");
		CommonFragment.popFragment();
		// Picking Vega again moves it to the front, and it still appears only once.
		List<String> history = rows(openList(restarted, search, ObjectListMgr.kHistoryList));
		assertEquals(Arrays.asList("Alpha Lyr (Vega)", "Mars", "M 31 (Andromeda Galaxy)"), history.subList(0, 3));
		assertEquals(1, history.stream().filter("Alpha Lyr (Vega)"::equals).count());
		}

	/** Opens the Messier list and its settings page; returns the list page. */
	static Fragment messierSettings(SkySafariActivity activity)
		{
		Fragment messier = openList(activity, openSearch(activity), ObjectListMgr.kMessierList);
		// The settings row at the top of a list opens ListSettingsFragment in the inner container.
		tapRow(messier, string(R.string.objectlist_listsettings));
		assertTrue(top(activity, R.id.search_mainContentView) instanceof ListSettingsFragment);
		return messier;
		}

	static void pressInSettings(SkySafariActivity activity, int id)
		{
		top(activity, R.id.search_mainContentView).getView().findViewById(id).performClick();
		idle();
		}

	@Test
	public void eachSortButtonReordersTheListAndIsKept()
		{
		SkySafariActivity activity = startApp();
		Fragment messier = messierSettings(activity);
		int[] buttons = { R.id.listSettings_visualMagnitudeRB, R.id.listSettings_properNameRB,
						  R.id.listSettings_declinationRB, R.id.listSettings_rightAscensionRB, R.id.listSettings_catalogNumberRB };
		// Each button stores its sort code in the settings and reorders the rows. For example,
		// sorting by visual magnitude puts M 45 first and M 31 second.
		int[] sortTypes = { 4, 1, 7, 6, 2 };
		String[] firsts = { "M 45", "M 31", "M 8", "M 31", "M 1" };
		String[] seconds = { "M 31", "M 44", "M 22", "M 33", "M 8" };
		for (int i = 0; i < buttons.length; i++)
			{
			if (i > 0)
				tapRow(messier, string(R.string.objectlist_listsettings));
			pressInSettings(activity, buttons[i]);
			CommonFragment.popFragment();
			assertSame(messier, top(activity, R.id.search_mainContentView));
			assertEquals(Arrays.asList(firsts[i], seconds[i]), rows(messier).subList(1, 3));
			assertEquals(sortTypes[i], activity.settings.getMessierSort());
			}
		}

	@Test
	public void highlightMakesTheListTheChartsHighlightedObjects()
		{
		SkySafariActivity activity = startApp();
		Fragment messier = messierSettings(activity);
		// Checking the box highlights all 16 Messier objects on the chart, starting with M 1. The
		// settings row's second text then begins with the highlighted label, and unchecking the
		// box clears every highlight.
		pressInSettings(activity, R.id.listSettings_highlightListCB);
		assertEquals(16, SkyChart.getNumHilitedObjects());
		assertEquals("M 1", SkyChart.getHilitedObject(0).name);
		CommonFragment.popFragment();
		ListView list = listOf(messier);
		assertTrue(texts(list.getAdapter().getView(0, null, list)).get(1).startsWith(string(R.string.generic_app_highlighted)));

		tapRow(messier, string(R.string.objectlist_listsettings));
		pressInSettings(activity, R.id.listSettings_highlightListCB);
		assertEquals(0, SkyChart.getNumHilitedObjects());
		}

	@Test
	public void makeObservingListAddsOneWithTheSameObjects()
		{
		SkySafariActivity activity = startApp();
		Fragment list = openList(activity, openSearch(activity), ObjectListMgr.kConstellationList);
		tapRow(list, string(R.string.objectlist_listsettings));
		// User data must finish loading first, so that the count taken as the baseline is
		// accurate.
		waitFor(() -> UserData.currentUserData() != null && !UserData.currentUserData().isLoading(), 30);
		int before = UserData.currentUserData().getObservingLists().size();
		pressInSettings(activity, R.id.listSettings_makeObservingListBtn);
		String done = String.format(string(R.string.import_observinglistimportedsuccessfullyshort), ObjectListMgr.kConstellationList);
		waitFor(() -> dialogTexts().contains(done), 30);

		List<ObservingList> lists = UserData.currentUserData().getObservingLists();
		assertEquals(before + 1, lists.size());
		ObservingList made = null;
		// The new list is found by its title. If several lists share the title, the last one wins.
		for (ObservingList l : lists)
			if (ObjectListMgr.kConstellationList.equals(l.getTitle()))
				made = l;
		List<String> names = new ArrayList<>();
		// Stored objects are HashMaps, turned back into object IDs to compare names in order.
		for (Object skyObject : made.getSkyObjectsList())
			names.add(SkyObjectHashMap.getSkyObjectID((java.util.HashMap)skyObject).name);
		assertEquals(Arrays.asList("Cassiopeia", "Orion", "Ursa Major"), names);
		}


	@Test
	public void centerButtonCentersTheObjectAndReturnsToTheChart()
		{
		// Fixing the chart's Julian date makes Vega's sky position repeatable. The finally block
		// puts NaN back.
		stat(SkyChart.class, "julianDate", 2461000.5);
		try
			{
			SkySafariActivity activity = startApp();
			find(openSearch(activity), "Vega");
			top(activity, R.id.mainContentView).getView().findViewById(R.id.objectInfo_centerBtn).performClick();
			idle();
			// Centering clears the back stack, so the chart is shown again.
			assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
			assertEquals("Alpha Lyr", SkyChart.getSelectedObjectID().name);
			MutableDouble azm = new MutableDouble(), alt = new MutableDouble();
			// The expected centre is computed the same way. Right ascension 18.6156 hours times
			// π/12 gives radians, and 38.784° is converted with DEG_TO_RAD.
			SkyChart.convertCoordinates(0, 2, 18.6156 * Math.PI / 12.0, AstroLib.DEG_TO_RAD(38.784), azm, alt);
			assertEquals(azm.value, SkyChart.getCenterLongitude(), 1e-9);
			assertEquals(alt.value, SkyChart.getCenterLatitude(), 1e-9);
			}
		finally
			{
			stat(SkyChart.class, "julianDate", Double.NaN);
			}
		}
	}
