/*
 * On refresh, drives the owning lists from the aux side. Each flagged list either rebuilds its
 * full object list from its records or persists itself, and list listeners are notified once if
 * anything was rebuilt.
 */
package com.norvelin.skysafari.scparse;

import java.util.ArrayList;

// ObservingListAuxArrayMgr maintains an array of all the observing list aux objects belonging to an individual user.
public class ObservingListAuxArrayMgr extends SCParseObjectArrayMgr<ObservingListAux> {

    /*
    / Static Methods and Properties
    */

    public static ObservingListAuxArrayMgr getArrayMgrForCurrentUser() {
        return (ObservingListAuxArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, ObservingListAux.class);
    }

    public static ObservingListAuxArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (ObservingListAuxArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingListAux.class);
    }

    /*
    / Other Basic Methods and Accessors
    */

    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingListAux.class;
    }

    /**
     * Only narrows the return type to ObservingListAux.
     */
    public ArrayList<ObservingListAux> getReferencingObjectsInLoadedObjects(SCParseObject scParseObj) {
        return(super.getReferencingObjectsInLoadedObjects(scParseObj));
    }

    public void refreshLoadedObjects() {

        ObservingListArrayMgr lists = ObservingListArrayMgr.getArrayMgrForUser(getUser());
        boolean notifyUpdateListeners = false;

        for (ObservingList list : lists.getLoadedObjects()) {

            // Both flags are checked for each list, so a single pass can both rebuild and persist
            // the same list.
            if (list.shouldRebuildSkyObjectsFromAux()) {
                list.buildSkyObjectListFromHashMaps();
                notifyUpdateListeners = true;
            }
            if (list.shouldRedistributeSkyObjectsToAux()) {
                list.persistForUserData(null);
            }
        }
        // Listeners get one complete-key notice per refresh, however many lists were rebuilt.
        if (notifyUpdateListeners) {
            lists.callDataListenersWithCompleteKey();
        }
    }
}
