/*
 * Lists locations from one of three sources chosen by locationGroup: group 0 is the user's
 * observing sites from UserData, a positive group is a slice of LocationData, and a negative group
 * uses locations and numLocations supplied by the caller, such as search results. Tapping a row
 * picks it in one of four ways. It goes to an ObservingSitePickedListener or a
 * LocationPickedListener and pops back to that listener's fragment, opens a detail fragment in
 * standalone mode, or is applied to settings and SkyChart. For group 0 the list listens for
 * observing-site updates only between onResume and onPause. Swipe-to-refresh reloads user data,
 * and in standalone mode a create button saves a new site before opening it.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsLocationsFragment extends CustomTitleFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, UserDataListener
{
    private ListView mainList;
    private ListAdapter listAdapter;
    private Button createNewBtn;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Stays -1 unless the creator sets it; a negative group means locations and numLocations must
     * be supplied before the fragment is shown.
     */
    int locationGroup = -1;
    /**
     * Filled in onCreateView for positive groups, or supplied by the caller; it may be longer than
     * numLocations, as with the 100-slot search array.
     */
    UserLocation[] locations;
    String[] locationNames;
    LocationPickedListener locationPickedListener;
    /**
     * Takes precedence over locationPickedListener for observing sites, and its presence hides the
     * done button and stops setLocation from changing anything.
     */
    ObservingSitePickedListener observingSitePickedListener;
    String title;
    /**
     * Row count shown by the adapter; for group 0 it is reset to the number of observing sites on
     * every refresh.
     */
    int numLocations;
    private ArrayList<ObservingSite> observingSites;
    /**
     * Shows the create button and makes tapping an observing site open its detail view.
     */
    boolean standAlone;
    private Settings settings;

    /**
     * Replaces the site list, updates numLocations and sorts the sites before setting the title,
     * so the title count and the rows agree; e.g. five sites put 5 into the title format.
     */
    private void refreshObservingSites()
    {
        // Retrieve the user's set of observing sites from the object returned from
        // calling currentUserData.
        observingSites = UserData.currentUserData().getObservingSites();
        numLocations = observingSites.size();
        sortObservingSites();
        String title = String.format(getString(R.string.setloc_observingSitesTitle), numLocations);
        setTitle(title);
    }

    /**
     * Converts degrees to radians and the time zone from hours to days, e.g. +2 becomes about
     * 0.0833; it does nothing when an observing-site listener is set.
     */
    private void setLocation(UserLocation location)
    {
        if (observingSitePickedListener == null)
        {
            settings.setLocationName(location.locationName);
            SkyChart.setLocation(AstroLib.DEG_TO_RAD(location.longitude), AstroLib.DEG_TO_RAD(location.latitude), location.altitude);
            SkyChart.setTimeZone(location.timeZone / 24.0);
        }
    }

    private void sortObservingSites()
    {
        // Case-insensitive, so "alpha" sorts before "Beta".
        Collections.sort(observingSites, new SortByName()); // sort observingSites by alphabetical order
    }

    /**
     * Registered for the observing-site update key in onResume; events for other keys are ignored.
     */
    public void handleDataEvent(String updateKey)
    {
        if (updateKey.equals(ObservingSite.getDataUpdateKey()))
        {
            refreshObservingSites();
            Utility.reloadListView(mainList, listAdapter);
        }
    }

    @Override
    public void onClick(View button)
    {
        // This is called when the create button is tapped.
        if (button == createNewBtn)
        {
            final String newSiteName = getString(R.string.setloc_untitledSite);
            // The new site starts with a placeholder name and a (0, 0) geo point, which the user
            // edits in the detail fragment opened after the save.
            final ObservingSite observingSite = ObservingSite.create();
            observingSite.setName(newSiteName);
            observingSite.setLocation(new ParseGeoPoint(0, 0));

            // asynchronously save this location
            SkySafariActivity.currentInstance.showActivity(true);
            UserData.currentUserData().addObject(observingSite, new SaveCallback() {
                public void done(ParseException exception) {
                    SkySafariActivity.currentInstance.showActivity(false);
                    if (exception == null) {
                        // Show the detail fragment for this location when the save is complete
                        SettingsLocationFragment locationFragment = new SettingsLocationFragment();
                        // canDelete is not set here, unlike when an existing site is opened from
                        // the list.
                        locationFragment.observingSite = observingSite;
                        CommonFragment.addFragment(locationFragment, containerResourceID);
                    } else {
                        // Alert the user that we could not save the location.
                        String errormsg = String.format(getString(R.string.setloc_saveLocationFailMessage), newSiteName);
                        // The server's localized error text is appended after a blank line.
                        errormsg += "\n\n" + exception.getLocalizedMessage();
                        Utility.showAlert(getActivity(), getString(R.string.setloc_saveLocationTitle), errormsg, null);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the observing-sites list gets a help page.
        if (this.locationGroup == 0) // Group 0 is the Observing Sites group
            helpFilename = "Observing Sites.html";
        this.mainView = inflater.inflate(R.layout.locations_fragment, container, false);

        // Only group 0 wires up swipe-to-refresh; refresh(false) makes the callback stop the swipe
        // indicator instead of the global activity indicator.
        if (this.locationGroup == 0)
        {
            this.swipeLayout = (SwipeRefreshLayout) this.mainView.findViewById(R.id.swipeRefresh);
            this.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    refresh(false);
                }
            });
        }

        if (this.title != null)
            installCustomTitle(this.title);
        else
            installCustomTitle(getString(R.string.setloc_grouplocationstitle));

        if (this.locationGroup >= 0)
        {
            // A valid location group means that the locations for this group
            // come from the location data (or, for group 0, the user's observing
            // sites). If the location group is invalid, then the data for these
            // locations are provided by some other source (such as a list of
            // search results).
            if (this.locationGroup == 0)
            {
                // Special location group loaded by a call to currentUserData
                refreshObservingSites();
            }
            else
            {
                // Copies the group's slice of LocationData: a group starting at 40 with 3 entries
                // yields locations 40, 41 and 42.
                this.numLocations = LocationData.getLocationGroupCount(this.locationGroup);
                this.locations = new UserLocation[this.numLocations];
                this.locationNames = new String[this.numLocations];

                int startIndex = LocationData.getLocationGroupStart(this.locationGroup);
                for (int i = 0; i < this.numLocations; i++)
                {
                    this.locations[i] = LocationData.getLocation(i + startIndex);
                    this.locationNames[i] = this.locations[i].locationName;
                }
            }
        }

        this.mainList = (ListView) this.mainView.findViewById(R.id.locationGroupDetailsList_mainList);
        this.createNewBtn = (Button) this.mainView.findViewById(R.id.locationGroupDetailsList_createNewBtn);
        // Creating sites is only offered in standalone mode; otherwise the button is removed from
        // the layout.
        if (this.standAlone)
            this.createNewBtn.setOnClickListener(this);
        else
            this.createNewBtn.setVisibility(View.GONE);

        this.listAdapter = new ListAdapter();
        this.mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        // When picking an observing site for another screen, the done button is hidden.
        if (this.observingSitePickedListener != null)
            this.doneBtn.setVisibility(View.GONE);

        this.mainList.setTextFilterEnabled(true);
        this.mainList.setOnItemClickListener(this);
        // Fast scrolling is enabled above 100 rows.
        if (this.numLocations > 100)
            this.mainList.setFastScrollEnabled(true);

        Utility.colorize(this.mainView, true, false);

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // This is called when the user selects any entry in the list.

        if (this.locationGroup == 0)
        {
            // In standalone mode, clicking on an observing site loads up the detail
            // view for that site; otherwise the site is picked.
            ObservingSite pickedObservingSite = observingSites.get(position);
            // Observing-site taps are handled in order of precedence: site listener, location
            // listener, standalone detail view, and finally applying the site as the current
            // location.
            if (this.observingSitePickedListener != null)
            {
                this.observingSitePickedListener.observingSitePicked(pickedObservingSite);
                // Pops back to the fragment whose class name matches the listener's class.
                CommonFragment.popToFragmentNamed(this.observingSitePickedListener.getClass().getName());
            }
            else if (this.locationPickedListener != null)
            {
                this.locationPickedListener.locationPicked(pickedObservingSite.convertToUserLocation());
                CommonFragment.popToFragmentNamed(this.locationPickedListener.getClass().getName());
            }
            else if (this.standAlone)
            {
                SettingsLocationFragment locationFragment = new SettingsLocationFragment();
                locationFragment.observingSite = this.observingSites.get(position);
                locationFragment.canDelete = true;
                CommonFragment.addFragment(locationFragment, containerResourceID);
            }
            else
            {
                setLocation(pickedObservingSite.convertToUserLocation());
                // After applying the site, the stack is popped back to SettingsLocationFragment.
                CommonFragment.popToFragmentNamed(SettingsLocationFragment.class.getName());
            }
        }
        else
        {
            // Row positions index locations directly, which holds for both LocationData groups and
            // caller-supplied results.
            if (this.locationPickedListener != null)
            {
                this.locationPickedListener.locationPicked(locations[position]);
                CommonFragment.popToFragmentNamed(this.locationPickedListener.getClass().getName());
            }
            else
            {
                setLocation(locations[position]);
                CommonFragment.popToFragmentNamed(SettingsLocationFragment.class.getName());
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (this.locationGroup == 0)
        {
            // When the observing sites view is not onscreen, it should stop listening
            // for updates to the observing sites.
            UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingSite.getDataUpdateKey());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (this.locationGroup == 0)
        {
            // The site list is refreshed before the reload so numLocations matches the rows drawn.
            refreshObservingSites();
        }
        Utility.reloadListView(mainList, listAdapter);
        // settings is assigned here, and setLocation depends on it.
        settings = SkySafariActivity.currentInstance.settings;

        if (this.locationGroup == 0)
        {
            // When the observing sites view is onscreen, it should listen
            // to user data updates. Whenever the user makes changes to any of the
            // observing site data, the list is reloaded.
            UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingSite.getDataUpdateKey());
        }
    }

    /**
     * Rows are never recycled (ITEM_VIEW_TYPE_IGNORE). The observer methods are empty, so reloads
     * go through Utility.reloadListView.
     */
    private class ListAdapter extends BaseAdapter
    {
        public boolean areAllItemsEnabled()
        { return true; }

        /**
         * For negative groups this is the caller's numLocations, not the length of locations.
         */
        public int getCount()
        { return numLocations; }

        public Object getItem(int position)
        { return null; }

        public long getItemId(int position)
        { return position; }

        public int getItemViewType(int position)
        { return AdapterView.ITEM_VIEW_TYPE_IGNORE; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflator = getActivity().getLayoutInflater();
            View row = inflator.inflate(R.layout.location_list_item, null, true);
            TextView mainText = (TextView) row.findViewById(R.id.locationListItem_mainText);
            // Group 0 draws rows from observingSites, every other group from locations.
            if (locationGroup == 0)
            {
                mainText.setText(observingSites.get(position).getName());
            }
            else
                mainText.setText(locations[position].locationName);
            Utility.colorize(row, true, false);
            return row;
        }

        public int getViewTypeCount()
        { return 1; }

        public boolean hasStableIds()
        { return false; }

        /**
         * Reports empty from numLocations rather than from the backing arrays.
         */
        public boolean isEmpty()
        { return numLocations == 0; }

        public boolean isEnabled(int position)
        { return true; }

        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }
    }

    private class SortByName implements Comparator<ObservingSite> // Sort observing sites by their names
    {
        public int compare(ObservingSite first, ObservingSite second)
        {
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }

    /**
     * With showActivity true the global activity indicator is shown and then cleared; with false,
     * as from a swipe, only the swipe indicator is stopped.
     */
    public void refresh(final boolean showActivity)
    {
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity(true);

        // This is called when the user swipes down to refresh the list
        // of observing sites.
        UserData.loadCurrentUserData(false, new CountCallback() {
            // The count and exception are not inspected; the callback only ends the progress
            // display.
            public void done(int count, ParseException exception)
            {
                if (showActivity)
                {
                    SkySafariActivity.currentInstance.showActivity(false);
                }
                else
                    swipeLayout.setRefreshing(false);
            }
        });
    }
}
