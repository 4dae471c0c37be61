package com.norvelin.skysafari.scparse;

import com.parse.DeleteCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of the user's data. It is pinned in the local datastore under its class name (the pin
 * its manager loads from) and saved to the server. A deletion only marks the record deleted and
 * saves the mark, so other devices learn of it; the record is unpinned once the server has it.
 */
public class SCParseObject extends ParseObject implements SCParseObjectLogging {
    public static final String KEY_USER = "user";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_NAME = "name";
    public static final String KEY_SORTORDER = "sortOrder";

    /**
     * Set once the object is known to be in the local datastore.
     */
    public boolean alreadyPinned = false;

    public SCParseObject() {
        super();
    }

    /**
     * The Parse class name from the class's @ParseClassName, or null without one.
     */
    public static String getParseClassNameFromClass(Class<? extends SCParseObject> a_class) {
        ParseClassName annotation = a_class.getAnnotation(ParseClassName.class);
        return annotation != null ? annotation.value() : null;
    }

    /**
     * Called right after a new object is made: not deleted, owned by the current user and readable
     * and writable by that user only.
     */
    public void initialize() {
        put(KEY_DELETED, false);
        SCParseUser user = SCParseUser.currentUser();
        if (user != null) {
            setUser(user);
            setACL(new ParseACL(user));
        }
    }

    public String getPinName() {
        return getClassName();
    }

    /* accessor methods */

    public boolean getDeleted() {
        return getBoolean(KEY_DELETED);
    }

    /**
     * True while the server has never had the object.
     */
    public boolean isLocalOnly() {
        return getObjectId() == null;
    }

    public void setUser(SCParseUser user) {
        if (user != null)
            put(KEY_USER, user);
        else
            remove(KEY_USER);
    }

    /**
     * The owner. An owner that is the current user is returned as the current user object itself,
     * whose UserData holds the loaded objects.
     */
    public SCParseUser getUser() {
        ParseUser user = getParseUser(KEY_USER);
        if (user == null)
            return null;
        SCParseUser current = SCParseUser.currentUser();
        if (current != null && (user == current || (user.getObjectId() != null && user.getObjectId().equals(current.getObjectId()))))
            return current;
        return user instanceof SCParseUser ? (SCParseUser)user : null;
    }

    public UserData getUserData() {
        SCParseUser user = getUser();
        return user != null ? user.getUserData() : null;
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        if (name != null)
            put(KEY_NAME, name);
        else
            remove(KEY_NAME);
    }

    /**
     * Classes whose objects keep a user-defined order answer true; their managers keep sortOrder
     * numbered 1, 2, ... in list order.
     */
    public boolean hasSortOrderField() {
        return false;
    }

    public int getSortOrder() {
        return getInt(KEY_SORTORDER);
    }

    public void setSortOrder(int sortOrder) {
        put(KEY_SORTORDER, sortOrder);
    }

    public String getDetailText() {
        return "";
    }

    public String toLogName() {
        String id = getObjectId();
        String name = has(KEY_NAME) ? getString(KEY_NAME) + " " : "";
        return getClassName() + " " + name + "(" + (id != null ? id : "local only") + ")";
    }

    public boolean referencesObj(SCParseObject obj) {
        return false;
    }

    public boolean matchesId(String objectId) {
        return objectId != null && objectId.equals(getObjectId());
    }

    /* user data */

    /**
     * Called after the object is loaded into its manager.
     */
    protected void finalizeForUserData() {
    }

    /**
     * Marks the object deleted. It is saved with the mark by the caller.
     */
    public void prepareForDeletion() {
        put(KEY_DELETED, true);
    }

    /**
     * Gets records that belong to this one ready before it is persisted. Nothing to do here.
     */
    public void prepareAuxToPersistForUserData(SaveCallback saveCallback) {
        if (saveCallback != null)
            saveCallback.done(null);
    }

    /**
     * Persists records that belong to this one after it is persisted. Nothing to do here.
     */
    public void persistAuxForUserData(SaveCallback saveCallback) {
        if (saveCallback != null)
            saveCallback.done(null);
    }

    /**
     * Removes records that belong to this one. Nothing to do here.
     */
    protected void deleteAuxFromUserData(DeleteCallback deleteCallback) {
        if (deleteCallback != null)
            deleteCallback.done(null);
    }

    /**
     * Pins and saves the object with the records that belong to it. The callback gets the error of
     * the object's own pin or save, else that of its records. An error that only means the server
     * can't be used now (SCParse.errorShouldStopSyncWithServer) is not passed on: the object is
     * pinned, and the next sync uploads it.
     */
    public void persistForUserData(final SaveCallback saveCallback) {
        prepareAuxToPersistForUserData(new SaveCallback() {
            public void done(ParseException e) {
                pinAndSave(new SaveCallback() {
                    public void done(final ParseException eSave) {
                        persistAuxForUserData(new SaveCallback() {
                            public void done(ParseException eAux) {
                                ParseException error = eSave != null ? eSave : eAux;
                                if (SCParse.inst().errorShouldStopSyncWithServer(error) && alreadyPinned)
                                    error = null;
                                if (saveCallback != null)
                                    saveCallback.done(error);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * ParseObject.saveAllInBackground, after resolveOwnerACL for each object.
     */
    public static <T extends ParseObject> void saveAllInBackground(List<T> objects, SaveCallback saveCallback) {
        for (T object : objects)
            if (object instanceof SCParseObject)
                ((SCParseObject)object).resolveOwnerACL();
        ParseObject.saveAllInBackground(objects, saveCallback);
    }

    /**
     * An object made while the current user existed on this device only has an ACL for a user
     * without an ID. The SDK fills the ID in only in the run that made the object; loaded in a
     * later run, the server refuses the ACL (INVALID_ACL). Once the current user is signed up, an
     * ACL that does not name it is replaced with one for it.
     */
    void resolveOwnerACL() {
        SCParseUser user = SCParseUser.currentUser();
        ParseACL acl = getACL();
        if (user != null && user.getObjectId() != null && acl != null && !acl.getReadAccess(user.getObjectId()))
            setACL(new ParseACL(user));
    }

    /**
     * Pins the object, then saves it to the server unless syncing is off. The callback gets the pin
     * error, else the save error; a save that failed leaves the object pinned and changed, so the
     * next sync uploads it.
     */
    public void pinAndSave(final SaveCallback saveCallback) {
        pinInBackground(getPinName(), new SaveCallback() {
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "pinAndSave: pin " + toLogName(), e);
                if (e == null)
                    alreadyPinned = true;
                if (e != null || SCParse.inst().dontSyncDataWithServer()) {
                    if (saveCallback != null)
                        saveCallback.done(e);
                    return;
                }
                resolveOwnerACL();
                saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        SCParse.inst().errorHandleSuccessOrFailure("SCParse/.....DATA", "pinAndSave: save " + toLogName(), e);
                        if (saveCallback != null)
                            saveCallback.done(e);
                    }
                });
            }
        });
    }

    /**
     * Deletes the object, and the records that belong to it, from the user data: marks the object
     * deleted and pins the mark. An object the server never had is then unpinned. Otherwise the
     * mark is saved and the object unpinned once the server has it (or has no such object). When
     * the server can't be used now (SCParse.errorShouldStopSyncWithServer), and while syncing is
     * off, the marked object stays pinned and the deletion counts as done; syncDeletionsToServer
     * sends it later. Other errors are passed on.
     */
    public void deleteFromUserData(final DeleteCallback deleteCallback) {
        deleteAuxFromUserData(null);
        prepareForDeletion();
        pinInBackground(getPinName(), new SaveCallback() {
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "deleteFromUserData: pin " + toLogName(), e);
                if (SCParse.inst().dontSyncDataWithServer()) {
                    if (deleteCallback != null)
                        deleteCallback.done(null);
                } else if (isLocalOnly())
                    unpinForDeletion(deleteCallback);
                else
                    unpinAndDelete(new DeleteCallback() {
                        public void done(ParseException e) {
                            if (deleteCallback != null)
                                deleteCallback.done(SCParse.inst().errorShouldStopSyncWithServer(e) ? null : e);
                        }
                    });
            }
        });
    }

    /**
     * Saves the deletion mark set by prepareForDeletion, then unpins the object. An object the
     * server does not have is unpinned as well; any other error is passed on and the object stays
     * pinned.
     */
    public void unpinAndDelete(final DeleteCallback deleteCallback) {
        resolveOwnerACL();
        saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                SCParse.inst().errorHandleSuccessOrFailure("SCParse/.....DATA", "unpinAndDelete: save " + toLogName(), e);
                if (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND)
                    unpinForDeletion(deleteCallback);
                else if (deleteCallback != null)
                    deleteCallback.done(e);
            }
        });
    }

    private void unpinForDeletion(final DeleteCallback deleteCallback) {
        unpinInBackground(getPinName(), new DeleteCallback() {
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unpin " + toLogName(), e);
                if (e == null)
                    alreadyPinned = false;
                if (deleteCallback != null)
                    deleteCallback.done(e);
            }
        });
    }

    /**
     * A new object of the same class with the same fields, for another user; the owner is left to
     * the caller. A field that points at one of fromRefs points at the matching object of toRefs
     * in the copy. Maps are copied, so the two objects don't share them.
     */
    public SCParseObject makeTransferableCopyWithReferences(ArrayList<SCParseObject> fromRefs, ArrayList<SCParseObject> toRefs) {
        SCParseObject copy = (SCParseObject)ParseObject.create(getClassName());
        for (String key : keySet()) {
            if (key.equals(KEY_USER) || key.equals("ACL"))
                continue;
            Object value = get(key);
            if (value instanceof SCParseObject) {
                int index = fromRefs.indexOf(value);
                if (index >= 0)
                    value = toRefs.get(index);
            } else if (value instanceof Map)
                value = new HashMap((Map)value);
            copy.put(key, value);
        }
        return copy;
    }
}
