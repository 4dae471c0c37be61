/*
 * Location and time zone are kept as doubles written as strings, in the chart's own units, and the
 * list sorts as ints in a map keyed by SORT_KEYS. The selected object goes to its own file through
 * CSettings rather than to SharedPreferences. Each handle returned by readCSettingsFromPath or
 * saveToCSettings is destroyed in the same method once used. Setters change only memory or the
 * chart; nothing reaches SharedPreferences until saveToDefaults runs.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.UserData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's settings (held in SkySafariActivity.settings). The constructor reads them from the
 * default SharedPreferences and puts the chart back where it was (location, time zone, display
 * flips, selected object); saveToDefaults writes them. The flips and the location belong to the
 * chart: they are read from SkyChart when saved. The set<List>Sort methods are also called by
 * name (ObjectList.settingsSortTypeMethodName).
 */
public class Settings
	{
	private static final String LOCATION_NAME_KEY = "LocationName";
	private static final String LONGITUDE_KEY = "LocationLongitude";		// radians
	private static final String LATITUDE_KEY = "LocationLatitude";		// radians
	private static final String ALTITUDE_KEY = "LocationAltitude";
	private static final String TIME_ZONE_KEY = "LocationTimeZone";		// days, as SkyChart.setTimeZone takes it
	private static final String FLIP_HORIZONTAL_KEY = "DisplayFlippedHorizontally";
	private static final String FLIP_VERTICAL_KEY = "DisplayFlippedVertically";
	private static final String SCOPE_DRAW_WHEN_DISCONNECTED_KEY = "ScopeDrawWhenDisconnected";
	private static final String SCOPE_DRAW_TELRAD_KEY = "ScopeDrawTelrad";
	/**
	 * Lives in Utility.savedSettingsDir and is read and written by readSelectedObject and
	 * updateSelectedObjectInDefaults.
	 */
	private static final String SELECTED_OBJECT_FILE = "SelectedObject.txt";

	// The sort of each list, with the defaults of ObjectListMgr.defaultSortTypeForList.
	private static final String[] SORT_KEYS = { "TonightsBestSort", "PlanetsSort", "MoonsSort", "AsteroidsSort",
		"CometsSort", "SatellitesSort", "BrightestStarsSort", "NearestStarsSort", "DoubleStarsSort", "VariableStarsSort",
		"NamedStarsSort", "DeepSkySort", "MessierSort", "CaldwellSort", "ConstellationsSort", "AsterismsSort",
		"MeteorShowersSort" };
	/**
	 * Matched to SORT_KEYS by index, so both arrays need the same length and order; for example,
	 * TonightsBestSort starts at 6 when nothing is stored.
	 */
	private static final int[] SORT_DEFAULTS = { 6, 2, 2, 4, 4, 4, 4, 5, 0, 0, 1, 1, 2, 2, 1, 1, 1 };

	// How many FOV indicators the chart draws as rings.
	private static final int NUM_RINGS = 3;

	private SharedPreferences prefs;
	private String locationName;
	private boolean scopeDrawWhenDisconnected;
	private boolean scopeDrawTelrad;
	/**
	 * Holds an entry for every SORT_KEYS name once the constructor has run, which getSort and
	 * saveToDefaults depend on when unboxing.
	 */
	private HashMap<String, Integer> sorts = new HashMap<String, Integer>();

	public Settings(Context context)
		{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		locationName = prefs.getString(LOCATION_NAME_KEY, "");
		scopeDrawWhenDisconnected = prefs.getBoolean(SCOPE_DRAW_WHEN_DISCONNECTED_KEY, false);
		scopeDrawTelrad = prefs.getBoolean(SCOPE_DRAW_TELRAD_KEY, false);
		for (int i = 0; i < SORT_KEYS.length; i++)
			sorts.put(SORT_KEYS[i], prefs.getInt(SORT_KEYS[i], SORT_DEFAULTS[i]));

		// Only the longitude key is tested; if it exists, the others are read with a "0" fallback.
		// With nothing saved, the chart keeps its own location and time zone.
		if (prefs.contains(LONGITUDE_KEY))
			{
			// Saved radians go back in longitude, latitude, altitude order, as setLocation takes
			// them.
			SkyChart.setLocation(readDouble(LONGITUDE_KEY), readDouble(LATITUDE_KEY), readDouble(ALTITUDE_KEY));
			SkyChart.setTimeZone(readDouble(TIME_ZONE_KEY));
			}
		// Both flips are saved together, so the horizontal key stands for both.
		if (prefs.contains(FLIP_HORIZONTAL_KEY))
			{
			SkyChart.setHorizontalFlip(prefs.getBoolean(FLIP_HORIZONTAL_KEY, false));
			SkyChart.setVerticalFlip(prefs.getBoolean(FLIP_VERTICAL_KEY, false));
			}
		// Runs on every construction; a missing or unreadable file leaves the chart's selection as
		// it was.
		readSelectedObject();
		}

	private double readDouble(String key)
		{
		// A stored value that is not a number throws NumberFormatException here; Double.toString
		// in saveToDefaults writes values that parse back exactly.
		return Double.parseDouble(prefs.getString(key, "0"));
		}

	public void saveToDefaults()
		{
		// Every key is written on each save, with location, time zone and flips taken from the
		// chart as it is now.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LOCATION_NAME_KEY, locationName);
		editor.putString(LONGITUDE_KEY, Double.toString(SkyChart.getLongitude()));
		editor.putString(LATITUDE_KEY, Double.toString(SkyChart.getLatitude()));
		editor.putString(ALTITUDE_KEY, Double.toString(SkyChart.getAltitude()));
		editor.putString(TIME_ZONE_KEY, Double.toString(SkyChart.getTimeZone()));
		editor.putBoolean(FLIP_HORIZONTAL_KEY, SkyChart.getHorizontalFlip());
		editor.putBoolean(FLIP_VERTICAL_KEY, SkyChart.getVerticalFlip());
		editor.putBoolean(SCOPE_DRAW_WHEN_DISCONNECTED_KEY, scopeDrawWhenDisconnected);
		editor.putBoolean(SCOPE_DRAW_TELRAD_KEY, scopeDrawTelrad);
		// Each get finds a value because the constructor filled every SORT_KEYS name.
		for (int i = 0; i < SORT_KEYS.length; i++)
			editor.putInt(SORT_KEYS[i], sorts.get(SORT_KEYS[i]));
		// commit writes synchronously and returns only when done.
		editor.commit();
		}

	/**
	 * Stores the chart's selected object (in the saved settings folder), for the next start.
	 */
	public static void updateSelectedObjectInDefaults()
		{
		File file = new File(Utility.savedSettingsDir(), SELECTED_OBJECT_FILE);
		SkyObjectID id = SkyChart.getSelectedObjectID();
		// With nothing selected the file is removed, so the next start restores no selection.
		if (id == null)
			{
			file.delete();
			return;
			}
		long handle = id.saveToCSettings();
		// A handle of 0 means nothing was built, so there is nothing to write or destroy.
		if (handle != 0)
			{
			CSettings.writeCSettingsToPath(handle, file.getAbsolutePath(), 0);
			CSettings.destroyCSettings(handle);
			}
		}

	private void readSelectedObject()
		{
		File file = new File(Utility.savedSettingsDir(), SELECTED_OBJECT_FILE);
		long handle = CSettings.readCSettingsFromPath(file.getAbsolutePath());
		// 0 means the file was absent or unreadable.
		if (handle == 0)
			return;
		SkyObjectID id = new SkyObjectID();
		if (id.readFromCSettings(handle))
			SkyChart.setSelectedObject(id);
		// Freed whether or not an object could be read from it.
		CSettings.destroyCSettings(handle);
		}

	/**
	 * Applies a view-settings (.skyset) file: a CSettings file whose values, each optional, are
	 * LocationName, Longitude and Latitude (degrees), Altitude, TimeZone (hours), FlipHorizontal
	 * and FlipVertical (0/1), FieldOfView (degrees), and a SkyObject object to select. Returns
	 * false when the file can't be read.
	 */
	public boolean applySettingsFile(String path)
		{
		long handle = CSettings.readCSettingsFromPath(path);
		if (handle == 0)
			return false;
		// The three-argument getValue is a presence check that gives null when the value is
		// absent; the four-argument form then reads the value with a fallback.
		if (CSettings.getValue(handle, "LocationName", 0) != null)
			locationName = CSettings.getValue(handle, "LocationName", 0, "");
		// Latitude and longitude are applied only as a pair, converted from degrees to radians; a
		// missing Altitude becomes 0.0.
		if (CSettings.getValue(handle, "Longitude", 0) != null && CSettings.getValue(handle, "Latitude", 0) != null)
			SkyChart.setLocation(AstroLib.DEG_TO_RAD(CSettings.getValue(handle, "Longitude", 0, 0.0)),
					AstroLib.DEG_TO_RAD(CSettings.getValue(handle, "Latitude", 0, 0.0)),
					CSettings.getValue(handle, "Altitude", 0, 0.0));
		// Hours become the days SkyChart stores; for example, -5 gives about -0.2083.
		if (CSettings.getValue(handle, "TimeZone", 0) != null)
			SkyChart.setTimeZone(CSettings.getValue(handle, "TimeZone", 0, 0.0) / 24.0);
		// Any nonzero value turns the flip on, here and for FlipVertical.
		if (CSettings.getValue(handle, "FlipHorizontal", 0) != null)
			SkyChart.setHorizontalFlip(CSettings.getValue(handle, "FlipHorizontal", 0, 0.0) != 0.0);
		if (CSettings.getValue(handle, "FlipVertical", 0) != null)
			SkyChart.setVerticalFlip(CSettings.getValue(handle, "FlipVertical", 0, 0.0) != 0.0);
		if (CSettings.getValue(handle, "FieldOfView", 0) != null)
			SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(CSettings.getValue(handle, "FieldOfView", 0, 0.0)));
		long objectHandle = CSettings.getObject(handle, "SkyObject", 0);
		if (objectHandle != 0)
			{
			SkyObjectID id = new SkyObjectID();
			if (id.readFromCSettings(objectHandle))
				SkyChart.setSelectedObject(id);
			}
		CSettings.destroyCSettings(handle);
		// The chart and locationName now hold the file's values; they reach SharedPreferences only
		// when saveToDefaults is called.
		return true;
		}

	/**
	 * Gives the chart's telescope rings the fields of the user's first FOV indicators: the field
	 * of an indicator that is on, 0 (no ring) for one that is off or missing.
	 */
	public void applyFOVs()
		{
		ArrayList<FOVIndicator> fovIndicators = UserData.currentUserData().getFOVIndicators();
		for (int i = 0; i < NUM_RINGS; i++)
			{
			double width = 0.0;
			// Worked case: the first indicator on at 1 degree, the second off and no third give
			// widths of about 0.01745 rad, 0 and 0.
			if (fovIndicators != null && i < fovIndicators.size() && fovIndicators.get(i).getFOVOn())
				width = AstroLib.DEG_TO_RAD(fovIndicators.get(i).getFOV());
			// Every ring is set on each call, so a ring from an earlier call is cleared when its
			// indicator is off or gone.
			Telescope.setTelescopeFieldWidth(i, width);
			}
		}

	public String getLocationName()
		{
		return locationName;
		}

	public void setLocationName(String locationName)
		{
		this.locationName = locationName;
		}

	public boolean isDisplayFlippedHorizontally()
		{
		// Flips have no field of their own; the chart's current state is returned.
		return SkyChart.getHorizontalFlip();
		}

	public boolean isDisplayFlippedVertically()
		{
		return SkyChart.getVerticalFlip();
		}

	public boolean isScopeDrawWhenDisconnected()
		{
		return scopeDrawWhenDisconnected;
		}

	public void setScopeDrawWhenDisconnected(boolean scopeDrawWhenDisconnected)
		{
		this.scopeDrawWhenDisconnected = scopeDrawWhenDisconnected;
		}

	public boolean isScopeDrawTelrad()
		{
		return scopeDrawTelrad;
		}

	private int getSort(String key)
		{
		// Only called with SORT_KEYS names; an unknown key would unbox null and throw.
		return sorts.get(key);
		}

	private void setSort(String key, int sortType)
		{
		// Changes memory only; saveToDefaults writes it.
		sorts.put(key, sortType);
		}

	/**
	 * Each list's getter and setter pass a literal key that must match a SORT_KEYS entry, or
	 * getSort has no value to unbox.
	 */
	public int getTonightsBestSort()
		{
		return getSort("TonightsBestSort");
		}

	public void setTonightsBestSort(int sortType)
		{
		setSort("TonightsBestSort", sortType);
		}

	public int getPlanetsSort()
		{
		return getSort("PlanetsSort");
		}

	public void setPlanetsSort(int sortType)
		{
		setSort("PlanetsSort", sortType);
		}

	public int getMoonsSort()
		{
		return getSort("MoonsSort");
		}

	public void setMoonsSort(int sortType)
		{
		setSort("MoonsSort", sortType);
		}

	public int getAsteroidsSort()
		{
		return getSort("AsteroidsSort");
		}

	public void setAsteroidsSort(int sortType)
		{
		setSort("AsteroidsSort", sortType);
		}

	public int getCometsSort()
		{
		return getSort("CometsSort");
		}

	public void setCometsSort(int sortType)
		{
		setSort("CometsSort", sortType);
		}

	public int getSatellitesSort()
		{
		return getSort("SatellitesSort");
		}

	public void setSatellitesSort(int sortType)
		{
		setSort("SatellitesSort", sortType);
		}

	public int getBrightestStarsSort()
		{
		return getSort("BrightestStarsSort");
		}

	public void setBrightestStarsSort(int sortType)
		{
		setSort("BrightestStarsSort", sortType);
		}

	public int getNearestStarsSort()
		{
		return getSort("NearestStarsSort");
		}

	public void setNearestStarsSort(int sortType)
		{
		setSort("NearestStarsSort", sortType);
		}

	public int getDoubleStarsSort()
		{
		return getSort("DoubleStarsSort");
		}

	public void setDoubleStarsSort(int sortType)
		{
		setSort("DoubleStarsSort", sortType);
		}

	public int getVariableStarsSort()
		{
		return getSort("VariableStarsSort");
		}

	public void setVariableStarsSort(int sortType)
		{
		setSort("VariableStarsSort", sortType);
		}

	public int getNamedStarsSort()
		{
		return getSort("NamedStarsSort");
		}

	public void setNamedStarsSort(int sortType)
		{
		setSort("NamedStarsSort", sortType);
		}

	public int getDeepSkySort()
		{
		return getSort("DeepSkySort");
		}

	public void setDeepSkySort(int sortType)
		{
		setSort("DeepSkySort", sortType);
		}

	public int getMessierSort()
		{
		return getSort("MessierSort");
		}

	public void setMessierSort(int sortType)
		{
		setSort("MessierSort", sortType);
		}

	public int getCaldwellSort()
		{
		return getSort("CaldwellSort");
		}

	public void setCaldwellSort(int sortType)
		{
		setSort("CaldwellSort", sortType);
		}

	public int getConstellationsSort()
		{
		return getSort("ConstellationsSort");
		}

	public void setConstellationsSort(int sortType)
		{
		setSort("ConstellationsSort", sortType);
		}

	public int getAsterismsSort()
		{
		return getSort("AsterismsSort");
		}

	public void setAsterismsSort(int sortType)
		{
		setSort("AsterismsSort", sortType);
		}

	public int getMeteorShowersSort()
		{
		return getSort("MeteorShowersSort");
		}

	public void setMeteorShowersSort(int sortType)
		{
		setSort("MeteorShowersSort", sortType);
		}
	}
