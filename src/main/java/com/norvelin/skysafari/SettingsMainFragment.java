/*
 * Shows the top-level settings list: seven fixed rows, where the row position picks each row's
 * title, its summary and the screen that opens when it is tapped. onCreateView builds the list and
 * stores the fragment in a static field, so updateIfNeeded can redraw the summaries from
 * elsewhere. onDestroyView clears that field. Summaries are read from the chart and the saved
 * location each time a row view is built, so reloading the list is all a refresh needs.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The Settings screen: one row for each settings screen. The location, grid and horizon rows
 * show the current state below their titles.
 */
public class SettingsMainFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
	{
	/**
	 * These constants are the list positions. titleForRow, summaryForRow and onItemClick all
	 * branch on them, so adding or reordering a row means changing all three and ROW_COUNT.
	 */
	private static final int ROW_LOCATION = 0;
	private static final int ROW_OBSERVING_SITES = 1;
	private static final int ROW_MAP = 2;
	private static final int ROW_GRIDS = 3;
	private static final int ROW_HORIZON = 4;
	private static final int ROW_EQUIPMENT = 5;
	private static final int ROW_STORE = 6;
	/**
	 * The adapter reports this count, so it must stay one past the last row index. A larger value
	 * would give extra rows titled as the store, since titleForRow falls through to that title.
	 */
	private static final int ROW_COUNT = 7;

	/** The shown settings screen, if any; updateIfNeeded refreshes it. */
	private static SettingsMainFragment shownInstance;

	private ListView mainList;
	private RowAdapter listAdapter;

	public SettingsMainFragment()
		{
		super();
		}

	/**
	 * Refreshes the row summaries of the settings screen if it exists; called when a grid or
	 * horizon setting changes.
	 */
	public static void updateIfNeeded()
		{
		// Does nothing while no settings screen is registered, so callers may call it at any time.
		if (shownInstance != null && shownInstance.mainList != null)
			Utility.reloadListView(shownInstance.mainList, shownInstance.listAdapter);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.core_settings_main, container, false);

		installCustomTitle(getString(R.string.core_settings));

		mainList = (ListView)mainView.findViewById(R.id.coreSettingsMain_list);
		listAdapter = new RowAdapter();
		mainList.setAdapter(listAdapter);
		mainList.setOnItemClickListener(this);
		Utility.removeOverscroll(mainList);

		Utility.colorize(mainView, true, false);

		// Registered only after mainList and listAdapter are assigned, since updateIfNeeded uses
		// both.
		shownInstance = this;

		return mainView;
		}

	@Override
	public void onDestroyView()
		{
		super.onDestroyView();

		// The identity check keeps a newer fragment's registration when an older fragment's view
		// is destroyed after it.
		if (shownInstance == this)
			shownInstance = null;
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		Fragment frag = null;

		if (position == ROW_LOCATION)
			frag = new SettingsLocationFragment();
		else if (position == ROW_OBSERVING_SITES)
			{
			SettingsLocationsFragment sitesFragment = new SettingsLocationsFragment();

			// group 0 is the user's observing sites; stand-alone lets sites be created and opened
			sitesFragment.locationGroup = 0;
			sitesFragment.standAlone = true;
			frag = sitesFragment;
			}
		else if (position == ROW_MAP)
			frag = new SettingsLocationMapFragment();
		else if (position == ROW_GRIDS)
			frag = new SettingsGridsAndRefFragment();
		else if (position == ROW_HORIZON)
			frag = new SettingsHorizonAndSkyFragment();
		else if (position == ROW_EQUIPMENT)
			frag = new ScopeEquipmentFragment();
		else if (position == ROW_STORE)
			frag = new StoreFragment();

		// A position past the store row leaves frag null, and nothing opens.
		if (frag != null)
			CommonFragment.addFragment(frag, containerResourceID);
		}

	private String titleForRow(int position)
		{
		if (position == ROW_LOCATION)
			return getString(R.string.core_settings_location);
		else if (position == ROW_OBSERVING_SITES)
			return getString(R.string.core_settings_observingSites);
		else if (position == ROW_MAP)
			return getString(R.string.setmaploc_title);
		else if (position == ROW_GRIDS)
			return getString(R.string.setgrid_title);
		else if (position == ROW_HORIZON)
			return getString(R.string.sethorizon_horizonsky);
		else if (position == ROW_EQUIPMENT)
			return getString(R.string.setscopeequipment_title);
		else
			return getString(R.string.store_title);
		}

	private String summaryForRow(int position)
		{
		// Only the location, grid and horizon rows have a summary. Every other row gets an empty
		// string, which getView turns into a hidden subtitle.
		if (position == ROW_LOCATION)
			{
			String name = SkySafariActivity.currentInstance.settings.getLocationName();

			// The location name may be null. Mapping it to an empty string hides the subtitle
			// instead.
			return name != null ? name : "";
			}
		else if (position == ROW_GRIDS)
			{
			// Only the first enabled grid is named, checked in the order horizon, equatorial,
			// ecliptic, galactic. For example, with equatorial and galactic both on, the row shows
			// equatorial. If grids are on but none of the four is set, the summary is empty.
			if (!SkyChart.getDrawGrids())
				return getString(R.string.core_settings_off);
			else if (SkyChart.getDrawHorizonGrid())
				return getString(R.string.core_settings_gridHorizon);
			else if (SkyChart.getDrawEquatorialGrid())
				return getString(R.string.core_settings_gridEquatorial);
			else if (SkyChart.getDrawEclipticGrid())
				return getString(R.string.core_settings_gridEcliptic);
			else if (SkyChart.getDrawGalacticGrid())
				return getString(R.string.core_settings_gridGalactic);
			else
				return "";
			}
		else if (position == ROW_HORIZON)
			{
			// Styles 1 to 4 map to line, translucent, opaque and panorama. Horizon drawing being
			// off wins over any style, and any other style value gives an empty summary.
			int style = SkyChart.getHorizonStyle();

			if (!SkyChart.getDrawHorizon())
				return getString(R.string.core_settings_off);
			else if (style == 1)
				return getString(R.string.core_settings_horizonLine);
			else if (style == 2)
				return getString(R.string.core_settings_horizonTranslucent);
			else if (style == 3)
				return getString(R.string.core_settings_horizonOpaque);
			else if (style == 4)
				return getString(R.string.core_settings_horizonPanorama);
			else
				return "";
			}
		else
			return "";
		}

	private class RowAdapter extends BaseAdapter
		{
		public int getCount()
			{
			return ROW_COUNT;
			}

		public Object getItem(int position)
			{
			return null;
			}

		public long getItemId(int position)
			{
			// Items are identified only by position; getItem returns null because each row is
			// built from its position alone.
			return position;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			// convertView is ignored and a fresh row is inflated on every call, so each reload
			// re-reads every summary.
			View row = getActivity().getLayoutInflater().inflate(R.layout.core_settings_row, null, true);
			TextView mainText = (TextView)row.findViewById(R.id.coreSettingsRow_mainText);
			TextView subText = (TextView)row.findViewById(R.id.coreSettingsRow_subText);
			String summary = summaryForRow(position);

			mainText.setText(titleForRow(position));
			subText.setText(summary);
			// GONE rather than INVISIBLE, so rows without a summary take no space for one.
			subText.setVisibility(summary.length() > 0 ? View.VISIBLE : View.GONE);

			Utility.colorize(row, true, false);

			return row;
			}
		}
	}
