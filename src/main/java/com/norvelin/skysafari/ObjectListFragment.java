package com.norvelin.skysafari;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Shows an ObjectList: one row per object with its name and description. Tapping a row selects
 * the object and opens its info. With showSettings, a first row opens ListSettingsFragment for
 * the list; a sort chosen there re-sorts the list when it shows again and is kept through the
 * Settings setter the list names.
 */
public class ObjectListFragment extends CustomTitleFragment
								implements AdapterView.OnItemClickListener
	{
	ObjectList objectList;
	boolean searchResults;
	boolean showSettings;

	private ListView mainList;
	private ObjectListAdapter listAdapter;
	private View settingsRowView;
	private boolean hasSettings;
	private int appliedSortType;

	public ObjectListFragment()
		{
		super();
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// The lists share ObjectListMgr's buffer, which the next list or search overwrites, so
		// this page keeps its own copy. The history stays shared, so it shows the latest order.
		if (!objectList.isHistory)
			objectList.skyObjectIDs = Arrays.copyOf(objectList.skyObjectIDs, objectList.count);
		appliedSortType = objectList.sortType;
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.objectlist_fragment, container, false);

		installCustomTitle(objectList.title);

		// A list without a sort setter (the history) has nothing to set.
		hasSettings = showSettings && objectList.settingsSortTypeMethodName != null;
		if (hasSettings)
			settingsRowView = inflater.inflate(R.layout.object_list_row_settings, null, true);

		mainList = (ListView)mainView.findViewById(R.id.objectList_mainList);
		mainList.setOnItemClickListener(this);
		listAdapter = new ObjectListAdapter();
		mainList.setAdapter(listAdapter);
		if (objectList.indexed)
			mainList.setFastScrollEnabled(true);
		Utility.removeOverscroll(mainList);

		Utility.colorize(mainView, true, false);

		return mainView;
		}

	@Override
	public void onResume()
		{
		super.onResume();
		refreshList();
		}

	private void refreshList()
		{
		applySortIfChanged();
		if (hasSettings)
			adjustSettingsRowView();
		listAdapter.notifyDataSetChanged();
		}

	/**
	 * Re-sorts the list when ListSettingsFragment has changed its sort type, and keeps the new
	 * sort in the settings. Like ObjectListMgr, the planet list keeps its default order for sort
	 * type 2.
	 */
	private void applySortIfChanged()
		{
		if (objectList.sortType == appliedSortType)
			return;
		appliedSortType = objectList.sortType;
		int sortType = appliedSortType;
		ObjectListMgr.loadIndividualListTitles();
		if (sortType == 2 && objectList.title != null && objectList.title.equals(ObjectListMgr.kPlanetList))
			sortType = 0;
		SkyChart.sortSearchResults(objectList.skyObjectIDs, objectList.count, sortType);

		if (objectList.settingsSortTypeMethodName != null && SkySafariActivity.currentInstance != null)
			{
			Settings settings = SkySafariActivity.currentInstance.settings;
			try
				{
				Method setter = settings.getClass().getMethod(objectList.settingsSortTypeMethodName, int.class);
				setter.invoke(settings, appliedSortType);
				}
			catch (Exception e)
				{
				Log.e("ObjectListFragment", "cannot keep the sort through " + objectList.settingsSortTypeMethodName, e);
				}
			}
		}

	private void adjustSettingsRowView()
		{
		TextView mainTV = (TextView)settingsRowView.findViewById(R.id.objectList_settingsRow_mainText);
		TextView subTV = (TextView)settingsRowView.findViewById(R.id.objectList_settingsRow_subText);
		mainTV.setText(getString(R.string.objectlist_listsettings));
		boolean listIsHighlighted = SkySafariActivity.isListHighlighted(objectList.title);
		String sortedByString = ListSettingsFragment.stringForSortType(objectList.sortType);
		if (sortedByString.length() > 0)
			subTV.setText((listIsHighlighted ? getString(R.string.generic_app_highlighted) : "") + getString(R.string.generic_app_sortedby) + sortedByString);
		else
			subTV.setText(listIsHighlighted ? getString(R.string.generic_app_highlighted) : "");
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		int index = hasSettings ? position - 1 : position;
		if (index < 0)
			{
			ListSettingsFragment listSettingsFragment = new ListSettingsFragment();
			listSettingsFragment.objectList = objectList;
			listSettingsFragment.listTitle = objectList.title;
			CommonFragment.addFragment(listSettingsFragment, containerResourceID);
			}
		else if (index < objectList.count)
			{
			SkyObjectID objectID = new SkyObjectID();
			objectID.set(objectList.skyObjectIDs[index]);
			SkyChart.setSelectedObject(objectID);
			ObjectListMgr.addSkyObjectIDToHistory(objectID);
			Settings.updateSelectedObjectInDefaults();

			// Object info opens in the main content container, as it does from the search.
			CommonFragment.addFragment(new ObjectInfoFragment(), R.id.mainContentView);
			}
		}

	/**
	 * Position 0 is the settings row when there is one; object i is then at position i + 1.
	 */
	private class ObjectListAdapter extends BaseAdapter
		{
		public int getCount()
			{
			return objectList.count + (hasSettings ? 1 : 0);
			}

		public Object getItem(int position)
			{
			return null;
			}

		public long getItemId(int position)
			{
			return position;
			}

		public int getViewTypeCount()
			{
			return 1;
			}

		public int getItemViewType(int position)
			{
			// never recycled, so the one settings row view is not handed to an object row
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			int index = hasSettings ? position - 1 : position;
			if (index < 0)
				return settingsRowView;

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.objectlist_row, null, true);
			if (SkySafariActivity.isNightVision())
				view.setBackgroundResource(R.drawable.selected_bkg_night);
			TextView mainTV = (TextView)view.findViewById(R.id.objectListRow_mainText);
			TextView subTV = (TextView)view.findViewById(R.id.objectListRow_subText);

			SkyObjectID objectID = objectList.skyObjectIDs[index];
			String[] description = new String[1];
			boolean hasDescription = SkyChart.getSkyObjectDescription(objectID, description);
			mainTV.setText(SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectID,
												   objectList.showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon : SkyObject.kObjectNameStyleCatalogOnly));
			if (!hasDescription)
				mainTV.setEnabled(false);
			subTV.setText(description[0]);

			Utility.colorize(view, true, false);
			return view;
			}
		}
	}
