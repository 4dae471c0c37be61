/*
 * Shows one observing list's objects in a list view and lets the user rename the list, reorder and
 * delete entries in edit mode, filter by observed state, and open a popup per object for info,
 * centering and observations. onCreateView wires the views and the adapter. onResume reloads the
 * sorted, filtered objects and the observations that reference this list, decides whether a
 * leading settings row exists, and subscribes to the data-complete event, which onPause
 * unsubscribes. The adapter, the click handlers and the edit callbacks all shift positions down by
 * one when hasSettings is true, so index -1 means the settings row. Title changes and deletions
 * are marked by flags and written back in onPause, while moves also persist at once.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ObservingListFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener,
    View.OnClickListener, TextWatcher, EditableListListener, PopupWindow.OnDismissListener, UserDataListener {

  /**
   * Must be assigned by the caller before onCreateView runs, because every method here reads it
   * without a null check.
   */
  ObservingList observingList;

  private EditText nameTF;
  private EditableListView editableList;
  private ListView mainList;
  private TextView addHint;
  private RadioGroup showRadioGroup;
  private RadioButton showAllRB, showObservedRB, showUnobservedRB;
  private SwipeRefreshLayout swipeLayout;

  private View settingsRowView;
  private ObjectListAdapter listAdapter;
  private boolean showCommonName = true;
  /**
   * Rows shown below the settings row; index i here is adapter position i, or i+1 when hasSettings
   * is true.
   */
  private ArrayList<HashMap> sortedSkyObjects;
  /**
   * Loaded observations that reference this list, fetched in refreshList; used for row checkmarks
   * and for the popup's edit button.
   */
  private ArrayList<SkyObjectObservation> observations;

  /**
   * Dirty flags that are only read in onPause, which decides from them whether to write the title
   * or the order back.
   */
  private boolean listHasChanged, textHasChanged;
  /**
   * True only when the list is non-empty and one of the four app flags is set; when true, adapter
   * position 0 is the settings row.
   */
  private boolean hasSettings;

  /**
   * Row tinted while its popup is open; onDismiss clears its background.
   */
  private View highlightedCell;

  /**
   * Fills the shared settings row. The subtitle is the highlighted marker (if any), followed by
   * the sort prefix and sort name when the sort name is non-empty, or else the marker alone.
   */
  private void adjustSettingsRowView() {
    TextView mainTV = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_mainText);
    TextView subTV = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_subText);
    mainTV.setText(getString(R.string.objectlist_listsettings));
    boolean listIsHighlighted = SkySafariActivity.isListHighlighted(observingList.getListName());
    String sortedByString = ListSettingsFragment.stringForSortType(observingList.getSortType());
    if (sortedByString.length() > 0)
      subTV.setText((listIsHighlighted ? getString(R.string.generic_app_highlighted) : "") + getString(R.string.generic_app_sortedby) + sortedByString);
    else
      subTV.setText(listIsHighlighted ? getString(R.string.generic_app_highlighted) : "");
  }

  /**
   * Reloads both the objects and the observations so checkmarks match the current filter. Focus
   * moves to the name field when nothing is left to show.
   */
  private void refreshList() {
    sortedSkyObjects = observingList.getSortedAndFilteredObjects();
    observations = UserData.currentUserData().getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(observingList);
    if (sortedSkyObjects.size() == 0)
      nameTF.requestFocus();

    Utility.reloadListView(mainList, listAdapter);
  }

  /**
   * Builds a fresh row view for every position instead of recycling convertView; the one settings
   * row view is reused as is.
   */
  private class ObjectListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // One extra slot for the settings row, e.g. 5 objects give a count of 6.
      if (hasSettings)
        return sortedSkyObjects.size() + 1;
      else
        return sortedSkyObjects.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public int getItemViewType(int position) {
      // The ignore view type tells AdapterView to leave the row out of recycling. convertView is
      // therefore never reused, which lets the one shared settingsRowView be returned without it
      // being handed to an object row.
      return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isEmpty() {
      // Counts only objects, so a list holding just the settings row would still report empty.
      return sortedSkyObjects.size() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      // While editing, the settings row (adjusted position -1) is disabled so it can't be moved or
      // tapped; outside editing every row is enabled.
      return !editableList.isEditing() || (hasSettings ? position - 1 : position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      View view;
      // Shifts to an object index; position 0 becomes -1, the settings row.
      if (hasSettings)
        position--;

      if (position < 0) {
        //settings row (always the first)
        return settingsRowView;
      } else {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.observing_list_row, null, true);
        // Night-vision rows get their own background drawable.
        if (SkySafariActivity.isNightVision())
          view.setBackgroundResource(R.drawable.selected_bkg_night);
        TextView mainTV = (TextView) view.findViewById(R.id.observingListRow_mainText);
        TextView subTV = (TextView) view.findViewById(R.id.observingListRow_subText);
        HashMap hashMap = sortedSkyObjects.get(position);
        if (SkyObjectHashMap.isValid(hashMap)) {
          SkyObjectID skyObjectID = SkyObjectHashMap.getSkyObjectID(hashMap);
          // Single-slot array used as an out parameter that getSkyObjectDescription fills.
          String[] description = new String[1];
          boolean hasDescription = SkyChart.getSkyObjectDescription(skyObjectID, description);
          mainTV.setText(SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon :
              SkyObject.kObjectNameStyleCatalogOnly));
          // Objects with no description keep their name but show it disabled.
          if (!hasDescription)
            mainTV.setEnabled(false);
          subTV.setText(description[0]);
          // The selection marker is shown only on the row of the object currently selected in the
          // chart.
          if (SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), skyObjectID)) {
            ImageView selectionView = (ImageView) view.findViewById(R.id.observingListRow_selected_object);
            selectionView.setVisibility(View.VISIBLE);
          }
        } else {
          //invalid object
          String mainText = SkyObjectHashMap.getNameForInvalidObject(hashMap);
          mainTV.setText(String.format(getString(R.string.observingList_objectUnrecognized), mainText));
          mainTV.setTextColor(0xFFFF8000);
          String ra = SkyObjectHashMap.getRA(hashMap);
          String dec = SkyObjectHashMap.getDec(hashMap);
          // Coordinates are formatted only when both stored strings are non-null and non-empty;
          // otherwise an unknown-position text is used.
          if (ra != null && ra.length() > 0 && dec != null && dec.length() > 0) {
            Double raValue = Double.valueOf(ra);
            Double decValue = Double.valueOf(dec);
            String formattedRA = SkyChart.formatRightAscension(raValue);
            String formattedDec = SkyChart.formatDeclination(decValue);
            subTV.setText(String.format(getString(R.string.observingList_raDecFormat), formattedRA, formattedDec));
          } else
            subTV.setText(getString(R.string.observingList_raDecUnknown));
        }
        SkyObjectObservation skyObjectObservation = observingList.findObservationForSkyObjectInObservations(hashMap, observations);
        // The checkmark stays visible only when at least one loaded observation matches this
        // object.
        if (skyObjectObservation == null) {
          ImageView checkmarkImage = (ImageView) view.findViewById(R.id.observingListRow_checkmark);
          checkmarkImage.setVisibility(View.INVISIBLE);
        }
      }

      Utility.colorize(view, true, false);
      return view;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    helpFilename = "Observing Lists.html";
    // From here on, observingList must already be set.
    mainView = inflater.inflate(R.layout.observing_list, container, false);

    String title = observingList.getTitle();
    installCustomTitle(title != null ? title : getString(R.string.observingList_title));
    // Initial contents only; onResume replaces them with the sorted and filtered list via
    // refreshList.
    sortedSkyObjects = observingList.getSortedObjects();
    nameTF = (EditText) mainView.findViewById(R.id.observingList_nameTF);
    addHint = (TextView) mainView.findViewById(R.id.observingList_addObjectHint);
    editableList = (EditableListView) mainView.findViewById(R.id.observingList_editableList);
    mainList = (ListView) editableList.findViewById(R.id.editableList_mainList);
    editableList.setEditableListListener(this);
    editBtn = getEditButton();
    editBtn.setOnClickListener(this);
    nameTF.setText(observingList.getTitle());
    // The listener is added after setText, so setting the initial title doesn't mark the title as
    // changed.
    nameTF.addTextChangedListener(this);

    mainList.setOnItemClickListener(this);
    editBtn.setOnClickListener(this);

    swipeLayout = (SwipeRefreshLayout) editableList.findViewById(R.id.swipeRefresh);
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Passes false so the swipe indicator, not the activity spinner, shows progress.
        refresh(false);
      }
    });

    // Inflated once and kept for the whole view lifetime, since the adapter hands back this same
    // instance for the settings row.
    settingsRowView = inflater.inflate(R.layout.object_list_row_settings, null, true);
    showRadioGroup = (RadioGroup) mainView.findViewById(R.id.observingList_filterRadioGroup);
    showAllRB = (RadioButton) mainView.findViewById(R.id.observingList_showAllRB);
    showObservedRB = (RadioButton) mainView.findViewById(R.id.observingList_showObservedRB);
    showUnobservedRB = (RadioButton) mainView.findViewById(R.id.observingList_showUnobservedRB);

    showAllRB.setOnClickListener(this);
    showObservedRB.setOnClickListener(this);
    showUnobservedRB.setOnClickListener(this);

    // Filter values map to the radio buttons as 0 all, 1 observed, 2 unobserved; the same mapping
    // is used in onClick.
    int filterType = observingList.getFilterType();
    if (filterType == 0)
      showAllRB.setChecked(true);
    else if (filterType == 1)
      showObservedRB.setChecked(true);
    else if (filterType == 2)
      showUnobservedRB.setChecked(true);
    Utility.colorize(settingsRowView, true, false);

    listAdapter = new ObjectListAdapter();
    mainList.setAdapter(listAdapter);
    Utility.removeOverscroll(mainList);

    Utility.colorize(mainView, true, false);

    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Must run first so that the size checks below see the freshly filtered objects.
    refreshList();
    editBtn.setVisibility(sortedSkyObjects.size() == 0 ? View.GONE : View.VISIBLE);
    // Fast scroll is turned on only for lists of more than 100 objects.
    if (sortedSkyObjects.size() > 100)
      mainList.setFastScrollEnabled(true);
    adjustSettingsRowView();
    addHint.setVisibility(sortedSkyObjects.size() == 0 ? View.VISIBLE : View.GONE);
    // hasSettings is computed after refreshList's reload, so the list is reloaded again below so
    // that getCount includes the settings row.
    hasSettings = sortedSkyObjects.size() > 0 && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
        CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS);
    Utility.reloadListView(mainList, listAdapter);
    // Subscribes for the data-complete event handled in handleDataEvent; onPause removes the same
    // key.
    UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
  }

  @Override
  public void onPause() {
    super.onPause();
    mainList.getChildAt(0);
    // The title is saved only if the name field was edited since the view was created.
    if (textHasChanged) {
      observingList.setTitle(nameTF.getText().toString());
      observingList.persistForUserData(null);
    }

    // The order is written back only for filter type 0 (show all). Edit mode can't be turned on
    // under another filter, so then sortedSkyObjects holds every entry.
    if (listHasChanged && observingList.getFilterType() == 0)
      observingList.repopulateObservingListWithOrderedArray(sortedSkyObjects);

    UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

  }

  @Override
  public void afterTextChanged(Editable editable) {
    // Any edit, even one that restores the old text, marks the title as changed.
    textHasChanged = true;
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

  }

  /**
   * Called by the editable list with an adapter position, which is adjusted for the settings row
   * before use.
   */
  @Override
  public boolean listItemMoveUp(int position) {
    if (hasSettings)
      position--;
    // The first object (index 0) can't move up; returning false tells the caller nothing moved.
    // For example, with a settings row, position 3 becomes index 2 and moves to 1.
    if (position > 0) {
      listHasChanged = true;
      observingList.moveSkyObjectInArray(position, position - 1, sortedSkyObjects);
      // A manual move switches the list to sort type 0 and saves it, then refreshes the subtitle
      // so it shows the new sort.
      observingList.setSortType(0);
      observingList.persistForUserData(null);
      adjustSettingsRowView();
      return true;
    } else
      return false;
  }

  @Override
  public boolean listItemMoveDown(int position) {
    if (hasSettings)
      position--;
    // The last object can't move down; index size-1 returns false.
    if (position < sortedSkyObjects.size() - 1) {
      listHasChanged = true;
      observingList.moveSkyObjectInArray(position, position + 1, sortedSkyObjects);
      observingList.setSortType(0);
      observingList.persistForUserData(null);
      adjustSettingsRowView();
      return true;
    } else
      return false;
  }

  @Override
  public boolean deleteItem(int position) {
    if (hasSettings)
      position--;
    // Removes the entry only from the in-memory list; it reaches the stored list through
    // repopulate in onPause, via listHasChanged.
    sortedSkyObjects.remove(position);
    adjustSettingsRowView();
    // When the last object is removed, edit mode ends and the edit button is hidden, since nothing
    // is left to edit.
    if (sortedSkyObjects.size() == 0) {
      editableList.setEditing(false);
      editBtn.setVisibility(View.GONE);
    }
    addHint.setVisibility(sortedSkyObjects.size() == 0 ? View.VISIBLE : View.GONE);
    // Recomputed so that the settings row disappears once the list is empty.
    hasSettings = sortedSkyObjects.size() > 0 && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
        CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS);
    // Keeps the chart's highlighted list in step when this list is the highlighted one.
    if (SkySafariActivity.isListHighlighted(observingList.getListName()))
      SkySafariActivity.currentInstance.refreshHighlightedList();
    listHasChanged = true;
    return true;
  }

  @Override
  public void onClick(final View view) {
    if (view == editBtn) {
      boolean isEditing = editBtn.isChecked();
      // Edit mode is refused while a filter other than show-all is active: the button is unchecked
      // again and an alert explains why.
      if (isEditing && observingList.getFilterType() != 0) {
        //uncheck it and show an alert
        editBtn.setChecked(false);
        Utility.showAlert(getActivity(), getString(R.string.observingList_editListTitle),
            getString(R.string.observingList_editChangeWhileFiltered), null);
      } else {
        editableList.setEditing(isEditing);
        // The filter radio group is hidden during editing so the filter can't change mid-edit.
        showRadioGroup.setVisibility(isEditing ? View.GONE : View.VISIBLE);
        if (isEditing)
          nameTF.requestFocus();
        else
          editableList.requestFocus();
      }
    } else if ((view == showAllRB || view == showObservedRB || view == showUnobservedRB) && !editBtn.isChecked()) {
      if (view == showAllRB)
        observingList.setFilterType(0);
      else if (view == showObservedRB)
        observingList.setFilterType(1);
      else if (view == showUnobservedRB)
        observingList.setFilterType(2);
      refreshList();
      if (SkySafariActivity.isListHighlighted(observingList.getListName()))
        SkySafariActivity.currentInstance.refreshHighlightedList();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Position 0 becomes -1 when a settings row is present, which opens the list settings screen.
    if (hasSettings)
      position--;
    if (position < 0) {
      ListSettingsFragment listSettingsFragment = new ListSettingsFragment();
      listSettingsFragment.observingList = observingList;
      listSettingsFragment.listTitle = listSettingsFragment.observingList.getTitle();
      CommonFragment.addFragment(listSettingsFragment, containerResourceID);

    } else {
      showPopupMenu(position, view);

    }
  }

  private void showPopupMenu(int position, View view) {
    // Tints the tapped row at alpha 64 of 255 with the app tint colour; onDismiss removes the
    // tint.
    ColorDrawable color = new ColorDrawable(SkySafariActivity.getTintColor());
    color.setAlpha(64);
    view.setBackground(color);
    highlightedCell = view;

    Context context = new ContextThemeWrapper(getActivity(), SkySafariActivity.isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
    final PopupWindow popupWindow = new PopupWindow(context);
    popupWindow.setOnDismissListener(this);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupContentView = inflater.inflate(R.layout.observing_list_menu, null);
    final Button infoBtn = (Button) popupContentView.findViewById(R.id.observing_list_menu_infoBtn);
    final Button createObservationBtn = (Button) popupContentView.findViewById(R.id.observing_list_menu_createObservationBtn);
    final Button editObservationBtn = (Button) popupContentView.findViewById(R.id.observing_list_menu_editObservationBtn);
    final Button centerBtn = (Button) popupContentView.findViewById(R.id.observing_list_menu_centerBtn);

    // position is already an object index, because onItemClick has adjusted it.
    final HashMap hashMap = sortedSkyObjects.get(position);
    final SkyObjectID skyObjectID = SkyObjectHashMap.getSkyObjectID(hashMap);

    View.OnClickListener listener;
    listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every button first dismisses the popup and makes this object the chart's selected
        // object, saving it to defaults, before its own action runs.
        popupWindow.dismiss();
        SkyChart.setSelectedObject(skyObjectID);
        Settings.updateSelectedObjectInDefaults();
        if (v == infoBtn) {
          ObjectInfoFragment objectInfoFragment = new ObjectInfoFragment();
          CommonFragment.addFragment(objectInfoFragment, containerResourceID);

        } else if (v == centerBtn) {
          SkySafariActivity.currentInstance.centerSelectedObject();
          // Passing null pops back to the chart display after centering.
          CommonFragment.popToFragmentNamed(null);   //switch to display

        } else if (v == createObservationBtn || v == editObservationBtn) {
          // Observation actions need a resolved object; unresolved entries get an alert instead.
          if (SkyObjectHashMap.isValid(hashMap)) {
            final String objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon :
                SkyObject.kObjectNameStyleCatalogOnly);
            if (v == createObservationBtn) {
              final SkyObjectObservation observation = SkySafariActivity.currentInstance.createNewObservationFor(hashMap, observingList);
              // The activity spinner stays up until the save callback returns, success or failure.
              SkySafariActivity.currentInstance.showActivity(true);
              UserData.currentUserData().addObject(observation, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                  SkySafariActivity.currentInstance.showActivity(false);
                  // On a successful save, the new observation opens for editing. On failure, an
                  // alert shows the object name and the error's localized message.
                  if (e == null) {
                    ObservationFragment observationFragment = new ObservationFragment();
                    observationFragment.currentObservation = observation;
                    CommonFragment.addFragment(observationFragment, containerResourceID);
                    if (SkySafariActivity.isListHighlighted(observingList.getListName()))
                      SkySafariActivity.currentInstance.refreshHighlightedList();
                  } else {
                    final String alertTitle = getString(R.string.observingList_createObservationAlertTitle);
                    final String alertMessage = String.format(getString(R.string.observingList_cantCreateObservation), objectName) + "\n\n" +
                        e.getLocalizedMessage();
                    Utility.showAlert(getActivity(), alertTitle, alertMessage, null);
                  }
                }
              });

            } else if (v == editObservationBtn) {
              ArrayList<SkyObjectObservation> skyObjectObservations = observingList.findObservationsForSkyObjectInObservations(hashMap, observations);
              // One match opens it directly; any other count opens the multi-observation list with
              // the matches preset.
              if (skyObjectObservations.size() == 1) {
                ObservationFragment observationFragment = new ObservationFragment();
                observationFragment.currentObservation = skyObjectObservations.get(0);
                CommonFragment.addFragment(observationFragment, containerResourceID);

              } else {
                //multiple observations for this object
                ObservationsFragment observationsFragment = new ObservationsFragment();
                observationsFragment.presetObservations = skyObjectObservations;
                CommonFragment.addFragment(observationsFragment, containerResourceID);
              }
            }

          } else {
            final String alertTitle = String.format(getString(R.string.generic_invalidObject), CommonActivity.appName);
            Utility.showAlert(getActivity(), alertTitle, null);
          }
        }
      }
    };

    infoBtn.setOnClickListener(listener);
    centerBtn.setOnClickListener(listener);
    createObservationBtn.setOnClickListener(listener);
    editObservationBtn.setOnClickListener(listener);
    // The edit button is disabled with no observations, and relabelled for viewing several when
    // there is more than one.
    ArrayList<SkyObjectObservation> skyObjectObservations = observingList.findObservationsForSkyObjectInObservations(hashMap, observations);
    if (skyObjectObservations.size() == 0)
      editObservationBtn.setEnabled(false);
    else if (skyObjectObservations.size() > 1)
      editObservationBtn.setText(R.string.observingList_viewEditObservations);

    Utility.colorize(popupContentView, true, true);

    popupWindow.setContentView(popupContentView);
    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setFocusable(true);
    // A measure spec of 0 is UNSPECIFIED with size 0, so the content reports its natural size. The
    // popup is then 50 pixels wider than that and exactly as tall.
    popupContentView.measure(0, 0);
    int height = popupContentView.getMeasuredHeight();
    int width = popupContentView.getMeasuredWidth();
    popupWindow.setWidth(width + 50);
    popupWindow.setHeight(height);
    // Anchored below the tinted row.
    popupWindow.showAsDropDown(highlightedCell);
  }

  @Override
  public BaseAdapter getListAdapter() {
    return listAdapter;
  }


  @Override
  public void handleDataEvent(String eventName) {
    // Only the observing-list data-complete event triggers a reload; other keys are ignored.
    if (eventName.equals(ObservingList.getDataCompleteKey()))
      refreshList();
  }

  @Override
  public void onDismiss() {
    highlightedCell.setBackground(null);
  }

  /**
   * Reloads the current user data. When the load callback runs, the spinner is hidden if
   * showActivity is true, and otherwise the swipe indicator is stopped.
   */
  public void refresh(final boolean showActivity) {
    if (showActivity)
      SkySafariActivity.currentInstance.showActivity(true);
    UserData.loadCurrentUserData(false, new CountCallback() {
      @Override
      public void done(int i, ParseException e) {
        if (showActivity)
          SkySafariActivity.currentInstance.showActivity(false);
        else
          swipeLayout.setRefreshing(false);
      }
    });
  }
}
