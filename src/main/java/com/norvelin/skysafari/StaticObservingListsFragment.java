/*
 * Shows a folder-style browser of shared observing lists from the Parse server and lets the user
 * import a chosen list into their own data. refreshObservingLists loads each list's summary fields
 * into allLists, and filterAllLists copies the entries of the current directory into currentLists,
 * which ListAdapter draws. Tapping a group sets directoryName and refilters, and Back clears it to
 * return to the top level. Tapping a list fetches its full record and inserts a copy into
 * UserData. Reloads happen on every resume and when handleDataEvent receives the observing-list
 * data-complete key.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.StaticObservingList;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class StaticObservingListsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener,
                UserDataListener
{
	/**
	 * Lets onResume install the Back key listener only once, since the fragment can be resumed
	 * many times.
	 */
	private boolean keyListenerSet;
	private ListView mainList;
	/**
	 * Holds every record from the last query, in title order, and is replaced whole by each query
	 * callback; filterAllLists reads it to build currentLists.
	 */
	private ArrayList <StaticObservingList> allLists;
	private ArrayList <StaticObservingList> currentLists;
	private ListAdapter listAdapter;
	/**
	 * Holds the title of the open group; null means the top level, where only lists with no parent
	 * group are shown.
	 */
	private String directoryName = null;
	
	/**
	 * A Comparator for keeping StaticObservingLists ordered by their type
	 * <p>
	 * This comparator guarantees that all directories (StaticObservingList Groups)
	 * will be sorted before all lists. Items of the same type keep their existing order.
	 */
	private class SortByType implements Comparator<StaticObservingList>
	{
	    /**
	     * Places groups before non-groups and returns 0 for two of the same kind. Collections.sort
	     * is stable, so the title order from the query survives inside each kind: [B list, A
	     * group, C list] becomes [A group, B list, C list].
	     */
	    public int compare(StaticObservingList lhObj, StaticObservingList rhObj)
	    {
	    	if (lhObj.getIsAGroup() && !rhObj.getIsAGroup())
	    		return -1;
	        if (!lhObj.getIsAGroup() && rhObj.getIsAGroup())
	        	return 1;
	        return 0; //this makes linear sorting by this sorter predictable
	    }

	}

	public BaseAdapter getListAdapter()
	{
		return listAdapter;
	}
	
		
	private void refreshObservingLists()
	{
		// Check that Parse is connected before calling the Parse API.
		if ( !SCParse.inst().isParseServerConnected() ) {
			// Returns without loading, so allLists and the screen keep whatever they held before.
			return;
		}

      /**
       * Build the list that we want to observe
       */
		ParseQuery <StaticObservingList> query = ParseQuery.getQuery("StaticObservingList");
		   query.setLimit(2000); // Set high limit so we grab all the lists
         // In order to optimize transfer time, just grab these keys
         ArrayList <String> attributeList = new ArrayList <String> ();
         attributeList.add("title");
         attributeList.add("listDescription");
         attributeList.add("parentGroupName");
         attributeList.add("isAGroup");
         // Only these four keys are downloaded, so sky objects are missing here;
         // addStaticListToUserData fetches the full record before importing, and rows check
         // isDataAvailable before reading these fields.
         query.selectKeys(attributeList);

         // Order the lists alphabetically by title
         query.orderByAscending("title");
         // The busy indicator is switched off again at the end of the query callback.
         SkySafariActivity.currentInstance.showActivity(true);
	      query.findInBackground(new FindCallback<StaticObservingList>() {
	      public void done(List<StaticObservingList> listsFound, ParseException e) {
	    	  // On a query error listsFound is null, so an empty list is used and the screen shows
	    	  // no entries.
	    	  if (listsFound != null)
	    		  allLists = new ArrayList <StaticObservingList> (listsFound);
	    	  else
	    		  allLists = new ArrayList <StaticObservingList>();
	    	  // Filtering must come before the refresh so the adapter's count reflects the open
	    	  // directory.
	    	  filterAllLists();
		    	  listAdapter.notifyDataSetChanged();
		    	  // Force a list view refresh
		    	  mainList.invalidateViews();
		    	  SkySafariActivity.currentInstance.showActivity(false);
	      }});

	}
		
	private void refreshTitle()
	{
		String dirTitle = directoryName;
		if (dirTitle != null)
			setTitle(dirTitle);
		else
			setTitle(getString(R.string.observingListsFrag_listsRepoTitle));
	}

	private void filterAllLists()
	{
		// Rebuilds the list from scratch on each call; 20 is only the starting capacity.
		currentLists = new ArrayList <StaticObservingList> (20);
		// Put in only the lists that belong to the current directory
		Iterator<StaticObservingList> iter = allLists.iterator();
		while (iter.hasNext())
		{
			StaticObservingList obj = iter.next();
			String parentGroupName = obj.getParentGroupName();
			// Top-level entries have no parent and appear only when no directory is open; others
			// appear when their parent name equals the open group's title.
			if (parentGroupName == null)
			{
				if (directoryName == null)
				{
					currentLists.add(obj);
				}
			}
			else if (parentGroupName.equals(directoryName))
				currentLists.add(obj);
		}
		// Sorting after filtering keeps groups above lists without disturbing the alphabetical
		// order within each kind.
		Collections.sort(currentLists, new SortByType());
	}
	
	/**
	 * Fetches the full record, including sky objects, before importing it. Failures show an alert
	 * only while the fragment is still attached.
	 */
	private void addStaticListToUserData(final StaticObservingList list)
	{
		// Use fetchInBackground to grab some extended data (skyObjects, for instance) that 
		// wasn't initially requested because of bandwidth concerns
		list.fetchInBackground(new GetCallback<StaticObservingList>() {
			
			@Override
			public void done(StaticObservingList fetchedList, ParseException e) {
				if (e == null)
				{
					// Builds a new user list from the fetched data; the sky objects are set as raw
					// data, then converted and validated before saving.
					ObservingList toImport = ObservingList.create();
					toImport.setTitle(list.getTitle());
					toImport.setDescription(list.getDescription());
					toImport.setSkyObjects(list.getSkyObjects());
					toImport.buildSkyObjectListFromHashMaps();
					toImport.validateSkyObjects();
					SkySafariActivity.currentInstance.showActivity(true);
					// The copy is inserted at index 0 of the user's data, and the busy indicator
					// stays on until the save callback runs.
					UserData.currentUserData().insertObject(toImport, 0, new SaveCallback() {
					    @Override
					    public void done(ParseException e) {
					    	SkySafariActivity.currentInstance.showActivity(false);
					    	// The list is imported even when the screen was left; only the alert is skipped.
					    	if (!isAdded())
					    		return;
					       if (e == null)
					       {
					    	   String title = getString(R.string.import_importdata);
					    	   String message = String.format(getString(R.string.import_observinglistimportedsuccessfullyshort),list.getTitle());
					    	   Utility.showAlert(StaticObservingListsFragment.this.getActivity(),title, message, null);
					       }
					       else
					       {
								String title = getString(R.string.import_importdata);
								String message = getString(R.string.import_observinglistunabletoimport);
								Utility.showAlert(StaticObservingListsFragment.this.getActivity(),title, message, null);
					       }
					    }
					});
				}
				else if (isAdded())
				{
					String title = getString(R.string.import_importdata);
					String message = getString(R.string.import_observinglistunabletoimport);
					Utility.showAlert(StaticObservingListsFragment.this.getActivity(),title, message, null);
				}
			}
		});

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mainView = inflater.inflate(R.layout.static_observing_lists, container, false);

 	    // Starts empty so the adapter reports zero rows until the first query finishes.
 	    currentLists = new ArrayList <StaticObservingList> ();
 	    installCustomTitle(getString(R.string.observingListsFrag_listsRepoTitle));
		mainList = (ListView) mainView.findViewById(R.id.staticObservingLists_mainList);
		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		Utility.colorize(mainList.getRootView(), true, false);
		return mainView;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (keyListenerSet == false)
		{
			// The root view must be focusable and focused to receive key events.
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener( new View.OnKeyListener()
			{
		    @Override
		    public boolean onKey( View v, int keyCode, KeyEvent event )
		    {
		        // Only the key release is handled. At the top level it returns false, so Back
		        // falls through to the default handling and leaves the screen.
		        if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
		        {
		        	if (directoryName != null)
		        	{
		        		directoryName = null;
		           	 	refreshTitle();
		           	 	filterAllLists();
		           	 	Utility.reloadListView(mainList, listAdapter);
		        		return true;
		        	}
		        }
		        return false;
		       }
		    });
			keyListenerSet = true;
		}
		// The query runs asynchronously, so the reload below only redraws the current contents;
		// the query callback refreshes again when results arrive.
		refreshObservingLists();
		refreshTitle();
 	    Utility.reloadListView(mainList, listAdapter);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		StaticObservingList list = currentLists.get(position);
		// Taps on rows whose title or group flag has not been fetched are ignored.
		if (list.isDataAvailable("title") == true && list.isDataAvailable("isAGroup") == true)
		{
			if (list.getIsAGroup())
			{
				// The group's title becomes the directory name, which filterAllLists matches
				// against each child's parent group name.
				directoryName = list.getTitle();
				refreshTitle();
				filterAllLists();
	       	 	Utility.reloadListView(mainList, listAdapter);
			}
			else
			{
				addStaticListToUserData(list);
			}
		}
	}

	private class ListAdapter extends BaseAdapter
	{

		/**
		 * Inflates a new row on every call, with no view reuse; getItemViewType returns IGNORE, so
		 * the list does not recycle these views.
		 */
		private View getRowView(StaticObservingList dataForRow)
		{	
			View rowView;
						
			rowView = getActivity().getLayoutInflater().inflate(R.layout.static_observing_lists_row, null, true);
			if (SkySafariActivity.isNightVision())
			{
				rowView.setBackgroundResource(R.drawable.selected_bkg_night);
			}
			TextView mainText  = (TextView) rowView.findViewById(R.id.staticObservingListsRow_mainText);
			TextView detailText = (TextView) rowView.findViewById(R.id.staticObservingListsRow_detailText);
			ImageView iconView = (ImageView) rowView.findViewById(R.id.staticObservingListsRow_iconView);
			// If any of the three fields is missing, the row shows a fetching placeholder instead.
			if (dataForRow.isDataAvailable("title") == true && dataForRow.isDataAvailable("listDescription") == true && dataForRow.isDataAvailable("isAGroup") == true)
			{
				mainText.setText(dataForRow.getTitle());
				String descriptionText = dataForRow.getDescription();
				if (descriptionText != null)
				{
					detailText.setText(descriptionText.trim());		
				}
				// Non-group rows keep the layout's default icon.
				if (dataForRow.getIsAGroup())
				{
					iconView.setImageResource(R.drawable.menu_icon_folder);
				}
			}
			else
			{
				mainText.setText("");
				detailText.setText(R.string.generic_app_fetching);
			}
			Utility.colorize(rowView, true, false);
			return rowView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getCount() {
			return currentLists.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns no item; callers read currentLists directly by position.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public int getItemViewType(int pos) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			return pos < currentLists.size() ? getRowView(currentLists.get(pos)) : null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}


		@Override
		public boolean isEmpty() {
			// Always reports non-empty, even when currentLists has no entries.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * No observer is kept, so BaseAdapter's notifyDataSetChanged reaches no one; redraws rely
		 * on invalidateViews and Utility.reloadListView.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver obs) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver obs) {

		}
		
	}

	/**
	 * Asynchronous loading of data is finished, refresh display.
	 */
	@Override
	public void handleDataEvent(String eventKey) {
		
		// Other event keys are ignored; only this key triggers a new query and redraw.
		if (eventKey.equals(ObservingList.getDataCompleteKey()))
		{
			refreshObservingLists();
			refreshTitle();
			Utility.reloadListView(mainList, listAdapter);		
		}
	}
	
}
