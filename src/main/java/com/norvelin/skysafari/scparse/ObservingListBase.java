package com.norvelin.skysafari.scparse;

import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * A titled list of sky objects. The record holds them in "skyObjects", a map keyed "0", "1", ...
 * of SkyObjectHashMap dictionaries; an ObservingList keeps only its first 400 there and the rest in
 * ObservingListAux records. In memory the whole list is one array in sortOrder order, built from
 * the map and the aux records.
 */
public class ObservingListBase extends SCParseObject {
    static final String KEY_TITLE = "title";
    static final String KEY_DESCRIPTION = "listDescription";
    static final String KEY_SKYOBJECTS = "skyObjects";
    static final int MAX_SKYOBJECTS_PER_RECORD = 400;

    protected Date lastValidated = null;
    protected boolean shouldRedistributeSkyObjectsToAux = false;
    private boolean shouldRebuildSkyObjectsFromAux = false;
    private ArrayList<HashMap> skyObjectsList = null;

    public ObservingListBase() {
        super();
    }

    /* accessor methods */

    public String getTitle() {
        return getString(KEY_TITLE);
    }

    public void setTitle(String title) {
        if (title != null)
            put(KEY_TITLE, title);
        else
            remove(KEY_TITLE);
    }

    public String getDescription() {
        return getString(KEY_DESCRIPTION);
    }

    public void setDescription(String description) {
        if (description != null)
            put(KEY_DESCRIPTION, description);
        else
            remove(KEY_DESCRIPTION);
    }

    /**
     * A list's name is its title.
     */
    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public void setName(String name) {
        setTitle(name);
    }

    /**
     * The name the list highlighting setting stores: the class and object ID once the list has been
     * saved, until then its title.
     */
    public String getListName() {
        String objectId = getObjectId();
        return objectId != null ? getClassName() + ":" + objectId : getTitle();
    }

    @Override
    public boolean hasSortOrderField() {
        return true;
    }

    public HashMap<Object, HashMap> getSkyObjects() {
        return (HashMap<Object, HashMap>)get(KEY_SKYOBJECTS);
    }

    public void setSkyObjects(HashMap<Object, HashMap> skyObjects) {
        if (skyObjects != null)
            put(KEY_SKYOBJECTS, skyObjects);
        else
            remove(KEY_SKYOBJECTS);
    }

    /**
     * The whole list of sky objects, built on first use.
     */
    public ArrayList<HashMap> getSkyObjectsList() {
        if (skyObjectsList == null)
            buildSkyObjectListFromHashMaps();
        return skyObjectsList;
    }

    /**
     * Makes the given sky objects the whole list, in that order (sortOrder renumbered). Persisting
     * the list stores them.
     */
    public void setSkyObjectsList(ArrayList<HashMap> skyObjects) {
        skyObjectsList = new ArrayList<HashMap>(skyObjects);
        SortedObjectArray.reconcileObjectOrderInArray(skyObjectsList);
    }

    public boolean shouldRebuildSkyObjectsFromAux() {
        return shouldRebuildSkyObjectsFromAux;
    }

    public void setShouldRebuildSkyObjectsFromAux(boolean shouldRebuild) {
        shouldRebuildSkyObjectsFromAux = shouldRebuild;
    }

    public boolean shouldRedistributeSkyObjectsToAux() {
        return shouldRedistributeSkyObjectsToAux;
    }

    /**
     * Adds the map's dictionaries to the array in the order of their keys "0", "1", ...
     */
    private static void addSkyObjectsInKeyOrder(HashMap<Object, HashMap> skyObjects, ArrayList<HashMap> toArray) {
        if (skyObjects == null)
            return;
        ArrayList<Object> keys = new ArrayList<Object>(skyObjects.keySet());
        Collections.sort(keys, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Long.compare(keyNumber(a), keyNumber(b));
            }
        });
        for (Object key : keys) {
            HashMap skyObject = skyObjects.get(key);
            if (skyObject != null)
                toArray.add(skyObject);
        }
    }

    private static long keyNumber(Object key) {
        try {
            return Long.parseLong(key.toString());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Builds the whole list: the record's own map, then the maps of the user's aux records that
     * point at this list, sorted by sortOrder. A record that holds more than 400 objects itself is
     * flagged to spread them over aux records when next refreshed.
     */
    public void buildSkyObjectListFromHashMaps() {
        ArrayList<HashMap> list = new ArrayList<HashMap>();
        addSkyObjectsInKeyOrder(getSkyObjects(), list);
        if (list.size() > MAX_SKYOBJECTS_PER_RECORD)
            shouldRedistributeSkyObjectsToAux = true;
        ObservingListAuxArrayMgr auxMgr = ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        if (auxMgr != null) {
            ArrayList<ObservingListAux> auxRecords = auxMgr.getReferencingObjectsInLoadedObjects(this);
            if (auxRecords != null)
                for (ObservingListAux aux : auxRecords)
                    if (!aux.getDeleted())
                        addSkyObjectsInKeyOrder(aux.getSkyObjects(), list);
        }
        SortedObjectArray.sortArrayToMatchObjectOrder(list);
        skyObjectsList = list;
        shouldRebuildSkyObjectsFromAux = false;
    }

    /**
     * Validates the sky objects of the record's own map (see SkyObjectHashMap.validate) and stores
     * the map again when one changed.
     */
    public void validateSkyObjects() {
        if (!isDataAvailable())
            return;
        HashMap<Object, HashMap> skyObjects = getSkyObjects();
        if (validateAssociatedSkyObjects(skyObjects))
            setSkyObjects(skyObjects);
        if (getUpdatedAt() != null)
            lastValidated = new Date(getUpdatedAt().getTime());
    }

    /**
     * Validates the dictionaries of a map that belongs to this list. Returns whether one changed.
     */
    public boolean validateAssociatedSkyObjects(HashMap<Object, HashMap> skyObjects) {
        if (skyObjects == null)
            return false;
        boolean changed = false;
        for (HashMap skyObject : skyObjects.values())
            if (SkyObjectHashMap.validate(skyObject))
                changed = true;
        return changed;
    }

    /**
     * The first of the observations (null allowed) that is of the sky object, or null.
     */
    public SkyObjectObservation findObservationForSkyObjectInObservations(HashMap skyObject, ArrayList<SkyObjectObservation> observations) {
        if (observations == null)
            return null;
        for (SkyObjectObservation observation : observations)
            if (observation.observes(skyObject))
                return observation;
        return null;
    }

    /**
     * All of the observations (null allowed) that are of the sky object; never null.
     */
    public ArrayList<SkyObjectObservation> findObservationsForSkyObjectInObservations(HashMap skyObject, ArrayList<SkyObjectObservation> observations) {
        ArrayList<SkyObjectObservation> found = new ArrayList<SkyObjectObservation>();
        if (observations != null)
            for (SkyObjectObservation observation : observations)
                if (observation.observes(skyObject))
                    found.add(observation);
        return found;
    }

    /**
     * Makes the ordered array (e.g. the list after moves and deletions) the whole list and
     * persists it.
     */
    public void repopulateObservingListWithOrderedArray(ArrayList<HashMap> orderedSkyObjects) {
        setSkyObjectsList(orderedSkyObjects);
        persistForUserData(null);
    }

    /**
     * The in-memory list is put in sortOrder order first, so the record's own map gets the first
     * objects of the list.
     */
    @Override
    public void persistForUserData(SaveCallback saveCallback) {
        if (skyObjectsList != null)
            SortedObjectArray.sortArrayToMatchObjectOrder(skyObjectsList);
        super.persistForUserData(saveCallback);
    }
}
