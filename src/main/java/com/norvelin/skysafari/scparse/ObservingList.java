/*
 * Keeps an observing list's sky objects in cloud records. The first MAX_SKYOBJECTS_PER_RECORD
 * entries stay in the list's own skyObjects map, and the rest are spread over ObservingListAux
 * records that point back to it. prepareAuxToPersistForUserData splits the in-memory list into
 * those records, persistAuxForUserData saves the auxes, and deleteAuxFromUserData removes them.
 * finalizeForUserData runs after loading and flags the list so its full contents are rebuilt. The
 * sort type lives on the record, while the observed or unobserved filter is kept in the device's
 * default shared preferences, and getSortedAndFilteredObjects applies both.
 */
package com.norvelin.skysafari.scparse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.DeleteCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkyObjectID;
import com.norvelin.skysafari.SkySafariActivity;

import java.util.ArrayList;
import java.util.HashMap;

@ParseClassName("ObservingList")
public class ObservingList extends ObservingListBase {

    /**
     * Record field for the sort type: 0 keeps the list's own order, and any other value is handed
     * to SkyChart.sortSearchResults.
     */
    final static String KEY_SORTTYPE = "sortType";
    /**
     * Appended to the record's objectId to form a shared-preferences key, so each list's filter
     * setting is stored on the device and not in the record.
     */
    final static String FILTER_KEY_SUFFIX = "_FilterKey";

    /**
     * The empty public constructor is what the Parse library uses for loaded records; new lists
     * should come from create(), which also calls initialize().
     */
    public ObservingList() { }
    public static ObservingList create() {
        ObservingList o = new ObservingList();
        o.initialize();
        return o;
    }

    /**
     * Both keys are derived from the class alone, so every ObservingList shares the same update
     * and complete keys.
     */
    static public String getDataUpdateKey() {
        return(UserData.getDataUpdateKeyForClass(ObservingList.class));
    }

    static public String getDataCompleteKey() {
        return(UserData.getDataCompleteKeyForClass(ObservingList.class));
    }

    /**
     * If there is no user data, the referencing aux records are not removed and the callback is
     * never called. Without an aux manager there are no aux records to remove.
     */
    protected void deleteAuxFromUserData(DeleteCallback callback) {
        ObservingListAuxArrayMgr auxMgr = ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        // With no aux manager, null is passed on as the set of records to remove.
        ArrayList<ObservingListAux> aux = auxMgr != null ? auxMgr.getReferencingObjectsInLoadedObjects(this) : null;
        if (getUserData() != null) {
            getUserData().removeObjects(aux, callback);
        }
    }

    /**
     * Saves the loaded aux records that reference this list. Without user data or an aux manager
     * the callback is told of success at once, so saveCallback must not be null on that path.
     */
    public void persistAuxForUserData(final SaveCallback saveCallback) {
        final ObservingListAuxArrayMgr auxMgr = ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        if (getUserData() != null && auxMgr != null) {
            ArrayList<ObservingListAux> referencing = auxMgr.getReferencingObjectsInLoadedObjects(this);
            getUserData().persistObjects(referencing, saveCallback);
        }
        else {
            saveCallback.done(null);
        }
    }

    /**
     * Validation reruns only on first load or when updatedAt is newer than the last validation.
     * The rebuild flag is set either way, and ObservingListAuxArrayMgr.refreshLoadedObjects acts
     * on it.
     */
    protected void finalizeForUserData() {
        super.finalizeForUserData();
        if (lastValidated == null || (getUpdatedAt() != null && getUpdatedAt().after(lastValidated))) {
            validateSkyObjects();
        }
        setShouldRebuildSkyObjectsFromAux(true);
    }

    /**
     * Splits the in-memory list for saving. Entries 0 to MAX_SKYOBJECTS_PER_RECORD-1 go into this
     * record, and each further block goes into one aux record.
     */
    public void prepareAuxToPersistForUserData(final SaveCallback saveCallback) {
        shouldRedistributeSkyObjectsToAux = false;
        int maxPerAux = MAX_SKYOBJECTS_PER_RECORD;
        HashMap<Object,HashMap> primaryArray = new HashMap<Object, HashMap>();
        // Keys are the index strings "0", "1" and so on. Null entries skip prepareToPersist but
        // are still stored under their index.
        for (int obj = 0; obj < Math.min(getSkyObjectsList().size(), maxPerAux); obj++) {
            Integer i = new Integer(obj);
            HashMap h = getSkyObjectsList().get(obj);
            if (h != null) {
                SkyObjectHashMap.prepareToPersist(h);
            }
            primaryArray.put(i.toString(), h);
        }
        setSkyObjects(primaryArray);

        final ObservingListAuxArrayMgr auxMgr = ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        if ((auxMgr != null) && (getUserData() != null)) {
            final ArrayList<ObservingListAux> aux_to_delete = new ArrayList<ObservingListAux>();
            final ArrayList<ObservingListAux> aux_to_save = new ArrayList<ObservingListAux>();
            final ArrayList<ObservingListAux> aux_to_add = new ArrayList<ObservingListAux>();
            int lastAuxCount = getSkyObjectsList().size() % maxPerAux;
            // Example with a limit of 100 and 250 objects: auxCount is 2, aux 0 gets entries
            // 100–199, aux 1 gets 200–249, and this record keeps 0–99.
            int auxCount = getSkyObjectsList().size() / maxPerAux;
            ArrayList<ObservingListAux> referencing = auxMgr.getReferencingObjectsInLoadedObjects(this);
            if (referencing == null) {
                referencing = new ArrayList<ObservingListAux>();
            }
            // Runs to the larger of the existing and needed record counts. Indexes below both
            // reuse an existing aux, indexes past the existing ones create new auxes, and existing
            // auxes at or past auxCount are queued for deletion.
            for (int aux = 0; aux < Math.max(referencing.size(), auxCount); aux++) {
                HashMap auxArray = null;
                if (aux < auxCount) {
                    auxArray = new HashMap<Object, HashMap>();
                    // Each aux's keys restart at "0". The upper bound is capped at the list size,
                    // so the last block may be short.
                    for (int obj = (aux+1) * maxPerAux, lastobj = Math.min(getSkyObjectsList().size(), obj + maxPerAux), count = 0; obj + count < lastobj; count++) {
                        auxArray.put(new Integer(count).toString(), getSkyObjectsList().get(obj + count));
                    }
                }
                if (aux >= referencing.size()) {
                    // Only reached while aux < auxCount, because the loop stops at the larger
                    // count, so a new record always receives a non-null map.
                    ObservingListAux o = ObservingListAux.create();
                    o.setObservingList(this);
                    o.setSkyObjects(auxArray);
                    aux_to_add.add(o);
                }
                else if (aux < auxCount) {
                    ObservingListAux o = referencing.get(aux);
                    // Existing auxes are reused in their loaded order, and their contents are
                    // replaced rather than merged.
                    o.setSkyObjects(auxArray);
                    aux_to_save.add(o);
                }
                else {
                    aux_to_delete.add(referencing.get(aux));
                }
            }


            // New aux records join the manager's loaded objects only after the deletions finish.
            // The callback gets the error the delete reports, if any.
            getUserData().removeObjects(aux_to_delete, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    for (ObservingListAux o : aux_to_add) {
                        auxMgr.addToLoadedObjectsArray(o);
                    }
                    if (saveCallback != null) {
                        saveCallback.done(e);
                    }
                }
            });
        }
        else {
            if (saveCallback != null) {
                saveCallback.done(null);
            }
        }
    }



    /* accessor methods */

    public int getSortType() {
        return(this.getInt(KEY_SORTTYPE));
    }

    public void setSortType(int val) {
        this.put(KEY_SORTTYPE, val);
    }

    static public final int OBSERVING_LIST_FILTER_ALL = 0;
    static public final int OBSERVING_LIST_FILTER_OBSERVED = 1;
    static public final int OBSERVING_LIST_FILTER_UNOBSERVED = 2;

    /**
     * An unsaved list has no objectId and always reports OBSERVING_LIST_FILTER_ALL, which is also
     * the default when no preference is stored. For example, objectId "abc" reads the key
     * "abc_FilterKey".
     */
    public int getFilterType() {
        String objectId = this.getObjectId();
        if (objectId != null) {
            String obsKey = objectId + FILTER_KEY_SUFFIX;
            return PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).getInt(obsKey, OBSERVING_LIST_FILTER_ALL);
        }
        return(OBSERVING_LIST_FILTER_ALL);
    }

    /**
     * Does nothing for an unsaved list. commit() writes the preference synchronously.
     */
    public void setFilterType(int val) {
        String objectId = this.getObjectId();
        if (objectId != null) {
            String obsKey = objectId + FILTER_KEY_SUFFIX;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).edit();
            editor.putInt(obsKey, val);
            editor.commit();
        }
    }

    /**
     * Starts from getSortedObjects, then keeps the objects that do (observed filter) or don't
     * (unobserved filter) have an observation among those referencing this list. Observations are
     * fetched once per call, and any other filter value returns the sorted list unchanged.
     */
    public ArrayList<HashMap> getSortedAndFilteredObjects() {
        ArrayList<HashMap> skyObjects = this.getSortedObjects();

        // Uses the current user's data rather than this record's getUserData().
        SkyObjectObservationArrayMgr observationMgr = UserData.currentUserData().getSkyObjectObservationArrayMgr();

        int filterType = getFilterType();
        if (filterType == ObservingList.OBSERVING_LIST_FILTER_OBSERVED) {
            ArrayList<SkyObjectObservation> skyObjectObservations
                    = observationMgr.getReferencingObjectsInLoadedObjects(this);
            ArrayList<HashMap> newSkyObjects = new ArrayList<HashMap>(128);
            for (HashMap skyObj : skyObjects) {
                SkyObjectObservation observation
                        = findObservationForSkyObjectInObservations(skyObj, skyObjectObservations);
                if (observation != null) {
                    newSkyObjects.add(skyObj);
                };
            };
            skyObjects = newSkyObjects;
        }
        else if (filterType == ObservingList.OBSERVING_LIST_FILTER_UNOBSERVED) {
            ArrayList<SkyObjectObservation> skyObjectObservations
                    = observationMgr.getReferencingObjectsInLoadedObjects(this);
            ArrayList<HashMap> newSkyObjects = new ArrayList<HashMap>(128);
            for (HashMap skyObj : skyObjects) {
                SkyObjectObservation observation
                        = findObservationForSkyObjectInObservations(skyObj, skyObjectObservations);
                if (observation == null) {
                    newSkyObjects.add(skyObj);
                };
            };
            skyObjects = newSkyObjects;
        }
        return(skyObjects);
    }

    /**
     * Sort type 0 reorders a shallow copy with SortedObjectArray, so the list from
     * getSkyObjectsList is not reordered. Other types sort the object IDs and map each ID back to
     * its entry. If two entries share an ID, the map keeps only the later one, and that entry is
     * used wherever that ID appears.
     */
    public ArrayList<HashMap> getSortedObjects() {
        ArrayList<HashMap> skyObjects = getSkyObjectsList();
        if (getSortType() == 0) {
            // use the array order
            ArrayList<HashMap> sortedObjects = (ArrayList<HashMap>) skyObjects.clone();
            SortedObjectArray.sortArrayToMatchObjectOrder(sortedObjects);
            return(sortedObjects);
        }
        else {
            HashMap<SkyObjectID,HashMap> objsByID = new HashMap<SkyObjectID,HashMap>();
            SkyObjectID[] objIDs = new SkyObjectID[skyObjects.size()];
            for (int i=0; i<objIDs.length; i++) {
                HashMap skyObjDict = skyObjects.get(i);
                SkyObjectID objID = SkyObjectHashMap.getSkyObjectID(skyObjDict);
                objIDs[i] = objID;
                objsByID.put(objID,skyObjDict);
            }
            // sort the objIDs based on the sort type
            SkyChart.sortSearchResults(objIDs,objIDs.length,getSortType());

            ArrayList<HashMap> sortedObjects = new ArrayList<HashMap>();
            for (int i=0; i<objIDs.length; i++) {
                SkyObjectID objID = objIDs[i];
                HashMap skyObjDict = objsByID.containsKey(objID) ? objsByID.get(objID) : new HashMap();
                if (!objsByID.containsKey(objID)) {
                    // IDs not found in the list get a new entry holding just the ID
                    SkyObjectHashMap.setSkyObjectID(skyObjDict, objIDs[i]);
                }
                sortedObjects.add(skyObjDict);
            }
            return(sortedObjects);
        }
    }

    /**
     * Delegates to SortedObjectArray, which changes the list passed in. That list can be a sorted
     * copy and not the record's own list.
     */
    public void moveSkyObjectInArray(int fromIndex, int toIndex, ArrayList<HashMap> listToMove) {
        SortedObjectArray.moveObjectInArray(fromIndex, toIndex, listToMove);
    }
}
