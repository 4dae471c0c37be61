package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.UserData;

/**
 * Shows and edits one of the user's observing sites: name, latitude and longitude in degrees,
 * altitude in metres and time zone in hours. Edits are saved when the screen is left; Use makes
 * the site the chart's location, and Delete (only when canDelete) removes it. Cities and Map pick
 * a location whose latitude, longitude, altitude and time zone are given to the site.
 * Without an observingSite it shows and edits the chart's current location (the Settings screen's
 * Location row): edits become the location when the screen is left, and Cities and Map set the
 * location themselves and return here.
 */
public class SettingsLocationFragment extends CustomTitleFragment implements View.OnClickListener, LocationPickedListener
	{
	ObservingSite observingSite;
	boolean canDelete;
	
	private EditText nameTF;
	private EditText latitudeTF;
	private EditText longitudeTF;
	private EditText altitudeTF;
	private EditText timeZoneTF;
	private Button useBtn;
	private Button deleteBtn;
	private Button citiesBtn;
	private Button mapBtn;
	private UserLocation shown;
	private boolean deleted;
	
	public SettingsLocationFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_settings_location, container, false);
		
		installCustomTitle(getString((observingSite != null) ? R.string.frag_location_title : R.string.core_settings_location));
		
		nameTF = (EditText)mainView.findViewById(R.id.fragLocation_nameTF);
		latitudeTF = (EditText)mainView.findViewById(R.id.fragLocation_latitudeTF);
		longitudeTF = (EditText)mainView.findViewById(R.id.fragLocation_longitudeTF);
		altitudeTF = (EditText)mainView.findViewById(R.id.fragLocation_altitudeTF);
		timeZoneTF = (EditText)mainView.findViewById(R.id.fragLocation_timeZoneTF);
		useBtn = (Button)mainView.findViewById(R.id.fragLocation_useBtn);
		deleteBtn = (Button)mainView.findViewById(R.id.fragLocation_deleteBtn);
		citiesBtn = (Button)mainView.findViewById(R.id.fragLocation_citiesBtn);
		mapBtn = (Button)mainView.findViewById(R.id.fragLocation_mapBtn);
		
		useBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		citiesBtn.setOnClickListener(this);
		mapBtn.setOnClickListener(this);
		deleteBtn.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	/**
	 * The fields are filled here, after the views have restored their own text, so that coming
	 * back from the stack shows the site as it is now (a picked location included).
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
		{
		super.onViewStateRestored(savedInstanceState);
		showSite();
		}
	
	/**
	 * The map sets the chart's location as it closes, after this screen is back, so the chart's
	 * location is shown again once that has run.
	 */
	@Override
	public void onResume()
		{
		super.onResume();
		if (observingSite == null)
			mainView.post(new Runnable()
				{
				public void run()
					{
					showSite();
					}
				});
		}
	
	private void showSite()
		{
		shown = (observingSite != null) ? observingSite.convertToUserLocation() : chartLocation();
		nameTF.setText(shown.locationName);
		latitudeTF.setText(formatNumber(shown.latitude));
		longitudeTF.setText(formatNumber(shown.longitude));
		altitudeTF.setText(formatNumber(shown.altitude));
		timeZoneTF.setText(formatNumber(shown.timeZone));
		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		
		if (!deleted)
			saveEdits();
		}
	
	@Override
	public void onClick(View v)
		{
		if (v == useBtn)
			{
			saveEdits();
			useShownLocation();
			CommonFragment.popFragment();
			}
		else if (v == citiesBtn)
			{
			SettingsLocationGroupsFragment groupsFragment = new SettingsLocationGroupsFragment();
			groupsFragment.locationPickedListener = (observingSite != null) ? this : null;
			CommonFragment.addFragment(groupsFragment, containerResourceID);
			}
		else if (v == mapBtn)
			{
			SettingsLocationMapFragment mapFragment = new SettingsLocationMapFragment();
			mapFragment.locationPickedListener = (observingSite != null) ? this : null;
			CommonFragment.addFragment(mapFragment, containerResourceID);
			}
		else if (v == deleteBtn)
			{
			SkySafariActivity.currentInstance.showActivity(true);
			UserData.currentUserData().removeObject(observingSite, new DeleteCallback()
				{
				public void done(ParseException e)
					{
					SkySafariActivity.currentInstance.showActivity(false);
					if (e == null)
						{
						deleted = true;
						CommonFragment.popFragment();
						}
					else
						Utility.showAlert(getActivity(), getString(R.string.frag_location_deletetitle),
										  String.format(getString(R.string.frag_location_deletefailed), observingSite.getName()) +
										  "\n\n" + e.getLocalizedMessage(), null);
					}
				});
			}
		}
	
	/**
	 * The picked location is given to the site and saved; the fields show it when the screen
	 * shows again.
	 */
	public void locationPicked(UserLocation location)
		{
		observingSite.setLocation(new ParseGeoPoint(location.latitude, location.longitude));
		observingSite.setAltitude(location.altitude);
		observingSite.setTimeZone(location.timeZone);
		observingSite.persistForUserData(null);
		
		// The map hands its pick over as it closes, when this screen's views may already be back.
		if (getView() != null)
			showSite();
		}
	
	private static UserLocation chartLocation()
		{
		UserLocation location = new UserLocation();
		location.locationName = SkySafariActivity.currentInstance.settings.getLocationName();
		location.latitude = rounded(AstroLib.RAD_TO_DEG(SkyChart.getLatitude()));
		location.longitude = rounded(AstroLib.RAD_TO_DEG(SkyChart.getLongitude()));
		location.altitude = SkyChart.getAltitude();
		location.timeZone = rounded(SkyChart.getTimeZone() * 24.0);
		return location;
		}
	
	/**
	 * To a millionth, which drops what the chart's conversions add (e.g. 2.3519999999999994).
	 */
	private static double rounded(double value)
		{
		return Math.round(value * 1e6) / 1e6;
		}
	
	private void useShownLocation()
		{
		SkySafariActivity.currentInstance.settings.setLocationName(shown.locationName);
		SkyChart.setLocation(AstroLib.DEG_TO_RAD(shown.longitude), AstroLib.DEG_TO_RAD(shown.latitude), shown.altitude);
		SkyChart.setTimeZone(shown.timeZone / 24.0);
		}
	
	/**
	 * Writes the fields that changed to the site and saves it once (without a site, makes them the
	 * chart's location). A field that is not a number, or a latitude or longitude out of range,
	 * keeps the value shown before.
	 */
	private void saveEdits()
		{
		String name = nameTF.getText().toString().trim();
		double latitude = parseNumber(latitudeTF, shown.latitude, 90.0);
		double longitude = parseNumber(longitudeTF, shown.longitude, 180.0);
		double altitude = parseNumber(altitudeTF, shown.altitude, Double.MAX_VALUE);
		double timeZone = parseNumber(timeZoneTF, shown.timeZone, 14.0);
		boolean changed = false;
		
		if (name.length() > 0 && !name.equals(shown.locationName))
			{
			shown.locationName = name;
			changed = true;
			}
		if (latitude != shown.latitude || longitude != shown.longitude)
			{
			shown.latitude = latitude;
			shown.longitude = longitude;
			changed = true;
			}
		if (altitude != shown.altitude)
			{
			shown.altitude = altitude;
			changed = true;
			}
		if (timeZone != shown.timeZone)
			{
			shown.timeZone = timeZone;
			changed = true;
			}
		
		if (!changed)
			return;
		if (observingSite == null)
			{
			useShownLocation();
			return;
			}
		observingSite.setName(shown.locationName);
		observingSite.setLocation(new ParseGeoPoint(shown.latitude, shown.longitude));
		observingSite.setAltitude(shown.altitude);
		observingSite.setTimeZone(shown.timeZone);
		observingSite.persistForUserData(null);
		}
	
	private static double parseNumber(EditText field, double oldValue, double limit)
		{
		try
			{
			double value = Double.parseDouble(field.getText().toString().trim());
			return (Math.abs(value) <= limit) ? value : oldValue;
			}
		catch (NumberFormatException e)
			{
			return oldValue;
			}
		}
	
	/**
	 * Whole numbers are shown without a decimal part, e.g. -5 rather than -5.0.
	 */
	private static String formatNumber(double value)
		{
		if (value == (long)value)
			return Long.toString((long)value);
		return Double.toString(value);
		}
	}
