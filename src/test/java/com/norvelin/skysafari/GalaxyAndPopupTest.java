/*
 * Tests the galaxy view, the right popup, the time label and the check box by drawing views into
 * bitmaps with native graphics and measuring where given colours land. start() fixes SkyChart's
 * date through a private static before the app starts, so the drawing and the label text are the
 * same on every run, and restore resets that date and the chart statics the tests change. Touches
 * are built as MotionEvents with one or two pointers, and each event lets 60 ms of main-looper
 * time pass so that gestures and delayed work advance as on a device.
 */
package com.norvelin.skysafari;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.View;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Galaxy view, right popup, time label, night-vision check box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalaxyAndPopupTest extends TestSupport
	{

	private static SkySafariActivity start()
		{
		// 3 h 25 min 47 s is 12347 s, and 12347 / 86400 ≈ 0.1429 of a day added to 2451545.0; the
		// time-label test expects the label to end in 3:25:47 PM.
		stat(SkyChart.class, "julianDate", 2451545.0 + (3 * 3600 + 25 * 60 + 47) / 86400.0);
		return startApp();
		}

	@After
	public void restore()
		{
		stat(SkyChart.class, "julianDate", Double.NaN);
		// Field angle, flips, selection and the sky-box flag are all changed by the tests below,
		// so they are put back to fixed values.
		SkyChart.setFieldAngle(Math.toRadians(100));
		SkyChart.setHorizontalFlip(false);
		SkyChart.setVerticalFlip(false);
		SkyChart.setSelectedObject(null);
		CommonActivity.SKY_BOX = false;
		}

	private static <T extends View> T find(int id)
		{
		return SkySafariActivity.currentInstance.findViewById(id);
		}

	private static SkyObjectID id(String name)
		{
		SkyObjectID[] found = new SkyObjectID[1];
		// Filters are cleared first so that one left by another test can't hide the object; if
		// nothing is found the slot stays null.
		SkyDatabase.clearAllFilters();
		SkyDatabase.findSkyObjects(name, found, 1);
		return found[0];
		}

	private static Bitmap draw(View v)
		{
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
		}

	/** Centre x, y and count of pixels near the colour. */
	private static float[] spot(Bitmap b, int color)
		{
		// Only the low three bytes of each pixel are compared, each within 19 of the target, and
		// alpha is ignored. For example 0xfffac83a matches 0xffffcc33, with differences 7, 4 and
		// 5. With no match, n is 0 and both means come out NaN.
		float sx = 0, sy = 0, n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				{
				int c = b.getPixel(x, y), far = 0;
				for (int shift = 0; shift < 24; shift += 8)
					far += Math.abs((c >> shift & 255) - (color >> shift & 255)) < 20 ? 0 : 1;
				if (far == 0)
					{ sx += x; sy += y; n++; }
				}
		return new float[] { sx / n, sy / n, n };
		}

	private static void pass(int ms)
		{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		}

	/** A touch with a pointer at each x, y. */
	private static void touch(View v, int action, float... xy)
		{
		// The pointer ID array always holds two IDs, but only the first n are used, because obtain
		// is given n as the pointer count.
		int n = xy.length / 2;
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++)
			{
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			}
		long t = SystemClock.uptimeMillis();
		// The down time equals the event time on every event; after the coordinates the arguments
		// are meta state 0, x and y precision 1, device 0, edge flags 0, the touchscreen source
		// and flags 0.
		v.dispatchTouchEvent(obtain(t, t, action, n, new int[] { 0, 1 }, pc, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		pass(60);
		}

	private static void tap(View v, float x, float y)
		{
		touch(v, ACTION_DOWN, x, y);
		touch(v, ACTION_UP, x, y);
		}

	/** Opens the galaxy view from object info. */
	private static GalaxyView[] galaxyView()
		{
		// Going back to the main screen first means the galaxy screen and its views are built anew
		// on each call, so field widths set earlier don't carry over.
		CommonFragment.popToFragmentNamed(null);
		open(new ObjectInfoFragment());
		find(R.id.objectInfo_galaxyViewBtn).performClick();
		idle();
		// Face-on view first, edge-on view second; the tests index them in that order.
		return new GalaxyView[] { find(R.id.fragGalaxy_faceOnView), find(R.id.fragGalaxy_edgeOnView) };
		}

	@Test
	public void galaxyViewDrawsSunAndObjectsAndTapSelects()
		{
		start();
		SkyChart.setSelectedObject(id("M 22"));
		GalaxyView[] views = galaxyView();
		// More than 10000 pixels of this colour means a large area is drawn in the face-on view
		// before any field change.
		assertTrue(spot(draw(views[0]), 0xffe6e1c8)[2] > 10000);

		// M 22: galactic l 9.89°, b -7.55°, 3200 pc
		double d = 3200 * 3.261564, l = Math.toRadians(9.89), lat = Math.toRadians(-7.55);
		views[0].fieldWidth = views[1].fieldWidth = 60000;
		find(R.id.fragGalaxy_centerSunBtn).performClick();
		for (GalaxyView v : views)
			{
			// Light years per pixel; a 600 px wide view would give 60000 / 600 = 100.
			float ly = 60000f / v.getWidth();
			Bitmap b = draw(v);
			float[] sun = spot(b, 0xffffa500), object = spot(b, 0xffffcc33);
			assertEquals(v.getWidth() / 2f, sun[0], 1.5);
			assertEquals(v.getHeight() / 2f, sun[1], 1.5);
			// Along x the offset is d cos b cos l ≈ 10437 × 0.9913 × 0.9851 ≈ 10193 ly, so about
			// 102 px right of the sun at 100 ly per pixel. In y the face-on view gives −d cos b
			// sin l ≈ −1777 ly (about 18 px up), and the edge-on view −d sin b ≈ +1371 ly (about
			// 14 px down).
			assertEquals(d * Math.cos(lat) * Math.cos(l) / ly, object[0] - sun[0], 1.5);
			assertEquals((v == views[0] ? -Math.cos(lat) * Math.sin(l) : -Math.sin(lat)) * d / ly, object[1] - sun[1], 1.5);
			}

		// Both highlighted objects are drawn, each in its own colour, so M 8 can be found by its
		// colour and tapped.
		SkyChart.setHilitedObjects(new SkyObjectID[] { id("M 22"), id("M 8") }, 2);
		views = galaxyView();
		GalaxyView face = views[0];
		face.fieldWidth = 30000;
		find(R.id.fragGalaxy_centerSunBtn).performClick();
		Bitmap b = draw(face);
		float[] lagoon = spot(b, 0xffbfffbf);
		assertTrue(spot(b, 0xffffcc33)[2] > 10 && lagoon[2] > 10);
		tap(face, lagoon[0], lagoon[1]);
		// Extra time lets tap handling that waits before acting, such as telling a single tap from
		// a double tap, finish before the selection is read.
		pass(400);
		assertTrue(SkyObjectID.skyObjectIDsEqual(id("M 8"), SkyChart.getSelectedObjectID()));

		// the list's first object selected: the centre button puts it in the middle of both views
		SkyChart.setSelectedObject(id("M 22"));
		for (GalaxyView v : views)
			draw(v);
		find(R.id.fragGalaxy_centerObjectBtn).performClick();
		for (GalaxyView v : views)
			{
			float[] cluster = spot(draw(v), 0xffffcc33);
			assertEquals(v.getWidth() / 2f, cluster[0], 1.5);
			assertEquals(v.getHeight() / 2f, cluster[1], 1.5);
			}
		}

	/**
	 * Both views must share the field width and the centre offsets, and the field label must show
	 * the width with grouping separators, as "%,d" formats it.
	 */
	private static void assertBothViews(GalaxyView[] views, float fieldWidth, float dx)
		{
		for (GalaxyView v : views)
			{
			assertEquals(fieldWidth, v.fieldWidth, 1);
			assertEquals(dx, v.galacticCenterOffsetX, 1);
			// The drag moves 10 px down for every 40 px across, so the y offset is a quarter of
			// the x offset.
			assertEquals(dx / 4, v.galacticCenterOffsetY, 1);
			}
		assertEquals(String.format("Field: %,d light years", (int)fieldWidth), ((TextView)find(R.id.fragGalaxy_fieldWidthText)).getText().toString());
		}

	@Test
	public void galaxyViewPansZoomsAndShowsArmsAndSectorsFaceOn()
		{
		start();
		GalaxyView[] views = galaxyView();
		GalaxyView face = views[0];
		// A 40 px drag at the starting 150000 ly field; for a 600 px wide view that is 40 × 250 =
		// 10000 ly.
		float dx = 40 * 150000f / face.getWidth();
		touch(face, ACTION_DOWN, 100, 50);
		touch(face, ACTION_MOVE, 140, 60);
		touch(face, ACTION_UP, 140, 60);
		assertBothViews(views, 150000, dx);

		touch(face, ACTION_DOWN, 60, 50);
		// The two pointers start 200 px apart and move 20 px out each on every step, so they end
		// 360 px apart; spreading them narrows the field and leaves the offset unchanged.
		touch(face, ACTION_POINTER_2_DOWN, 60, 50, 260, 50);
		for (int i = 1; i <= 4; i++)
			touch(face, ACTION_MOVE, 60 - 20 * i, 50, 260 + 20 * i, 50);
		touch(face, ACTION_POINTER_2_UP, -20, 50, 340, 50);
		touch(face, ACTION_UP, -20, 50);
		float pinched = face.fieldWidth;
		assertTrue(pinched < 140000);
		assertBothViews(views, pinched, dx);

		// The half-second pause parts the pinch from the taps; each tap's down and up are 60 ms
		// apart, so the two downs come 120 ms apart and count as a double tap, which shrinks the
		// field to 0.8 times.
		pass(500);
		tap(face, 160, 50);
		tap(face, 160, 50);
		assertBothViews(views, pinched * 0.8f, dx);

		for (int s : new int[] { R.id.fragGalaxy_labelArmsSwitch, R.id.fragGalaxy_showSectorsSwitch })
			{
			// Each switch starts off with no pixels of this colour, adds them only to the face-on
			// view, and is clicked again so that the next switch starts from the same state.
			assertEquals(0, spot(draw(views[0]), 0xffffff00)[2], 0);
			find(s).performClick();
			assertTrue(spot(draw(views[0]), 0xffffff00)[2] > 20);
			assertEquals(0, spot(draw(views[1]), 0xffffff00)[2], 0);
			find(s).performClick();
			}
		}

	@Test
	public void rightPopupZoomsSwitchesRingsAndFlips()
		{
		SkySafariActivity activity = start();
		double[] degrees = { 180, 90, 45, 20, 10, 1.5, 0.5, 0.25 };
		// Three field-of-view indicators of 1.5°, 0.5° and 0.25° are added to the user's data, and
		// the popup's buttons 6 to 8 and its three rings take their sizes from them.
		for (int i = 5; i < 8; i++)
			{
			FOVIndicator ind = new FOVIndicator();
			ind.initialize();
			ind.put("fov", degrees[i]);
			UserData.currentUserData().addObject(ind, null);
			}
		find(R.id.main_rightPopupBtn).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 8; i++)
			{
			// Buttons are looked up by the names rightPopupBtn1 to rightPopupBtn8 through the
			// resources; each press must set the field to the matching entry of degrees.
			d.findViewById(activity.getResources().getIdentifier("rightPopupBtn" + (i + 1), "id", activity.getPackageName())).performClick();
			assertEquals(Math.toRadians(degrees[i]), SkyChart.getFieldAngle(), 1e-6);
			}
		assertEquals("0.50\u00ba", ((TextView)d.findViewById(R.id.rightPopupBtn7)).getText().toString());

		int[] rings = { R.id.rightPopupWideRingBtn, R.id.rightPopupMediumRingBtn, R.id.rightPopupNarrowRingBtn };
		// Clicks alternate between the wide and medium rings: wide turns on ("on--"), medium adds
		// to it ("onon-"), wide turns off ("-on-"), medium turns off ("---").
		String[] steps = { "on--", "onon-", "-on-", "---" };
		for (int i = 0; i < 4; i++)
			{
			d.findViewById(rings[i % 2]).performClick();
			String shown = "";
			for (int r = 0; r < 3; r++)
				{
				shown += ((TextView)d.findViewById(rings[r])).getText();
				// shown ends in "on" exactly when the ring just read is on; that ring's telescope
				// field is then its indicator's size, as the wide ring's 1.5°, and otherwise 0.
				assertEquals(shown.endsWith("on") ? Math.toRadians(degrees[5 + r]) : 0, Telescope.getTelescopeFieldWidth(r), 1e-9);
				}
			assertEquals(steps[i], shown);
			// Drawing the scope while disconnected stays on while any ring is on and goes off once
			// all three are off.
			assertEquals(i < 3, activity.settings.isScopeDrawWhenDisconnected());
			}

		int[] flips = { R.id.rightPopupFlipNoneBtn, R.id.rightPopupFlipHorzBtn, R.id.rightPopupFlipVertBtn, R.id.rightPopupFlipBothBtn };
		// Index bit 0 means a horizontal flip and indexes 2 and 3 a vertical one; the order 1, 2,
		// 3, 0 changes the state on every click and ends unflipped. Only the clicked button stays
		// selected.
		for (int i : new int[] { 1, 2, 3, 0 })
			{
			d.findViewById(flips[i]).performClick();
			assertEquals(i % 2 == 1, SkyChart.getHorizontalFlip());
			assertEquals(i > 1, SkyChart.getVerticalFlip());
			for (int f : flips)
				assertEquals(f == flips[i], d.findViewById(f).isSelected());
			}
		}

	@Test
	public void timeLabelTapSelectsAndUnderlinesAUnit()
		{
		SkySafariActivity activity = start();
		SelectableTimeLabel label = find(R.id.main_timeLabel);
		String text = "Sat Jan 01, 2000 3:25:47 PM";
		assertEquals(text, label.getText().toString());
		String[] words = { "2000", "Jan", "01", "3", "25", "47" };
		float[] middles = new float[6];
		Paint p = label.getPaint();
		for (int u = 0; u < 6; u++)
			middles[u] = p.measureText(text, 0, text.indexOf(words[u])) + p.measureText(words[u]) / 2;
		draw(label);
		// Unit u is the u-th entry of words; tapping 1 to 5 and then 0 makes every tap change the
		// selection.
		for (int u : new int[] { 1, 2, 3, 4, 5, 0 })
			{
			tap(label, middles[u], label.getHeight() / 2f);
			assertEquals(u, activity.timeFlowUnits);
			Bitmap b = draw(label);
			for (int w = 0; w < 6; w++)
				assertEquals(w == u, b.getPixel((int)middles[w], label.getHeight() - 2) == CommonActivity.getTintColor());
			}
		}

	private static float box(SkySafariActivity activity, int color)
		{
		SSCheckBox box = new SSCheckBox(activity);
		// measure(0, 0) passes UNSPECIFIED specs, so the box takes its natural size before it is
		// laid out.
		box.measure(0, 0);
		box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
		// Skips state animations so that the drawn box shows its final state and not a frame of a
		// transition.
		box.jumpDrawablesToCurrentState();
		return spot(draw(box), color)[2];
		}

	@Test
	public void checkBoxTintsItsBoxForNightVisionAndSkyBox()
		{
		SkySafariActivity activity = start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// By default the box shows neither colour; the night-vision preference adds the first, and
		// after the preferences are cleared the sky-box flag adds the second.
		assertEquals(0, box(activity, 0xffaa0000) + box(activity, 0xff3399ff), 0);
		prefs.edit().putBoolean(SkySafariActivity.NIGHT_VISION_KEY, true).commit();
		assertTrue(box(activity, 0xffaa0000) > 20);
		prefs.edit().clear().commit();
		CommonActivity.SKY_BOX = true;
		assertTrue(box(activity, 0xff3399ff) > 20);
		}
	}
