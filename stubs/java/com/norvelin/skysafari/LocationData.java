// Stand-in for the native built-in location database (see the class comment).
package com.norvelin.skysafari;

import java.util.ArrayList;

/*
 * Stand-in for the native built-in location database: the small city list shipped in
 * stubs/data/skydata/cities.csv (read from the class path). Group 0 is the user's own observing
 * sites, which the app keeps elsewhere, so it holds no cities here; groups 1.. are the regions in
 * the order they first appear in the list, their cities numbered consecutively.
 */
public class LocationData
	{
	private static final String OBSERVING_SITES_GROUP = "Observing Sites";

	private static final ArrayList<UserLocation> locations = new ArrayList<UserLocation>();
	private static final ArrayList<String> groupNames = new ArrayList<String>();
	private static final ArrayList<Integer> groupStarts = new ArrayList<Integer>();
	private static final ArrayList<Integer> groupCounts = new ArrayList<Integer>();

	static
		{
		load();
		}

	private static void load()
		{
		groupNames.add(OBSERVING_SITES_GROUP);
		groupStarts.add(0);
		groupCounts.add(0);
		ArrayList<String[]> rows = SkyDatabase.readDataFile("cities.csv");
		for (String[] r : rows)
			if (!groupNames.contains(r[1]))
				groupNames.add(r[1]);
		for (int g = 1; g < groupNames.size(); g++)
			{
			groupStarts.add(locations.size());
			for (String[] r : rows)
				if (r[1].equals(groupNames.get(g)))
					{
					UserLocation loc = new UserLocation();
					loc.locationName = r[0];
					loc.latitude = Double.parseDouble(r[2]);
					loc.longitude = Double.parseDouble(r[3]);
					loc.altitude = Double.parseDouble(r[4]);
					loc.timeZone = Double.parseDouble(r[5]);
					locations.add(loc);
					}
			groupCounts.add(locations.size() - groupStarts.get(g));
			}
		}

	private static UserLocation copy(UserLocation loc)
		{
		UserLocation c = new UserLocation();
		c.locationName = loc.locationName;
		c.latitude = loc.latitude;
		c.longitude = loc.longitude;
		c.altitude = loc.altitude;
		c.timeZone = loc.timeZone;
		return c;
		}

	public static int countLocationGroups()
		{
		return groupNames.size();
		}

	public static String getLocationGroupName(int group)
		{
		return group >= 0 && group < groupNames.size() ? groupNames.get(group) : "";
		}

	public static int getLocationGroupCount(int group)
		{
		return group >= 0 && group < groupCounts.size() ? groupCounts.get(group) : 0;
		}

	public static int getLocationGroupStart(int group)
		{
		return group >= 0 && group < groupStarts.size() ? groupStarts.get(group) : 0;
		}

	/**
	 * A copy of the index-th city; null past the end.
	 */
	public static UserLocation getLocation(int index)
		{
		return index >= 0 && index < locations.size() ? copy(locations.get(index)) : null;
		}

	/**
	 * Cities whose name contains the text, ignoring case, in list order.
	 */
	public static int findLocations(String search, UserLocation[] out, int max)
		{
		String target = search.trim().toLowerCase();
		int limit = Math.min(max, out.length);
		int count = 0;
		for (UserLocation loc : locations)
			{
			if (count >= limit)
				break;
			if (loc.locationName.toLowerCase().contains(target))
				out[count++] = copy(loc);
			}
		return count;
		}

	/**
	 * Puts the city nearest to the given point (radians) in out[0].
	 */
	public static void findNearestLocation(double lonRad, double latRad, UserLocation[] out, boolean anyCountry)
		{
		UserLocation best = null;
		double bestSep = Double.POSITIVE_INFINITY;
		for (UserLocation loc : locations)
			{
			double sep = AstroLib.Separation(lonRad, latRad, AstroLib.DEG_TO_RAD(loc.longitude), AstroLib.DEG_TO_RAD(loc.latitude));
			if (sep < bestSep)
				{
				bestSep = sep;
				best = loc;
				}
			}
		if (best != null && out.length > 0)
			out[0] = copy(best);
		}
	}
