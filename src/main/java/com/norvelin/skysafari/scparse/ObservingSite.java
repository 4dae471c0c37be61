package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.norvelin.skysafari.UserLocation;

/**
 * One of the user's observing sites: a name, a place (latitude and longitude in degrees), the
 * altitude in meters and the time zone in hours from UTC.
 */
@ParseClassName("ObservingSite")
public class ObservingSite extends SCParseObject {
    static final String KEY_LOCATION = "location";
    static final String KEY_ALTITUDE = "altitude";
    static final String KEY_TIMEZONE = "timeZone";

    public static ObservingSite create() {
        ObservingSite o = new ObservingSite();
        o.initialize();
        return o;
    }

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(ObservingSite.class);
    }

    /* accessor methods */

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint(KEY_LOCATION);
    }

    public void setLocation(ParseGeoPoint location) {
        put(KEY_LOCATION, location);
    }

    public double getAltitude() {
        return getDouble(KEY_ALTITUDE);
    }

    public void setAltitude(double altitude) {
        put(KEY_ALTITUDE, altitude);
    }

    public double getTimeZone() {
        return getDouble(KEY_TIMEZONE);
    }

    public void setTimeZone(double timeZone) {
        put(KEY_TIMEZONE, timeZone);
    }

    /**
     * The site as a location of the sky chart; a site without a place is at latitude 0,
     * longitude 0.
     */
    public UserLocation convertToUserLocation() {
        UserLocation location = new UserLocation();
        location.locationName = getName();
        ParseGeoPoint point = getLocation();
        if (point != null) {
            location.latitude = point.getLatitude();
            location.longitude = point.getLongitude();
        }
        location.altitude = getAltitude();
        location.timeZone = getTimeZone();
        return location;
    }
}
