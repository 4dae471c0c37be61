/*
 * Robolectric tests of the scope equipment screen, run against the user data service the app signs
 * into. ready() makes the current user a signed-up, synced user, and add() saves equipment with a
 * fixed aperture of 200 and a focal length of 1200. Rows are read by asking the adapter for each
 * row view and joining that row's texts. find() looks inside list rows before the screen itself,
 * because the add buttons are list rows. The tests cover the section layout, adding and editing
 * through EquipmentFragment, moves and deletes in edit mode, picker mode opened from an
 * observation, and pull to refresh.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SCParseUserMgr;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The scope equipment screen. */
@RunWith(RobolectricTestRunner.class)
public class ScopeEquipmentTest extends TestSupport
	{
	private static final String TEL = EquipmentBase.TYPE_TELESCOPE, EYE = EquipmentBase.TYPE_EYEPIECE;

	/** The app started, its user signed up on the server (tried again while the server is busy) and synced. */
	private static SkySafariActivity ready()
		{
		SkySafariActivity activity = startApp();
		// The loop runs while the user is still anonymous. Each try waits for the sign-up
		// callback, sleeps half a second and drains the looper. The assertion fails the test if
		// the user is still anonymous after 60 tries.
		for (int i = 0; SCParseUser.currentUser().isAnonymous(); i++)
			{
			assertTrue(i < 60);
			boolean[] done = new boolean[1];
			SCParseUserMgr.inst().signUpCurrentUserIfNeeded(e -> done[0] = true);
			waitFor(() -> done[0], 60);
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			idle();
			}
		boolean[] synced = new boolean[1];
		// Any load already in progress must finish first, then a fresh load is started. The helper
		// waits for both its callback and the loading flag to clear.
		waitFor(() -> !UserData.currentUserData().isLoading(), 60);
		UserData.loadCurrentUserData(false, (n, e) -> synced[0] = true);
		waitFor(() -> synced[0] && !UserData.currentUserData().isLoading(), 60);
		return activity;
		}

	private static Equipment add(String type, String make, String name)
		{
		Equipment e = Equipment.create();
		e.setType(type);
		e.setMake(make);
		e.setName(name);
		// These fixed values show up in the rows as "Aperture 200 mm, focal length 1200 mm". An
		// eyepiece made here has no apparent field set, so its row shows 0° and 1200.0 mm.
		e.setAperture(200);
		e.setFocalLength(1200);
		boolean[] done = new boolean[1];
		UserData.currentUserData().addObject(e, x -> done[0] = true);
		waitFor(() -> done[0], 60);
		return e;
		}

	private static Fragment top()
		{
		return SkySafariActivity.currentInstance.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	private static ListView list(Fragment f)
		{
		return (ListView)f.getView().findViewById(R.id.editableList_mainList);
		}

	/** The list's rows as their texts joined by "|"; the list must know the adapter's count. */
	private static List<String> rows(Fragment f)
		{
		ListView list = list(f);
		ListAdapter adapter = list.getAdapter();
		// The count check confirms the ListView has caught up with the adapter's current data, so
		// the rows read here are the ones on screen.
		assertEquals(adapter.getCount(), list.getCount());
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(String.join("|", texts(adapter.getView(i, null, list))));
		return out;
		}

	/** A view of the screen, or of one of its list rows (the add rows live in the list). */
	private static View find(Fragment f, int id)
		{
		ListView list = list(f);
		// The list may be absent, in which case only the screen's own views are searched. A
		// matching row is built twice: once to test for the id and once to return the view.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(id) != null)
				return list.getAdapter().getView(i, null, list).findViewById(id);
		return f.getView().findViewById(id);
		}

	private static void click(Fragment f, int id)
		{
		find(f, id).performClick();
		idle();
		}

	private static void type(Fragment f, int id, String text)
		{
		((EditText)f.getView().findViewById(id)).setText(text);
		}

	@Test
	public void listsSectionsEquipmentAndAddRows()
		{
		SkySafariActivity activity = ready();
		add(TEL, "Acme", "Dob 8");
		add(EYE, "", "Wide 13");
		activity.findViewById(R.id.main_settingsBtn).performClick();
		idle();
		((ListView)top().getView().findViewById(R.id.coreSettingsMain_list)).performItemClick(null, 5, 5);
		idle();
		// Each section has a header, its equipment rows and an add row. Empty sections have only
		// the header and the add row. An eyepiece with an empty make shows only its name.
		assertEquals(List.of("Telescopes", "Acme Dob 8|Aperture 200 mm, focal length 1200 mm", "Add Telescope",
				"Eyepieces", "Wide 13|Apparent field 0°, focal length 1200.0 mm", "Add Eyepiece",
				"Binoculars and Finders", "Add Binoculars or Finder", "Cameras", "Add Camera",
				"Barlows and Focal Reducers", "Add Barlow or Reducer"), rows(top()));
		}

	@Test
	public void addOpenEditAndReloadOnDataUpdate()
		{
		ready();
		ScopeEquipmentFragment f = open(new ScopeEquipmentFragment());
		click(f, R.id.settingsEquipment_addTelescopeBtn);
		type(top(), R.id.fragEquipment_nameTF, "Refractor");
		type(top(), R.id.fragEquipment_makeTF, "Acme");
		type(top(), R.id.fragEquipment_apertureTF, "80");
		type(top(), R.id.fragEquipment_focalLengthTF, "480");
		click(top(), R.id.fragEquipment_saveBtn);
		// Saving returns to the equipment screen. The wait ends when that screen is on top again.
		waitFor(() -> top() == f, 60);
		click(f, R.id.settingsEquipment_addEyepieceBtn);
		type(top(), R.id.fragEquipment_nameTF, "Plossl 25");
		type(top(), R.id.fragEquipment_apparentFOVTF, "52");
		type(top(), R.id.fragEquipment_focalLengthTF, "25");
		click(top(), R.id.fragEquipment_saveBtn);
		waitFor(() -> top() == f, 60);
		// Index 1 is the first row under the Telescopes header. Index 4 follows Telescopes (0),
		// the telescope (1), Add Telescope (2) and Eyepieces (3), so it is the eyepiece.
		assertEquals("Acme Refractor|Aperture 80 mm, focal length 480 mm", rows(f).get(1));
		assertEquals("Plossl 25|Apparent field 52°, focal length 25.0 mm", rows(f).get(4));

		// Tapping an equipment row opens EquipmentFragment with that item's values filled in.
		// Saving there updates the same row.
		list(f).performItemClick(null, 1, 1);
		idle();
		assertTrue(top() instanceof EquipmentFragment);
		assertEquals("Refractor", ((EditText)top().getView().findViewById(R.id.fragEquipment_nameTF)).getText().toString());
		assertEquals("480", ((EditText)top().getView().findViewById(R.id.fragEquipment_focalLengthTF)).getText().toString());
		type(top(), R.id.fragEquipment_nameTF, "Apo");
		type(top(), R.id.fragEquipment_focalLengthTF, "560");
		click(top(), R.id.fragEquipment_saveBtn);
		waitFor(() -> top() == f, 60);
		assertEquals("Acme Apo|Aperture 80 mm, focal length 560 mm", rows(f).get(1));

		// Index 1 of the equipment list is the eyepiece. Renaming it directly and firing the
		// listeners for the equipment key is enough to reload the rows.
		UserData.currentUserData().getEquipment().get(1).setName("Ortho 9");
		UserData.currentUserData().callDataListenersForKey(Equipment.getDataUpdateKey());
		idle();
		assertEquals("Ortho 9|Apparent field 52°, focal length 25.0 mm", rows(f).get(4));
		}

	private static void rowButton(ScopeEquipmentFragment f, int position, int id)
		{
		ListView list = list(f);
		list.getAdapter().getView(position, null, list).findViewById(id).performClick();
		idle();
		}

	@Test
	public void editModeMovesWithinSectionDeletesAndDisablesAdding()
		{
		ready();
		Equipment first = add(TEL, "", "T1");
		add(TEL, "", "T2");
		add(EYE, "", "E1");
		add(EYE, "", "E2");
		ScopeEquipmentFragment f = open(new ScopeEquipmentFragment());
		// Edit mode disables all five add rows.
		f.getEditButton().performClick();
		idle();
		for (int id : new int[] { R.id.settingsEquipment_addTelescopeBtn, R.id.settingsEquipment_addEyepieceBtn,
				R.id.settingsEquipment_addBinocularOrFinderBtn, R.id.settingsEquipment_addCameraBtn, R.id.settingsEquipment_addBarlowOrReducerBtn })
			assertFalse(find(f, id).isEnabled());

		// The rows are Telescopes (0), T1 (1), T2 (2), Add Telescope (3), Eyepieces (4), E1 (5),
		// E2 (6). Moving the first item up or the last item down in a section stays inside the
		// section, so the order does not change.
		rowButton(f, 1, R.id.editableList_moveUpBtn);
		rowButton(f, 2, R.id.editableList_moveDownBtn);
		rowButton(f, 5, R.id.editableList_moveUpBtn);
		rowButton(f, 6, R.id.editableList_moveDownBtn);
		assertEquals(List.of("T1", "T2", "E1", "E2"), names(f));
		// T1 moves down past T2 and E2 moves up past E1, giving T2, T1, E2, E1.
		rowButton(f, 1, R.id.editableList_moveDownBtn);
		rowButton(f, 6, R.id.editableList_moveUpBtn);
		assertEquals(List.of("T2", "T1", "E2", "E1"), names(f));

		// Row 6 now holds E1, so deleting it leaves T2, T1, E2.
		rowButton(f, 6, R.id.editableList_deleteBtn);
		waitFor(() -> names(f).size() == 3, 60);
		assertEquals(List.of("T2", "T1", "E2"), names(f));

		// With T1's sort order no longer a number, deleting T1 (row 2) shows the error dialog and
		// the list is unchanged.
		first.put(Equipment.KEY_SORTORDER, "not a number");
		rowButton(f, 2, R.id.editableList_deleteBtn);
		waitFor(() -> dialogTexts().contains("Delete Equipment"), 60);
		assertTrue(String.join(" ", dialogTexts()).contains("Unable to delete this equipment."));
		assertEquals(List.of("T2", "T1", "E2"), names(f));

		// the screen is left before a delete answers
		list(f).getAdapter().getView(5, null, list(f)).findViewById(R.id.editableList_deleteBtn).performClick();
		// Row 5 is now E2. Its delete is clicked and the screen is popped at once. The activity
		// spinner must still end up hidden once the delete answers.
		CommonFragment.popFragment();
		View spinner = SkySafariActivity.currentInstance.findViewById(R.id.main_activitySpinner);
		waitFor(() -> spinner.getVisibility() == View.GONE, 60);
		}

	private static List<String> names(ScopeEquipmentFragment f)
		{
		List<String> out = new ArrayList<>();
		// Only equipment rows contain "|", so headers and add rows are skipped. split takes a
		// regex, which is why the pipe is escaped.
		for (String row : rows(f))
			if (row.contains("|"))
				out.add(row.split("\\|")[0]);
		return out;
		}

	@Test
	public void pickerReportsTappedEquipmentAndCloses()
		{
		ready();
		Equipment scope = add(TEL, "", "T1");
		ObservationFragment picker = new ObservationFragment();
		// The picker writes the chosen equipment into this observation, so it must be set before
		// the fragment opens.
		picker.currentObservation = SkyObjectObservation.create();
		open(picker);
		picker.getView().findViewById(R.id.fragObservation_equipmentBtn).performClick();
		idle();
		ScopeEquipmentFragment f = (ScopeEquipmentFragment)top();
		// In picker mode the add rows join to empty text and are filtered out, and the edit button
		// is not shown.
		assertEquals(List.of("Telescopes", "T1|Aperture 200 mm, focal length 1200 mm", "Eyepieces",
				"Binoculars and Finders", "Cameras", "Barlows and Focal Reducers"),
				rows(f).stream().filter(s -> !s.isEmpty()).toList());
		assertNotEquals(View.VISIBLE, f.getEditButton().getVisibility());
		// Tapping an equipment row puts that same object into the observation and returns to the
		// picker, which then shows its name.
		list(f).performItemClick(null, 1, 1);
		idle();
		assertSame(scope, picker.currentObservation.getEquipment());
		assertSame(picker, top());
		assertTrue(texts(picker.getView()).contains("T1"));
		}

	@Test
	public void pullToRefreshReloadsFromTheUserData() throws Exception
		{
		ready();
		ScopeEquipmentFragment f = open(new ScopeEquipmentFragment());
		Equipment other = Equipment.create();
		other.setType(EYE);
		other.setName("From elsewhere");
		other.setMake("");
		boolean[] saved = new boolean[1];
		// Saving directly, not through UserData, means the screen does not show the item until it
		// is refreshed. Pulling to refresh reloads it, and it becomes the only equipment row.
		other.saveInBackground(e -> saved[0] = true);
		waitFor(() -> saved[0], 60);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout)f.getView().findViewById(R.id.swipeRefresh);
		pullToRefresh(swipe, 60);
		assertEquals(List.of("From elsewhere"), names(f));
		}
	}
