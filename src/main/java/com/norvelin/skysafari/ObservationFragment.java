package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.SkyObjectObservation;

/**
 * Shows one observation: the object observed, when, and a note. A changed note is written back
 * when the screen is left.
 */
public class ObservationFragment extends CustomTitleFragment
	{
	SkyObjectObservation currentObservation;
	
	private EditText notesTF;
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
		
		objectText.setText(currentObservation.getSkyObjectIdName());
		dateText.setText(dateStringFor(currentObservation));
		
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
			originalNotes = notes;
			}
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
