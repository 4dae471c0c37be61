/*
 * Lists the location group names from LocationData and offers two ways to pick a place. Tapping a
 * group pushes a SettingsLocationsFragment for that group. A text search alerts when nothing
 * matches, uses a single match directly, or pushes the sorted matches as a results list with group
 * -1. Each pick goes either to locationPickedListener, when one is set, or to setLocation, which
 * writes settings and SkyChart. In Lite and SkyPortal builds startOffset hides group 0, and
 * onItemClick adds it back to turn a row position into a group index.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

public class SettingsLocationGroupsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener
{
    private ListView mainList;
    private String[] groupList;
    private MyArrayAdapter listAdapter;
    /**
     * When non-null, picked locations are handed to this listener instead of being applied to
     * settings and the sky chart; it is package-visible so it can be assigned before the fragment
     * is added.
     */
    LocationPickedListener locationPickedListener;
    private boolean drillingDown;
    private EditText searchTF;
    /**
     * Capacity of foundLocations and the cap passed to findLocations; onCreateView also uses it as
     * the row count above which fast scrolling is enabled.
     */
    private static final int MAX_FOUND_LOCATIONS = 100;
    /**
     * Allocated in onCreateView and refilled by every search; only the first numLocationsFound
     * entries belong to the latest search.
     */
    private UserLocation[] foundLocations;
    private int numLocationsFound;
    private Button searchBtn;
    /**
     * Number of leading location groups left out of groupList, either 0 or 1.
     */
    private int startOffset;
    private Settings settings;

    /**
     * Hides the keyboard first, then fills foundLocations, and chooses between an alert, a direct
     * pick, or a results list based on the match count.
     */
    private void doSearch(String searchString)
    {
        Utility.hideKeyboard(this);

        // A null search string is treated as zero matches, so it ends in the not-found alert.
        if (searchString != null)
        {
            // findLocations writes matches into foundLocations, at most MAX_FOUND_LOCATIONS of
            // them, and returns how many it wrote.
            numLocationsFound = LocationData.findLocations(searchString, foundLocations, MAX_FOUND_LOCATIONS);
        }
        else
            numLocationsFound = 0;


        if (numLocationsFound == 0)
        {
            String title = getString(R.string.setloc_notfound);
            String message = getString(R.string.setloc_nolocthatmatchfound);
            Utility.showAlert(getActivity(), title, message, null);
        }
        else
        if (numLocationsFound == 1)
        {
            // If the user was trying to find a location, just return that location
            if (locationPickedListener != null)
                locationPickedListener.locationPicked(foundLocations[0]);
            else
                setLocation(foundLocations[0]);

            // With one match nothing needs to be listed, so the groups screen is closed straight
            // after the pick.
            CommonFragment.popFragment();
        }
        else
        {
            // If there are multiple locations found that matched the search criteria,
            // let the user view them in a list
            drillingDown = true;
            // Only the filled prefix is sorted, using UserLocation's natural ordering; entries
            // past numLocationsFound are left as they are.
            Arrays.sort(foundLocations, 0, numLocationsFound);
            SettingsLocationsFragment locationsFragment = new SettingsLocationsFragment();
            locationsFragment.locationGroup = -1; // Special location group when the search shows results
            locationsFragment.title = getString(R.string.setloc_searchresults);
            // The results fragment receives the whole 100-slot array, so numLocations is what
            // limits it to the real matches; with group -1 it loads nothing of its own.
            locationsFragment.numLocations = numLocationsFound;
            locationsFragment.locations = foundLocations;
            locationsFragment.locationPickedListener = locationPickedListener;
            CommonFragment.addFragment(locationsFragment, containerResourceID);
        }
    }

    /**
     * Location fields are in degrees and are converted to radians for SkyChart; the time zone is
     * divided by 24, so an offset of -5 is passed as about -0.2083.
     */
    private void setLocation(UserLocation location)
    {
        settings.setLocationName(location.locationName);
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(location.longitude), AstroLib.DEG_TO_RAD(location.latitude), location.altitude);
        SkyChart.setTimeZone(location.timeZone / 24.0);
    }

    @Override
    public void onClick(View button)
    {
        // Only the search button registers this fragment as its click listener.
        if (button == searchBtn)
            doSearch(searchTF.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.mainView = inflater.inflate(R.layout.location_groups, container, false);

        installCustomTitle(getString(R.string.setloc_locationgrouptitle));

        foundLocations = new UserLocation[MAX_FOUND_LOCATIONS];
        this.mainList = (ListView)this.mainView.findViewById(R.id.locationGroups_mainList);
        this.searchTF = (EditText)this.mainView.findViewById(R.id.locationGroups_searchTF);
        this.searchBtn = (Button)this.mainView.findViewById(R.id.locationGroups_searchBtn);

        int numGroups = LocationData.countLocationGroups();
        startOffset = 0;
        // Lite and SkyPortal builds skip group 0: with 10 groups and startOffset 1, groupList
        // holds groups 1 to 9 at positions 0 to 8.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
            startOffset = 1;
        this.groupList = new String[numGroups - startOffset];
        for (int i = startOffset; i < numGroups; i++)
            this.groupList[i - startOffset] = LocationData.getLocationGroupName(i);

        this.mainList.setOnItemClickListener(this);
        this.searchBtn.setOnClickListener(this);
        this.searchTF.setOnEditorActionListener(this);
        this.listAdapter = new MyArrayAdapter();
        this.mainList.setAdapter(this.listAdapter);
        Utility.removeOverscroll(mainList);

        // In night vision mode the search field's hint text is cleared.
        if (SkySafariActivity.isNightVision())
            searchTF.setHint("");

        if (this.groupList.length > MAX_FOUND_LOCATIONS)
            this.mainList.setFastScrollEnabled(true);

        Utility.colorize(this.mainView, true, false);

        return mainView;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Only an Enter key-down event starts a search; a call with a null event, or a key-up,
        // returns false and is left to default handling.
        if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
            doSearch(searchTF.getText().toString());
            return true;
        }
        return false;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        drillingDown = true;
        SettingsLocationsFragment locationsFragment = new SettingsLocationsFragment();
        // Adds startOffset back so the row position maps to the real group index, e.g. position 0
        // becomes group 1 in Lite builds.
        locationsFragment.locationGroup = startOffset + position;
        locationsFragment.title = this.groupList[position];
        locationsFragment.locationPickedListener = locationPickedListener;
        CommonFragment.addFragment(locationsFragment, containerResourceID);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // settings is assigned here rather than in onCreateView, and setLocation relies on it.
        settings = SkySafariActivity.currentInstance.settings;
    }

    /**
     * Serves groupList as rows. getItem returns null and the observer methods are empty, so the
     * list only reflects groupList as it was built in onCreateView.
     */
    private class MyArrayAdapter extends BaseAdapter
    {
        public boolean areAllItemsEnabled()
        { return false; }

        public int getCount()
        { return groupList.length; }

        public Object getItem(int position)
        { return null; }

        public long getItemId(int position)
        { return position; }

        /**
         * With AdapterView's ignore type rows are never recycled, so getView inflates a fresh row
         * every time.
         */
        public int getItemViewType(int position)
        { return AdapterView.ITEM_VIEW_TYPE_IGNORE; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflator = getActivity().getLayoutInflater();
            // Inflated with no parent, giving a new row for each call.
            View row = inflator.inflate(R.layout.simple_row, null, true);
            TextView mainText = (TextView)row.findViewById(R.id.simpleDisclosureRow_mainText);
            mainText.setText(groupList[position]);

            Utility.colorize(row, true, false);

            return row;
        }

        public int getViewTypeCount()
        { return 1; }

        public boolean hasStableIds()
        { return false; }

        public boolean isEmpty()
        { return false; }

        public boolean isEnabled(int position)
        { return true; }

        public void registerDataSetObserver(DataSetObserver observer)
        { }

        public void unregisterDataSetObserver(DataSetObserver observer)
        { }
    }
}
