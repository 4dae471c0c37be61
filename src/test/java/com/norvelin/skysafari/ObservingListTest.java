/*
 * Tests observing lists, observations, list settings, image download and the lists repository
 * through the app's screens, against the server data UserData loads. makeList waits for a
 * signed-in, non-anonymous user and for loading to finish, builds an object list the way the app
 * does, and waits until the list is saved. Screens are driven through top(), the fragment in the
 * main content area, and the tall screen qualifier gives the list views room to lay out their
 * rows. One test saves a repository list to the server and later deletes it.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.StaticObservingList;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Observing lists, observations and the lists repository. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ObservingListTest extends TestSupport
	{
	private static Fragment top()
		{
		return SkySafariActivity.currentInstance.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	private static String str(int id, Object... args)
		{
		return String.format(RuntimeEnvironment.getApplication().getString(id), args);
		}

	/** A list of the named objects, made from an object list as the app does, saved on the server. */
	private static ObservingList makeList(String title, String... names)
		{
		// Lists can be made only once a non-anonymous user exists and user data has finished
		// loading; the test waits up to 60 for both.
		waitFor(() -> !SCParseUser.currentUser().isAnonymous() && !UserData.currentUserData().isLoading(), 60);
		ObjectList objectList = new ObjectList();
		objectList.title = title;
		objectList.skyObjectIDs = new SkyObjectID[names.length];
		for (String name : names)
			{
			SkyObjectID[] found = { new SkyObjectID() };
			// Each name must match exactly one object in the database, or the list would not hold
			// the objects the tests count on.
			assertEquals(1, SkyDatabase.findSkyObjects(name, found, 1));
			// count is raised as each slot is filled, so it always matches the number of IDs
			// stored.
			objectList.skyObjectIDs[objectList.count++] = found[0];
			}
		ObservingListsMgr.makeIntoObservingList(objectList);
		// The test takes the new list to be first in the user's lists.
		ObservingList list = UserData.currentUserData().getObservingLists().get(0);
		waitFor(() -> dialogTexts().contains(str(R.string.import_observinglistimportedsuccessfullyshort, title)), 30);
		// Only once the list has an object ID has the server saved it.
		assertNotNull(list.getObjectId());
		return list;
		}

	private static ListView listView(int id)
		{
		return (ListView)top().getView().findViewById(id);
		}

	private static ObservingListFragment openFirstList()
		{
		SkySafariActivity.currentInstance.findViewById(R.id.main_observeBtn).performClick();
		idle();
		// Item 0 of the lists screen opens an ObservingListFragment, as the cast below requires.
		listView(R.id.coreObservingLists_list).performItemClick(null, 0, 0);
		idle();
		return (ObservingListFragment)top();
		}

	private static List<String> row(ListView lv, int i)
		{
		// Texts of the row view the adapter builds for position i, the same view the screen would
		// show.
		return texts(lv.getAdapter().getView(i, null, lv));
		}

	private static List<String> titles(ListView lv)
		{
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(row(lv, i).get(0));
		return out;
		}

	private static void click(int id)
		{
		top().getView().findViewById(id).performClick();
		idle();
		}

	private static void popup(int position, int buttonId)
		{
		ListView lv = listView(R.id.editableList_mainList);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));	// a layout pass
		// The row's child view is passed so that the popup can be placed at it; the 50 ms idle
		// above lets the list lay out so that getChildAt returns that row.
		lv.performItemClick(lv.getChildAt(position), position, position);
		// The row click opens a popup window, and the wanted button is pressed in the popup most
		// recently shown.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
		idle();
		}

	@Test
	public void listScreenShowsRowsFiltersRefusesFilteredEditAndRefreshes() throws Exception
		{
		SkySafariActivity activity = startApp();
		ObservingList list = makeList("Tour", "M 31", "M 42", "M 45");
		// An observation of list object 1, M 42; rows are offset by one, since row 0 is the list
		// settings row.
		UserData.currentUserData().addObject(activity.createNewObservationFor(list.getSkyObjectsList().get(1), list), null);
		ObservingListFragment f = openFirstList();
		ListView lv = listView(R.id.editableList_mainList);
		assertEquals(4, lv.getAdapter().getCount());
		List<String> m42 = row(lv, 2);
		// M 42's row carries two texts, and only that row, row 2, shows the observed checkmark.
		assertTrue(m42.get(0).startsWith("M 42") && m42.size() == 2);
		for (int i = 1; i <= 3; i++)
			assertEquals(i == 2, lv.getAdapter().getView(i, null, lv).findViewById(R.id.observingListRow_checkmark).getVisibility() == View.VISIBLE);

		click(R.id.observingList_showObservedRB);
		// Showing only observed objects leaves the settings row and M 42.
		assertEquals(Arrays.asList("List Settings", m42.get(0)), titles(lv));
		click(R.id.observingList_showUnobservedRB);
		// Unobserved shows the settings row plus M 31 and M 45.
		assertEquals(3, lv.getAdapter().getCount());
		// Editing is refused while a filter is on: the button stays unchecked and a message says
		// why.
		f.getEditButton().performClick();
		assertFalse(f.getEditButton().isChecked());
		assertTrue(dialogTexts().contains(str(R.string.observingList_editChangeWhileFiltered)));
		click(R.id.observingList_showAllRB);
		assertEquals(4, lv.getAdapter().getCount());

		SwipeRefreshLayout swipe = (SwipeRefreshLayout)f.getView().findViewById(R.id.swipeRefresh);
		pullToRefresh(swipe, 30);
		}

	@Test
	public void renameAndEditedOrderAreKept()
		{
		startApp();
		ObservingList list = makeList("Trio", "M 31", "M 42", "M 45");
		ObservingListFragment f = openFirstList();
		((EditText)f.getView().findViewById(R.id.observingList_nameTF)).setText("Renamed");
		f.getEditButton().performClick();
		ListView lv = listView(R.id.editableList_mainList);
		// Rows are 1-based for objects: moving row 3 (M 45) up gives M 31, M 45, M 42; moving row
		// 1 (M 31) down gives M 45, M 31, M 42; deleting row 3 (M 42) leaves M 45, M 31.
		int[][] actions = { { 3, R.id.editableList_moveUpBtn }, { 1, R.id.editableList_moveDownBtn }, { 3, R.id.editableList_deleteBtn } };
		for (int[] action : actions)
			{
			lv.getAdapter().getView(action[0], null, lv).findViewById(action[1]).performClick();
			idle();
			}
		CommonFragment.popFragment();
		idle();
		assertTrue(texts(top().getView()).contains("Renamed"));
		List<String> names = new ArrayList<>();
		for (HashMap h : list.getSkyObjectsList())
			names.add(SkyObjectHashMap.getNameForInvalidObject(h));
		assertEquals(Arrays.asList("M 45", "M 31"), names);
		// The list is dirty until the rename and the new order are saved, so the title is read
		// only after that.
		waitFor(() -> !list.isDirty(), 30);
		assertEquals("Renamed", list.getTitle());
		}

	@Test
	public void rowPopupShowsInfoCreatesAndEditsObservationsAndCentres()
		{
		startApp();
		makeList("Pair", "M 42", "M 45");
		openFirstList();
		// Row 1 is M 42, the first object of the list, so its info screen selects M 42.
		popup(1, R.id.observing_list_menu_infoBtn);
		assertTrue(top() instanceof ObjectInfoFragment);
		assertEquals("M 42", SkyChart.getSelectedObjectID().name);
		CommonFragment.popFragment();

		popup(1, R.id.observing_list_menu_createObservationBtn);
		waitFor(() -> top() instanceof ObservationFragment, 30);
		ObservationFragment first = (ObservationFragment)top();
		assertTrue(texts(first.getView()).contains("M 42"));
		assertTrue(UserData.currentUserData().getSkyObjectObservations().contains(first.currentObservation));
		((EditText)first.getView().findViewById(R.id.fragObservation_notesTF)).setText("Clear sky");
		CommonFragment.popFragment();
		idle();
		// The notes typed are stored in the observation when the screen is left.
		assertEquals("Clear sky", first.currentObservation.getNotes());
		// With one observation, edit opens that observation directly.
		popup(1, R.id.observing_list_menu_editObservationBtn);
		assertSame(first.currentObservation, ((ObservationFragment)top()).currentObservation);
		CommonFragment.popFragment();

		popup(1, R.id.observing_list_menu_createObservationBtn);
		waitFor(() -> top() instanceof ObservationFragment, 30);
		CommonFragment.popFragment();
		// With two observations of the object, edit shows a list of them instead, and picking one
		// opens it.
		popup(1, R.id.observing_list_menu_editObservationBtn);
		ListView observations = listView(R.id.fragObservations_mainList);
		assertEquals(2, observations.getAdapter().getCount());
		observations.performItemClick(null, 0, 0);
		idle();
		assertTrue(top() instanceof ObservationFragment);
		CommonFragment.popFragment();
		CommonFragment.popFragment();

		double lon = SkyChart.getCenterLongitude();
		// Centring on row 2 (M 45) leaves every screen, selects the object and moves the chart
		// centre.
		popup(2, R.id.observing_list_menu_centerBtn);
		assertEquals(0, SkySafariActivity.currentInstance.getFragmentManager().getBackStackEntryCount());
		assertEquals("M 45", SkyChart.getSelectedObjectID().name);
		assertNotEquals(lon, SkyChart.getCenterLongitude(), 1e-9);

		ObservingListFragment unknown = new ObservingListFragment();
		unknown.observingList = ObservingList.create();
		HashMap skyObject = new HashMap();
		skyObject.put("name", "Xyzzy");
		unknown.observingList.setSkyObjectsList(new ArrayList<>(Arrays.asList(skyObject)));
		open(unknown);
		// "Xyzzy" matches no object, so making an observation for it shows the invalid-object
		// message.
		popup(1, R.id.observing_list_menu_createObservationBtn);
		assertTrue(dialogTexts().contains(str(R.string.generic_invalidObject, CommonActivity.appName)));
		}

	@Test
	public void listSettingsSortsHighlightsAndEmails() throws Exception
		{
		SkySafariActivity activity = startApp();
		ObservingList list = makeList("Mail", "M 45", "M 42", "M 31");
		openFirstList();
		// Row 0 of the list screen is the list settings row.
		listView(R.id.editableList_mainList).performItemClick(null, 0, 0);
		idle();
		click(R.id.listSettings_properNameRB);
		// Choosing proper-name sorting stores sort type 1, and the change is saved before going
		// on.
		assertEquals(1, list.getSortType());
		waitFor(() -> !list.isDirty(), 30);
		click(R.id.listSettings_highlightListCB);
		assertTrue(SkySafariActivity.isListHighlighted(list.getListName()));
		// Highlighting the list highlights all three of its objects in the chart.
		assertEquals(3, SkyChart.getNumHilitedObjects());

		click(R.id.listSettings_emailListBtn);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30);
		// The started activity wraps the send intent in EXTRA_INTENT; the attachment is a content
		// URI served by CachedFileProvider and named after the list.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://" + CachedFileProvider.AUTHORITY + "/Mail.skylist", uri.toString());
		String text = new String(activity.getContentResolver().openInputStream(uri).readAllBytes());
		assertTrue(text.startsWith("# Mail\n"));
		// The attachment is a text file whose first line is "# " plus the title, split into six
		// lines.
		assertEquals(6, text.split("\n").length);

		CommonFragment.popFragment();
		idle();
		ListView lv = listView(R.id.editableList_mainList);
		assertTrue(row(lv, 0).get(1).endsWith(str(R.string.sortby_propername)));
		// With proper-name sorting, M 31 becomes the first object row.
		assertTrue(row(lv, 1).get(0).startsWith("M 31"));

		ListSettingsFragment draft = new ListSettingsFragment();
		draft.observingList = ObservingList.create();
		draft.observingList.setTitle("Draft");
		open(draft);
		// A list made in memory and never saved can't be emailed; a message names it.
		click(R.id.listSettings_emailListBtn);
		assertTrue(dialogTexts().contains(str(R.string.listSettings_emailListDoesntExistMsg, "Draft")));
		}

	private static ProgressDialog downloadImages()
		{
		top().getView().findViewById(R.id.listSettings_downloadDSSImagesBtn).performClick();
		return (ProgressDialog)ShadowDialog.getLatestDialog();
		}

	@Test
	public void dssDownloadSkipsCachedImagesAndStopsOnCancelAndOverflow() throws Exception
		{
		SkySafariActivity activity = startApp();
		ListSettingsFragment settings = new ListSettingsFragment();
		settings.observingList = makeList("Deep", "M 31", "M 42", "M 45");
		open(settings);
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the download stops at once with the no-internet message; the
		// saved network info is restored after.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.listSettings_downloadDSSImagesBtn);
		assertTrue(dialogTexts().contains(str(R.string.listSettings_noInternetMsg)));
		shadowOf(cm).setActiveNetworkInfo(network);

		File dir = Utility.dssCacheDir();
		ProgressDialog dialog = downloadImages();
		// ignoreBackButton stays set while a download runs, so its clearing marks the end of the
		// download.
		waitFor(() -> !activity.ignoreBackButton, 30);
		assertEquals(3, dialog.getMax());
		assertEquals(3, dialog.getProgress());
		assertFalse(dialog.isShowing());
		File[] images = dir.listFiles();
		assertEquals(3, images.length);

		// Overwriting one cached image with a single byte shows whether a second download fetches
		// it again; its length stays 1, so images already cached are skipped.
		Files.write(images[1].toPath(), "x".getBytes());
		downloadImages();
		waitFor(() -> !activity.ignoreBackButton, 30);
		assertEquals(1, images[1].length());

		dialog = downloadImages();
		// Cancelling the dialog stops the download short of all three and shows the cancelled
		// message.
		dialog.cancel();
		waitFor(() -> !activity.ignoreBackButton, 30);
		assertTrue(dialog.getProgress() < 3);
		assertTrue(dialogTexts().contains(str(R.string.listSettings_downloadDSSCancelledMsg)));

		for (File image : images)
			image.delete();
		File big = new File(dir, "big.gif");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw"))
			{
			// A file as large as the cache limit, given a very old modification time, fills the
			// cache before the download starts.
			file.setLength(Utility.DSS_CACHE_LIMIT);
			}
		big.setLastModified(1000);
		downloadImages();
		waitFor(() -> !activity.ignoreBackButton, 30);
		assertTrue(dialogTexts().contains(str(R.string.listSettings_downloadDSSOverflowedMsg)));
		// Filling the cache ends the download with the overflow message; the old large file is
		// removed and one image is left.
		assertFalse(big.exists());
		assertEquals(1, dir.listFiles().length);
		}

	@Test
	public void repositoryShowsGroupsFirstOpensGroupsAndImportsLists()
		{
		SkySafariActivity activity = startApp();
		makeList("Mine", "M 31");
		// A repository list saved to the server so it shows at the top level; it is deleted once
		// the list has loaded, so importing it later has to fail.
		StaticObservingList gone = new StaticObservingList();
		gone.put("title", "Zz Removed");
		gone.put("listDescription", "");
		gone.put("isAGroup", false);
		waitFor(gone.saveInBackground()::isCompleted, 30);

		activity.findViewById(R.id.main_observeBtn).performClick();
		idle();
		// Item 1 of the lists screen opens the repository screen.
		listView(R.id.coreObservingLists_list).performItemClick(null, 1, 0);
		idle();
		ListView lv = listView(R.id.staticObservingLists_mainList);
		waitFor(() -> lv.getAdapter().getCount() > 0, 30);
		List<String> topLevel = titles(lv);
		// Groups sort before lists, so a group comes first and "Planets" later.
		assertEquals("Seasonal Highlights", topLevel.get(0));
		assertTrue(topLevel.indexOf("Planets") > 0 && topLevel.contains("Zz Removed"));
		waitFor(gone.deleteInBackground()::isCompleted, 30);

		lv.performItemClick(null, 0, 0);
		idle();
		// Clicking a group shows only the lists that name it as their parent; the back key, sent
		// as a down and an up, returns to the top level.
		assertEquals(Arrays.asList("Galaxy Tour", "Winter Showpieces"), titles(lv));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(topLevel, titles(lv));

		lv.performItemClick(null, topLevel.indexOf("Planets"), 0);
		waitFor(() -> dialogTexts().contains(str(R.string.import_observinglistimportedsuccessfullyshort, "Planets")), 30);
		ObservingList imported = UserData.currentUserData().getObservingLists().get(0);
		assertEquals("Planets", imported.getTitle());
		// The imported list is first in the user's lists, holds its nine objects, and joins the
		// list made at the start.
		assertEquals(9, imported.getSkyObjectsList().size());
		assertEquals(2, UserData.currentUserData().getObservingLists().size());

		lv.performItemClick(null, topLevel.indexOf("Zz Removed"), 0);
		// The removed list can no longer be read from the server, so its import fails with a
		// message.
		waitFor(() -> dialogTexts().contains(str(R.string.import_observinglistunabletoimport)), 30);

		// the screen is left before the import is saved
		lv.performItemClick(null, topLevel.indexOf("Planets"), 0);
		CommonFragment.popFragment();
		// Leaving the screen at once does not stop the import: the list count still reaches 3.
		waitFor(() -> UserData.currentUserData().getObservingLists().size() == 3, 30);
		}
	}
