/*
 * Holds one overflow block of an observing list's sky objects as a separate cloud record, with a
 * pointer back to the owning ObservingList. After a load it revalidates its objects when the
 * record has changed and flags the owning list to rebuild its full list. On deletion it drops the
 * back pointer.
 */
package com.norvelin.skysafari.scparse;

import android.util.Log;

import com.parse.ParseClassName;

import java.util.Date;
import java.util.HashMap;

@ParseClassName("ObservingListAux")
public class ObservingListAux extends SCParseObject {

    final static String KEY_OBSERVINGLIST = "observingList";
    final static String KEY_SKYOBJECTS = "skyObjects";

    /**
     * The updatedAt value at the last validation, copied into a new Date. finalizeForUserData
     * compares against it to skip repeat validation.
     */
    private Date lastValidated = null;

    public static ObservingListAux create() {
        ObservingListAux o = new ObservingListAux();
        o.initialize();
        return o;
    }

    public static String getDataUpdateKey() {
        return(UserData.getDataUpdateKeyForClass(ObservingListAux.class));
    }

    public void setObservingList(ObservingList observingList) {
        put(KEY_OBSERVINGLIST, observingList);
    }

    public ObservingList getObservingList() {
        return((ObservingList)get(KEY_OBSERVINGLIST));
    }

    public void clearSkyObjects() {
        put(KEY_SKYOBJECTS, new HashMap<Object, HashMap>());
    }

    public void setSkyObjects(HashMap<Object,HashMap> obj) {
        put(KEY_SKYOBJECTS, obj);
    }

    public HashMap<Object, HashMap> getSkyObjects() {
        return ((HashMap<Object, HashMap>) get(KEY_SKYOBJECTS));
    }


    @Override
    protected void finalizeForUserData() {
        super.finalizeForUserData();
        if (lastValidated == null || getUpdatedAt().after(lastValidated)) {
            validateSkyObjects();
        }
        if (getObservingList() != null) {
            getObservingList().setShouldRebuildSkyObjectsFromAux(true);
        }
    }
    public void prepareForDeletion() {
        super.prepareForDeletion();
        remove(KEY_OBSERVINGLIST);
    }

    /**
     * True only for the owning list itself; null or any other object gives false.
     */
    public boolean referencesObj(SCParseObject obj) {
        if (obj == null) {
            return(false);
        }
        if (obj.equals(getObservingList())) {
            return(true);
        }
        return(false);
    }

    public void validateSkyObjects() {
        // Both this record and its list must have data loaded, since the check is done by the
        // list.
        if (!isDataAvailable() || getObservingList() == null || !getObservingList().isDataAvailable()) {
            return;
        }
        ObservingList obsList = getObservingList();
        Log.i("SCParse/.....DATA", "validating " + toLogName() + " for " + obsList.toLogName());
        // When the list reports a change, the same map is put back so the key is set again on the
        // record.
        if (obsList.validateAssociatedSkyObjects(getSkyObjects())) {
            setSkyObjects(getSkyObjects());
        }
        if (getUpdatedAt() != null) {
            lastValidated = new Date(getUpdatedAt().getTime());
        }
    }
}
