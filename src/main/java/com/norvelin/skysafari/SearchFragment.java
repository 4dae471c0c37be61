/*
 * Runs the search screen: a text field and button run a sky database search, and a list offers the
 * predefined object lists, each with an icon. A search with no hits shows an alert, one hit opens
 * the object info page, and more hits open a result list fragment. Tapping a list row opens that
 * list unless it is empty. The list's scroll position is kept in static fields of
 * SkySafariActivity across pause and recreation. onResume and onPause rely on the views found in
 * onCreateView.
 */
package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class SearchFragment extends CustomTitleFragment 
							implements AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener
	{
	SearchListAdapter listAdapter;
	EditText searchTF;
	Button searchBtn;
	ListView mainList;
	
	/**
	 * Fetched once in onCreateView; list row p shows titlesOfLists[p - 1] because row 0 is the
	 * section heading.
	 */
	String[] titlesOfLists;
	
	boolean justCreated;
	
	public static final String SEARCH_ROW = "SearchRow";
	
	
	public SearchFragment() 
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        					Bundle savedInstanceState)
		{
		helpFilename = "Search.html";
		mainView = inflater.inflate(R.layout.search, container, false);
		
		installCustomTitle(getString(R.string.searchfrag_search));
		
		titlesOfLists = ObjectListMgr.getTitlesOfLists();
		
		mainList = (ListView)mainView.findViewById(R.id.search_mainList);
		searchTF = (EditText)mainView.findViewById(R.id.search_searchTF);
		searchBtn = (Button)mainView.findViewById(R.id.search_searchBtn);
		searchBtn.setOnClickListener(this);
		searchTF.setOnEditorActionListener(this);
	
		mainList.setOnItemClickListener(this);
		
		listAdapter = new SearchListAdapter();
		mainList.setAdapter(listAdapter);
		
		Utility.removeOverscroll(mainList);
		
		if (SkySafariActivity.isNightVision())
			searchTF.setHint("");
		
		Utility.colorize(mainList.getRootView(), true, false);
		
		// Restores the first visible row and its pixel offset that onPause saved in
		// SkySafariActivity, so a rebuilt view reopens at the same scroll place.
		mainList.setSelectionFromTop(SkySafariActivity.lastSearchVisiblePos, SkySafariActivity.lastSearchTop);
			
		justCreated = true;
			
		return mainView;
		}
	
	private void doSearch(String target)
		{
		// An empty query shows an alert and runs no search, and the keyboard stays open.
		if (target.length() == 0)
			Utility.showAlert(getActivity(),
							  getString(R.string.searchfrag_searchnotfound),
							  getString(R.string.searchfrag_searchenterobjectname), 
							  null);
		else
			{
			// Duplicate matching is switched on and every filter cleared before each query, so
			// settings left by other screens do not narrow the results. At most MAX_OBJECT_IDS
			// matches are written into the array from getSkyObjectIDs, and searchCount tells how
			// many leading slots are valid.
			SkyDatabase.setFindDuplicates(true); // For Search page always set this
			
			SkyDatabase.clearAllFilters();
			SkyObjectID[] searchObjects = ObjectListMgr.getSkyObjectIDs();
			int searchCount = SkyDatabase.findSkyObjects(target, searchObjects, ObjectListMgr.MAX_OBJECT_IDS);
			SkyChart.sortSearchResults(searchObjects, searchCount, 3);
			// Zero hits show an alert, exactly one opens its info page directly, and two or more
			// open a result list.
			if (searchCount == 0)
				Utility.showAlert(getActivity(),
									getString(R.string.searchfrag_searchnotfound),
									getString(R.string.searchfrag_noresultsfound), 
									null);
			else if (searchCount == 1)
				showObjectInfo(searchObjects[0]);
			else
				{
				ObjectList searchObjectList = new ObjectList();
				
				// The result list holds the same array returned by getSkyObjectIDs, with count
				// marking how many leading entries are results.
				searchObjectList.skyObjectIDs = searchObjects;
				searchObjectList.count = searchCount;
				searchObjectList.title = getString(R.string.searchfrag_searchresultstitle);
				searchObjectList.indexed = false;
				searchObjectList.showCommonName = true; // so default short name includes a distinctive Common Name if present
			
				ObjectListFragment objectListFrag = new ObjectListFragment();
				objectListFrag.objectList = searchObjectList;
				objectListFrag.searchResults = true;
				objectListFrag.showSettings = false;
		
				// Result lists open in this screen's search_mainContentView, while a single hit
				// opens in mainContentView (see showObjectInfo).
				CommonFragment.addFragment(objectListFrag, R.id.search_mainContentView);
				}
			
			// Reached after any non-empty query, whatever the hit count.
			Utility.hideKeyboard(this);
			}
		}

	@Override
	public void onClick(View v)
		{		
		// Only searchBtn is given this listener in onCreateView.
		if (v == searchBtn)
			doSearch(searchTF.getText().toString());
		}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
		// Only an Enter key-down runs the search. Any other call, including one with a null event,
		// returns false so the text view applies its default handling.
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
			doSearch(searchTF.getText().toString());
			
			return true;
			}
		else
			return false;
		}
	
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
		{
		// Row 0 is the heading, so a tap on row 3 opens titlesOfLists[2].
		int index = position - 1;	// skip the Lists section heading
			
		if (index < titlesOfLists.length)
			{
			ObjectList objectList = ObjectListMgr.getList(titlesOfLists[index], SkySafariActivity.currentInstance.settings);
		
			// A list with no objects shows a short toast instead of opening an empty list page.
			if (objectList.count != 0)
				{
				ObjectListFragment objectListFrag = new ObjectListFragment();

				objectListFrag.objectList = objectList;
				objectListFrag.showSettings = true;
		
				CommonFragment.addFragment(objectListFrag, R.id.search_mainContentView);
				}
			else
				Toast.makeText(SkySafariActivity.currentActivity, R.string.searchfrag_noobjectstodisplay, Toast.LENGTH_SHORT).show();
			}
		}
	
	private void showObjectInfo(SkyObjectID objectID)
		{
		// The object becomes the chart's selection and is saved to defaults before
		// ObjectInfoFragment is added; the fragment itself is handed no object.
		SkyChart.setSelectedObject(objectID); 
		Settings.updateSelectedObjectInDefaults();

		CommonFragment.addFragment(new ObjectInfoFragment(), R.id.mainContentView);
		}
	
	/**
	 * Maps a list title to a bundled icon path and decodes it. The named, bright and nearby star
	 * lists share one icon, and an unmatched title leaves filename null.
	 */
	private Bitmap findSearchIconImageForList(String list)
		{
		ObjectListMgr.loadIndividualListTitles();
		String filename;
		
		if (list.equals(ObjectListMgr.kHistoryList))
			filename = "Icons/Generic/generic_history.png";
		else if (list.equals(ObjectListMgr.kTonightsBestList))
			filename = "Icons/Generic/generic_tonightsBest.png";		
		else if (list.equals(ObjectListMgr.kPlanetList))			
			filename = "Icons/Generic/generic_planet.png";		
		else if (list.equals(ObjectListMgr.kMoonList))			
			filename = "Icons/Generic/generic_moon.png";		
		else if (list.equals(ObjectListMgr.kAsteroidList))		
			filename = "Icons/Generic/generic_minorplanet.png";		
		else if (list.equals(ObjectListMgr.kCometList))			
			filename = "Icons/Generic/generic_comet.png";		
		else if (list.equals(ObjectListMgr.kSatelliteList))
			filename = "Icons/Generic/generic_satellite.png";					
		else if (list.equals(ObjectListMgr.kNamedStarList))		
			filename = "Icons/Generic/generic_star.png";		
		else if (list.equals(ObjectListMgr.kBrightStarList))		
			filename = "Icons/Generic/generic_star.png";		
		else if (list.equals(ObjectListMgr.kNearbyStarList))		
			filename = "Icons/Generic/generic_star.png";		
		else if (list.equals(ObjectListMgr.kDoubleStarList))
			filename = "Icons/Generic/generic_doublestar.png";					
		else if (list.equals(ObjectListMgr.kVariableStarList))	
			filename = "Icons/Generic/generic_variablestar.png";
		else if (list.equals(ObjectListMgr.kNamedDeepSkyList))
			filename = "Icons/Generic/generic_galaxy.png";					
		else if (list.equals(ObjectListMgr.kMessierList))		
			filename = "Icons/Generic/generic_messier.png";		
		else if (list.equals(ObjectListMgr.kCaldwellList))		
			filename = "Icons/Generic/generic_caldwell.png";		
		else if (list.equals(ObjectListMgr.kConstellationList))	
			filename = "Icons/Generic/generic_constellation.png";
		else if (list.equals(ObjectListMgr.kAsterismList))
			filename = "Icons/Generic/generic_asterism.png";			
		else if (list.equals(ObjectListMgr.kMeteorShowerList))
			filename = "Icons/Generic/generic_meteorshower.png";
		else
			filename = null;
		
		AssetFileDescriptor afd = Utility.getOBBFileDescriptor(filename);
		Bitmap image = null;

		// Without a descriptor, decoding is skipped and null is returned.
		if (afd != null)
			{
		    try 
		    	{
				image = BitmapFactory.decodeStream(afd.createInputStream());
				// An IOException is printed rather than thrown; if opening the stream failed,
				// image stays null.
				afd.close();
			    } 
		    catch (IOException e) 
		    	{
				e.printStackTrace();
				}
		    }
				
		return image;
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		
		// Undoes the hiding done in onPause.
		searchBtn.setVisibility(View.VISIBLE);
		searchTF.setVisibility(View.VISIBLE);
		
		// The adapter tracks no observers, so notifyDataSetChanged reaches none. invalidateViews
		// is what forces every row to be rebuilt through getView.
		listAdapter.notifyDataSetChanged();
		mainList.invalidateViews();				
		}

	@Override
	public void onPause()
		{
		super.onPause();
		
		searchBtn.setVisibility(View.INVISIBLE);
		searchTF.setVisibility(View.INVISIBLE);
		
		justCreated = false;
		
		// Saves the first visible position plus the pixel offset of the top row. An empty list has
		// no child 0, so it records offset 0.
		SkySafariActivity.lastSearchVisiblePos = mainList.getFirstVisiblePosition();
		View view = mainList.getChildAt(0);
		
		SkySafariActivity.lastSearchTop = (view == null ? 0 : view.getTop());
		}
	
	
    /**
     * Count is titles + 1 for the heading row. Item view type ITEM_VIEW_TYPE_IGNORE tells ListView
     * not to recycle rows, so getView always inflates a new row.
     */
    private class SearchListAdapter extends BaseAdapter
		{
		
		public SearchListAdapter()
		    {
			super();		  		    	    	
            }
		
        public boolean areAllItemsEnabled()
            {
            return false;
            }
        
        public boolean isEnabled(int position)
            {
            return !(position == 0 || position == titlesOfLists.length + 1); // disable the section heading for lists
            }       
        
        public int getCount()
		    {
			return titlesOfLists.length + 1;		
            }
	
		public Object getItem(int position)
		    {
			// No item objects are supplied; onItemClick resolves taps by position.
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
		    return AdapterView.ITEM_VIEW_TYPE_IGNORE;		    
            }
	
		/**
		 * Row 0 is the section heading and rows 1 through len are list rows. A new view is
		 * inflated on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		    {
		  	LayoutInflater inflater = getActivity().getLayoutInflater();
		  	int len = titlesOfLists.length;
		  	View view = null;
		  		
		  	if (position < 0)
				{
		  		view = inflater.inflate(R.layout.simple_row, null, true);
		  		
		  		TextView mainTextView = (TextView)view.findViewById(R.id.simpleDisclosureRow_mainText);	  
			
				mainTextView.setText(R.string.searchfrag_searchadvanced);
				}
		  	else if (position == 0) // lists header row
		  		{
		  		view = inflater.inflate(R.layout.list_section_heading, null, true);

		  		TextView textView = (TextView)view.findViewById(R.id.listSection_mainText);

		  		textView.setText(R.string.searchfrag_commonobj);
		  		}
		  	else if (position < len + 1)
		  		{
		  		view = inflater.inflate(R.layout.simple_row_with_icon, null, true);
		  		
				TextView mainTextView = (TextView)view.findViewById(R.id.simpleDisclosureRowWithIcon_mainText);
				ImageView iconView = (ImageView)view.findViewById(R.id.simpleDisclosureRowWithIcon_iconView);
				String text = titlesOfLists[position - 1];
				
				if (CommonActivity.FOR_CHROME)
					mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
										     mainTextView.getTextSize() * 1.2f);	// make the row text 20% larger
				
				mainTextView.setText(text);

				// The icon is decoded anew on each getView call, as rows are never recycled.
				iconView.setImageBitmap(SearchFragment.this.findSearchIconImageForList(text));
				}
			
			Utility.colorize(view, true, false);
			
			return view;
		    }
	
		public boolean hasStableIds()
		    {
		    return false;
            }
	
		public boolean isEmpty()
		    {
		    // The heading row always exists, so the list is never empty even with no titles.
		    return false;
            }
	
		public void registerDataSetObserver(DataSetObserver observer)
			{
			// observers are not tracked
			}
	
		public void unregisterDataSetObserver(DataSetObserver observer)
			{
			// observers are not tracked
			}
		}
	}
