package com.norvelin.skysafari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Issue #7: the settings screens for grids, horizon, locations, observing sites and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.FixedGeocoder.class)
public class SettingsTest extends TestSupport
	{
	private static SkySafariActivity activity;

	private static Fragment top()
		{
		return activity.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	private static Fragment openRow(int row)
		{
		activity.findViewById(R.id.main_settingsBtn).performClick();
		idle();
		return tapRow(R.id.coreSettingsMain_list, row);
		}

	private static View view(int id)
		{
		return top().getView().findViewById(id);
		}

	private static Fragment tapRow(int listId, int row)
		{
		ListView list = (ListView)view(listId);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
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

	private static double[] chartLocation()
		{
		return new double[] { AstroLib.RAD_TO_DEG(SkyChart.getLongitude()), AstroLib.RAD_TO_DEG(SkyChart.getLatitude()),
			SkyChart.getAltitude(), SkyChart.getTimeZone() * 24 };
		}

	private static int[] ids(String prefix, String... names) throws Exception
		{
		int[] out = new int[names.length];
		for (int i = 0; i < names.length; i++)
			out[i] = R.id.class.getField(prefix + names[i]).getInt(null);
		return out;
		}

	private static Object field(Object o, String name) throws Exception
		{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
		}

	private static List<String> screenTexts()
		{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return texts(top().getView());
		}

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
		SkyChart.setDrawGrids(false);
		openRow(3);
		assertFalse(view(R.id.settingsGridsAndReference_withHorizonCoords).isEnabled());
		click(R.id.settingsGridsAndReference_showGrid);
		assertTrue(SkyChart.getDrawGrids());
		click(R.id.settingsGridsAndReference_withEclipticCoords);
		assertTrue(SkyChart.getDrawEclipticGrid() && !SkyChart.getDrawEquatorialGrid());
		int[] boxes = ids("settingsGridsAndReference_show", "CelestialEquator", "GalacticEquator", "EclipticPath", "MeridianLine",
			"CelestialPoles", "GalacticPoles", "EclipticPoles", "ZenithAndNadir");
		boolean[] before = chartLines();
		for (int id : boxes)
			click(id);
		boolean[] after = chartLines();
		for (int i = 0; i < boxes.length; i++)
			assertNotEquals(before[i], after[i]);

		CommonFragment.popFragment();
		assertTrue(screenTexts().contains(activity.getString(R.string.core_settings_gridEcliptic)));
		tapRow(R.id.coreSettingsMain_list, 3);
		assertTrue(checked(R.id.settingsGridsAndReference_withEclipticCoords) && view(R.id.settingsGridsAndReference_withGalacticCoords).isEnabled());
		for (int i = 0; i < boxes.length; i++)
			assertEquals(after[i], checked(boxes[i]));
		}

	private static boolean[] chartLines()
		{
		return new boolean[] { SkyChart.getDrawCelestialEquator(), SkyChart.getDrawGalacticEquator(), SkyChart.getDrawEclipticLine(),
			SkyChart.getDrawMeridianLine(), SkyChart.getDrawCelestialPoles(), SkyChart.getDrawGalacticPoles(),
			SkyChart.getDrawEclipticPoles(), SkyChart.getDrawZenithNadir() };
		}

	@Test
	public void horizonAndSkyStylesAltitudeAndPanoramas() throws Exception
		{
		activity = startApp();
		java.nio.file.Files.write(new File(Utility.panoramasDir(), "Backyard.png").toPath(), new byte[] { 1 });
		SkyChart.setDrawHorizon(true);
		SkyChart.setHorizonTexture("");
		SkyChart.setHorizonAltitude(0);
		SkyChart.setCoordinates(0);
		boolean cardinal = SkyChart.getHorizonCardinalPoints(), daylight = SkyChart.getDrawDaylight(), glow = SkyChart.getHorizonGlow();
		openRow(4);
		int[] styles = ids("settingsHorizonAndSky_as", "TransparentLine", "TranslucentArea", "OpaqueArea", "PanoramicImage");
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
		assertEquals(Arrays.asList("Desert", "Mountains", "Backyard"), texts(panoramas));
		panoramas.getChildAt(1).performClick();
		assertEquals("Mountains.png", SkyChart.getHorizonTexture());
		panoramas.getChildAt(2).performClick();
		assertEquals("${Documents}/Backyard.png", SkyChart.getHorizonTexture());

		click(R.id.settingsHorizonAndSky_horizonAltitude);
		assertEquals(2, SkyChart.getCoordinates());
		((SeekBar)view(R.id.fragLiveAdjust_slider)).setProgress(150);
		click(R.id.fragLiveAdjust_doneBtn);
		assertTrue(screenTexts().contains(String.format(activity.getString(R.string.sethorizon_horizonaltitudeformat), 5.0)));
		assertEquals(0, SkyChart.getCoordinates());

		click(R.id.settingsHorizonAndSky_showHorizonAndSky);
		assertFalse(SkyChart.getDrawHorizon());
		assertFalse(view(R.id.settingsHorizonAndSky_horizonAltitude).isEnabled());
		CommonFragment.popFragment();
		tapRow(R.id.coreSettingsMain_list, 4);
		panoramas = (ViewGroup)view(R.id.settingsHorizonAndSky_panoramaGroup);
		assertTrue(((CompoundButton)panoramas.getChildAt(2)).isChecked() && !((CompoundButton)panoramas.getChildAt(1)).isChecked());
		assertTrue(checked(R.id.settingsHorizonAndSky_asPanoramicImage) && !checked(R.id.settingsHorizonAndSky_showHorizonAndSky));
		}

	private static void search(String text)
		{
		((EditText)view(R.id.locationGroups_searchTF)).setText(text);
		click(R.id.locationGroups_searchBtn);
		}

	@Test
	public void locationGroupsListAndSearch()
		{
		activity = startApp();
		openRow(0);
		assertEquals(Arrays.asList("Observing Sites", "North America", "Europe", "Asia", "Oceania"), rows(R.id.locationGroups_mainList));
		search("Atlantis");
		assertTrue(dialogTexts().contains(activity.getString(R.string.setloc_nolocthatmatchfound)));

		search("tokyo");
		assertTrue(top() instanceof SettingsMainFragment);
		assertEquals("Tokyo", activity.settings.getLocationName());
		assertArrayEquals(new double[] { 139.692, 35.690, 40, 9 }, chartLocation(), 1e-9);
		assertTrue(screenTexts().contains("Tokyo"));

		tapRow(R.id.coreSettingsMain_list, 0);
		search("er");
		assertTrue(screenTexts().contains(activity.getString(R.string.setloc_searchresults)));
		assertEquals(Arrays.asList("Berlin", "Denver", "Perth", "Vancouver"), rows(R.id.locationGroupDetailsList_mainList));
		}

	private static SettingsLocationFragment openSite()
		{
		SettingsLocationFragment siteScreen = new SettingsLocationFragment();
		siteScreen.observingSite = ObservingSite.create();
		siteScreen.observingSite.setName("Here");
		siteScreen.observingSite.setLocation(new ParseGeoPoint(0, 0));
		return open(siteScreen);
		}

	private static List<String> siteFields()
		{
		List<String> out = new java.util.ArrayList<>();
		for (int id : new int[] { R.id.fragLocation_latitudeTF, R.id.fragLocation_longitudeTF, R.id.fragLocation_altitudeTF, R.id.fragLocation_timeZoneTF })
			out.add(((EditText)view(id)).getText().toString());
		return out;
		}

	@Test
	public void aGroupsLocationIsSetOrHandedToTheListener()
		{
		activity = startApp();
		openRow(0);
		tapRow(R.id.locationGroups_mainList, 2);
		assertTrue(screenTexts().contains("Europe"));
		assertEquals(Arrays.asList("Berlin", "Lisbon", "London", "Madrid", "Paris", "Rome"), rows(R.id.locationGroupDetailsList_mainList));
		tapRow(R.id.locationGroupDetailsList_mainList, 3);
		assertTrue(top() instanceof SettingsMainFragment);
		assertEquals("Madrid", activity.settings.getLocationName());
		assertArrayEquals(new double[] { -3.704, 40.417, 667, 1 }, chartLocation(), 1e-9);

		SettingsLocationFragment picker = openSite();
		click(R.id.fragLocation_citiesBtn);
		tapRow(R.id.locationGroups_mainList, 4);
		tapRow(R.id.locationGroupDetailsList_mainList, 2);
		assertSame(picker, top());
		assertEquals(Arrays.asList("-33.869", "151.209", "58", "10"), siteFields());
		assertEquals(10, picker.observingSite.getTimeZone(), 0);
		assertEquals("Madrid", activity.settings.getLocationName());
		}

	@Test
	public void observingSitesAreListedCreatedOpenedAndPicked() throws Exception
		{
		activity = startApp();
		waitFor(() -> UserData.currentUserData().isLoaded() && !UserData.currentUserData().isLoading(), 30);
		openRow(1);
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
		assertTrue(screenTexts().contains(String.format(activity.getString(R.string.setloc_observingSitesTitle), sites.size())));
		int zeta = sites.indexOf("Zeta");
		assertTrue(zeta > sites.indexOf("alpha") && sites.indexOf("alpha") >= 0);

		SwipeRefreshLayout swipe = (SwipeRefreshLayout)view(R.id.swipeRefresh);
		pullToRefresh(swipe, 30);

		tapRow(R.id.locationGroupDetailsList_mainList, zeta);
		assertEquals("Zeta", ((EditText)view(R.id.fragLocation_nameTF)).getText().toString());

		ObservationFragment picker = new ObservationFragment();
		picker.currentObservation = SkyObjectObservation.create();
		open(picker);
		click(R.id.fragObservation_siteBtn);
		tapRow(R.id.locationGroupDetailsList_mainList, zeta);
		assertSame(picker, top());
		assertEquals("Zeta", picker.currentObservation.getObservingSite().getName());
		assertTrue(screenTexts().contains("Zeta"));
		}

	@Implements(Geocoder.class)
	public static class FixedGeocoder
		{
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			{
			Address a = new Address(Locale.US);
			a.setFeatureName("1");
			a.setThoroughfare("Via Roma");
			a.setLocality("Rome");
			a.setAdminArea("Lazio");
			return Arrays.asList(a);
			}
		}

	private static Marker longPress(Fragment mapScreen, double lat, double lon) throws Exception
		{
		View v = activity.getFragmentManager().findFragmentByTag("map").getView();
		float x = (float)((lon + 180) / 360 * v.getWidth()), y = (float)((90 - lat) / 180 * v.getHeight());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		List<?> markers = (List<?>)field(field(mapScreen, "map"), "markers");
		waitFor(() -> "1 Via Roma, Rome, Lazio".equals(((Marker)markers.get(0)).getTitle()), 10);
		assertEquals(1, markers.size());
		return (Marker)markers.get(0);
		}

	@Test
	public void mapLongPressSetsTheLocationOrHandsItOver() throws Exception
		{
		activity = startApp();
		SkyChart.setLocation(AstroLib.DEG_TO_RAD(-74.006), AstroLib.DEG_TO_RAD(40.713), 10);
		activity.settings.setLocationName("Home");
		Fragment map = openRow(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Object googleMap = field(map, "map");
		LatLng centre = (LatLng)field(googleMap, "cameraTarget");
		assertArrayEquals(new double[] { 40.713, -74.006 }, new double[] { centre.latitude, centre.longitude }, 1e-9);
		assertEquals("Home", ((Marker)((List<?>)field(googleMap, "markers")).get(0)).getTitle());

		Marker marker = longPress(map, 41.9, 12.5);
		click(R.id.coreCustomTitle_doneBtn);
		assertEquals("1 Via Roma, Rome, Lazio", activity.settings.getLocationName());
		LatLng p = marker.getPosition();
		assertArrayEquals(new double[] { p.longitude, p.latitude, 21, 1 }, chartLocation(), 1e-9);
		assertEquals("1 Via Roma, Rome, Lazio", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("LocationName", null));

		SettingsLocationFragment picker = openSite();
		click(R.id.fragLocation_mapBtn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		marker = longPress(top(), -33.9, 151.2);
		click(R.id.coreCustomTitle_doneBtn);
		assertSame(picker, top());
		assertEquals(marker.getPosition().longitude, picker.observingSite.getLocation().getLongitude(), 0);
		assertEquals(Arrays.asList("58", "10"), siteFields().subList(2, 4));
		}
	}
