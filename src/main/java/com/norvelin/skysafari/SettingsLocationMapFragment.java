/*
 * Shows a Google map inside this fragment, centred on the sky chart's current position with a
 * marker titled from settings. A long press clears the map, drops a new marker, and starts a
 * background reverse-geocoding lookup that retitles the marker. While the fragment is resumed the
 * chart view is hidden. On pause it is shown again, and if a marker was dropped, its position is
 * combined with the time zone and altitude of the nearest known location. The result is then
 * either passed to locationPickedListener or applied to settings and SkyChart and saved.
 */
package com.norvelin.skysafari;

import android.app.FragmentTransaction;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SettingsLocationMapFragment extends CustomTitleFragment implements GoogleMap.OnMapLongClickListener
{
    /**
     * Tag under which the map fragment replaces the contents of the holder view.
     */
    private static final String MAP_FRAGMENT_TAG = "map";
    private GoogleMap map;
    /**
     * Stays null until the first long press, and onPause only changes the location when it is set;
     * the initial marker from setMapData is never stored here, so opening and leaving the map
     * changes nothing.
     */
    private Marker pickedLocation;
    private Settings settings;
    /**
     * When set, onPause hands the picked location to this listener instead of applying and saving
     * it.
     */
    LocationPickedListener locationPickedListener;

    public void getAddressFromLocation(final LatLng latLng, final Context context)
    {
        // getFromLocation blocks on network I/O, so it runs on its own thread. The title of the
        // marker dropped for this lookup is then updated back on the UI thread.
        final Marker marker = pickedLocation;
        new Thread()
        {
            @Override
            public void run()
            {

                // Uses the device's default locale, so the address parts come back in that
                // language.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try
                {
                    // Asks for at most one address for the tapped point.
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    // If no address comes back, the marker keeps the title it was given in
                    // onMapLongClick.
                    if (null != addresses && addresses.size() > 0)
                    {
                        final Address address = addresses.get(0);
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String name = address.getFeatureName();
                                String street = address.getThoroughfare();
                                String locality = address.getLocality();
                                String region = address.getAdminArea();
                                // When neither locality nor region is known, no branch below
                                // assigns, so addrString keeps this initial value.
                                String addrString = "";
                                // The street is left out when missing or equal to the feature
                                // name; e.g. name "Main Hall", no street, locality "Springfield",
                                // region "Ohio" gives "Main Hall, Springfield, Ohio".
                                if ((street == null) || street.equals(name))
                                {
                                    if ((locality != null) && (region != null))
                                        addrString = String.format("%s, %s, %s", name, locality, region);
                                    else
                                    if (locality != null)
                                        addrString = String.format("%s, %s", name, locality);
                                    else
                                    if (region != null)
                                        addrString = String.format("%s, %s", name, region);
                                }
                                else
                                {
                                    // With a distinct street it follows the name: name "12",
                                    // street "Oak St", locality "Springfield" and no region give
                                    // "12 Oak St, Springfield".
                                    if ((locality != null) && (region != null))
                                        addrString = String.format("%s %s, %s, %s", name, street, locality, region);
                                    else
                                    if (locality != null)
                                        addrString = String.format("%s %s, %s", name, street, locality);
                                    else
                                    if (region != null)
                                        addrString = String.format("%s %s, %s", name, street, region);
                                }
                                // Runs on the UI thread, because marker changes are posted through
                                // runOnUiThread; the context must therefore be an Activity, and
                                // onMapLongClick passes getActivity().
                                marker.setTitle(addrString);
                                marker.showInfoWindow();
                            }
                        };
                        ((android.app.Activity) context).runOnUiThread(runnable);
                    }
                }
                catch (IOException e)
                {
                    // Only IOException is caught and logged; the marker keeps its earlier title.
                    Log.e("LocationMapActivity", "Impossible to connect to Geocoder", e);
                }
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.mainView = inflater.inflate(R.layout.settings_location_map, container, false);

        installCustomTitle(getString(R.string.setmaploc_title));
        ViewGroup surface = (ViewGroup) this.mainView.findViewById(R.id.settings_locationGoogleMapHolder);

        // A new MapFragment is created each time the view is built and replaces whatever the
        // holder contained under the same tag.
        MapFragment mapFragment = MapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settings_locationGoogleMapHolder, mapFragment, MAP_FRAGMENT_TAG);
        fragmentTransaction.commit();

        // Asynchronously load the map. When it finishes, setMapData will be called.
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // map is only assigned here; setMapData registers the long-click listener on it,
                // so onMapLongClick cannot run before map is set.
                map = googleMap;
                setMapData();
            }
        });

        settings = SkySafariActivity.currentInstance.settings;

        return mainView;
    }

    @Override
    public void onMapLongClick(LatLng latLng)
    {
        // Clearing first removes both the initial marker and any earlier pick, so the map shows
        // one marker at a time.
        map.clear();
        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        // Placeholder title that the geocoding result replaces; if the lookup fails, onPause uses
        // this text as the location name.
        marker.title("Choosen Location");
        pickedLocation = map.addMarker(marker);
        getAddressFromLocation(latLng, getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes the hiding done in onResume.
        SkySafariActivity.currentInstance.chartView.setVisibility(View.VISIBLE);

        // The marker position is in degrees; it is converted to radians for findNearestLocation,
        // which fills locations[0]. Only that entry's time zone and altitude are used, while
        // latitude and longitude come from the marker itself.
        if (pickedLocation != null)
        {
            if (locationPickedListener != null)
            {
                // The listener receives degrees, the same units UserLocation uses elsewhere, while
                // the apply branch converts to radians for SkyChart.
                UserLocation location = new UserLocation();
                location.locationName = pickedLocation.getTitle();
                location.latitude = pickedLocation.getPosition().latitude;
                location.longitude = pickedLocation.getPosition().longitude;
                UserLocation[] locations = new UserLocation[1];
                double longitude = AstroLib.DEG_TO_RAD(pickedLocation.getPosition().longitude);
                double latitude = AstroLib.DEG_TO_RAD(pickedLocation.getPosition().latitude);
                LocationData.findNearestLocation(longitude, latitude, locations, true);
                location.timeZone = locations[0].timeZone;
                location.altitude = locations[0].altitude;
                locationPickedListener.locationPicked(location);
            }
            else
            {
                // Applies name, position, nearest altitude and time zone (hours divided by 24),
                // then persists with saveToDefaults; the listener branch saves nothing.
                settings.setLocationName(pickedLocation.getTitle());
                UserLocation[] locations = new UserLocation[1];
                double longitude = AstroLib.DEG_TO_RAD(pickedLocation.getPosition().longitude);
                double latitude = AstroLib.DEG_TO_RAD(pickedLocation.getPosition().latitude);
                LocationData.findNearestLocation(longitude, latitude, locations, true);
                SkyChart.setLocation(AstroLib.DEG_TO_RAD(pickedLocation.getPosition().longitude),
                        AstroLib.DEG_TO_RAD(pickedLocation.getPosition().latitude), locations[0].altitude);
                SkyChart.setTimeZone(locations[0].timeZone / 24.0);

                settings.saveToDefaults();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The chart view stays invisible while this fragment is resumed.
        SkySafariActivity.currentInstance.chartView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from onMapReady. It converts SkyChart's latitude and longitude from radians to
     * degrees, moves the camera there at zoom 10, and adds a marker titled with the saved location
     * name that is not tracked in pickedLocation.
     */
    public void setMapData()
    {
        map.setOnMapLongClickListener(this);
        // Turns on the map's own my-location layer.
        map.setMyLocationEnabled(true);
        double latitude = AstroLib.RAD_TO_DEG(SkyChart.getLatitude());
        double longitude = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());
        LatLng latLng = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        marker.title(settings.getLocationName());
        map.addMarker(marker).showInfoWindow();
    }
}
