/*
 * Robolectric tests for the Pluto edition. Each test resolves the launcher's intent, checks that
 * it names PlutoBrowserActivity, then builds and sets up that activity and asserts on its web
 * view, buttons, dialogs, toasts and started intents through shadows. Before each test the edition
 * flag is set, and every media source the host creates is counted. After each test the ambient
 * sound, the chart selection, the field angle and the flag are put back. Work that finishes later,
 * such as downloads and the announcement check, is polled with waitFor.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The Pluto edition's web app browser, started by the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PlutoTest extends TestSupport
	{
	/**
	 * Link URLs in the tests are made by appending relative paths such as "files/pluto.jpg" to
	 * this value, and loaded URLs are compared against it.
	 */
	private static final String HOME = System.getProperty("pluto.app.url");
	/**
	 * Static because the media info provider lambda increments it. It is reset before each test,
	 * and the click-sound test compares differences rather than absolute values.
	 */
	private static int mediaCreated;
	/**
	 * JUnit makes a new instance for each test, so these fields capture the chart state before the
	 * test runs. restore() writes them back, because the skyset test changes both.
	 */
	private SkyObjectID selected = SkyChart.getSelectedObjectID();
	private double field = SkyChart.getFieldAngle();

	/** The host decodes no media: every source plays as a ten-minute sound. */
	@Before
	public void plutoEdition()
		{
		CommonActivity.PLUTO_SAFARI = true;
		mediaCreated = 0;
		// MediaInfo takes a duration in milliseconds and a preparation delay: 600000 ms is ten
		// minutes, and a delay of 0 lets each player prepare at once. Every call counts one
		// created media source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { mediaCreated++; return new ShadowMediaPlayer.MediaInfo(600000, 0); });
		}

	@After
	public void restore()
		{
		AmbientSoundMgr.playAmbientSound(RuntimeEnvironment.getApplication(), "");
		SkyChart.setSelectedObject(selected);
		SkyChart.setFieldAngle(field);
		// The flag is cleared last, after the sound and chart state that the browser affected are
		// reset.
		CommonActivity.PLUTO_SAFARI = false;
		}

	/**
	 * setup() runs create, start and resume. The idle() call after it runs the main-looper tasks
	 * those steps posted, so the first page load and the dialog checks have happened by the time
	 * the controller is returned.
	 */
	private static ActivityController<PlutoBrowserActivity> browser()
		{
		Intent next = launch(new Intent(RuntimeEnvironment.getApplication(), SkySafariLauncher.class));
		// The launcher only hands over to the browser when the Pluto flag is set, which
		// plutoEdition() has already done.
		assertEquals(PlutoBrowserActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<PlutoBrowserActivity> controller = Robolectric.buildActivity(PlutoBrowserActivity.class, next).setup();
		idle();
		return controller;
		}

	private static MediaPlayer ambient() throws Exception
		{
		// Reads the private static player by reflection, so f.get takes a null receiver.
		Field f = AmbientSoundMgr.class.getDeclaredField("ambientSoundPlayer");
		f.setAccessible(true);
		return (MediaPlayer)f.get(null);
		}

	private static int picture(PlutoBrowserActivity a)
		{
		// Compound drawables come in the order left, top, right, bottom, so index 1 is the picture
		// above the button's text.
		Drawable top = a.toggleSoundBtn.getCompoundDrawables()[1];
		// Returns the drawable resource the picture was made from, so tests can compare it with
		// R.drawable ids.
		return shadowOf(top).getCreatedFromResId();
		}

	@Test
	public void openingLoadsHomeAndChecksAnnouncementAndWithoutNetworkResumeAlerts()
		{
		PlutoBrowserActivity a = browser().get();
		assertEquals(HOME, shadowOf(a.webView).getLastLoadedUrl());
		waitFor(() -> dialogTexts().contains("Pluto Explorer update"), 10);
		// The announcement dialog's texts are read in order, and the fourth one is the button
		// label.
		assertEquals("View", dialogTexts().get(3));

		ConnectivityManager cm = (ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next browser loads nothing and shows only the no-connection
		// alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		PlutoBrowserActivity offline = browser().get();
		assertNull(shadowOf(offline.webView).getLastLoadedUrl());
		assertEquals(List.of("Pluto Safari", a.getString(R.string.generic_app_nointernetconnectiondetected), "OK"), dialogTexts());
		}

	@Test
	public void fiveTapsOnHiddenButtonSwitchToDevAndFiveMoreBack()
		{
		PlutoBrowserActivity a = browser().get();
		// Four taps leave the app page and its alpha unchanged. The fifth tap switches to the dev
		// URL with full opacity, and five more taps switch back.
		for (int i = 0; i < 4; i++)
			a.toggleDevBtn.performClick();
		assertEquals(HOME, shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(PlutoBrowserActivity.APP_ALPHA, a.toggleDevBtn.getAlpha(), 0);
		a.toggleDevBtn.performClick();
		assertEquals(System.getProperty("pluto.dev.url"), shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(1f, a.toggleDevBtn.getAlpha(), 0);
		for (int i = 0; i < 5; i++)
			a.toggleDevBtn.performClick();
		assertEquals(HOME, shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(PlutoBrowserActivity.APP_ALPHA, a.toggleDevBtn.getAlpha(), 0);
		}

	@Test
	public void soundButtonTogglesAmbientSoundAndItsPictureAndIsKept() throws Exception
		{
		ActivityController<PlutoBrowserActivity> first = browser();
		MediaPlayer p = ambient();
		// Opening the browser starts the ambient sound, looping.
		assertTrue(p.isPlaying());
		assertTrue(p.isLooping());
		assertEquals(R.drawable.pluto_sound_on, picture(first.get()));
		first.get().toggleSoundBtn.performClick();
		assertFalse(p.isPlaying());
		assertEquals(R.drawable.pluto_sound_muted, picture(first.get()));
		// The first browser is destroyed while muted. The next browser must keep the mute: no
		// ambient sound and the muted picture. A tap restarts playback.
		first.pause().stop().destroy();

		PlutoBrowserActivity next = browser().get();
		assertFalse(AmbientSoundMgr.hasAmbientSound());
		assertEquals(R.drawable.pluto_sound_muted, picture(next));
		next.toggleSoundBtn.performClick();
		assertTrue(ambient().isPlaying());
		assertEquals(R.drawable.pluto_sound_on, picture(next));
		}

	@Test
	public void skysetLinkDownloadsAndOpensMainActivityInViewSettingsMode()
		{
		PlutoBrowserActivity a = browser().get();
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		// A .skyset link is always handled by the client (returns true). When the download fails,
		// a toast is shown and no activity starts.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, HOME + "files/missing.skyset"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);
		assertEquals(a.getString(R.string.generic_app_unabletodownloadfile), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).peekNextStartedActivity());

		// A downloaded file is saved in the cache directory and opened in SkySafariActivity with
		// ACTION_VIEW and the view-settings extra.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, HOME + "files/pluto.skyset"));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SkySafariActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getBooleanExtra(SkySafariActivity.VIEW_SETTINGS_MODE_KEY, false));
		assertEquals(new File(a.getCacheDir(), "pluto.skyset").getPath(), intent.getData().getPath());

		// Setting up the main activity with that intent applies the file: Pluto is selected and
		// the field angle becomes 20 degrees in radians.
		Robolectric.buildActivity(SkySafariActivity.class, intent).setup();
		assertEquals("Pluto", SkyChart.getSelectedObjectID().name);
		assertEquals(Math.toRadians(20), SkyChart.getFieldAngle(), 1e-9);
		}

	@Test
	public void linksOpenImageOrVideoOrLoadInPlaceAndClickSoundPlaysOncePerSecond()
		{
		PlutoBrowserActivity a = browser().get();
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		// An image link opens the image fragment in the main content view. Its drawable arrives
		// later, so the test waits for it.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, HOME + "files/pluto.jpg"));
		Fragment shown = a.getFragmentManager().findFragmentById(R.id.mainContentView);
		ImageView image = (ImageView)shown.getView().findViewById(R.id.fragImageView_imageView);
		waitFor(() -> image.getDrawable() != null, 10);

		// The video check ignores letter case, so both .mp4 and .MOV start VideoViewActivity with
		// the full URL, and playback is started.
		for (String video : new String[] { "files/flyby.mp4", "files/Flyby.MOV" })
			{
			assertTrue(client.shouldOverrideUrlLoading(a.webView, HOME + video));
			Intent intent = shadowOf(a).getNextStartedActivity();
			VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
			assertEquals(HOME + video, shadowOf(player.videoView).getVideoURIString());
			assertEquals(ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());
			}
		// Returning false lets the web view load an ordinary page in place, so no activity is
		// started.
		assertFalse(client.shouldOverrideUrlLoading(a.webView, HOME + "about.html"));
		assertNull(shadowOf(a).peekNextStartedActivity());

		int before = mediaCreated;
		// Two click requests in quick succession create only one player.
		client.shouldInterceptRequest(a.webView, "plutosafari://PlutoButtonClick");
		client.shouldInterceptRequest(a.webView, "plutosafari://PlutoButtonClick");
		assertEquals(before + 1, mediaCreated);
		// Moving the last click time back by 1001 ms makes the next request more than a second
		// after it, so a second player is created.
		a.lastClickSoundMillis -= 1001;
		client.shouldInterceptRequest(a.webView, "plutosafari://PlutoButtonClick");
		assertEquals(before + 2, mediaCreated);
		}

	@Test
	public void backGoesBackInWebHistoryExceptOnHomePage()
		{
		PlutoBrowserActivity a = browser().get();
		ShadowWebView web = shadowOf(a.webView);
		// With the history HOME then about.html, back goes back once and the activity stays open.
		web.pushEntryToHistory(HOME);
		web.pushEntryToHistory(HOME + "about.html");
		a.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(a.isFinishing());
		assertEquals(HOME, a.webView.getUrl());
		web.pushEntryToHistory(HOME + "about.html");
		// Now the current entry is HOME again. Even though canGoBack is true, back finishes the
		// activity instead of calling goBack, so the count stays at 1.
		web.pushEntryToHistory(HOME);
		assertTrue(a.webView.canGoBack());
		a.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(a.isFinishing());
		}
	}
