/*
 * Tests alert storage, alarm delivery, ambient sound, server announcements and school sign-in
 * against the running app under Robolectric. The static requests and replies maps drive a local
 * HttpServer that serve() starts: replies says what to answer, and requests records what was
 * asked. fakeMedia runs before each test so that every MediaPlayer source reports a fixed length
 * and is recorded in lastPlayed. restore runs after each test and undoes what the tests change: it
 * stops the sound, restores the selected object, clears the app flavour flags, resets login.server
 * and stops the server. Private statics of AmbientSoundMgr and LoginManager are read or reset by
 * reflection.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Alerts, alarms and notifications, ambient sound, announcements, school sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends TestSupport
	{
	/**
	 * Last path segment of each request the local server handled, in arrival order; cleared only
	 * when serve() starts a new server, so it counts every request made in one test.
	 */
	private static final List<String> requests = new ArrayList<>();
	/**
	 * Reply bodies keyed by last path segment; a missing key, or a key mapped to null, makes the
	 * server answer 404 with no body. Being static and never cleared, entries outlive the test
	 * that put them.
	 */
	private static final Map<String, String> replies = new HashMap<>();
	/**
	 * Set by the media info provider each time a player asks for a source's length, so it holds
	 * the source most recently given to a player.
	 */
	private static DataSource lastPlayed;
	/**
	 * JUnit builds a new instance for each test, so this captures the selection as it was before
	 * the current test; restore puts it back.
	 */
	private SkyObjectID selected = SkyChart.getSelectedObjectID();
	private static HttpServer server;
	/**
	 * Read once when the class loads; restore writes it back after tests that point login at other
	 * servers.
	 */
	private static String loginServer = System.getProperty("login.server");

	/** The host decodes no media: every source plays as a ten-minute sound. */
	@Before
	public void fakeMedia()
		{
		// The second MediaInfo argument is the preparation delay; with 0, preparing completes at
		// once and playback can start without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { lastPlayed = ds; return new ShadowMediaPlayer.MediaInfo(600000, 0); });
		}

	@After
	public void restore()
		{
		// Playing the empty name stops and drops the player, as the last ambient-sound test
		// checks, so no sound carries into the next test.
		AmbientSoundMgr.playAmbientSound(RuntimeEnvironment.getApplication(), "");
		SkyChart.setSelectedObject(selected);
		CommonActivity.PLUTO_SAFARI = CommonActivity.STARRY_NIGHT_MS = CommonActivity.STARRY_NIGHT_HS = false;
		System.setProperty("login.server", loginServer);
		// Only serve() sets server, so tests that never start one skip the stop; stop(0) waits for
		// no in-flight exchange.
		if (server != null)
			server.stop(0);
		server = null;
		}

	/** A local server answering by the last path segment (404 if unknown). */
	private static String serve() throws Exception
		{
		requests.clear();
		// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex ->
			{
			// Everything up to the last slash is dropped, so "/news.txt" becomes "news.txt" and
			// any path ending in "/start" becomes "start".
			String action = ex.getRequestURI().getPath().replaceAll(".*/", "");
			requests.add(action);
			String reply = replies.get(action);
			byte[] out = (reply == null ? "" : reply).getBytes();
			// A length of -1 tells HttpServer to send no body, while 0 would mean a chunked body
			// of any length; an empty reply therefore goes out as a 200 with no body.
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
			});
		server.start();
		// The base URL ends in a slash, so a caller can append a name such as "news.txt", and the
		// login code's request shows up in requests as "start".
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

	/**
	 * Messages of the saved alerts in the order readFromDefaults returns them, which the first
	 * test shows is time order.
	 */
	private static List<String> alerts()
		{
		return AlertMgr.readFromDefaults().stream().map(a -> a.message).collect(Collectors.toList());
		}

	/**
	 * Reads the private static player of AmbientSoundMgr; tests compare it before and after calls
	 * to see whether a new player was made.
	 */
	private static MediaPlayer player() throws Exception
		{
		Field f = AmbientSoundMgr.class.getDeclaredField("ambientSoundPlayer");
		f.setAccessible(true);
		return (MediaPlayer)f.get(null);
		}

	/** What a new process starts with. */
	private static void restartLogin() throws Exception
		{
		// Puts back the state a fresh process has for these four statics, so that initialize()
		// must read the saved alias again.
		for (String name : new String[] { "initialized", "rememberAlias", "alias", "sessionID" })
			{
			Field f = LoginManager.class.getDeclaredField(name);
			f.setAccessible(true);
			// A primitive boolean field can't be set to null, so it gets false instead; the Object
			// cast keeps the conditional from unboxing to a boolean.
			f.set(null, f.getType() == boolean.class ? (Object)false : null);
			}
		}

	private static Intent alarm(String title, String body, boolean satellite)
		{
		return new Intent().putExtra(SkySafariActivity.NOTIFICATION_TITLE_KEY, title).putExtra(SkySafariActivity.NOTIFICATION_BODY_KEY, body)
			.putExtra(SkySafariActivity.NOTIFICATION_IS_SATELLITE_KEY, satellite);
		}

	/**
	 * Presses the positive button of the newest dialog, then idles so that work the click posts to
	 * the main looper runs before the caller checks anything.
	 */
	private static void view()
		{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		}

	/** Checks the announcement the server answers; gives the number of dialogs shown so far. */
	private static int announce(Activity activity, String url, String text) throws Exception
		{
		// The text is registered before the check runs; put with null stores null, so the server
		// answers 404, which is how the null case is tested.
		replies.put("news.txt", text);
		AnnouncementChecker checker = new AnnouncementChecker(activity);
		checker.urlStr = url;
		// Waits up to ten seconds for the background check, then idles so that the dialog it posts
		// to the main thread is shown before counting.
		checker.execute().get(10, TimeUnit.SECONDS);
		idle();
		// Shown dialogs add up over the test, so the result is a running total: a check that shows
		// nothing leaves it unchanged.
		return ShadowDialog.getShownDialogs().size();
		}

	@Test
	public void alertsAreStoredInTimeOrderDeletedAndPurged()
		{
		// Each alert time below is this value plus an offset, so their order is fixed whatever the
		// clock reads.
		double now = AstroLib.AACurrentUTC();
		for (int i = 0; i < 3; i++)
			AlertMgr.addAlert(now + 2, 10, "B");
		AlertMgr.addAlert(now + 1, 5, "A");
		AlertMgr.addAlert(now + 3, 0, "C");
		// An alert already in the past is still stored and sorts first, which lets purgeOldAlerts
		// be checked below.
		AlertMgr.addAlert(now - 1, 0, "Old");
		assertTrue(new File(Utility.savedSettingsDir(), "Alerts.txt").isFile());
		assertEquals(List.of("Old", "A", "B", "B", "B", "C"), alerts());
		// A warning of 9 and the message "b" don't match, so these two calls remove nothing; only
		// the exact triple removes all three copies of "B" at once.
		AlertMgr.deleteAlert(now + 2, 9, "B");
		AlertMgr.deleteAlert(now + 2, 10, "b");
		AlertMgr.deleteAlert(now + 2, 10, "B");
		assertEquals(List.of("Old", "A", "C"), alerts());
		// Deletes by position: with Old, A, C stored, index 1 is "A".
		AlertMgr.deleteAlert(1);
		assertEquals(List.of("Old", "C"), alerts());
		// Only "Old", whose time has passed, is dropped; "C" is still ahead of now.
		AlertMgr.purgeOldAlerts();
		assertEquals(List.of("C"), alerts());
		AlertMgr.purgeAllAlerts();
		assertEquals(List.of(), alerts());
		}

	@Test
	public void satelliteAlarmInFrontShowsDialogThatHidesAndViewOpensIt()
		{
		SkySafariActivity activity = startApp();
		new AlarmHandler().onReceive(activity, alarm("ISS", "Soon", true));
		idle();
		assertEquals(List.of("ISS", "Soon", "OK", "View"), dialogTexts());
		AlertDialog first = (AlertDialog)ShadowDialog.getLatestDialog();
		// Advances the main looper's clock by six seconds so that delayed work runs; the dialog
		// hiding within that time is what is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(first.isShowing());

		// After a second alarm, the first View press leaves a dialog with the same four texts, and
		// only the second press makes the satellite the selected object.
		new AlarmHandler().onReceive(activity, alarm("ISS", "Soon", true));
		idle();
		view();
		assertEquals(List.of("ISS", "Soon", "OK", "View"), dialogTexts());
		view();
		assertEquals("ISS", SkyChart.getSelectedObjectID().name);
		}

	@Test
	public void alarmOutsideTheAppNotifiesOnTheChannelAndItsTapShowsIt()
		{
		// With no current activity the handler can't show a dialog, so it posts a notification
		// instead.
		SkySafariActivity.currentInstance = null;
		Context app = RuntimeEnvironment.getApplication();
		new AlarmHandler().onReceive(app, alarm("Comet rises", "Look east", false));
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(AlarmHandler.NOTIFICATION_CHANNEL_ID, shown.get(0).getChannelId());
		// The notification's pending intent keeps the intent it wraps; starting the app with it
		// must show the alarm, here with only OK because the alarm is not for a satellite.
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(SkySafariLauncher.class.getName(), tap.getComponent().getClassName());
		startApp(tap);
		assertEquals(List.of("Comet rises", "Look east", "OK"), dialogTexts());
		}

	@Test
	public void alarmWithoutTitleDeletesItsAlertAndStartsAlarmDisplayer()
		{
		Context app = RuntimeEnvironment.getApplication();
		// Two stored alerts, of which the alarm below names only the first by time, warning and
		// message.
		AlertMgr.addAlert(2460000.5, 15, "Meteors");
		AlertMgr.addAlert(2460001.5, 15, "Eclipse");
		String alarm = "com.norvelin.satellitesafari.Alarm";
		// The extras use the name prefixed "Alarm" keys with JD, WarningAmt and Message and no
		// title; the warning travels as a double, 15.0, while the alert was stored with 15.
		new AlarmHandler().onReceive(app, new Intent(app, AlarmHandler.class).putExtra(alarm + "JD", 2460000.5)
			.putExtra(alarm + "WarningAmt", 15.0).putExtra(alarm + "Message", "Meteors"));
		// The matching "Meteors" alert is deleted when its alarm arrives, and "Eclipse" stays.
		assertEquals(List.of("Eclipse"), alerts());

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmDisplayer.class.getName(), started.getComponent().getClassName());
		// The started intent is used to build the displayer, so the message it shows comes from
		// that intent's extras.
		AlarmDisplayer displayer = Robolectric.buildActivity(AlarmDisplayer.class, started).setup().get();
		assertEquals("Meteors", ((TextView)displayer.findViewById(R.id.coreAlarmDisplayer_message)).getText().toString());
		displayer.findViewById(R.id.coreAlarmDisplayer_okBtn).performClick();
		assertTrue(displayer.isFinishing());
		}

	@Test
	public void ambientSoundPlaysLoopingFromZipAssetsOrDocumentsPausesAndDucks() throws Exception
		{
		SkySafariActivity activity = startApp();
		AmbientSoundMgr.playAmbientSound(activity, "ambient.wav");
		MediaPlayer p = player();
		assertTrue(p.isPlaying() && p.isLooping());
		// A delayed pause cancelled at once never takes effect, even after two seconds.
		AmbientSoundMgr.delayedPauseAmbientSound();
		AmbientSoundMgr.cancelDelayedPauseAmbientSound();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(p.isPlaying());
		AmbientSoundMgr.delayedPauseAmbientSound();
		// Without a cancel the pause happens within one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(p.isPlaying());
		// Cancelling after the delayed pause has taken effect resumes playback.
		AmbientSoundMgr.cancelDelayedPauseAmbientSound();
		assertTrue(p.isPlaying());
		AmbientSoundMgr.duck(true);
		// Ducking sets the volume to 0.15 and unducking to 0.75; the shadow stores the volume per
		// channel, so either side can be read.
		assertEquals(0.15f, shadowOf(p).getLeftVolume(), 0);
		AmbientSoundMgr.duck(false);
		assertEquals(0.75f, shadowOf(p).getRightVolume(), 0);
		// An explicit pause is not undone by cancelDelayedPauseAmbientSound, unlike the delayed
		// one above.
		AmbientSoundMgr.pauseAmbientSound();
		AmbientSoundMgr.cancelDelayedPauseAmbientSound();
		assertFalse(p.isPlaying());

		CommonActivity.PLUTO_SAFARI = true;
		// A different sound makes a new player, and the old one is released, which leaves it in
		// the END state.
		AmbientSoundMgr.playAmbientSound(activity, "AmbientSounds/pluto_ambient.mp3");
		assertTrue(player().isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		// "${Documents}" is expanded to the documents directory, which lastPlayed shows as the
		// path given to the player.
		AmbientSoundMgr.playAmbientSound(activity, "${Documents}/night.wav");
		assertEquals(DataSource.toDataSource(Utility.getDocsDir() + "/night.wav"), lastPlayed);
		p = player();
		AmbientSoundMgr.pauseAmbientSound();
		// Playing the paused sound's own name again reuses the same player and resumes it rather
		// than making a new one.
		AmbientSoundMgr.playAmbientSound(activity, "${Documents}/night.wav");
		assertSame(p, player());
		assertTrue(p.isPlaying());
		AmbientSoundMgr.playAmbientSound(activity, "");
		assertFalse(AmbientSoundMgr.hasAmbientSound() || p.isPlaying());
		}

	@Test
	public void announcementShowsOnceWithViewOrOkAndNothingForEmptyOrFailing() throws Exception
		{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The announcement URL's last segment is "news.txt", which is the key announce() fills in
		// replies.
		String url = serve() + "news.txt", live = "Eclipse\nWatch it live\nhttps://example.org/live";
		// A three-line text shows one dialog with the first two lines, Cancel and View; the third
		// line is the address View opens.
		assertEquals(1, announce(activity, url, live));
		assertEquals(List.of("Eclipse", "Watch it live", "Cancel", "View"), dialogTexts());
		view();
		assertEquals("https://example.org/live", shadowOf(activity).getNextStartedActivity().getDataString());
		// The same text again shows nothing new, so each announcement is shown once; a different
		// two-line text shows a dialog with OK only.
		assertEquals(1, announce(activity, url, live));
		assertEquals(2, announce(activity, url, "Comet\nVisible tonight"));
		assertEquals(List.of("Comet", "Visible tonight", "OK"), dialogTexts());
		view();
		// With no third line, the positive button starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// An empty body and a 404 both show nothing, yet all five checks reached the server, as
		// the request count shows.
		assertEquals(2, announce(activity, url, ""));
		assertEquals(2, announce(activity, url, null));
		assertEquals(5, requests.size());
		}

	@Test
	public void startEndsLeftSessionAndSignInIsRefusedByTheStandInFailsOfflineAndRemembersTheAlias() throws Exception
		{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A session ID left from an earlier run; a start with the school flag set must end it and
		// remove it.
		prefs.edit().putString(LoginManager.STARRY_NIGHT_SESSION_ID_KEY, "old77").commit();
		CommonActivity.STARRY_NIGHT_HS = true;
		restartLogin();
		startApp();
		assertFalse(prefs.contains(LoginManager.STARRY_NIGHT_SESSION_ID_KEY) || LoginManager.isLoggedIn());
		LoginManager.setRememberAlias(true);
		LoginManager.setAlias("orion");
		// With login.server as the test run set it, a start request answers NO_SUCH_CONSUMER and
		// no session begins.
		assertEquals(LoginManager.NO_SUCH_CONSUMER, LoginManager.execute(LoginManager.START_SESSION));
		assertFalse(LoginManager.isLoggedIn());

		// Nothing listens on port 1 of the local host, so the connection fails and the user gets
		// the offline message with error -1.
		System.setProperty("login.server", "http://127.0.0.1:1/");
		assertEquals("Your school license could not be checked (error -1). Please check your internet connection and try again.",
			LoginManager.execute(LoginManager.START_SESSION));
		assertFalse(LoginManager.isLoggedIn());

		// a reply with no body has no first line
		System.setProperty("login.server", serve());
		// The local server has no reply for "start", so it answers 404 with no body, and execute
		// returns null.
		assertNull(LoginManager.execute(LoginManager.START_SESSION));
		assertEquals(List.of("start"), requests);

		restartLogin();
		// initialize() after a reset reads the alias back because remembering was on when it was
		// set; once remembering is turned off, a later restart finds no alias.
		LoginManager.initialize();
		assertEquals("orion", LoginManager.getAlias());
		LoginManager.setRememberAlias(false);
		restartLogin();
		LoginManager.initialize();
		assertNull(LoginManager.getAlias());
		}
	}
