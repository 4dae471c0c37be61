/*
 * Displays and edits one SkyObjectObservation, which the caller puts in currentObservation before
 * the fragment is shown. onCreateView copies the observation's object name, date, site, equipment
 * and note into the views. onPause writes the note back only if it differs from the copy kept in
 * originalNotes. The Site and Equipment buttons push picker fragments with this fragment as their
 * listener, and each pick is stored on the observation and persisted at once rather than at pause.
 * dateStringFor is also used by the rows of ObservationsFragment.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParseObject;
import com.norvelin.skysafari.scparse.SkyObjectObservation;

/**
 * Shows one observation: the object observed, when, and a note. A changed note is written back
 * when the screen is left. Site and Equipment pick the observing site and equipment used, which are
 * saved with the observation.
 */
public class ObservationFragment extends CustomTitleFragment implements View.OnClickListener, ObservingSitePickedListener, EquipmentPickerListener
	{
	/**
	 * Set by the opener before the fragment is added; onCreateView reads it with no null check.
	 */
	SkyObjectObservation currentObservation;
	
	private Button siteBtn;
	private Button equipmentBtn;
	private EditText notesTF;
	/**
	 * The note as last loaded or saved, the baseline that onPause compares the field against.
	 */
	private String originalNotes;
	
	public ObservationFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_observation, container, false);
		
		installCustomTitle(getString(R.string.frag_observation_title));
		
		TextView objectText = (TextView)mainView.findViewById(R.id.fragObservation_objectText);
		TextView dateText = (TextView)mainView.findViewById(R.id.fragObservation_dateText);
		notesTF = (EditText)mainView.findViewById(R.id.fragObservation_notesTF);
		TextView siteText = (TextView)mainView.findViewById(R.id.fragObservation_siteText);
		TextView equipmentText = (TextView)mainView.findViewById(R.id.fragObservation_equipmentText);
		siteBtn = (Button)mainView.findViewById(R.id.fragObservation_siteBtn);
		equipmentBtn = (Button)mainView.findViewById(R.id.fragObservation_equipmentBtn);
		
		objectText.setText(currentObservation.getSkyObjectIdName());
		dateText.setText(dateStringFor(currentObservation));
		siteText.setText(nameOf(currentObservation.getObservingSite()));
		equipmentText.setText(nameOf(currentObservation.getEquipment()));
		siteBtn.setOnClickListener(this);
		equipmentBtn.setOnClickListener(this);
		
		// A missing note becomes an empty string, so an untouched empty field still equals it in
		// onPause and nothing is saved: the note is null, the field shows "", the pause reads "",
		// and equals is true.
		originalNotes = currentObservation.getNotes();
		if (originalNotes == null)
			originalNotes = "";
		notesTF.setText(originalNotes);
		
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		
		// Only an edited note is saved.
		String notes = notesTF.getText().toString();
		if (!notes.equals(originalNotes))
			{
			currentObservation.setNotes(notes);
			currentObservation.persistForUserData(null);
			// Moving the baseline up means a later pause with no further edit does not persist
			// again.
			originalNotes = notes;
			}
		}
	
	@Override
	public void onClick(View v)
		{
		// Both buttons share this listener, so the tapped one is told apart by reference.
		if (v == siteBtn)
			{
			SettingsLocationsFragment sitesFragment = new SettingsLocationsFragment();
			sitesFragment.locationGroup = 0;
			// The sites list reports its choice back through observingSitePicked below.
			sitesFragment.observingSitePickedListener = this;
			CommonFragment.addFragment(sitesFragment, containerResourceID);
			}
		else if (v == equipmentBtn)
			{
			ScopeEquipmentFragment equipmentFragment = new ScopeEquipmentFragment();
			equipmentFragment.equipmentPickerListener = this;
			CommonFragment.addFragment(equipmentFragment, containerResourceID);
			}
		}
	
	public void observingSitePicked(ObservingSite site)
		{
		currentObservation.setObservingSite(site);
		currentObservation.persistForUserData(null);
		}
	
	public void equipmentPicked(Equipment equipment)
		{
		currentObservation.setEquipment(equipment);
		currentObservation.persistForUserData(null);
		}
	
	/**
	 * No site or equipment, or one not yet fetched, gives an empty string.
	 */
	private static String nameOf(SCParseObject obj)
		{
		if (obj == null || !obj.isDataAvailable())
			return "";
		return obj.getName();
		}
	
	/**
	 * A begin JD of 0 means the observation has no date, and gives an empty string.
	 */
	static String dateStringFor(SkyObjectObservation observation)
		{
		if (observation.getBeginJD() == 0)
			return "";
		return SkyChart.formatLocalDateTime(observation.getBeginJD());
		}
	}
