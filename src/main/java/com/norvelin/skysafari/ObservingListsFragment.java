/*
 * Lists the current user's observing lists with one fixed row after them. refreshObservingLists
 * copies the user's lists into observingLists, and both the adapter and onItemClick index that
 * copy by position, so rows and taps stay in step until the next refresh. A refresh runs at view
 * creation, at every resume, and whenever user data reports the observing-list data-complete key.
 * The listener for that key is added in onResume and removed in onPause, so events reach the
 * screen only while it is in front.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

/**
 * The Observe screen: the current user's observing lists, each opening its list, and a last row
 * that opens the observing lists library.
 */
public class ObservingListsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener,
							UserDataListener
	{
	private ListView mainList;
	private ListAdapter listAdapter;
	/**
	 * Starts empty so the adapter can count before the first refresh.
	 */
	private ArrayList<ObservingList> observingLists = new ArrayList<ObservingList>();

	public ObservingListsFragment()
		{
		super();
		}

	private void refreshObservingLists()
		{
		SCParseUser user = SCParseUser.currentUser();

		// With no user or no list manager the copy is empty and only the library row shows.
		// Copying into a new list keeps later changes to user data from shifting rows until the
		// next refresh.
		if (user != null && user.getUserData().getObservingListArrayMgr() != null)
			observingLists = new ArrayList<ObservingList>(user.getUserData().getObservingLists());
		else
			observingLists = new ArrayList<ObservingList>();
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.core_observing_lists, container, false);

		installCustomTitle(getString(R.string.core_observingLists));

		mainList = (ListView)mainView.findViewById(R.id.coreObservingLists_list);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		mainList.setOnItemClickListener(this);
		Utility.removeOverscroll(mainList);

		refreshObservingLists();

		Utility.colorize(mainView, true, false);

		return mainView;
		}

	@Override
	public void onResume()
		{
		super.onResume();

		refreshObservingLists();
		Utility.reloadListView(mainList, listAdapter);

		// Added here and removed in onPause, so the pair stays balanced over every resume and
		// pause.
		UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
		}

	@Override
	public void onPause()
		{
		super.onPause();

		UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
		}

	public void handleDataEvent(String key)
		{
		if (key.equals(ObservingList.getDataCompleteKey()))
			{
			refreshObservingLists();
			Utility.reloadListView(mainList, listAdapter);
			}
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		// Positions below the list count are lists, and the one equal to it is the library row.
		// For example, with 2 lists, positions 0 and 1 open lists and position 2 opens the
		// library.
		if (position < observingLists.size())
			{
			ObservingListFragment listFragment = new ObservingListFragment();

			listFragment.observingList = observingLists.get(position);
			CommonFragment.addFragment(listFragment, containerResourceID);
			}
		else
			CommonFragment.addFragment(new StaticObservingListsFragment(), containerResourceID);
		}

	private class ListAdapter extends BaseAdapter
		{
		public int getCount()
			{
			return observingLists.size() + 1;	// the library row is last
			}

		public Object getItem(int position)
			{
			// Rows are looked up in observingLists directly, so no item object is needed.
			return null;
			}

		public long getItemId(int position)
			{
			return position;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			View row = getActivity().getLayoutInflater().inflate(R.layout.core_settings_row, null, true);
			TextView mainText = (TextView)row.findViewById(R.id.coreSettingsRow_mainText);
			TextView subText = (TextView)row.findViewById(R.id.coreSettingsRow_subText);

			if (position < observingLists.size())
				{
				ObservingList list = observingLists.get(position);
				String title = list.getTitle();

				// An untitled list falls back to a generic title string.
				mainText.setText(title != null ? title : getString(R.string.observingList_title));
				subText.setText(String.format(getString(R.string.core_observingLists_objectCount), list.getSkyObjectsList().size()));
				}
			else
				{
				mainText.setText(R.string.observingListsFrag_listsRepoTitle);
				subText.setVisibility(View.GONE);
				}

			Utility.colorize(row, true, false);

			return row;
			}
		}
	}
