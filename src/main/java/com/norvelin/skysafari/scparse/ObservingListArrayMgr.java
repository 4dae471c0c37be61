/*
 * Besides returning the per-user manager instance and its class hooks, decides whether the user
 * holds meaningful list data. It also guards deletion of a list that saved observations still
 * point to, asking the user before detaching those observations and removing the list.
 */
package com.norvelin.skysafari.scparse;

import android.content.DialogInterface;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkyChart;

import java.util.ArrayList;
import java.util.HashMap;

// ObservingListArrayMgr maintains an array of all the observing lists belonging to an individual user.
public class ObservingListArrayMgr extends SCParseObjectArrayMgr<ObservingList> {

    /*
    / Static Methods and Properties
    */

    public static ObservingListArrayMgr getArrayMgrForCurrentUser() {
        // A null user is handed to the base lookup in place of a specific user.
        return (ObservingListArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, ObservingList.class);
    }

    public static ObservingListArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (ObservingListArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingList.class);
    }

    /*
    / Other Basic Methods and Accessors
    */

    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingList.class;
    }

    /**
     * No lists gives false and two or more gives true. A single list counts only if its own
     * skyObjects map is non-empty, so one empty list is treated as no data.
     */
    public boolean hasNonTrivialData() {
        // if we have more than one list, then it doesn't matter what their contents are
        if (loadedObjects.size() == 1) {
            // check to see if loaded list has contents
            HashMap<Object, HashMap> skyObjHashMap = loadedObjects.get(0).getSkyObjects();
            return (skyObjHashMap != null && skyObjHashMap.size() > 0);
        } else {
            return (loadedObjects.size() > 0);
        }
    }

    /*
     / Manage Object Persistence
     */

    public void removeLoadedObject(final ObservingList obj, final DeleteCallback deleteCallback) {
        // check for referencing SkyObjectObservations and prompt the user before deleting
        final SCParseObjectArrayMgr obsmgr = getUserData().getObjectMgr(SkyObjectObservation.class);
        final ArrayList referencingObservations = obsmgr.getReferencingObjectsInLoadedObjects(obj);
        // The alert text stays empty when no observations reference the list, which sends control
        // straight to the forced removal at the end.
        String alertMessage = "";

        // One referencing observation produces a message with the list title, the object name and
        // the date. Several produce the list name and a count instead.
        if (referencingObservations != null && referencingObservations.size() == 1) {
            SkyObjectObservation o = (SkyObjectObservation) referencingObservations.get(0);
            String skyObjName = o.getSkyObjectIdName();
            String dateStr = "";
            // A begin JD of 0 is treated as unset, leaving the date blank in the message.
            if (o.getBeginJD() != 0) {
                dateStr = SkyChart.formatLocalDateTime(o.getBeginJD());
            }
            alertMessage = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_observingList_cantdeleteone_format), obj.getTitle(), skyObjName, dateStr);
        } else if (referencingObservations != null && referencingObservations.size() > 1) {
            alertMessage = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_observingList_cantdelete_format), obj.getName(), referencingObservations.size());
        }
        if (alertMessage.length()>0) {
            SCParse.inst().showAlertOKCancel(SCParse.inst().getStringFromOwner(R.string.scparse_observingList_delete_title), alertMessage, SCParse.inst().getStringFromOwner(R.string.scparse_observingList_delete_button), SCParse.inst().getStringFromOwner(R.string.scparse_observingList_delete_cancelbutton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button deletes. Any other choice keeps the list and still
                    // calls deleteCallback with a null error.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Observations are detached and saved first, and the list itself is
                        // removed only from the save callback, so the list is not removed before
                        // the save reports back.
                        for (SkyObjectObservation o : (ArrayList<SkyObjectObservation>)referencingObservations) {
                            o.setObservingList(null);
                        }
                        obsmgr.pinAndSaveAll(referencingObservations, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // actual remove for this object happens after obs are saved
                                ObservingListArrayMgr.this.removeLoadedObjectForce(obj, deleteCallback);
                            }
                        });
                    } else {
                        if (deleteCallback != null) {
                            deleteCallback.done(null);
                        }
                    }
                }
            });
        } else {
            removeLoadedObjectForce(obj, deleteCallback);
        }
    }
}
