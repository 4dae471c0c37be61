/*
 * Settings screen for the horizon: showing it, its drawing style, cardinal points, daylight, glow,
 * a live horizon-altitude adjuster and a choice of panorama images. onCreateView gathers standard
 * panorama names from the expansion zip entries under SkyImages/Horizons/ and custom names from
 * the panoramas directory. onResume syncs the controls from SkyChart and rebuilds one radio button
 * per panorama, standard ones first. The altitude button switches the chart to coordinate system 2
 * and opens a LiveAdjustFragment; the next onResume calls restoreHorizon to undo that. A click on
 * a panorama button sets SkyChart's horizon texture, using a child's index to tell standard images
 * from custom ones.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.util.ArrayList;

public class SettingsHorizonAndSkyFragment extends CustomTitleFragment implements Constants, View.OnClickListener
{

	private Settings settings;
	private CheckBox showHorizonAndSkyCB;
	private RadioButton asTransparentLineRB;
	private RadioButton asTranslucentAreaRB;
	private RadioButton asOpaqueAreRB;
	private RadioButton asPanoramicImageRB;
	private CheckBox showCardinalPointsCB;
	private CheckBox showDaylightCB;
	private CheckBox showHorizonGlowCB;
	private Button setHorizonAltitudeBtn;
	private RadioGroup panoramaRadioGroup;
	private String[] stdPanoramas;
	private String[] customPanoramas;
	/**
	 * True from the altitude-button click until restoreHorizon next runs.
	 */
	private boolean doingHorizonElevation;
	/**
	 * Coordinate system to restore afterwards; -1 means the chart was already in system 2 and
	 * needs no restore.
	 */
	private int oldDisplayCoordSystem;

	/**
	 * Disables every style and option control while the horizon is off; the panorama buttons are
	 * left as they are.
	 */
	private void enableButtons() {
		boolean state = showHorizonAndSkyCB.isChecked();
		asTransparentLineRB.setEnabled(state);
		asTranslucentAreaRB.setEnabled(state);
		asOpaqueAreRB.setEnabled(state);
		asPanoramicImageRB.setEnabled(state);
		showCardinalPointsCB.setEnabled(state);
		showDaylightCB.setEnabled(state);
		showHorizonGlowCB.setEnabled(state);
		setHorizonAltitudeBtn.setEnabled(state);
	}

	/**
	 * Runs at the end of each onResume but acts only once per altitude session, because it clears
	 * the flag first. With style 4 it turns off again the horizon line that the altitude button
	 * turned on.
	 */
	private void restoreHorizon()
	{
		if (doingHorizonElevation) {
			doingHorizonElevation = false;
			if (oldDisplayCoordSystem >= 0) SkyChart.setCoordinates(oldDisplayCoordSystem);
			if (SkyChart.getHorizonStyle() == 4) SkyChart.setDrawHorizonLine(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == showHorizonAndSkyCB) {
			SkyChart.setDrawHorizon(showHorizonAndSkyCB.isChecked());
			enableButtons();
			SettingsMainFragment.updateIfNeeded();
		}
		else if (v == asTransparentLineRB) {
			// Style codes are 1 transparent line, 2 translucent area, 3 opaque area and 4
			// panoramic image, matching the checks in onResume.
			SkyChart.setHorizonStyle(1);
			SettingsMainFragment.updateIfNeeded();
		}
		else if (v == asTranslucentAreaRB) {
			SkyChart.setHorizonStyle(2);
			SettingsMainFragment.updateIfNeeded();
		}
		else if (v == asOpaqueAreRB) {
			SkyChart.setHorizonStyle(3);
			SettingsMainFragment.updateIfNeeded();
		}
		else if (v == asPanoramicImageRB) {
			SkyChart.setHorizonStyle(4);
			SettingsMainFragment.updateIfNeeded();
		}
		else if (v == showCardinalPointsCB) {
			SkyChart.setHorizonCardinalPoints(showCardinalPointsCB.isChecked());
		}
		else if (v == showDaylightCB) {
			SkyChart.setDrawDaylight(showDaylightCB.isChecked());
		}
		else if (v == showHorizonGlowCB) {
			SkyChart.setHorizonGlow(showHorizonGlowCB.isChecked());
		}
		else if (v == setHorizonAltitudeBtn) {
			// Switch to alt-az coordinates while adjusting the horizon altitude
			oldDisplayCoordSystem = -1;
			// Example: from system 0, the code saves 0, switches to 2, and restoreHorizon later
			// puts back 0. If the chart is already in 2, nothing is saved.
			if (SkyChart.getCoordinates() != 2) {
				oldDisplayCoordSystem = SkyChart.getCoordinates();
				SkyChart.setCoordinates(2);
			}
			if (SkyChart.getHorizonStyle() == 4) SkyChart.setDrawHorizonLine(true);
			doingHorizonElevation = true;
			LiveAdjustFragment liveAdjustFragment = new LiveAdjustFragment();
			liveAdjustFragment.propertyName = "horizonAltitude";
			liveAdjustFragment.title = getString(R.string.sethorizon_horizonaltitude);
			// When this fragment resumes after the adjuster closes, the label is updated and
			// restoreHorizon runs.
			CommonFragment.addFragment(liveAdjustFragment,containerResourceID);
		} else {
			// Any other clicked view is treated as a panorama button.
			if (panoramaRadioGroup.getChildCount() == 0) return;

			for (int i = 0; i < panoramaRadioGroup.getChildCount(); i++) {

				// The first stdPanoramas.length children are the standard images and the rest are
				// custom, in the order onResume adds them. With 3 standard images, child 4
				// labelled "Name" gives "${Documents}/Name.png".
				if (panoramaRadioGroup.getChildAt(i) == v) {
					String path = ((RadioButton)v).getText().toString() + ".png";
					if (i >= stdPanoramas.length) path = "${Documents}/" + path;
					SkyChart.setHorizonTexture(path);
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		helpFilename = "Horizon & Sky.html";
		mainView = inflater.inflate(R.layout.settings_horizonandsky, container, false);
		installCustomTitle(getString(R.string.sethorizon_horizonsky));
		showHorizonAndSkyCB = (CheckBox)mainView.findViewById(R.id.settingsHorizonAndSky_showHorizonAndSky);
		asTransparentLineRB = (RadioButton)mainView.findViewById(R.id.settingsHorizonAndSky_asTransparentLine);
		asTranslucentAreaRB = (RadioButton)mainView.findViewById(R.id.settingsHorizonAndSky_asTranslucentArea);
		asOpaqueAreRB = (RadioButton)mainView.findViewById(R.id.settingsHorizonAndSky_asOpaqueArea);
		asPanoramicImageRB = (RadioButton)mainView.findViewById(R.id.settingsHorizonAndSky_asPanoramicImage);
		showCardinalPointsCB = (CheckBox)mainView.findViewById(R.id.settingsHorizonAndSky_showCardinalPoints);
		showDaylightCB = (CheckBox)mainView.findViewById(R.id.settingsHorizonAndSky_showDaylight);
		showHorizonGlowCB = (CheckBox)mainView.findViewById(R.id.settingsHorizonAndSky_showHorizonGlow);
		setHorizonAltitudeBtn = (Button)mainView.findViewById(R.id.settingsHorizonAndSky_horizonAltitude);
		panoramaRadioGroup = (RadioGroup)mainView.findViewById(R.id.settingsHorizonAndSky_panoramaGroup);
		showHorizonAndSkyCB.setOnClickListener(this);
		showHorizonAndSkyCB.setOnClickListener(this);
		asTransparentLineRB.setOnClickListener(this);
		asTranslucentAreaRB.setOnClickListener(this);
		asOpaqueAreRB.setOnClickListener(this);
		asPanoramicImageRB.setOnClickListener(this);
		showCardinalPointsCB.setOnClickListener(this);
		showDaylightCB.setOnClickListener(this);
		showHorizonGlowCB.setOnClickListener(this);
		setHorizonAltitudeBtn.setOnClickListener(this);
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) setHorizonAltitudeBtn.setVisibility(View.GONE);
		
		// If the assets have not been downloaded, both lists are empty and no panorama buttons
		// appear.
		if (AssetUpdater.assetsDownloaded(getActivity())) {

			if (Utility.expansionZipResourceFile != null) {
				// The folder prefix is stripped, names starting with "." are skipped and only .png
				// names are kept. For example, "SkyImages/Horizons/Desert.png" becomes
				// "Desert.png".
				ZipResourceFile.ZipEntryRO[] list = Utility.expansionZipResourceFile.getEntriesAt("SkyImages/Horizons/");
				ArrayList<String> horizons = new ArrayList<String>();
				for (int i = 0; i < list.length; i++) {
					String name = list[i].mFileName;
					int idx = name.lastIndexOf("/");
					if (idx >= 0) name = name.substring(idx + 1);
					if (!name.startsWith(".")) {
						if (name.endsWith(".png")) horizons.add(name);
					}
				}

				stdPanoramas = horizons.toArray(new String[0]);
			} else {
				stdPanoramas = new String[0];
			}
			
				// Custom panoramas are the plain file names in the panoramas directory, which is
				// created if it is missing.
				File d = Utility.panoramasDir();
				System.out.println("panoramasDir = " + d);
				if (!d.exists()) d.mkdirs();
				customPanoramas = d.list();
			} else {
				stdPanoramas = new String[0];
				customPanoramas = new String[0];
			}
			
			Utility.colorize(mainView,true, false);
			return mainView;
		}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		settings = SkySafariActivity.currentInstance.settings;
		showHorizonAndSkyCB.setChecked(SkyChart.getDrawHorizon());
		showCardinalPointsCB.setChecked(SkyChart.getHorizonCardinalPoints());
		showDaylightCB.setChecked(SkyChart.getDrawDaylight());
		showHorizonGlowCB.setChecked(SkyChart.getHorizonGlow());
		asTransparentLineRB.setChecked(SkyChart.getHorizonStyle() == 1);
		asTranslucentAreaRB.setChecked(SkyChart.getHorizonStyle() == 2);
		asOpaqueAreRB.setChecked(SkyChart.getHorizonStyle() == 3);
		asPanoramicImageRB.setChecked(SkyChart.getHorizonStyle() == 4);
		enableButtons();
		// A resume with the view kept (the app left and reopened) lists the panoramas afresh.
		panoramaRadioGroup.removeAllViews();
		// The custom-panorama loop sits inside this null check.
		if (stdPanoramas != null) {
			for (int i = 0; i < stdPanoramas.length; i++) {
				RadioButton button = new SSRadioButton(getActivity()); 
				panoramaRadioGroup.addView(button);
				String name = stdPanoramas[i];
				// Dropping the last four characters removes ".png", which the zip filter
				// guarantees. The button is checked when the texture equals the bare file name,
				// such as "Desert.png".
				button.setText(name.substring(0, name.length() - 4));
				button.setChecked(SkyChart.getHorizonTexture().equals(name));
				button.setOnClickListener(this);
			}
			if (customPanoramas != null) {
				for (int i = 0; i < customPanoramas.length; i++) {
					String name = customPanoramas[i];
					// A custom file gets a button only if SkyChart accepts its full path. Standard
					// buttons still come first, so the index test in onClick holds.
					if (SkyChart.isValidHorizonTexture(Utility.panoramasDir() + File.separator + name)) {
						RadioButton button = new SSRadioButton(getActivity());
						panoramaRadioGroup.addView(button);
						button.setText(Utility.removeExtention(name));
						// The ${Documents}/ prefix makes the comparison match the path that
						// onClick stores for custom images.
						name = "${Documents}/" + name;
						button.setChecked(SkyChart.getHorizonTexture().equals(name));
						button.setOnClickListener(this);
					}
				}
			}
		}
		
		Utility.colorize(panoramaRadioGroup,true,false);
		
		// SkyChart gives the altitude in radians, and it is converted to degrees for the label
		// format.
		setHorizonAltitudeBtn.setText(String.format(getString(R.string.sethorizon_horizonaltitudeformat), AstroLib.RAD_TO_DEG(SkyChart.getHorizonAltitude())));

		// Runs last, after the label shows any altitude set in the LiveAdjustFragment.
		restoreHorizon();
	}

}
