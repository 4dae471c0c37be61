/*
 * Shows the observations placed in presetObservations by the opener, one row each with the object
 * name and date. The adapter reads that list by position on every call. A tap hands the
 * observation at the same position, as the same object, to a new ObservationFragment.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.SkyObjectObservation;

import java.util.ArrayList;

/**
 * Lists the observations it is given (presetObservations), each as its object and date; tapping
 * one opens it in ObservationFragment.
 */
public class ObservationsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
	{
	ArrayList<SkyObjectObservation> presetObservations;
	
	private ListView mainList;
	private ObservationsAdapter listAdapter;
	
	public ObservationsFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_observations, container, false);
		
		installCustomTitle(getString(R.string.frag_observations_title));
		
		// Opened without a list, the screen shows no rows instead of failing in getCount.
		if (presetObservations == null)
			presetObservations = new ArrayList<SkyObjectObservation>();
		
		mainList = (ListView)mainView.findViewById(R.id.fragObservations_mainList);
		listAdapter = new ObservationsAdapter();
		mainList.setAdapter(listAdapter);
		mainList.setOnItemClickListener(this);
		
		Utility.removeOverscroll(mainList);
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		
		// A note edited in the observation screen may have changed; the rows are rebuilt.
		listAdapter.notifyDataSetChanged();
		}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		ObservationFragment observationFragment = new ObservationFragment();
		// Row position and list index agree because getCount and getView read the same list.
		observationFragment.currentObservation = presetObservations.get(position);
		CommonFragment.addFragment(observationFragment, containerResourceID);
		}
	
	private class ObservationsAdapter extends BaseAdapter
		{
		public int getCount()
			{
			return presetObservations.size();
			}
		
		public Object getItem(int position)
			{
			return presetObservations.get(position);
			}
		
		public long getItemId(int position)
			{
			return position;
			}
		
		public View getView(int position, View convertView, ViewGroup parent)
			{
			// Each call inflates a fresh row; convertView is not reused.
			View row = getActivity().getLayoutInflater().inflate(R.layout.frag_observation_row, parent, false);
			SkyObjectObservation observation = presetObservations.get(position);
			TextView mainText = (TextView)row.findViewById(R.id.fragObservationRow_mainText);
			TextView detailText = (TextView)row.findViewById(R.id.fragObservationRow_detailText);
			
			mainText.setText(observation.getSkyObjectIdName());
			// An undated observation (begin JD 0) gets an empty detail line.
			detailText.setText(ObservationFragment.dateStringFor(observation));
			
			Utility.colorize(row, true, false);
			
			return row;
			}
		}
	}
