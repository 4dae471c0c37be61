package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvelin.skysafari.iap.IapManager;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * The main screen: the chart, the status view with the date and time, the container for the
 * screens opened over the chart, and one button each for Search, Observe, Settings and the right
 * popup (plus the camera alignment in the SkyBox edition).
 */
public class SkySafariActivity extends CommonActivity implements View.OnClickListener, UserDataListener
	{
	public static final String NOTIFICATION_TITLE_KEY = "com.norvelin.skysafari.NotificationTitle";
	public static final String NOTIFICATION_BODY_KEY = "com.norvelin.skysafari.NotificationBody";
	public static final String NOTIFICATION_IS_SATELLITE_KEY = "com.norvelin.skysafari.NotificationIsSatellite";
	public static final String VIEW_SETTINGS_MODE_KEY = "ViewSettingsMode";
	public static final String HIGHLIGHTED_LIST_KEY = "HighlightedListName";
	public static final String NIGHT_VISION_KEY = "NightVision";

	public static SkySafariActivity currentInstance;

	/** Scroll position of the Search screen's list, kept while the screen is closed. */
	public static int lastSearchVisiblePos, lastSearchTop;

	public Settings settings;
	public ChartView chartView;
	public boolean isInForeground;
	public boolean ignoreBackButton;
	public SkyBox skyBox;
	public SensorFusion sensorFusion;

	/** The time unit selected in the time label: 0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second. */
	public int timeFlowUnits;

	private boolean telescopeOpen;
	private boolean viewingSettingsFile;

	private View statusView;
	private SelectableTimeLabel timeLabel;
	private TextView skyBoxStatusView;
	private ProgressBar activitySpinner;
	private Button searchBtn;
	private Button observeBtn;
	private Button settingsBtn;
	private Button rightPopupBtn;
	private Button skyBoxBtn;

	private Handler clockHandler = new Handler(Looper.getMainLooper());
	private Runnable clockTick = new Runnable()
		{
		public void run()
			{
			updateTimeLabel();
			clockHandler.postDelayed(this, 1000);
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		currentInstance = this;

		if (STARRY_NIGHT_HS || STARRY_NIGHT_MS || STARRY_NIGHT_COL)
			LoginManager.initialize();

		settings = new Settings(this);

		if (SKY_BOX)
			System.loadLibrary("skybox");

		setContentView(R.layout.main);

		chartView = (ChartView)findViewById(R.id.main_chartView);
		statusView = findViewById(R.id.main_statusView);
		timeLabel = (SelectableTimeLabel)findViewById(R.id.main_timeLabel);
		skyBoxStatusView = (TextView)findViewById(R.id.main_skyBoxStatus);
		activitySpinner = (ProgressBar)findViewById(R.id.main_activitySpinner);
		searchBtn = (Button)findViewById(R.id.main_searchBtn);
		observeBtn = (Button)findViewById(R.id.main_observeBtn);
		settingsBtn = (Button)findViewById(R.id.main_settingsBtn);
		rightPopupBtn = (Button)findViewById(R.id.main_rightPopupBtn);
		skyBoxBtn = (Button)findViewById(R.id.main_skyBoxBtn);

		searchBtn.setOnClickListener(this);
		observeBtn.setOnClickListener(this);
		settingsBtn.setOnClickListener(this);
		rightPopupBtn.setOnClickListener(this);
		skyBoxBtn.setOnClickListener(this);

		if (SKY_BOX)
			{
			skyBoxBtn.setVisibility(View.VISIBLE);
			sensorFusion = new SensorFusion(this);
			skyBox = new SkyBox(this);

			// while tracking, each new orientation moves the chart
			sensorFusion.listener = new Runnable()
				{
				public void run()
					{
					if (skyBox.isTrackingActive())
						skyBox.processMotion(SkySafariActivity.this);
					}
				};
			}

		updateTimeLabel();

		AssetUpdater.installAssets(this);
		ObjectListMgr.loadHistory();
		readExtensionDatabases();

		// the user's data loads in the background; the highlighted list may be one of its
		// observing lists
		SCParse.start(getApplicationContext());

		if (SCParseUser.currentUser() != null)
			SCParseUser.currentUser().getUserData().addFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());

		refreshHighlightedList();

		handleIntent(getIntent());
		}

	@Override
	protected void onNewIntent(Intent intent)
		{
		super.onNewIntent(intent);

		setIntent(intent);
		handleIntent(intent);
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		currentInstance = this;
		isInForeground = true;

		clockHandler.removeCallbacks(clockTick);
		clockHandler.post(clockTick);
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		ObjectListMgr.saveHistory();
		if (!viewingSettingsFile)
			settings.saveToDefaults();
		isInForeground = false;

		clockHandler.removeCallbacks(clockTick);
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();

		if (SCParseUser.currentUser() != null)
			SCParseUser.currentUser().getUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
		}

	@Override
	public void onBackPressed()
		{
		if (ignoreBackButton)
			return;

		if (getFragmentManager().getBackStackEntryCount() > 0)
			CommonFragment.popFragment();
		else
			super.onBackPressed();
		}

	public void onClick(View v)
		{
		if (v == rightPopupBtn)
			{
			new RightPopupController(this).showRightPopupPanel();
			return;
			}

		CustomTitleFragment frag = null;

		if (v == searchBtn)
			frag = new SearchFragment();
		else if (v == observeBtn)
			frag = new ObservingListsFragment();
		else if (v == settingsBtn)
			frag = new SettingsMainFragment();
		else if (v == skyBoxBtn)
			{
			SkyBoxCameraFragment cameraFragment = new SkyBoxCameraFragment();

			cameraFragment.setNeedsConnect(!isTelescopeOpen());
			frag = cameraFragment;
			}

		if (frag != null)
			{
			// each top-level screen starts from the chart
			CommonFragment.popToFragmentNamed(null);
			CommonFragment.addFragment(frag, R.id.mainContentView);
			}
		}

	public void handleDataEvent(String key)
		{
		if (key.equals(ObservingList.getDataCompleteKey()))
			refreshHighlightedList();
		}

	/**
	 * ACTION_VIEW with a .skyset file applies the settings in it; the extras of a tapped
	 * notification show that notification.
	 */
	private void handleIntent(Intent intent)
		{
		Uri data = intent.getData();
		Bundle extras = intent.getExtras();

		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.getPath() != null
			&& data.getPath().toLowerCase().endsWith(".skyset"))
			applySettingsFile(data.getPath(), intent.getBooleanExtra(VIEW_SETTINGS_MODE_KEY, false));
		else if (extras != null && extras.getString(NOTIFICATION_TITLE_KEY) != null)
			showNotification(extras);
		}

	/**
	 * Reads a settings file and applies it to the chart. In view-settings mode the settings are
	 * only shown; otherwise they also become the saved settings.
	 */
	void applySettingsFile(String path, boolean viewSettingsMode)
		{
		if (!settings.applySettingsFile(path))
			{
			Utility.showAlert(this, appName, getString(R.string.core_settingsFile_failed), null);
			return;
			}

		viewingSettingsFile = viewSettingsMode;
		if (!viewSettingsMode)
			settings.saveToDefaults();

		updateTimeLabel();
		chartView.setNeedsDisplay();
		}

	private void updateTimeLabel()
		{
		timeLabel.setText(SkyChart.formatLocalDateTime(SkyChart.getJulianDate()));
		}

	/**
	 * A dialog with the notification's title and body. For a satellite, View selects the
	 * satellite named by the title and centres it.
	 */
	public void showNotification(Bundle extras)
		{
		final String title = extras.getString(NOTIFICATION_TITLE_KEY);
		String body = extras.getString(NOTIFICATION_BODY_KEY);
		boolean isSatellite = extras.getBoolean(NOTIFICATION_IS_SATELLITE_KEY, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(body);
		builder.setNeutralButton(getString(R.string.generic_app_ok), null);

		if (isSatellite)
			builder.setPositiveButton(getString(R.string.generic_app_view), new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int which)
					{
					SkyObjectID[] found = new SkyObjectID[1];

					SkyDatabase.clearAllFilters();

					if (title != null && SkyDatabase.findSkyObjects(title, found, 1) > 0)
						{
						SkyChart.setSelectedObject(found[0]);
						updateSelectedObject();
						CommonFragment.popToFragmentNamed(null);
						centerSelectedObject();
						}
					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();
		Utility.colorizeDialog(dialog);
		}

	/**
	 * Shows or hides the busy spinner over the screen.
	 */
	public void showActivity(boolean busy)
		{
		activitySpinner.setVisibility(busy ? View.VISIBLE : View.GONE);
		}

	/**
	 * Opens the optional catalogues that are downloaded and not switched off in the store.
	 */
	public void readExtensionDatabases()
		{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ucac5 = "com.norvelin.skysafari6pro.ucac5_extension";
		String pgc = "com.norvelin.skysafari6pro.pgc_extension";
		boolean ucac5Enabled = IapManager.isIAPDownloaded(ucac5) && !prefs.getBoolean(ucac5 + StoreFragment.INACTIVE_SUFFIX, false);
		boolean pgcEnabled = IapManager.isIAPDownloaded(pgc) && !prefs.getBoolean(pgc + StoreFragment.INACTIVE_SUFFIX, false);

		SkyChart.readOptionalCatalogs(ucac5Enabled, pgcEnabled);
		}

	/**
	 * The Apollo missions archive unpacks settings files (.skyset) into the documents folder:
	 * back at the chart, a list of them opens the chosen one.
	 */
	public void showApolloMissions()
		{
		final ArrayList<File> files = new ArrayList<File>();

		CommonFragment.popToFragmentNamed(null);
		findSettingsFiles(Utility.getDocsDir(), files);

		if (files.size() == 0)
			return;

		Collections.sort(files);

		String[] names = new String[files.size()];

		for (int i = 0; i < names.length; i++)
			names[i] = Utility.removeExtention(files.get(i).getName());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.core_apolloMissions_title));
		builder.setItems(names, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which)
				{
				applySettingsFile(files.get(which).getAbsolutePath(), true);
				}
			});
		builder.setNegativeButton(getString(R.string.generic_app_cancel), null);

		AlertDialog dialog = builder.create();

		dialog.show();
		Utility.colorizeDialog(dialog);
		}

	private static void findSettingsFiles(File dir, ArrayList<File> found)
		{
		File[] entries = dir.listFiles();

		if (entries == null)
			return;

		for (File entry : entries)
			{
			if (entry.isDirectory())
				findSettingsFiles(entry, found);
			else if (entry.getName().toLowerCase().endsWith(".skyset"))
				found.add(entry);
			}
		}

	public static boolean isListHighlighted(String listName)
		{
		String highlighted = PreferenceManager.getDefaultSharedPreferences(currentInstance).getString(HIGHLIGHTED_LIST_KEY, null);

		return listName != null && listName.equals(highlighted);
		}

	/**
	 * The objects of the highlighted list (an object list by title, or one of the user's
	 * observing lists by list name) become the chart's highlighted objects; none without one.
	 */
	public void refreshHighlightedList()
		{
		String listName = PreferenceManager.getDefaultSharedPreferences(this).getString(HIGHLIGHTED_LIST_KEY, null);
		SkyObjectID[] ids = new SkyObjectID[0];

		if (listName != null)
			{
			if (Arrays.asList(ObjectListMgr.getTitlesOfLists()).contains(listName))
				{
				ObjectList objectList = ObjectListMgr.getList(listName, settings);

				// the list shares the search array, which later searches overwrite
				ids = Arrays.copyOf(objectList.skyObjectIDs, objectList.count);
				}
			else if (SCParseUser.currentUser() != null)
				{
				for (ObservingList list : SCParseUser.currentUser().getUserData().getObservingLists())
					if (listName.equals(list.getListName()))
						{
						ArrayList<HashMap> skyObjects = list.getSkyObjectsList();

						ids = new SkyObjectID[skyObjects.size()];

						for (int i = 0; i < ids.length; i++)
							ids[i] = SkyObjectHashMap.getSkyObjectID(skyObjects.get(i));
						break;
						}
				}
			}

		SkyChart.setHilitedObjects(ids, ids.length);
		chartView.setNeedsDisplay();
		}

	public void centerSelectedObject()
		{
		SkyChart.centerSelectedObject();
		centerCoordsChanged();
		chartView.setNeedsDisplay();
		}

	/**
	 * A new observation of the object, in the list, starting now; the caller saves it.
	 */
	public SkyObjectObservation createNewObservationFor(HashMap skyObjectDict, ObservingList list)
		{
		SkyObjectObservation observation = SkyObjectObservation.create();

		observation.setSkyObject(skyObjectDict);
		observation.setBeginJD(AstroLib.AACurrentUTC());
		observation.setObservingList(list);

		return observation;
		}

	public void timeFlowUnitsChanged(int unit)
		{
		timeFlowUnits = unit;
		}

	public void updateSelectedObject()
		{
		Settings.updateSelectedObjectInDefaults();
		chartView.setNeedsDisplay();
		}

	public void showSkyBoxStatus(String status)
		{
		skyBoxStatusView.setText(status);
		skyBoxStatusView.setVisibility(status != null && status.length() > 0 ? View.VISIBLE : View.GONE);
		}

	/**
	 * The camera button blinks while the scope waits to be used.
	 */
	public void startSkyBoxScopeButtonAnimation()
		{
		Animation blink = new AlphaAnimation(1.0f, 0.3f);

		blink.setDuration(600);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		skyBoxBtn.startAnimation(blink);
		}

	public void stopSkyBoxScopeButtonAnimation()
		{
		skyBoxBtn.clearAnimation();
		}

	/**
	 * Connects the telescope; in the SkyBox edition the scope is the camera, which starts
	 * tracking.
	 */
	public void connectScope()
		{
		telescopeOpen = true;

		if (skyBox != null)
			{
			skyBox.setTrackingActive(true);
			sensorFusion.start();
			}

		chartView.setNeedsDisplay();
		}

	/**
	 * The camera permission is asked for on this activity: the answer goes to the camera screen,
	 * or to tracking when that waits for the camera.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (SkyBoxCameraFragment.currentInstance != null)
			SkyBoxCameraFragment.currentInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
		else if (skyBox != null && skyBox.isTrackingActive() && SkyBoxCameraUtility.handlePermissionsCheckResult(this, requestCode, permissions, grantResults))
			skyBox.initializeCamera();
		}

	public boolean isTelescopeOpen()
		{
		return telescopeOpen;
		}

	public void fovChanged()
		{
		chartView.setNeedsDisplay();
		}

	public View getStatusView()
		{
		return statusView;
		}

	public void centerCoordsChanged()
		{
		chartView.setNeedsDisplay();
		}

	public static boolean isNightVision()
		{
		if (currentInstance == null)
			return false;

		return PreferenceManager.getDefaultSharedPreferences(currentInstance).getBoolean(NIGHT_VISION_KEY, false);
		}

	public static String appName()
		{
		return appName;
		}
	}
