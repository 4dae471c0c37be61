/*
 * Drives the store screen under Robolectric. Each test opens the store through the settings list
 * and builds rows from the store list's adapter. It clicks their buttons, then checks button
 * labels, dialogs, files in the docs directory and which sky data files are open. Ownership comes
 * from TestPurchases, set before the store opens. Free space is faked with ShadowStatFs, and
 * downloads go to the server named by the store.server property.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.iap.TestPurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

/** The store, its purchases and data downloads. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends TestSupport
	{
	/**
	 * Product ids for the three purchases the tests drive; the row constants are their adapter
	 * positions in the store list.
	 */
	static final String PGC = "com.norvelin.skysafari6pro.pgc_extension";
	static final String UCAC5 = "com.norvelin.skysafari6pro.ucac5_extension";
	static final String APOLLO = "com.norvelin.skysafari6pro.apollo_missions";
	static final int PGC_ROW = 1, UCAC5_ROW = 2, APOLLO_ROW = 3;

	/**
	 * Clears fake purchases and closes data files 8 and 9, which the tests tie to UCAC5 and PGC,
	 * so ownership and open files do not carry into the next test.
	 */
	@After
	public void clearPurchases()
		{
		TestPurchases.clear();
		SkyDatabase.closeSkyDataFile(8);
		SkyDatabase.closeSkyDataFile(9);
		}

	/**
	 * Taps the main settings button, then clicks item 6 of the settings list, building that item's
	 * view from the adapter because performItemClick needs one. It returns the fragment now in the
	 * main content container, which the callers treat as the store.
	 */
	private static StoreFragment openStore()
		{
		SkySafariActivity activity = startApp();
		activity.findViewById(R.id.main_settingsBtn).performClick();
		idle();
		ListView settings = (ListView)activity.findViewById(R.id.coreSettingsMain_list);
		settings.performItemClick(settings.getAdapter().getView(6, null, settings), 6, 6);
		idle();
		return (StoreFragment)activity.getFragmentManager().findFragmentById(R.id.mainContentView);
		}

	/**
	 * Builds a fresh view from the adapter with no view to reuse, so labels and button states
	 * reflect the store's state at the moment of the call.
	 */
	private static View row(StoreFragment store, int position)
		{
		ListView list = (ListView)store.getView().findViewById(R.id.store_mainList);
		return list.getAdapter().getView(position, null, list);
		}

	private static Button button(StoreFragment store, int position, int id)
		{
		return (Button)row(store, position).findViewById(id);
		}

	private static String buy(StoreFragment store, int position)
		{
		// The tests read this label as the row's state: a price, "Download", "Installed" or "View
		// Missions".
		return button(store, position, R.id.storeRow_purchaseBtn).getText().toString();
		}

	private static void freeSpace(int blocks)
		{
		// Registers the same count for total, free and available blocks on the external files
		// directory; 256 blocks is low enough for UCAC5 to be refused, and 100000 lets downloads
		// run.
		ShadowStatFs.registerStats(Utility.getExternalFilesDirFromActivity(), blocks, blocks, blocks);
		}

	private static boolean fileOpen(int file) throws Exception
		{
		// Reads SkyDatabase's private static closedFiles set; a file counts as open whenever its
		// number is not in that set.
		Field closed = SkyDatabase.class.getDeclaredField("closedFiles");
		closed.setAccessible(true);
		return !((Set<?>)closed.get(null)).contains(file);
		}

	private static void waitForDownload()
		{
		// The click must have shown a showing SSProgressDialog; the test then runs the looper for
		// up to 60 seconds until that dialog is dismissed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof SSProgressDialog && progress.isShowing());
		waitFor(() -> !progress.isShowing(), 60);
		}

	@Test
	public void storeListsProductsAndBuyRunsThePurchaseFlow()
		{
		StoreFragment store = openStore();
		ListView list = (ListView)store.getView().findViewById(R.id.store_mainList);
		// With nothing owned, every one of the 8 rows needs a title without "(", a non-empty
		// description, an image and a price label beginning with "$".
		assertEquals(8, list.getAdapter().getCount());
		for (int i = 0; i < 8; i++)
			{
			View row = row(store, i);
			String title = ((TextView)row.findViewById(R.id.storeRow_titleView)).getText().toString();
			assertFalse(title, title.contains("("));
			assertTrue(((TextView)row.findViewById(R.id.storeRow_descriptionView)).length() > 0);
			assertNotNull(((ImageView)row.findViewById(R.id.storeRow_imageView)).getDrawable());
			assertTrue(buy(store, i).startsWith("$"));
			}
		assertEquals("PGC Galaxy Catalog", ((TextView)row(store, PGC_ROW).findViewById(R.id.storeRow_titleView)).getText().toString().trim());

		// While unpaid, the click must show no new dialog (the latest dialog stays the same
		// object), and the price label stays at $4.99.
		Dialog before = ShadowDialog.getLatestDialog();
		button(store, PGC_ROW, R.id.storeRow_purchaseBtn).performClick();
		idle();
		assertEquals("$4.99", buy(store, PGC_ROW));
		assertSame(before, ShadowDialog.getLatestDialog());

		// Once paid, the same button asks for a download: the dialog holds the download-needed
		// text and " 1 MB", and the label becomes Download.
		TestPurchases.setPaid(PGC);
		button(store, PGC_ROW, R.id.storeRow_purchaseBtn).performClick();
		idle();
		String message = String.join("\n", dialogTexts());
		assertTrue(message, message.contains(store.getString(R.string.generic_app_downloadneeded)) && message.contains(" 1 MB"));
		assertEquals("Download", buy(store, PGC_ROW));
		}

	@Test
	public void paidProductsDownloadAndInstall() throws Exception
		{
		TestPurchases.setPaid(PGC);
		TestPurchases.setPaid(APOLLO);
		freeSpace(100000);
		StoreFragment store = openStore();
		File docs = Utility.getDocsDir();
		assertEquals("Download", buy(store, PGC_ROW));
		assertFalse(fileOpen(9));

		// The PGC download must leave PGC.skydat at 1048576 bytes with no PGC.download left
		// behind, open file 9 but not 8, and enable the Active button.
		button(store, PGC_ROW, R.id.storeRow_purchaseBtn).performClick();
		waitForDownload();
		assertEquals(1048576, new File(docs, "PGC.skydat").length());
		assertFalse(new File(docs, "PGC.download").exists());
		assertTrue(fileOpen(9));
		assertFalse(fileOpen(8));
		assertEquals("Installed", buy(store, PGC_ROW));
		assertTrue(button(store, PGC_ROW, R.id.storeRow_activeBtn).isEnabled());

		// Apollo arrives as ApolloMissions.zip, which must be unpacked into ApolloMissions and
		// then deleted.
		button(store, APOLLO_ROW, R.id.storeRow_purchaseBtn).performClick();
		waitForDownload();
		assertTrue(new File(docs, "ApolloMissions/Apollo 17.skyset").isFile());
		assertFalse(new File(docs, "ApolloMissions.zip").exists());
		assertEquals("View Missions", buy(store, APOLLO_ROW));

		// A second click lists the two missions; choosing position 1, Apollo 17, must set the
		// location name to its launch site.
		button(store, APOLLO_ROW, R.id.storeRow_purchaseBtn).performClick();
		idle();
		AlertDialog missions = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(2, missions.getListView().getAdapter().getCount());
		assertEquals("Apollo 11", missions.getListView().getAdapter().getItem(0));
		missions.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("Apollo 17 launch site", SkySafariActivity.currentInstance.settings.getLocationName());
		}

	@Test
	public void downloadReportsLowSpaceAndServerFailure() throws Exception
		{
		TestPurchases.setPaid(UCAC5);
		StoreFragment store = openStore();
		File docs = Utility.getDocsDir();
		// With 256 blocks free, the 2 MB UCAC5 download is refused with the download-problem text,
		// and ignoreBackButton must not be left set.
		freeSpace(256);
		button(store, UCAC5_ROW, R.id.storeRow_purchaseBtn).performClick();
		idle();
		String message = String.join("\n", dialogTexts());
		assertTrue(message, message.contains(store.getString(R.string.generic_app_downloadproblem)) && message.contains(" 2 MB"));
		assertFalse(SkySafariActivity.currentInstance.ignoreBackButton);

		freeSpace(100000);
		// Points downloads at a missing path so the server request fails; the finally block puts
		// the property back even if the wait throws.
		String server = System.getProperty("store.server");
		System.setProperty("store.server", server + "/missing");
		try
			{
			button(store, UCAC5_ROW, R.id.storeRow_purchaseBtn).performClick();
			waitForDownload();
			idle();
			}
		finally
			{
			System.setProperty("store.server", server);
			}
		// After the failure: the failure text is shown, no UCAC5.skydat or UCAC5.download remains,
		// file 8 stays closed and the label is back to Download.
		assertTrue(dialogTexts().contains(store.getString(R.string.generic_app_downloadfailure)));
		assertFalse(new File(docs, "UCAC5.skydat").exists() || new File(docs, "UCAC5.download").exists());
		assertFalse(fileOpen(8));
		assertEquals("Download", buy(store, UCAC5_ROW));
		}

	@Test
	public void extensionSwitchesOffAndOnAndKeepsTheChoice() throws Exception
		{
		// An empty UCAC5.skydat made before start counts as installed: file 8 opens at start and
		// the row shows Active, while the Apollo row hides that button.
		TestPurchases.setPaid(UCAC5);
		assertTrue(new File(Utility.getDocsDir(), "UCAC5.skydat").createNewFile());
		StoreFragment store = openStore();
		assertTrue(fileOpen(8));
		Button active = button(store, UCAC5_ROW, R.id.storeRow_activeBtn);
		assertEquals(View.VISIBLE, active.getVisibility());
		assertEquals("Active", active.getText().toString());
		assertEquals(View.GONE, button(store, APOLLO_ROW, R.id.storeRow_activeBtn).getVisibility());

		// The test clears the chart's selection before switching off. After the click, it expects
		// the selected object ID to equal a freshly made SkyObjectID, which it registers as the
		// Sun's ID before comparing.
		SkyChart.setSelectedObject(null);
		active.performClick();
		SkyObjectID sun = new SkyObjectID();
		SkyObjectID.setSunSkyObjectID(sun);
		assertEquals(sun, SkyChart.getSelectedObjectID());
		// Switched off, file 8 closes and a newly built row also reads Inactive. Reading the
		// extension databases again keeps it closed, so the choice is stored and not only shown.
		assertEquals("Inactive", active.getText().toString());
		assertFalse(fileOpen(8));
		assertEquals("Inactive", button(store, UCAC5_ROW, R.id.storeRow_activeBtn).getText().toString());
		SkySafariActivity.currentInstance.readExtensionDatabases();
		assertFalse(fileOpen(8));

		// Switching back on reopens file 8 and stores false under the product id plus
		// INACTIVE_SUFFIX; getBoolean defaults to true, so a missing key fails the check.
		button(store, UCAC5_ROW, R.id.storeRow_activeBtn).performClick();
		assertTrue(fileOpen(8));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(store.getActivity()).getBoolean(UCAC5 + StoreFragment.INACTIVE_SUFFIX, true));
		assertEquals("Active", button(store, UCAC5_ROW, R.id.storeRow_activeBtn).getText().toString());
		}
	}
