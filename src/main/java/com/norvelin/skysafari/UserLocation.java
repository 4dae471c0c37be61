package com.norvelin.skysafari;

/**
 * A place on Earth: latitude and longitude in degrees (east positive), altitude in meters and the
 * time zone in hours from UTC. Locations sort by name.
 */
public class UserLocation implements Comparable<UserLocation>
	{
	public String locationName;
	public double latitude;
	public double longitude;
	public double altitude;
	public double timeZone;

	public UserLocation()
		{
		}

	@Override
	public int compareTo(UserLocation other)
		{
		String a = locationName == null ? "" : locationName;
		String b = other.locationName == null ? "" : other.locationName;
		return a.compareToIgnoreCase(b);
		}
	}
