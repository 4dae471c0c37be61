/*
 * Drives the app's settings screens under Robolectric and checks the results. Each test clicks
 * views, taps list rows on whichever fragment is on top of the main content view, and then checks
 * SkyChart's static state, the activity's Settings, and what a screen shows when it is reopened.
 * Every test first stores startApp's result in the shared static activity, which all the helpers
 * read, so a helper may only run after that assignment. The helpers idle the main looper after
 * each click so that fragment transactions finish before the next lookup. A Geocoder shadow
 * answers map long presses with one fixed address, and a latch can hold it back so that a test can
 * leave the map before the address arrives.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseGeoPoint;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The settings screens for grids, horizon, locations, observing sites and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.FixedGeocoder.class)
public class SettingsTest extends TestSupport
	{
	/**
	 * Reassigned at the start of every test; all the static helpers below reach the screens
	 * through it.
	 */
	private static SkySafariActivity activity;

	/**
	 * Each navigation replaces the fragment in this container, so every view lookup follows the
	 * screen pushed last.
	 */
	private static Fragment top()
		{
		return activity.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	/**
	 * Opens settings from the main screen's button and taps a row of the core list; the tests use
	 * row 0 for Location, 1 for observing sites, 3 for grids and 4 for horizon and sky.
	 */
	private static Fragment openRow(int row)
		{
		activity.findViewById(R.id.main_settingsBtn).performClick();
		idle();
		return tapRow(R.id.coreSettingsMain_list, row);
		}

	/**
	 * Searches only the top fragment's view, so an id on a screen further back in the stack is not
	 * found here.
	 */
	private static View view(int id)
		{
		return top().getView().findViewById(id);
		}

	private static Fragment tapRow(int listId, int row)
		{
		ListView list = (ListView)view(listId);
		// The row view is built fresh by the adapter rather than taken from the list's children,
		// so the row does not need to be laid out or scrolled into view; the row index is passed
		// as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Idling lets any pushed screen become the top fragment before it is returned.
		idle();
		return top();
		}

	private static void click(int id)
		{
		view(id).performClick();
		idle();
		}

	private static boolean checked(int id)
		{
		return ((CompoundButton)view(id)).isChecked();
		}

	/**
	 * Converts the chart's radians to degrees and its time zone from days to hours. The order is
	 * longitude, latitude, altitude, hours, so Tokyo's 0.375-day zone reads as 9.
	 */
	private static double[] chartLocation()
		{
		return new double[] { AstroLib.RAD_TO_DEG(SkyChart.getLongitude()), AstroLib.RAD_TO_DEG(SkyChart.getLatitude()),
			SkyChart.getAltitude(), SkyChart.getTimeZone() * 24 };
		}

	/**
	 * Resolves R.id constants by reflection from prefix plus name, so a misspelt name throws
	 * NoSuchFieldException and fails the test. For example, "settingsGridsAndReference_show" +
	 * "CelestialEquator" names the celestial equator checkbox.
	 */
	private static int[] ids(String prefix, String... names) throws Exception
		{
		int[] out = new int[names.length];
		for (int i = 0; i < names.length; i++)
			out[i] = R.id.class.getField(prefix + names[i]).getInt(null);
		return out;
		}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses, so the field
	 * must be declared there.
	 */
	private static Object field(Object o, String name) throws Exception
		{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
		}

	private static List<String> screenTexts()
		{
		// Moves the main looper's clock on by 100 ms so that delayed posts have run before the
		// texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return texts(top().getView());
		}

	/**
	 * Builds every adapter row rather than only the visible ones and keeps each row's first text,
	 * so a row with no text would throw.
	 */
	private static List<String> rows(int listId)
		{
		ListView list = (ListView)view(listId);
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		return out;
		}

	@Test
	public void gridsAndReferenceSetTheChartAndShowItWhenReopened() throws Exception
		{
		activity = startApp();
		// Grids start off so that the first click on the show-grid box is known to turn them on.
		SkyChart.setDrawGrids(false);
		openRow(3);
		assertFalse(view(R.id.settingsGridsAndReference_withHorizonCoords).isEnabled());
		click(R.id.settingsGridsAndReference_showGrid);
		assertTrue(SkyChart.getDrawGrids());
		click(R.id.settingsGridsAndReference_withEclipticCoords);
		assertTrue(SkyChart.getDrawEclipticGrid() && !SkyChart.getDrawEquatorialGrid());
		// Same eight lines in the same order as chartLines, so the index i pairs a checkbox with
		// the chart flag it toggles.
		int[] boxes = ids("settingsGridsAndReference_show", "CelestialEquator", "GalacticEquator", "EclipticPath", "MeridianLine",
			"CelestialPoles", "GalacticPoles", "EclipticPoles", "ZenithAndNadir");
		boolean[] before = chartLines();
		for (int id : boxes)
			click(id);
		boolean[] after = chartLines();
		// Each click must flip its own line, whatever state the chart started in.
		for (int i = 0; i < boxes.length; i++)
			assertNotEquals(before[i], after[i]);

		CommonFragment.popFragment();
		// Back on the main settings list, the grids row summary names the chosen ecliptic
		// reference.
		assertTrue(screenTexts().contains(activity.getString(R.string.core_settings_gridEcliptic)));
		tapRow(R.id.coreSettingsMain_list, 3);
		// Reopening the screen rebuilds its controls from the chart, so the ecliptic choice and
		// every line's state must come back.
		assertTrue(checked(R.id.settingsGridsAndReference_withEclipticCoords) && view(R.id.settingsGridsAndReference_withGalacticCoords).isEnabled());
		for (int i = 0; i < boxes.length; i++)
			assertEquals(after[i], checked(boxes[i]));
		}

	/**
	 * Order must match the boxes array in the grids test.
	 */
	private static boolean[] chartLines()
		{
		return new boolean[] { SkyChart.getDrawCelestialEquator(), SkyChart.getDrawGalacticEquator(), SkyChart.getDrawEclipticLine(),
			SkyChart.getDrawMeridianLine(), SkyChart.getDrawCelestialPoles(), SkyChart.getDrawGalacticPoles(),
			SkyChart.getDrawEclipticPoles(), SkyChart.getDrawZenithNadir() };
		}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void horizonAndSkyStylesAltitudeAndPanoramas() throws Exception
		{
		activity = startApp();
		// Puts a PNG named Backyard, a text file and a .skydat file in the panoramas folder. Only
		// the PNG is expected in the list, so the other two check that other files are left out.
		java.nio.file.Files.copy(new File("src/main/obb/SkyImages/Horizons/Desert.png").toPath(), new File(Utility.panoramasDir(), "Backyard.png").toPath());
		java.nio.file.Files.write(new File(Utility.panoramasDir(), "notes.txt").toPath(), "Seeing 3/5".getBytes());
		java.nio.file.Files.write(new File(Utility.panoramasDir(), "PGC.skydat").toPath(), new byte[1024]);
		SkyChart.setDrawHorizon(true);
		// Resets the texture, altitude and coordinate mode so that the checks below start from a
		// known state.
		SkyChart.setHorizonTexture("");
		SkyChart.setHorizonAltitude(0);
		SkyChart.setCoordinates(0);
		boolean cardinal = SkyChart.getHorizonCardinalPoints(), daylight = SkyChart.getDrawDaylight(), glow = SkyChart.getHorizonGlow();
		openRow(4);
		int[] styles = ids("settingsHorizonAndSky_as", "TransparentLine", "TranslucentArea", "OpaqueArea", "PanoramicImage");
		// The four style buttons in order set horizon styles 1 to 4.
		for (int i = 0; i < 4; i++)
			{
			click(styles[i]);
			assertEquals(i + 1, SkyChart.getHorizonStyle());
			}
		click(R.id.settingsHorizonAndSky_showCardinalPoints);
		click(R.id.settingsHorizonAndSky_showDaylight);
		click(R.id.settingsHorizonAndSky_showHorizonGlow);
		assertTrue(cardinal != SkyChart.getHorizonCardinalPoints() && daylight != SkyChart.getDrawDaylight() && glow != SkyChart.getHorizonGlow());

		ViewGroup panoramas = (ViewGroup)view(R.id.settingsHorizonAndSky_panoramaGroup);
		// Built-in panoramas come first and the user's file follows, shown by name without its
		// extension.
		assertEquals(Arrays.asList("Desert", "Mountains", "Backyard"), texts(panoramas));
		// A pause and resume must not add the panoramas a second time, so there are still 3.
		mainActivity.pause().resume();
		assertEquals(3, panoramas.getChildCount());
		panoramas.getChildAt(1).performClick();
		// A built-in texture is stored by its file name and a user file under the ${Documents}/
		// prefix.
		assertEquals("Mountains.png", SkyChart.getHorizonTexture());
		panoramas.getChildAt(2).performClick();
		assertEquals("${Documents}/Backyard.png", SkyChart.getHorizonTexture());

		// While the altitude is being adjusted live, the chart is in coordinate mode 2; Done
		// returns it to 0.
		click(R.id.settingsHorizonAndSky_horizonAltitude);
		assertEquals(2, SkyChart.getCoordinates());
		((SeekBar)view(R.id.fragLiveAdjust_slider)).setProgress(150);
		click(R.id.fragLiveAdjust_doneBtn);
		// Slider progress 150 is expected to read as 5.0 in the altitude row's format.
		assertTrue(screenTexts().contains(String.format(activity.getString(R.string.sethorizon_horizonaltitudeformat), 5.0)));
		assertEquals(0, SkyChart.getCoordinates());

		click(R.id.settingsHorizonAndSky_showHorizonAndSky);
		assertFalse(SkyChart.getDrawHorizon());
		// With the horizon off, its altitude row is disabled.
		assertFalse(view(R.id.settingsHorizonAndSky_horizonAltitude).isEnabled());
		CommonFragment.popFragment();
		tapRow(R.id.coreSettingsMain_list, 4);
		panoramas = (ViewGroup)view(R.id.settingsHorizonAndSky_panoramaGroup);
		// On reopening, the user's panorama (the third child) is the checked one and the built-in
		// one is not.
		assertTrue(((CompoundButton)panoramas.getChildAt(2)).isChecked() && !((CompoundButton)panoramas.getChildAt(1)).isChecked());
		assertTrue(checked(R.id.settingsHorizonAndSky_asPanoramicImage) && !checked(R.id.settingsHorizonAndSky_showHorizonAndSky));
		}

	private static void search(String text)
		{
		((EditText)view(R.id.locationGroups_searchTF)).setText(text);
		click(R.id.locationGroups_searchBtn);
		}

	/** Settings → Location (the chart's location) → Cities. */
	private static void openCities()
		{
		openRow(0);
		click(R.id.fragLocation_citiesBtn);
		}

	@Test
	public void locationGroupsListAndSearch()
		{
		activity = startApp();
		openCities();
		assertEquals(Arrays.asList("Observing Sites", "North America", "Europe", "Asia", "Oceania"), rows(R.id.locationGroups_mainList));
		search("Atlantis");
		// No match shows a dialog rather than a list.
		assertTrue(dialogTexts().contains(activity.getString(R.string.setloc_nolocthatmatchfound)));

		// A single match, found here despite the lower case, skips the list, opens the Location
		// screen and moves the chart there.
		search("tokyo");
		assertTrue(top() instanceof SettingsLocationFragment);
		assertEquals("Tokyo", activity.settings.getLocationName());
		assertArrayEquals(new double[] { 139.692, 35.690, 40, 9 }, chartLocation(), 1e-9);
		assertEquals("Tokyo", ((EditText)view(R.id.fragLocation_nameTF)).getText().toString());

		click(R.id.fragLocation_citiesBtn);
		// "er" matches several cities inside their names, so a results list appears, alphabetical
		// in this data.
		search("er");
		assertTrue(screenTexts().contains(activity.getString(R.string.setloc_searchresults)));
		assertEquals(Arrays.asList("Berlin", "Denver", "Perth", "Vancouver"), rows(R.id.locationGroupDetailsList_mainList));

		// an edition without the observing sites group lists the other groups alone
		CommonActivity.SKY_SAFARI_LITE = true;
		// The edition flag is static, so the finally block restores it and other tests do not see
		// this edition.
		try
			{
			// Popping back rebuilds the groups list under the changed flag, without the observing
			// sites row.
			CommonFragment.popFragment();
			assertEquals(Arrays.asList("North America", "Europe", "Asia", "Oceania"), rows(R.id.locationGroups_mainList));
			}
		finally
			{
			CommonActivity.SKY_SAFARI_LITE = false;
			}
		}

	@Test
	public void locationListSortAndFlipsChosenOnTheScreensComeBackAtTheNextStart() throws Exception
		{
		activity = startApp();
		openCities();
		// Europe's fifth row (Paris) becomes the chart's location; the Messier sort and both flips
		// are set next.
		tapRow(R.id.locationGroups_mainList, 2);
		tapRow(R.id.locationGroupDetailsList_mainList, 4);
		CommonFragment.popToFragmentNamed(null);
		SearchTest.messierSettings(activity);
		SearchTest.pressInSettings(activity, R.id.listSettings_declinationRB);
		CommonFragment.popFragment();
		activity.findViewById(R.id.main_rightPopupBtn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightPopupFlipBothBtn).performClick();
		Instrumentation instrumentation = new Instrumentation();
		// This pause, and the one after the file is viewed, come before the values are read back,
		// so viewing the file must not replace the stored Paris location.
		instrumentation.callActivityOnPause(activity);
		File skyset = new File(activity.getCacheDir(), "apollo.skyset");
		// A minimal skyset with only a name and coordinates, opened in view-settings mode.
		java.nio.file.Files.write(skyset.toPath(), "LocationName = Apollo 15 launch site\nLongitude = -80.6042\nLatitude = 28.6083\n".getBytes());
		instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(skyset)).putExtra(SkySafariActivity.VIEW_SETTINGS_MODE_KEY, true));
		// Viewing moves the chart to the file's location at once.
		assertArrayEquals(new double[] { -80.6042, 28.6083 }, Arrays.copyOf(chartLocation(), 2), 1e-9);
		instrumentation.callActivityOnResume(activity);
		instrumentation.callActivityOnPause(activity);

		// Clears the chart so that the values checked next can only come from what the new
		// Settings reads back.
		SkyChart.setLocation(0, 0, 0);
		SkyChart.setHorizontalFlip(false);
		SkyChart.setVerticalFlip(false);
		Settings next = new Settings(activity);
		assertEquals("Paris", next.getLocationName());
		assertArrayEquals(new double[] { 2.352, 48.857, 35, 1 }, chartLocation(), 1e-9);
		// 7 is the sort stored when the declination button was pressed.
		assertEquals(7, next.getMessierSort());
		assertTrue(SkyChart.getHorizontalFlip() && SkyChart.getVerticalFlip());
		// SkyChart's flips are static and would carry into later tests.
		SkyChart.setVerticalFlip(false);
		SkyChart.setHorizontalFlip(false);
		}

	/**
	 * Pushes a Location screen that edits a new site named Here at 0, 0; later checks show that
	 * such a screen fills in the site instead of moving the chart.
	 */
	private static SettingsLocationFragment openSite()
		{
		SettingsLocationFragment siteScreen = new SettingsLocationFragment();
		siteScreen.observingSite = ObservingSite.create();
		siteScreen.observingSite.setName("Here");
		siteScreen.observingSite.setLocation(new ParseGeoPoint(0, 0));
		return open(siteScreen);
		}

	/**
	 * Order is name, latitude, longitude, altitude, time zone; latitude comes before longitude
	 * here, unlike chartLocation.
	 */
	private static List<String> locationFields()
		{
		List<String> out = new java.util.ArrayList<>();
		for (int id : new int[] { R.id.fragLocation_nameTF, R.id.fragLocation_latitudeTF, R.id.fragLocation_longitudeTF, R.id.fragLocation_altitudeTF, R.id.fragLocation_timeZoneTF })
			out.add(((EditText)view(id)).getText().toString());
		return out;
		}

	/**
	 * Drops the name, leaving latitude, longitude, altitude and time zone.
	 */
	private static List<String> siteFields()
		{
		return locationFields().subList(1, 5);
		}

	@Test
	public void aGroupsLocationIsSetOrHandedToTheListener()
		{
		activity = startApp();
		openCities();
		tapRow(R.id.locationGroups_mainList, 2);
		assertTrue(screenTexts().contains("Europe"));
		assertEquals(Arrays.asList("Berlin", "Lisbon", "London", "Madrid", "Paris", "Rome"), rows(R.id.locationGroupDetailsList_mainList));
		tapRow(R.id.locationGroupDetailsList_mainList, 4);
		assertTrue(top() instanceof SettingsLocationFragment);
		// Choosing a city fills the fields and moves the chart at once.
		assertEquals(Arrays.asList("Paris", "48.857", "2.352", "35", "1"), locationFields());
		assertArrayEquals(new double[] { 2.352, 48.857, 35, 1 }, chartLocation(), 1e-9);

		// an edit on the Location screen becomes the chart's location when it is left
		((EditText)view(R.id.fragLocation_altitudeTF)).setText("40");
		// Done on the Location screen applies the edited altitude 40 to the chart.
		click(R.id.coreCustomTitle_doneBtn);
		assertEquals(40, SkyChart.getAltitude(), 0);
		assertTrue(screenTexts().contains("Paris"));

		SettingsLocationFragment picker = openSite();
		click(R.id.fragLocation_citiesBtn);
		// Oceania's third city is chosen while a site screen is open.
		tapRow(R.id.locationGroups_mainList, 4);
		tapRow(R.id.locationGroupDetailsList_mainList, 2);
		// The picked city goes back to the site screen, which stays on top, not to a new Location
		// screen.
		assertSame(picker, top());
		assertEquals(Arrays.asList("-33.869", "151.209", "58", "10"), siteFields());
		assertEquals(10, picker.observingSite.getTimeZone(), 0);
		// The chart's own location is still Paris.
		assertEquals("Paris", activity.settings.getLocationName());
		}

	@Test
	public void observingSitesAreListedCreatedOpenedAndPicked() throws Exception
		{
		activity = startApp();
		// Sites can only be created once the user data has loaded and is not loading.
		waitFor(() -> UserData.currentUserData().isLoaded() && !UserData.currentUserData().isLoading(), 30);
		openRow(1);
		// "alpha" is expected before "Zeta", so the listing ignores case. A plain ordinal sort
		// would put 'Z' (90) before 'a' (97).
		for (String name : new String[] { "Zeta", "alpha" })
			{
			click(R.id.locationGroupDetailsList_createNewBtn);
			waitFor(() -> top() instanceof SettingsLocationFragment, 30);
			EditText nameTF = (EditText)view(R.id.fragLocation_nameTF);
			assertEquals(activity.getString(R.string.setloc_untitledSite), nameTF.getText().toString());
			nameTF.setText(name);
			click(R.id.coreCustomTitle_doneBtn);
			}
		List<String> sites = rows(R.id.locationGroupDetailsList_mainList);
		// The title shows the number of sites.
		assertTrue(screenTexts().contains(String.format(activity.getString(R.string.setloc_observingSitesTitle), sites.size())));
		int zeta = sites.indexOf("Zeta");
		assertTrue(zeta > sites.indexOf("alpha") && sites.indexOf("alpha") >= 0);

		SwipeRefreshLayout swipe = (SwipeRefreshLayout)view(R.id.swipeRefresh);
		// The index found for Zeta is reused after the refresh, so the refresh must keep the same
		// order.
		pullToRefresh(swipe, 30);

		tapRow(R.id.locationGroupDetailsList_mainList, zeta);
		assertEquals("Zeta", ((EditText)view(R.id.fragLocation_nameTF)).getText().toString());

		// An observation screen opens the sites list as a picker; tapping a site returns to it
		// with the site set.
		ObservationFragment picker = new ObservationFragment();
		picker.currentObservation = SkyObjectObservation.create();
		open(picker);
		click(R.id.fragObservation_siteBtn);
		tapRow(R.id.locationGroupDetailsList_mainList, zeta);
		assertSame(picker, top());
		assertEquals("Zeta", picker.currentObservation.getObservingSite().getName());
		assertTrue(screenTexts().contains("Zeta"));

		openCities();
		// Group 0 lists the same sites, and picking one here makes it the chart's location.
		tapRow(R.id.locationGroups_mainList, 0);
		tapRow(R.id.locationGroupDetailsList_mainList, zeta);
		assertTrue(top() instanceof SettingsLocationFragment);
		assertEquals("Zeta", locationFields().get(0));
		assertEquals("Zeta", activity.settings.getLocationName());
		}

	/**
	 * Robolectric shadow for Geocoder.getFromLocation: it ignores the coordinates and returns one
	 * Rome address.
	 */
	@Implements(Geocoder.class)
	public static class FixedGeocoder
		{
		/** When set, a lookup waits for it, so the map can be left before the address comes. */
		static java.util.concurrent.CountDownLatch hold;
		/**
		 * Thread that ran the last lookup, kept so the test can wait for it and join it.
		 */
		static Thread lookup;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException
			{
			// Recorded before the wait so the test can see that the lookup has started while it is
			// held.
			lookup = Thread.currentThread();
			if (hold != null)
				hold.await();
			Address a = new Address(Locale.US);
			a.setFeatureName("1");
			a.setThoroughfare("Via Roma");
			a.setLocality("Rome");
			a.setAdminArea("Lazio");
			return Arrays.asList(a);
			}
		}

	/**
	 * Maps a point to the map view as if the whole world spans it. For example, latitude 41.9 and
	 * longitude 12.5 give x = 192.5/360 ≈ 0.535 of the width and y = 48.1/180 ≈ 0.267 of the
	 * height.
	 */
	private static void press(double lat, double lon)
		{
		View v = activity.getFragmentManager().findFragmentByTag("map").getView();
		float x = (float)((lon + 180) / 360 * v.getWidth()), y = (float)((90 - lat) / 180 * v.getHeight());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second between down and up makes this a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		}

	private static Marker longPress(Fragment mapScreen, double lat, double lon) throws Exception
		{
		press(lat, lon);
		// The map's private markers list, read by reflection through the fragment's private map
		// field.
		List<?> markers = (List<?>)field(field(mapScreen, "map"), "markers");
		// The title arrives from the geocoder off the main thread, so it is polled for; it joins
		// number, street, city and region.
		waitFor(() -> "1 Via Roma, Rome, Lazio".equals(((Marker)markers.get(0)).getTitle()), 10);
		// A long press replaces the marker that was there rather than adding one.
		assertEquals(1, markers.size());
		return (Marker)markers.get(0);
		}

	@Test
	public void mapLongPressSetsTheLocationOrHandsItOver() throws Exception
		{
		activity = startApp();
		SkyChart.setLocation(AstroLib.DEG_TO_RAD(-74.006), AstroLib.DEG_TO_RAD(40.713), 10);
		activity.settings.setLocationName("Home");
		openRow(0);
		click(R.id.fragLocation_mapBtn);
		Fragment map = top();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Object googleMap = field(map, "map");
		LatLng centre = (LatLng)field(googleMap, "cameraTarget");
		// The camera opens centred on the chart's current location, latitude first.
		assertArrayEquals(new double[] { 40.713, -74.006 }, new double[] { centre.latitude, centre.longitude }, 1e-9);
		assertEquals("Home", ((Marker)((List<?>)field(googleMap, "markers")).get(0)).getTitle());

		Marker marker = longPress(map, 41.9, 12.5);
		click(R.id.coreCustomTitle_doneBtn);
		assertEquals("1 Via Roma, Rome, Lazio", activity.settings.getLocationName());
		assertEquals("1 Via Roma, Rome, Lazio", locationFields().get(0));
		LatLng p = marker.getPosition();
		// The chart takes the marker's exact position, with altitude 21 and time zone 1.
		assertArrayEquals(new double[] { p.longitude, p.latitude, 21, 1 }, chartLocation(), 1e-9);
		// The name is also written to the default shared preferences.
		assertEquals("1 Via Roma, Rome, Lazio", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("LocationName", null));

		SettingsLocationFragment picker = openSite();
		click(R.id.fragLocation_mapBtn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		marker = longPress(top(), -33.9, 151.2);
		click(R.id.coreCustomTitle_doneBtn);
		assertSame(picker, top());
		assertEquals(marker.getPosition().longitude, picker.observingSite.getLocation().getLongitude(), 0);
		// Picking on a site's map fills the site with altitude 58 and time zone 10.
		assertEquals(Arrays.asList("58", "10"), siteFields().subList(2, 4));

		// the map is left before the address lookup answers
		click(R.id.fragLocation_mapBtn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<Throwable> crashes = new java.util.ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from any thread, such as the lookup's; the old handler is
		// restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Blocks the lookup until after Done has closed the map.
		FixedGeocoder.hold = new java.util.concurrent.CountDownLatch(1);
		FixedGeocoder.lookup = null;
		try
			{
			press(-33.9, 151.2);
			click(R.id.coreCustomTitle_doneBtn);
			// Waits for the lookup to start, releases it and joins it within 10 seconds so that
			// any crash after the map is gone is collected.
			waitFor(() -> FixedGeocoder.lookup != null, 10);
			FixedGeocoder.hold.countDown();
			FixedGeocoder.lookup.join(10000);
			}
		finally
			{
			Thread.setDefaultUncaughtExceptionHandler(handler);
			FixedGeocoder.hold = null;
			}
		assertEquals(List.of(), crashes);
		}
	}
