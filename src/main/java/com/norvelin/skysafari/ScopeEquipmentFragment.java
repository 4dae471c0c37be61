/*
 * Shows the current user's equipment as one sectioned list and lets the user open, pick, add,
 * reorder or delete items. reloadData flattens five array-manager lists into items: for each
 * group, a heading string, its equipment objects, then that group's add-cell View. ListAdapter
 * draws each row by the runtime type of its entry. The start indices saved during each rebuild let
 * the move handlers turn a list position into an order number within its group. onResume reloads
 * and registers for equipment data events and onPause unregisters; deletes and moves rebuild the
 * list when they finish.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentArrayMgr;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

public class ScopeEquipmentFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, EditableListListener, UserDataListener {
	
	/**
	 * When this is set before onCreateView, the screen works as a picker: the add and edit buttons
	 * are hidden, and a tapped item is handed to this listener before the fragment is popped.
	 */
	public EquipmentPickerListener equipmentPickerListener;
	private EditableListView editableList;
	private ListView mainList;
	private ListAdapter listAdapter;

	/**
	 * Mixed row list holding String headings, Equipment objects and the add-cell View instances
	 * themselves; only reloadData fills it, and every position-based handler indexes it directly.
	 */
	private ArrayList<Object> items = new ArrayList<>();
	/**
	 * These cells are inflated as part of the screen layout, then detached in onCreateView and
	 * reused as list rows.
	 */
	private View addTelescopeCell;
	private View addEyepieceCell;
	private View addBinocularOrFinderCell;
	private View addCameraCell;
	private View addBarlowOrReducerCell;
	private Button addTelescopeBtn;
	private Button addEyepieceBtn;
	private Button addBinocularOrFinderBtn;
	private Button addCameraBtn;
	private Button addBarlowOrReducerBtn;

	/**
	 * Index in items of each group's first element, one past its heading. With two telescopes and
	 * no eyepieces, startOfScopes is 1 and startOfEyepieces is 5: heading 0, scopes 1–2, add cell
	 * 3, heading 4. In an empty group it is the add cell's index.
	 */
	private int startOfScopes;
	private int startOfEyepieces;
	private int startOfBinoculars;
	private int startOfCameras;
	private int startOfBarlowsReducers;
	
	/**
	 * Clears and rebuilds every row, so all start indices match the current items; it needs
	 * listAdapter and mainList, so it can only run after onCreateView.
	 */
	private void reloadData() {
		items.clear();
		
		items.add(getString(R.string.setscopeequipment_telescopes));
		startOfScopes = items.size();
		{
			ArrayList telescopes = EquipmentArrayMgr.getArrayMgrForCurrentUser().getTelescopes();
			for (int i = 0; i < telescopes.size(); ++i) {
				items.add(telescopes.get(i));
			}
		}
		items.add(addTelescopeCell);
		
		
		items.add(getString(R.string.setscopeequipment_eyepieces));
		startOfEyepieces = items.size();
		{
			ArrayList eyepieces = EquipmentArrayMgr.getArrayMgrForCurrentUser().getEyepieces();
			for (int i = 0; i < eyepieces.size(); ++i) {
				items.add(eyepieces.get(i));
			}
		}
		items.add(addEyepieceCell);


        items.add(getString(R.string.setscopeequipment_binocularsandfinders));
        startOfBinoculars = items.size();
        {
            ArrayList binoculars = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBinoculars();
            for (int i = 0; i < binoculars.size(); ++i) {
                items.add(binoculars.get(i));
            }
        }
        items.add(addBinocularOrFinderCell);


        items.add(getString(R.string.setscopeequipment_cameras));
        startOfCameras = items.size();
        {
            ArrayList cameras = EquipmentArrayMgr.getArrayMgrForCurrentUser().getCameras();
            for (int i = 0; i < cameras.size(); ++i) {
                items.add(cameras.get(i));
            }
        }
        items.add(addCameraCell);


        items.add(getString(R.string.setscopeequipment_barlowsandfocals));
        startOfBarlowsReducers = items.size();
        {
            ArrayList barlowReducers = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBarlowReducers();
            for (int i = 0; i < barlowReducers.size(); ++i) {
                items.add(barlowReducers.get(i));
            }
        }
        items.add(addBarlowOrReducerCell);

        // registerDataSetObserver is overridden to do nothing, so notifyDataSetChanged reaches no
        // observer; invalidateViews is what makes the ListView redraw its rows.
        listAdapter.notifyDataSetChanged();
		mainList.invalidateViews();
	}
	
	/**
	 * Renders items by type and never recycles rows, so each call inflates a fresh heading or
	 * equipment row.
	 */
	private class ListAdapter extends BaseAdapter {
		
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Headings are disabled, so tapping them gives no selection. Add cells stay enabled, but
		 * onItemClick ignores anything that is not Equipment.
		 */
		public boolean isEnabled(int i) {
			return !(items.get(i) instanceof String);	// don't allow selection on sections, only on equipment items
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns null; every handler here reads items by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * ITEM_VIEW_TYPE_IGNORE tells ListView not to recycle these views. This matters because the
		 * add-cells are single View instances that must not be handed back as convertView for
		 * another row.
		 */
		public int getItemViewType(int position) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		
		/**
		 * convertView is ignored. Headings and equipment rows are inflated anew on each call,
		 * while an add cell is returned as the same View instance every time.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Object item = items.get(position);
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			if (item instanceof String) {
				view = inflater.inflate(R.layout.list_section_heading, null, true);
				
				TextView mainText = (TextView)view.findViewById(R.id.listSection_mainText);
				String text = (String)item;
				mainText.setText(text);
			}
			else if (item instanceof Equipment) {
				Equipment equipment = (Equipment)item;
				view = inflater.inflate(R.layout.equipment_settings_row, null, true);
				
				// The night-vision background is applied only to equipment rows.
				if (SkySafariActivity.isNightVision()) {
					view.setBackgroundResource(R.drawable.selected_bkg_night);					
				}
				
				TextView mainText = (TextView)view.findViewById(R.id.equipmentSettingsRow_mainText);
				String make = equipment.getMake();
				String name = equipment.getName();
				// An empty make shows the name alone; otherwise make and name are joined by one
				// space.
				if (make.length() > 0) {
					mainText.setText(make + " " + name);
				} else {
					mainText.setText(name);
				}
				
				TextView subText = (TextView)view.findViewById(R.id.equipmentSettingsRow_subText);
				subText.setText(equipment.getDetailText());

			} else if (item instanceof View) {
				view = (View)item;
			} else {
				view = null;
			}
			Utility.colorize(view, true, false);
			return view;
		}

		/**
		 * One type, consistent with every row reporting ITEM_VIEW_TYPE_IGNORE.
		 */
		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			return false;
		}

		/**
		 * Left empty, so the ListView never subscribes to this adapter; see reloadData.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainView and helpFilename are fields of the base class.
        helpFilename = "Scope Equipment.html";
        mainView = inflater.inflate(R.layout.scope_equipment, container, false);
		
		installCustomTitle(getString(R.string.setscopeequipment_title));

		editableList = (EditableListView)mainView.findViewById(R.id.settingsEquipment_editableList);
		mainList = (ListView)editableList.findViewById(R.id.editableList_mainList);
		addTelescopeCell = mainView.findViewById(R.id.settingsEquipment_addTelescopeCell);
		addEyepieceCell = mainView.findViewById(R.id.settingsEquipment_addEyepieceCell);
		addBinocularOrFinderCell = mainView.findViewById(R.id.settingsEquipment_addBinocularOrFinderCell);
		addCameraCell = mainView.findViewById(R.id.settingsEquipment_addCameraCell);
		addBarlowOrReducerCell = mainView.findViewById(R.id.settingsEquipment_addBarlowOrReducerCell);
		addTelescopeBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addTelescopeBtn);
		addEyepieceBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addEyepieceBtn);
        addBinocularOrFinderBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addBinocularOrFinderBtn);
        addCameraBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addCameraBtn);
        addBarlowOrReducerBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addBarlowOrReducerBtn);
		
		// Routes the editable list's delete and move requests to deleteItem, listItemMoveUp and
		// listItemMoveDown.
		editableList.setEditableListListener(this);
		refreshLayout = (SwipeRefreshLayout)editableList.findViewById(R.id.swipeRefresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh(false);
			}
		});

		editBtn.setVisibility(View.VISIBLE);
		editBtn.setOnClickListener(this);
		
		// A View that still has a parent cannot be returned as a ListView row, so each add cell is
		// first removed from the layout.
		ViewGroup parentView = (ViewGroup)addTelescopeCell.getParent();
		parentView.removeView(addTelescopeCell);
		parentView.removeView(addEyepieceCell);
        parentView.removeView(addBinocularOrFinderCell);
        parentView.removeView(addCameraCell);
		parentView.removeView(addBarlowOrReducerCell);
		// ListView rows need AbsListView.LayoutParams. Each cell's new params are built from the
		// telescope cell's params.
		addTelescopeCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
		addEyepieceCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addBinocularOrFinderCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addCameraCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
		addBarlowOrReducerCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
		
		addTelescopeBtn.setOnClickListener(this);
		addEyepieceBtn.setOnClickListener(this);
        addBinocularOrFinderBtn.setOnClickListener(this);
        addCameraBtn.setOnClickListener(this);
        addBarlowOrReducerBtn.setOnClickListener(this);

		// In picker mode the list becomes read-only: no add buttons and no edit toggle.
		if (equipmentPickerListener != null) {
			addTelescopeBtn.setVisibility(View.GONE);
			addEyepieceBtn.setVisibility(View.GONE);
            addBinocularOrFinderBtn.setVisibility(View.GONE);
            addCameraBtn.setVisibility(View.GONE);
			addBarlowOrReducerBtn.setVisibility(View.GONE);
			editBtn.setVisibility(View.GONE);
		}
		
		// No rows are loaded here; items stays empty until onResume calls reloadData.
		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		mainList.setDivider(null);
		
		Utility.removeOverscroll(mainList);
		
		Utility.colorize(mainView, true, false);
		
        return mainView;
    }
	
	public BaseAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * position indexes items directly. Only Equipment rows react; heading and add-cell taps do
	 * nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Object item = items.get(position);
		if (item instanceof Equipment) {
			Equipment equipment = (Equipment)item;
			if (equipmentPickerListener != null) {
				equipmentPickerListener.equipmentPicked(equipment);
				CommonFragment.popFragment();
			} else {
                EquipmentFragment equipmentFragment = new EquipmentFragment();
				equipmentFragment.currentEquipment = equipment;
				CommonFragment.addFragment(equipmentFragment, containerResourceID);
			}
		}
	}

	/**
	 * The cast assumes the row at listPosition holds Equipment. Items already marked deleted are
	 * skipped. The method returns true at once, while the row is removed only when the
	 * asynchronous delete calls back.
	 */
	public boolean deleteItem(int listPosition) {
		final Equipment equipment = (Equipment)items.get(listPosition);
		
		if (!equipment.getDeleted()) {
			// The activity indicator stays visible until the callback runs, whether the delete
			// succeeds or fails.
			SkySafariActivity.currentInstance.showActivity(true);
			UserData.currentUserData().removeObject(equipment, new DeleteCallback() {
				public void done(ParseException e) {
					SkySafariActivity.currentInstance.showActivity(false);
					// A screen already left has no rows to rebuild and shows no alert.
					if (!isAdded())
						return;
					if (e == null) {
						reloadData();
					} else {
						String title = getString(R.string.setscopeequipment_deleteEquipment);
						String message = getString(R.string.setscopeequipment_unableToDeleteEquipment) + "\n\n" + e.getLocalizedMessage();
						Utility.showAlert(getActivity(), title, message, null);
					}
				}
			});
		}
		return true;
	}

	@Override
	public boolean listItemMoveUp(int listPosition) {
		if (listPosition <= 0)
			return false;
		
		Object item1 = items.get(listPosition);
		Object item2 = items.get(listPosition - 1);

		if (item1 instanceof Equipment && item1.getClass().equals(item2.getClass())) {
			Equipment equipment = (Equipment)item1;
			// Converts the list position to an index within the group. For example, with
			// startOfEyepieces 5, an eyepiece at position 6 gets orderNum 1 and is moved to index
			// 0.
			int orderNum = listPosition;
			if (equipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
				orderNum -= startOfScopes;
			} else if (equipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
				orderNum -= startOfEyepieces;
			} else if (equipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
                orderNum -= startOfBinoculars;
            } else if (equipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
                orderNum -= startOfCameras;
            } else if (equipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
				orderNum -= startOfBarlowsReducers;
			}
			// The manager reorders its stored array, then the list is rebuilt from it rather than
			// by swapping entries in items.
			UserData.currentUserData().getEquipmentArrayMgr().moveLoadedObject(equipment, orderNum - 1);
			reloadData();
			return true;
		}
		return false;
	}

	@Override
	public boolean listItemMoveDown(int listPosition) {
		if (listPosition >= items.size() - 1)
			return false;
		
		Object item1 = items.get(listPosition);
		Object item2 = items.get(listPosition + 1);

		if (item1 instanceof Equipment && item1.getClass().equals(item2.getClass())) {
			Equipment equipment = (Equipment)item1;
			int orderNum = listPosition;
			if (equipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
				orderNum -= startOfScopes;
			} else if (equipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
				orderNum -= startOfEyepieces;
			} else if (equipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
                orderNum -= startOfBinoculars;
            } else if (equipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
                orderNum -= startOfCameras;
            }
            else if (equipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
				orderNum -= startOfBarlowsReducers;
			}
			// Mirror of moving up. The eyepiece at position 6, with start 5, becomes index 1 and
			// moves to index 2.
			UserData.currentUserData().getEquipmentArrayMgr().moveLoadedObject(equipment, orderNum + 1);
			reloadData();
			return true;
		}
		return false;
	}

	/**
	 * Reloads first so the rows are current, then registers for equipment data events.
	 */
	public void onResume() {
		super.onResume();
		reloadData();
		UserData.currentUserData().addFetchedDataListenerForKey(this, Equipment.getDataUpdateKey());
	}
	
	/**
	 * Unregistering here means no data event can trigger reloadData while the fragment is paused.
	 */
	public void onPause() {
		super.onPause();
		UserData.currentUserData().removeFetchedDataListenerForKey(this, Equipment.getDataUpdateKey());
	}

	/**
	 * Buttons are told apart by identity. Each add button opens an AddEquipmentFragment preset to
	 * that button's equipment type.
	 */
	public void onClick(View view) {
		if (view == addTelescopeBtn) {
			AddEquipmentFragment frag = new AddEquipmentFragment();
			frag.equipmentType = EquipmentBase.TYPE_TELESCOPE;
			CommonFragment.addFragment(frag, containerResourceID);
		} else if (view == addEyepieceBtn) {
			AddEquipmentFragment frag = new AddEquipmentFragment();
			frag.equipmentType = EquipmentBase.TYPE_EYEPIECE;
			CommonFragment.addFragment(frag, containerResourceID);
		} else if (view == addBinocularOrFinderBtn) {
			AddEquipmentFragment frag = new AddEquipmentFragment();
			frag.equipmentType = EquipmentBase.TYPE_BINOCULARS;
			CommonFragment.addFragment(frag, containerResourceID);
		} else if (view == addCameraBtn) {
            AddEquipmentFragment frag = new AddEquipmentFragment();
            frag.equipmentType = EquipmentBase.TYPE_CAMERA;
            CommonFragment.addFragment(frag, containerResourceID);
        } else if (view == addBarlowOrReducerBtn) {
			AddEquipmentFragment frag = new AddEquipmentFragment();
			frag.equipmentType = EquipmentBase.TYPE_BARLOW_REDUCER;
			CommonFragment.addFragment(frag, containerResourceID);
		} else if (view == editBtn) {
			// While the editable list is in editing mode, all five add buttons are disabled.
			boolean editing = editBtn.isChecked();
			editableList.setEditing(editing);
			addTelescopeBtn.setEnabled(!editing);
			addEyepieceBtn.setEnabled(!editing);
			addBinocularOrFinderBtn.setEnabled(!editing);
            addCameraBtn.setEnabled(!editing);
            addBarlowOrReducerBtn.setEnabled(!editing);
		}
	}

	/**
	 * Only the equipment key triggers a rebuild; other keys are ignored.
	 */
	public void handleDataEvent(String key) {
		if (key.equals(Equipment.getDataUpdateKey())) {
			reloadData();
		}
	}

	
	/**
	 * Swipe container from the editable list; onCreateView assigns it before any refresh can run.
	 */
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * blocking chooses the feedback: true shows the activity indicator, and false, as used by
	 * swipe-to-refresh, clears the swipe spinner when loading ends. The callback ignores its count
	 * and error and does not touch items.
	 */
	public void refresh(final boolean blocking) {
		if (blocking) {
			SkySafariActivity.currentInstance.showActivity(true);
		}
		UserData.loadCurrentUserData(false, new CountCallback() {
			@Override
			public void done(int number, ParseException error) {
				if (blocking) {
					SkySafariActivity.currentInstance.showActivity(false);
				} else {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}


}
