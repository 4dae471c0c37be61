/*
 * Settings screen for the chart's grid and its reference lines, poles and zenith/nadir marks.
 * onCreateView inflates the layout, finds each control and registers this fragment as the click
 * listener for all of them. onResume copies the current SkyChart drawing flags into the controls,
 * and onClick writes each change straight back to SkyChart, so SkyChart holds the state rather
 * than this fragment. Changes to the grid and its coordinate system also call
 * SettingsMainFragment.updateIfNeeded.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class SettingsGridsAndRefFragment extends CustomTitleFragment implements Constants, View.OnClickListener
{

	private Settings settings;
	private CheckBox showGridCB;
	private RadioButton withHorizonCoordsRB;
	private RadioButton withEquatorialCoordsRB;
	private RadioButton withEclipticCoordsRB;
	private RadioButton withGalacticCoordsRB;
	private CheckBox showCelestialEquatorCB;
	private CheckBox showGalacticEquatorCB;
	private CheckBox showEclipticPathCB;
	private CheckBox showMeridianLineCB;
	private CheckBox showCelestialPolesCB;
	private CheckBox showGalacticPolesCB;
	private CheckBox showEclipticPolesCB;
	private CheckBox showZenithAndNadirCB;

	/**
	 * The four coordinate-system radio buttons can only be used while the grid checkbox is ticked.
	 * This runs after onResume loads the state and after each click on the grid checkbox.
	 */
	private void enableButtons() {
		boolean state = showGridCB.isChecked();
		withHorizonCoordsRB.setEnabled(state);
		withEquatorialCoordsRB.setEnabled(state);
		withEclipticCoordsRB.setEnabled(state);
		withGalacticCoordsRB.setEnabled(state);
	}

	@Override
	public void onClick(View v) {
		// Views are compared by reference against the fields set in onCreateView, so onCreateView
		// must have run before any click arrives.
		if (v == showGridCB) {
			SkyChart.setDrawGrids(showGridCB.isChecked());
			SettingsMainFragment.updateIfNeeded();
			enableButtons();
		}
		else if (v == withHorizonCoordsRB || v == withEquatorialCoordsRB || v == withEclipticCoordsRB || v == withGalacticCoordsRB) {
			// Exactly one grid flag ends up true: the one for the clicked button. For example,
			// clicking the ecliptic button sets horizon false, equatorial false, ecliptic true and
			// galactic false.
			SkyChart.setDrawHorizonGrid(v == withHorizonCoordsRB);
			SkyChart.setDrawEquatorialGrid(v == withEquatorialCoordsRB);
			SkyChart.setDrawEclipticGrid(v == withEclipticCoordsRB);
			SkyChart.setDrawGalacticGrid(v == withGalacticCoordsRB);
			// Only grid changes call updateIfNeeded; the line and pole checkboxes below just set
			// their SkyChart flag.
			SettingsMainFragment.updateIfNeeded();
		}
		else if (v == showCelestialEquatorCB) SkyChart.setDrawCelestialEquator(showCelestialEquatorCB.isChecked());
		else if (v == showGalacticEquatorCB) SkyChart.setDrawGalacticEquator(showGalacticEquatorCB.isChecked());
		else if (v == showEclipticPathCB) SkyChart.setDrawEclipticLine(showEclipticPathCB.isChecked());
		else if (v == showMeridianLineCB) SkyChart.setDrawMeridianLine(showMeridianLineCB.isChecked());
		else if (v == showCelestialPolesCB) SkyChart.setDrawCelestialPoles(showCelestialPolesCB.isChecked());
		else if (v == showGalacticPolesCB) SkyChart.setDrawGalacticPoles(showGalacticPolesCB.isChecked());
		else if (v == showEclipticPolesCB) SkyChart.setDrawEclipticPoles(showEclipticPolesCB.isChecked());
		else if (v == showZenithAndNadirCB) SkyChart.setDrawZenithNadir(showZenithAndNadirCB.isChecked());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		helpFilename = "Grids & Reference.html";
		mainView = inflater.inflate(R.layout.settings_gridsandreference, container, false);
		installCustomTitle(getString(R.string.setgrid_title));
		// Every control field stays null until these lookups run, and both onClick and onResume
		// depend on them.
		showGridCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showGrid);
		withHorizonCoordsRB = (RadioButton)mainView.findViewById(R.id.settingsGridsAndReference_withHorizonCoords);
		withEquatorialCoordsRB = (RadioButton)mainView.findViewById(R.id.settingsGridsAndReference_withEquatorialCoords);
		withEclipticCoordsRB = (RadioButton)mainView.findViewById(R.id.settingsGridsAndReference_withEclipticCoords);
		withGalacticCoordsRB = (RadioButton)mainView.findViewById(R.id.settingsGridsAndReference_withGalacticCoords);
		showCelestialEquatorCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showCelestialEquator);
		showGalacticEquatorCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showGalacticEquator);
		showEclipticPathCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showEclipticPath);
		showMeridianLineCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showMeridianLine);
		showCelestialPolesCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showCelestialPoles);
		showGalacticPolesCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showGalacticPoles);
		showEclipticPolesCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showEclipticPoles);
		showZenithAndNadirCB = (CheckBox)mainView.findViewById(R.id.settingsGridsAndReference_showZenithAndNadir);
		
		// In orbit mode the meridian-line checkbox is disabled, but onResume still loads its
		// checked state from SkyChart.
		if (SkyChart.inOrbitMode()) {
			showMeridianLineCB.setEnabled(false);
			showMeridianLineCB.setEnabled(false);
		}
		
		showGridCB.setOnClickListener(this);
		withHorizonCoordsRB.setOnClickListener(this);
		withEquatorialCoordsRB.setOnClickListener(this);
		withEclipticCoordsRB.setOnClickListener(this);
		withGalacticCoordsRB.setOnClickListener(this);
		showCelestialEquatorCB.setOnClickListener(this);
		showGalacticEquatorCB.setOnClickListener(this);
		showEclipticPathCB.setOnClickListener(this);
		showMeridianLineCB.setOnClickListener(this);
		showCelestialPolesCB.setOnClickListener(this);
		showGalacticPolesCB.setOnClickListener(this);
		showEclipticPolesCB.setOnClickListener(this);
		showZenithAndNadirCB.setOnClickListener(this);
		
		// Non-Pro builds hide the ecliptic and galactic grid choices. Their SkyChart flags are
		// still set false whenever another grid button is clicked.
		if (!CommonActivity.SKY_SAFARI_PRO) {
			withEclipticCoordsRB.setVisibility(View.GONE);
			withGalacticCoordsRB.setVisibility(View.GONE);
		}
		
		// Colouring is applied to the whole tree once the visibility changes above are done.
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
		// The settings object is fetched again from the current activity instance on each resume.
		settings = SkySafariActivity.currentInstance.settings;
		// Controls are refreshed on every resume so that changes made elsewhere show up.
		// setChecked does not fire the click listener, so nothing is written back to SkyChart
		// here.
		showGridCB.setChecked(SkyChart.getDrawGrids());
		withHorizonCoordsRB.setChecked(SkyChart.getDrawHorizonGrid());
		withEquatorialCoordsRB.setChecked(SkyChart.getDrawEquatorialGrid());
		withEclipticCoordsRB.setChecked(SkyChart.getDrawEclipticGrid());
		withGalacticCoordsRB.setChecked(SkyChart.getDrawGalacticGrid());
		showCelestialEquatorCB.setChecked(SkyChart.getDrawCelestialEquator());
		showGalacticEquatorCB.setChecked(SkyChart.getDrawGalacticEquator());
		showEclipticPathCB.setChecked(SkyChart.getDrawEclipticLine());
		showMeridianLineCB.setChecked(SkyChart.getDrawMeridianLine());
		showCelestialPolesCB.setChecked(SkyChart.getDrawCelestialPoles());
		showGalacticPolesCB.setChecked(SkyChart.getDrawGalacticPoles());
		showEclipticPolesCB.setChecked(SkyChart.getDrawEclipticPoles());
		showZenithAndNadirCB.setChecked(SkyChart.getDrawZenithNadir());
		// Called after the grid checkbox is loaded, so the radio buttons' enabled state matches
		// it.
		enableButtons();
	}

}
