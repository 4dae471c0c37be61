/*
 * Tests the user's data in the local datastore and on a Parse server. Each test starts the app and
 * waits for the user data to load, and when the server is running it also waits for the first
 * sync. It changes data through UserData, whose callbacks record their result in shared static
 * fields. It reads or changes server rows over REST with the master key, and restarts as a new
 * process to see what comes back locally. The parse.server and parse.maxRetries properties choose
 * the server and are cleared after each test and on every restart.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingListAuxArrayMgr;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.UserData;
import com.parse.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import bolts.AggregateException;

/** The user's data in the local datastore and on the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest extends TestSupport
	{
	/**
	 * The address the tests use as an unreachable server.
	 */
	private static final String DEAD_SERVER = "http://127.0.0.1:1/parse/";
	/**
	 * Result of the latest UserData callback: finished sets both fields and await consumes done,
	 * so only one operation may be pending at a time.
	 */
	private static boolean done;
	private static ParseException error;

	private static void finished(ParseException e)
		{
		error = e;
		done = true;
		}

	/**
	 * Waits up to 60 seconds for a callback, then resets done so the next await needs a new one;
	 * error keeps its value until the next callback.
	 */
	private static void await()
		{
		waitFor(() -> done, 60);
		done = false;
		}

	private static UserData data()
		{
		return SCParseUser.currentUser().getUserData();
		}

	/**
	 * Sync counts as finished once the current user's private synchronizeTime field is non-null.
	 */
	private static boolean synced()
		{
		try
			{
			java.lang.reflect.Field f = SCParseUser.class.getDeclaredField("synchronizeTime");
			f.setAccessible(true);
			return f.get(SCParseUser.currentUser()) != null;
			}
		catch (ReflectiveOperationException e)
			{
			throw new AssertionError(e);
			}
		}

	/** Starts the app on the given server (null: the running one, then also waits for the sync). */
	private void start(String server) throws Exception
		{
		// Properties are set before startApp so Parse's set-up reads them; maxRetries 0 stops
		// failed requests from being retried.
		if (server != null)
			{
			System.setProperty("parse.server", server);
			System.setProperty("parse.maxRetries", "0");
			}
		startApp();
		// Local loading is always awaited, but the sync only with the running server, since the
		// unreachable address gives none.
		waitFor(() -> data().isLoaded() && !data().isLoading(), 60);
		if (server == null)
			waitFor(() -> synced(), 60);
		}

	/** The same device started again, as a new process. */
	private void restart(String server) throws Exception
		{
		// resetParse lets pending Parse work settle and then destroys Parse, and restoreServer
		// clears the properties; data seen after start can therefore only come from the local
		// datastore or a new fetch.
		resetParse();
		restoreServer();
		start(server);
		}

	@After
	public void restoreServer()
		{
		System.clearProperty("parse.server");
		System.clearProperty("parse.maxRetries");
		}

	private static JSONObject rest(String method, String path, String body) throws Exception
		{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:1337/parse/classes/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "skychart");
		c.setRequestProperty("X-Parse-Master-Key", "skychart-master");
		if (body != null)
			{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes("UTF-8"));
			}
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		}

	/**
	 * Adds the site through UserData, waits for the callback and fails the test if it reported an
	 * error.
	 */
	private static ObservingSite addSite(String name)
		{
		ObservingSite site = ObservingSite.create();
		site.setName(name);
		data().addObject(site, UserDataTest::finished);
		await();
		assertNull(error);
		return site;
		}

	private static ArrayList<String> siteNames()
		{
		ArrayList<String> names = new ArrayList<>();
		for (ObservingSite site : data().getObservingSites())
			names.add(site.getName());
		return names;
		}

	@Test
	public void addedSiteIsSavedAndLoadsLocallyWithoutTheServer() throws Exception
		{
		start(null);
		ObservingSite site = addSite("Home");
		// The saved site needs an object id, and its server row must carry the name and a pointer
		// to the current user.
		assertNotNull(site.getObjectId());
		JSONObject row = rest("GET", "ObservingSite/" + site.getObjectId(), null);
		assertEquals("Home", row.getString("name"));
		assertEquals(SCParseUser.currentUser().getObjectId(), row.getJSONObject("user").getString("objectId"));

		// Offline restart: the site loads from the local datastore with no error dialog.
		restart(DEAD_SERVER);
		assertEquals("[Home]", siteNames().toString());
		assertTrue(dialogTexts().isEmpty());
		}

	@Test
	public void refreshBringsServerChangesAndSendsLocalDeletions() throws Exception
		{
		start(null);
		ObservingSite kept = addSite("Kept");
		ObservingSite gone = addSite("Gone");

		restart(DEAD_SERVER);
		// Deleting offline succeeds locally, but the server row still reads deleted false; the
		// deletion is only sent later, as a deleted flag and not a removed row.
		data().removeObject(data().getObservingSiteArrayMgr().findWithNameInLoadedobjects("Gone"), UserDataTest::finished);
		await();
		assertNull(error);
		assertEquals("[Kept]", siteNames().toString());
		assertFalse(rest("GET", "ObservingSite/" + gone.getObjectId(), null).getBoolean("deleted"));

		// Restarting online sends the pending deletion. A rename made directly on the server then
		// arrives through loadCurrentUserData(false, ...).
		restart(null);
		assertTrue(rest("GET", "ObservingSite/" + gone.getObjectId(), null).getBoolean("deleted"));
		rest("PUT", "ObservingSite/" + kept.getObjectId(), "{\"name\":\"Renamed\"}");
		UserData.loadCurrentUserData(false, (n, e) -> finished(e));
		await();
		assertEquals("[Renamed]", siteNames().toString());
		}

	@Test
	public void serverDownStartsOnLocalDataAndErrorRulesDecide() throws Exception
		{
		// Starting on the unreachable server turns syncing off, yet adding a site and restarting
		// still work without any dialog.
		start(DEAD_SERVER);
		assertTrue(SCParse.inst().dontSyncDataWithServer());
		addSite("Offline");
		assertTrue(dialogTexts().isEmpty());
		restart(DEAD_SERVER);
		assertEquals("[Offline]", siteNames().toString());
		assertTrue(dialogTexts().isEmpty());

		SCParse p = SCParse.inst();
		// A connection failure stops syncing, while null and object-not-found do not. An aggregate
		// holding object-not-found and timeout counts as multiple and stops syncing; one holding
		// only object-not-found does not.
		assertTrue(p.errorShouldStopSyncWithServer(new ParseException(ParseException.CONNECTION_FAILED, "x")));
		assertFalse(p.errorShouldStopSyncWithServer(null));
		assertFalse(p.errorShouldStopSyncWithServer(new ParseException(ParseException.OBJECT_NOT_FOUND, "x")));
		ParseException one = new ParseException(new AggregateException("m", java.util.Arrays.asList(
				new ParseException(ParseException.OBJECT_NOT_FOUND, "a"), new ParseException(ParseException.TIMEOUT, "b"))));
		ParseException none = new ParseException(new AggregateException("m", java.util.Arrays.asList(
				new ParseException(ParseException.OBJECT_NOT_FOUND, "a"))));
		assertTrue(p.errorRepresentsMultiple(one));
		assertFalse(p.errorRepresentsMultiple(new ParseException(ParseException.TIMEOUT, "x")));
		assertTrue(p.errorShouldStopSyncWithServer(one));
		assertFalse(p.errorShouldStopSyncWithServer(none));

		// The online restart turns syncing back on and uploads the offline site, so exactly one
		// ObservingSite row exists for this user.
		restart(null);
		assertFalse(SCParse.inst().dontSyncDataWithServer());
		assertEquals(1, rest("GET", "ObservingSite?where=%7B%22user%22:" + pointer("_User", SCParseUser.currentUser().getObjectId()) + "%7D", null)
				.getJSONArray("results").length());
		}

	/**
	 * Objects are named Zq0, Zq1 and so on, with no sortOrder; names() later expects the app to
	 * number them.
	 */
	private static ObservingList addList(String title, int count)
		{
		ArrayList<HashMap> objects = new ArrayList<>();
		for (int i = 0; i < count; i++)
			{
			HashMap o = new HashMap();
			o.put("name", "Zq" + i);
			objects.add(o);
			}
		ObservingList list = ObservingList.create();
		list.setTitle(title);
		list.setSkyObjectsList(objects);
		data().addObject(list, UserDataTest::finished);
		await();
		assertNull(error);
		return list;
		}

	private static String pointer(String className, String id) throws Exception
		{
		// URL-encoded Parse pointer JSON for use inside a where query.
		return URLEncoder.encode("{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}", "UTF-8");
		}

	/** The list's object names in order, checking that sortOrder numbers them 1, 2, ... */
	private static ArrayList<Object> names(ObservingList list)
		{
		ArrayList<Object> names = new ArrayList<>();
		for (HashMap o : list.getSkyObjectsList())
			{
			names.add(o.get("name"));
			// The nth name read must have sortOrder n; for example, the third object must carry 3.
			assertEquals(names.size(), ((Number)o.get("sortOrder")).intValue());
			}
		return names;
		}

	private static String listTitles()
		{
		ArrayList<String> titles = new ArrayList<>();
		for (ObservingList list : data().getObservingLists())
			titles.add(list.getTitle() + list.getSortOrder());
		return titles.toString();
		}

	@Test
	public void longListIsSavedWithAuxRecordsRebuiltWholeAndKeepsItsOrder() throws Exception
		{
		start(null);
		// 950 objects do not fit in one row: the list row keeps 400, and its two aux rows hold the
		// other 550 between them.
		ObservingList list = addList("Long", 950);
		addList("Short", 1);
		JSONArray aux = rest("GET", "ObservingListAux?where=%7B%22observingList%22:" + pointer("ObservingList", list.getObjectId()) + "%7D", null).getJSONArray("results");
		assertEquals(2, aux.length());
		assertEquals(550, aux.getJSONObject(0).getJSONObject("skyObjects").length() + aux.getJSONObject(1).getJSONObject("skyObjects").length());
		assertEquals(400, rest("GET", "ObservingList/" + list.getObjectId(), null).getJSONObject("skyObjects").length());

		restart(null);
		// Loaded lists are installed into the manager first, so the lookup by name below can find
		// them.
		data().getObservingListArrayMgr().installLoadedObjects(data().getObservingLists());
		assertEquals(2, data().getObservingLists().size());
		ObservingList loaded = data().getObservingListArrayMgr().findWithNameInLoadedobjects("Long");
		ArrayList<Object> expected = names(list);
		assertEquals(950, expected.size());
		assertEquals(expected, names(loaded));

		// Moves the first shown object to position 949 and rewrites the list in that order, then
		// moves list 1 to position 0 so Short comes before Long.
		ArrayList<HashMap> shown = loaded.getSortedAndFilteredObjects();
		loaded.moveSkyObjectInArray(0, 949, shown);
		loaded.repopulateObservingListWithOrderedArray(shown);
		data().getObservingListArrayMgr().moveLoadedObject(1, 0);
		// Waits until both lists and every aux record are no longer dirty, so the restart does not
		// drop saves still pending.
		waitFor(() -> !loaded.isDirty() && !data().getObservingLists().get(0).isDirty()
				&& !ObservingListAuxArrayMgr.getArrayMgrForCurrentUser().getLoadedObjects().stream().anyMatch(a -> a.isDirty()), 60);
		// Expected names after the move: Zq1 through Zq949, then Zq0.
		expected.add(expected.remove(0));
		// Offline restart: both list orders and all 950 names, renumbered from 1, must come back
		// from the local datastore.
		restart(DEAD_SERVER);
		assertEquals("[Short1, Long2]", listTitles());
		assertEquals(expected, names(data().getObservingListArrayMgr().findWithNameInLoadedobjects("Long")));
		}
	}
