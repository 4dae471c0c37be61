/*
 * Exercises the SkyBox edition's camera screen, its setup pages and its sensor tracking under
 * Robolectric. Before each test the edition flag is set, camera permission is granted and a fake
 * camera "0" with ISO range 100–3200 is registered; after each test the flag and the chart
 * selection are reset. openCamera writes the launch count and advanced-mode preferences, taps the
 * SkyBox button and hands the texture view its surface by hand, then keeps the screen's root view
 * in v for text and click. Private fields of the camera controller, sensor fusion and SkyBox are
 * read or replaced by reflection. point feeds a built rotation matrix to the sensor fusion to
 * drive tracking.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.lang.reflect.Field;

/** The SkyBox edition's camera alignment and tracking. */
@RunWith(RobolectricTestRunner.class)
public class SkyBoxTest extends TestSupport
	{
	/**
	 * Root view of the last camera screen opened; text and click look up ids in it, so they need
	 * openCamera first.
	 */
	private View v;

	@Before
	public void skyBoxEdition()
		{
		CommonActivity.SKY_BOX = true;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		// The range's upper end, 3200, is the ISO the gain slider reaches at full scale.
		shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
		shadowOf((CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
		}

	@After
	public void otherEdition()
		{
		CommonActivity.SKY_BOX = false;
		SkyChart.setSelectedObject(null);
		}

	/**
	 * Returns the Field itself so that callers can set a private field as well as read it.
	 */
	private static Field field(Object owner, String name) throws Exception
		{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
		}

	private static Object get(Object owner, String name) throws Exception
		{
		return field(owner, name).get(owner);
		}


	/**
	 * The field is null while camera permission is missing, as the permission tests check.
	 */
	private static SkyBoxCameraUtility utility(Object owner) throws Exception
		{
		return (SkyBoxCameraUtility)field(owner, "skyBoxCameraUtility").get(owner);
		}

	/** The camera button opens the screen; the system then hands the view its surface. */
	private SkyBoxCameraFragment openCamera(SkySafariActivity activity, int launchCount, boolean advanced)
		{
		// commit writes synchronously, so the screen reads these values when it opens.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("SetupAssistantLaunchCount", launchCount)
			.putBoolean("SkyBoxAdvancedCamera", advanced).commit();
		activity.findViewById(R.id.main_skyBoxBtn).performClick();
		idle();
		SkyBoxCameraFragment frag = SkyBoxCameraFragment.currentInstance;
		v = frag.getView();
		((TextureView)v.findViewById(R.id.skyBoxCamera_textureView)).getSurfaceTextureListener()
			.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
		idle();
		return frag;
		}

	private String text(int id)
		{
		return ((TextView)v.findViewById(id)).getText().toString();
		}

	private void click(int id)
		{
		v.findViewById(id).performClick();
		idle();
		}

	private static String str(int id)
		{
		return RuntimeEnvironment.getApplication().getString(id);
		}

	@Test
	public void setupAssistantStepsThroughItsPagesOrShowsOnlyTheCamera() throws Exception
		{
		SkySafariActivity activity = startApp();
		SkyBoxCameraFragment.setAlwaysShowSetupAssistant(true);
		SkyBoxCameraFragment frag = openCamera(activity, 0, false);
		WebView web = v.findViewById(R.id.skyBoxCamera_webView);
		int[] pages = { R.string.skyBox_setup0, R.string.skyBox_setup1, R.string.skyBox_centerCamera, R.string.skyBox_setup3, R.string.skyBox_setup4, R.string.skyBox_setup5 };
		for (int page = 0; page < pages.length; page++)
			{
			// Page 0 offers Cancel and later pages Back; page 2, the centring step, hides the web
			// view, and the others load Setup<page>.html.
			assertEquals(str(pages[page]), text(R.id.skyBoxCamera_instructionsTextView));
			assertEquals(str(page == 0 ? R.string.generic_app_cancel : R.string.skyBox_back), text(R.id.skyBoxCamera_backButton));
			assertEquals(page == 2 ? View.GONE : View.VISIBLE, web.getVisibility());
			String url = shadowOf(web).getLastLoadedUrl();
			assertTrue(url, page == 2 || url.contains("/Help/EN/Setup" + page + ".html"));
			// The web view's client must answer its own help page request with a response rather
			// than null.
			assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url));
			click(R.id.skyBoxCamera_applyButton);
			}
		// After the sixth page comes alignment, whose apply button reads Done.
		assertEquals(str(R.string.skyBox_alignScope), text(R.id.skyBoxCamera_instructionsTextView));
		assertEquals(str(R.string.generic_app_done), text(R.id.skyBoxCamera_applyButton));
		for (int page = pages.length - 1; page >= 0; page--)
			{
			click(R.id.skyBoxCamera_backButton);
			assertEquals(str(pages[page]), text(R.id.skyBoxCamera_instructionsTextView));
			}
		// Back on the first page closes the screen.
		click(R.id.skyBoxCamera_backButton);
		assertFalse(frag.isAdded());

		SkyBoxCameraFragment.setAlwaysShowSetupAssistant(false);
		// With the assistant not forced, the screen opens straight at the centring step even with
		// launch count 0.
		openCamera(activity, 0, false);
		assertEquals(str(R.string.skyBox_centerCamera), text(R.id.skyBoxCamera_instructionsTextView));
		assertEquals(View.GONE, v.findViewById(R.id.skyBoxCamera_webView).getVisibility());
		click(R.id.skyBoxCamera_applyButton);
		assertEquals(str(R.string.skyBox_alignScope), text(R.id.skyBoxCamera_instructionsTextView));
		click(R.id.skyBoxCamera_backButton);
		assertEquals(str(R.string.skyBox_centerCamera), text(R.id.skyBoxCamera_instructionsTextView));
		assertEquals(str(R.string.generic_app_cancel), text(R.id.skyBoxCamera_backButton));
		}

	@Test
	public void longExposureAndAdvancedSlidersSetTheCamera() throws Exception
		{
		SkySafariActivity activity = startApp();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Without permission the screen opens but has no camera utility until the permission
		// result arrives.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		SkyBoxCameraFragment frag = openCamera(activity, 3, false);
		assertNull(utility(frag));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Sends the grant through the activity's permission callback with the request code the
		// utility uses.
		activity.onRequestPermissionsResult(SkyBoxCameraUtility.PERMISSIONS_REQUEST_CAMERA, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		CameraController camera = utility(frag).getCameraController();
		assertTrue((boolean)get(camera, "cameraOpen"));
		assertFalse((boolean)get(camera, "manualISO"));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.skyBoxCamera_exposureSeekBar).getVisibility());
		// Long exposure is stored in preferences and switches the camera to manual ISO 1600; a
		// second click reverts both.
		click(R.id.skyBoxCamera_longExposureCheckBox);
		assertTrue(prefs.getBoolean("SkyBoxLongExposure", false));
		assertTrue((boolean)get(camera, "manualISO"));
		assertEquals(1600, (int)get(camera, "iso"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.skyBoxCamera_longExposureImageView).getVisibility());
		click(R.id.skyBoxCamera_longExposureCheckBox);
		assertFalse(prefs.getBoolean("SkyBoxLongExposure", true));
		assertFalse((boolean)get(camera, "manualISO"));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.skyBoxCamera_longExposureImageView).getVisibility());
		click(R.id.skyBoxCamera_backButton);

		// Advanced mode hides the long-exposure box and shows sliders; exposure starts at 2000 ms.
		frag = openCamera(activity, 3, true);
		camera = utility(frag).getCameraController();
		assertEquals(View.GONE, v.findViewById(R.id.skyBoxCamera_longExposureCheckBox).getVisibility());
		assertEquals("2000 ms", text(R.id.skyBoxCamera_exposureValueTextView));
		((SeekBar)v.findViewById(R.id.skyBoxCamera_exposureSeekBar)).setProgress(6);
		((SeekBar)v.findViewById(R.id.skyBoxCamera_focusSeekBar)).setProgress(500);
		((SeekBar)v.findViewById(R.id.skyBoxCamera_gainSeekBar)).setProgress(100);
		// Exposure progress 6 gives 4000 ms, stored as 4 s and handed to SkyBox as 4 × 10⁹ ns.
		assertEquals("4000 ms", text(R.id.skyBoxCamera_exposureValueTextView));
		assertEquals(4.0f, prefs.getFloat("SkyBoxCameraExposureSec", 0), 0);
		assertEquals(4000000000L, activity.skyBox.exposureTime);
		// Focus progress 500 shows 0.20 m and sets a focus distance of 5, its reciprocal in
		// diopters (1 / 0.20 m). Gain 100 reaches the sensor's top ISO of 3200.
		assertEquals("0.20 m", text(R.id.skyBoxCamera_focusValueTextView));
		assertEquals(5.0f, (float)get(camera, "focusDistance"), 0);
		assertEquals(3200, prefs.getInt("SkyBoxCameraGainISO", 0));
		assertEquals(3200, (int)get(camera, "iso"));
		// Defaults restore 2000 ms and focus 0 (infinity in diopters) and set ISO 1588.
		click(R.id.skyBoxCamera_defaultsButton);
		assertEquals("2000 ms", text(R.id.skyBoxCamera_exposureValueTextView));
		assertEquals(2.0f, prefs.getFloat("SkyBoxCameraExposureSec", 0), 0);
		assertEquals(0.0f, (float)get(camera, "focusDistance"), 0);
		assertEquals(1588, (int)get(camera, "iso"));
		}

	@Test
	public void withoutCameraPermissionTheAdvancedScreenOpensAndAlignsFromTheCentre() throws Exception
		{
		SkySafariActivity activity = startApp();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		SkyBoxCameraFragment frag = openCamera(activity, 3, true);
		assertNull(utility(frag));
		click(R.id.skyBoxCamera_applyButton);
		// Without a camera, alignment still opens and starts from the centre, (0, 0).
		assertEquals(str(R.string.skyBox_alignScope), text(R.id.skyBoxCamera_instructionsTextView));
		assertEquals("(0, 0)", text(R.id.skyBoxCamera_coordinatesTextView));
		}

	/**
	 * xy holds x, y pairs, one pointer each with ids 0 to n−1; a trailing odd value is ignored.
	 */
	private static void touch(View view, int action, float... xy)
		{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++)
			{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].setAxisValue(MotionEvent.AXIS_X, xy[2 * i]);
			coords[i].setAxisValue(MotionEvent.AXIS_Y, xy[2 * i + 1]);
			}
		// Down time and event time are both 0, with one pointer per pair.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		idle();
		}

	@Test
	public void aligningTheScopeMovesZoomsAndStoresTheOffset() throws Exception
		{
		SkySafariActivity activity = startApp();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SkyBoxCameraFragment frag = openCamera(activity, 3, false);
		// paused and resumed with its surface kept: the camera is set up again, the old one closed
		CameraController before = utility(frag).getCameraController();
		((TextureView)v.findViewById(R.id.skyBoxCamera_textureView)).setSurfaceTexture(new SurfaceTexture(0));
		mainActivity.pause().resume();
		idle();
		// The controller from before the pause is closed and a new one is open.
		assertFalse((boolean)get(before, "cameraOpen"));
		assertTrue((boolean)get(utility(frag).getCameraController(), "cameraOpen"));

		click(R.id.skyBoxCamera_applyButton);
		// Alignment starts at offset (0, −290) in 720×1280 camera units, and the frame's y is that
		// offset scaled to its height.
		assertEquals("(0, -290)", text(R.id.skyBoxCamera_coordinatesTextView));
		View scroll = v.findViewById(R.id.skyBoxCamera_alignmentScrollView);
		View frame = v.findViewById(R.id.skyBoxCamera_cameraFrameLayout);
		float y0 = frame.getY();
		assertEquals(-290f * frame.getHeight() / 1280, y0, 0.01);
		touch(scroll, MotionEvent.ACTION_DOWN, 100, 100);
		touch(scroll, MotionEvent.ACTION_MOVE, 130, 160);
		// A drag of (30, 60) moves the frame by the same pixels; the shown offset scales them
		// back, for example ×2 in x if the frame is 360 wide.
		assertEquals(30f, frame.getX(), 0);
		assertEquals(y0 + 60, frame.getY(), 0);
		float x = 30f * (720f / frame.getWidth()), y = (y0 + 60) * (1280f / frame.getHeight());
		assertEquals(String.format("(%.0f, %.0f)", x, y), text(R.id.skyBoxCamera_coordinatesTextView));
		// Two fingers moving from 200 to 300 apart zoom the frame by 300/200 = 1.5.
		touch(scroll, MotionEvent.ACTION_MOVE, 130, 160, 330, 160);
		touch(scroll, MotionEvent.ACTION_MOVE, 130, 160, 430, 160);
		assertEquals(1.5f, frame.getScaleX(), 0.001);
		touch(scroll, MotionEvent.ACTION_UP, 130, 160);
		// back to centring resets the zoom; the same move then shows the same offset
		click(R.id.skyBoxCamera_backButton);
		click(R.id.skyBoxCamera_applyButton);
		touch(scroll, MotionEvent.ACTION_DOWN, 100, 100);
		touch(scroll, MotionEvent.ACTION_MOVE, 130, 160);
		assertEquals(String.format("(%.0f, %.0f)", x, y), text(R.id.skyBoxCamera_coordinatesTextView));
		touch(scroll, MotionEvent.ACTION_UP, 130, 160);

		// Done stores the offsets truncated to int, raises the launch count from 3 to 4, closes
		// the screen and starts tracking.
		click(R.id.skyBoxCamera_applyButton);
		assertEquals((int)x, prefs.getInt("SkyBoxAlignOffsetX", 0));
		assertEquals((int)y, prefs.getInt("SkyBoxAlignOffsetY", 0));
		assertEquals((int)x, activity.skyBox.xOffset);
		assertEquals((int)y, activity.skyBox.yOffset);
		assertEquals(4, prefs.getInt("SetupAssistantLaunchCount", 0));
		assertFalse(frag.isAdded());
		assertTrue(activity.skyBox.isTrackingActive());
		}

	/** The sensors' matrix (device to north-east-down) with the device's y axis at azimuth az, altitude alt. */
	private static void point(SkySafariActivity activity, double az, double alt) throws Exception
		{
		double ca = Math.cos(alt), sa = Math.sin(alt), cz = Math.cos(az), sz = Math.sin(az);
		// Row-major 3×3. Its y column (ca·cz, ca·sz, −sa) is the north, east and down parts of the
		// direction at az, alt, so a positive altitude points up.
		float[] m = { (float)-sz, (float)(ca * cz), (float)(-sa * cz), (float)cz, (float)(ca * sz), (float)(-sa * sz), 0, (float)-sa, (float)-ca };
		SensorFusion fusion = activity.sensorFusion;
		// Both matrices get the same values so that either source gives the same pointing.
		fusion.gameRotationSensorMatrix = m.clone();
		fusion.smoothedAccMagSensorMatrix = m.clone();
		// Runs the listener as a sensor update would, only while the fusion is running and has
		// one.
		if ((boolean)get(fusion, "running") && fusion.listener != null)
			fusion.listener.run();
		}

	private static void assertColor(float r, float g, float b) throws Exception
		{
		// Reads SkyChart's private static marker colour through stat.
		assertArrayEquals(new float[] { r, g, b }, (float[])stat(SkyChart.class, "telescopeColor", null), 0);
		}

	@Test
	public void trackingFollowsTheSensorsAndColoursTheMarker() throws Exception
		{
		SkySafariActivity activity = startApp();
		// A fixed Julian date makes Vega's altitude and azimuth the same on every run.
		stat(SkyChart.class, "julianDate", 2460600.25);
		SkyObjectID[] found = { new SkyObjectID() };
		assertEquals(1, SkyDatabase.findSkyObjects("Vega", found, 1));
		SkyChart.setSelectedObject(found[0]);
		MutableDouble x = new MutableDouble(), y = new MutableDouble(), z = new MutableDouble();
		MutableDouble ra = new MutableDouble(), dec = new MutableDouble(), r = new MutableDouble(), az = new MutableDouble(), alt = new MutableDouble();
		// Computes Vega's expected azimuth and altitude through the same conversion the chart
		// uses, from system 0 to 2.
		SkyChart.getSelectedObject().getDirection(SkyChart.getSelectedObject().cSkyObjectPtr, x, y, z);
		AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, r);
		SkyChart.convertCoordinates(0, 2, ra.value, dec.value, az, alt);

		// Connecting starts tracking: the camera opens and the screen is kept on.
		activity.connectScope();
		idle();
		SkyBox skyBox = activity.skyBox;
		SkyBoxCameraUtility camera = utility(skyBox);
		TextView status = activity.findViewById(R.id.main_skyBoxStatus);
		assertTrue((boolean)get(camera.getCameraController(), "cameraOpen"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Replaces the preview with a 64×36 frame holding one white pixel at its centre, so the
		// plate solver gets an image.
		field(skyBox, "textureView").set(skyBox, new TextureView(activity)
			{
			public Bitmap getBitmap()	// a preview with one star
				{
				Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
				b.setPixel(32, 18, 0xffffffff);
				return b;
				}
			});
		Field lastSample = field(skyBox, "lastGyroTime");

		// First pointing at Vega: the chart and telescope follow it, the marker is red without
		// crosshairs and the camera is stacking.
		point(activity, az.value, alt.value);
		assertEquals(az.value, SkyChart.getCenterLongitude(), 1e-5);
		assertEquals(alt.value, SkyChart.getCenterLatitude(), 1e-5);
		assertEquals(0, AstroLib.Separation(ra.value, dec.value, Telescope.getTelescopeRA(), Telescope.getTelescopeDec()), 1e-5);
		assertColor(1, 0, 0);
		assertFalse((boolean)stat(Telescope.class, "drawCrosshairs", null));
		assertEquals(SkyBoxCameraUtility.STATUS_STACKING, camera.status);
		// Two seconds on, the astrometry log file has been written.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(new File(activity.getFilesDir(), "SkyBox/" + skyBox.astrometryLogFileName).length() > 0);

		// A second identical pointing turns the marker green with crosshairs and the target
		// marker, and shows the on-target message.
		point(activity, az.value, alt.value);
		assertColor(0, 1, 0);
		assertTrue((boolean)stat(Telescope.class, "drawCrosshairs", null));
		assertTrue((boolean)stat(Telescope.class, "drawTargetMarker", null));
		assertEquals(str(R.string.SkyBoxActivityTelescopeOnTargetMessage), status.getText().toString());

		// With the last gyro sample 100 ms back, a 3° drop aborts the running plate solve; a
		// repeat turns the marker yellow with the position-found message.
		lastSample.set(skyBox, System.currentTimeMillis() - 100);
		point(activity, az.value, alt.value - AstroLib.DEG_TO_RAD(3));
		assertTrue(camera.abortPlateSolve);
		point(activity, az.value, alt.value - AstroLib.DEG_TO_RAD(3));
		assertColor(1, 1, 0);
		assertFalse((boolean)stat(Telescope.class, "drawTargetMarker", null));
		assertEquals(str(R.string.SkyBoxActivityTelescopePositionFoundMessage), status.getText().toString());

		// With the sample time at 0, a 20° drop returns the marker to red without crosshairs, and
		// stacking restarts.
		lastSample.set(skyBox, 0);
		point(activity, az.value, alt.value - AstroLib.DEG_TO_RAD(20));
		assertColor(1, 0, 0);
		assertFalse((boolean)stat(Telescope.class, "drawCrosshairs", null));
		assertEquals(SkyBoxCameraUtility.STATUS_STACKING, camera.status);

		// Stopping tracking releases the camera, clears keep-screen-on and shows ready to observe.
		skyBox.setTrackingActive(false);
		assertNull(camera.getCameraController());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(str(R.string.SkyBoxStatusReadyToObserve), status.getText().toString());
		}
	}
