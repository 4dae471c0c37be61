/*
 * Keeps one user's synced data as an ordered set of per-class object managers, and drives their
 * local load, server sync, deletion sync and copying to another user through chained asynchronous
 * callbacks. Each *Indexed helper works on one manager and then recurses from that manager's
 * callback to the next index. It calls the caller's callback once the index leaves range, and
 * deletions walk backward from the last manager. loadAndSyncWithServer runs
 * loadLocalDataIfItExists first and syncWithServer second, and the loaded, loading, noData and
 * cancelling flags decide whether a new load may start. Per-class last-updated times are saved in
 * default shared preferences, and listeners registered by key are told about load and fetch
 * phases.
 */
package com.norvelin.skysafari.scparse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance belongs to the user passed to its constructor, and every manager it builds is
 * bound to that same user.
 */
public class UserData {
    /**
     * Order matters: loads, forward syncs and copies run from index 0 upward, and deletion sync
     * runs from the last index down to 0.
     */
    private ArrayList<SCParseObjectArrayMgr> objectArrayMgrs;
    /**
     * Keyed by each manager's parse class name and used by every getObjectMgr lookup; it is built
     * only when SCParse.doesParse() is true.
     */
    private HashMap<String, SCParseObjectArrayMgr> objectMgrMap;
    private SCParseUser user;
    /**
     * Set to true by load() and by a sync that completes for the current user without cancelling.
     */
    private boolean loaded;
    /**
     * Set only after an uncancelled sync while server sync is enabled; it lets an opaque user skip
     * the server change check on later syncs.
     */
    private boolean synchronizedSuccessfully;
    /**
     * True once a local check found no objects in any manager, so later calls to
     * loadLocalDataIfItExists report 1 at once without checking the store again.
     */
    private boolean noData;
    /**
     * Covers both the local load and the server sync, and blocks a second loadAndSyncWithServer, a
     * second local load and unload while it is true.
     */
    private boolean loading;
    /**
     * Remembers a forced reload that was requested while a load was running, so it can be done
     * after the current sync finishes.
     */
    private boolean pendingFullSync;
    /**
     * Set by cancelLoading only while loading; the sync steps check it before each manager and
     * stop early when it is set.
     */
    private boolean loadingCancelling;

    /**
     * Maps an event key to its listeners, with no duplicates under one key; the same listener may
     * appear under several keys.
     */
    private HashMap<String, ArrayList<UserDataListener>> dataListeners;
    /**
     * Event keys passed to handleDataEvent; these are broadcast through
     * callAllDataListenersWithKey, which reaches every registered listener whatever key it used.
     */
    public static String DATA_LOAD_STARTED = "DATA_LOAD_STARTED";
    public static String DATA_LOAD_FINISHED = "DATA_LOAD_FINISHED";
    public static String DATA_FETCH_STARTED = "DATA_FETCH_STARTED";
    public static String DATA_FETCH_FINISHED = "DATA_FETCH_FINISHED";
    public static String DATA_FETCH_CANCELLED = "DATA_FETCH_CANCELLED";

    private static String DATA_UPDATE_PREFIX = "DATA_UPDATED_FOR_";
    private static String DATA_COMPLETE_PREFIX = "DATA_UPDATE_COMPLETE_FOR_";
    /**
     * Preference key prefix; the user's object id and the class name are appended directly after
     * it with no separator.
     */
    private static String PREFS_UPDATEDAT_PREFIX = "PREFSS_UPDATEDAT_";

    /**
     * A null user is accepted: currentUserData builds one when no user is signed in, and the null
     * is then handed to each manager's setUser.
     */
    UserData(SCParseUser a_user) {
        user = a_user;

        objectArrayMgrs = new ArrayList<SCParseObjectArrayMgr>();
        // When doesParse() is false the manager list stays empty and the map is never built.
        if(SCParse.doesParse()) {
            // Full app only: lite and portal builds skip equipment, lists, sessions and observations
            boolean fullApp = false;
            if(!CommonActivity.SKY_SAFARI_LITE && !CommonActivity.SKY_PORTAL)
                fullApp = true;
            if(fullApp) objectArrayMgrs.add(new EquipmentArrayMgr());
            objectArrayMgrs.add(new FOVIndicatorArrayMgr());
            objectArrayMgrs.add(new SavedSettingsArrayMgr());
            if(fullApp) objectArrayMgrs.add(new ObservingListArrayMgr());
            if(fullApp) objectArrayMgrs.add(new ObservingListAuxArrayMgr());
            objectArrayMgrs.add(new ObservingSiteArrayMgr());
            if(fullApp) objectArrayMgrs.add(new ObservingSessionArrayMgr());
            if(fullApp) objectArrayMgrs.add(new SkyObjectObservationArrayMgr());

            objectMgrMap = new HashMap<String, SCParseObjectArrayMgr>();
            // If two managers report the same class name, the later one replaces the earlier in
            // the map, but both stay in the list and are both synced.
            for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                mgr.setUser(user);
                objectMgrMap.put(mgr.getParseClassName(), mgr);
            }
        }
        dataListeners = new HashMap<String, ArrayList<UserDataListener>>();
    }

    /**
     * Copies every loaded object of the manager at idx, gives each copy the current user's ACL and
     * user, saves the copies, and then recurses to idx + 1. The walk ends when idx passes the end
     * of either list, so copying 8 managers into a user that has 3 stops after index 2. from_refs
     * and to_refs grow in step, with position k holding an original and its copy. Each new copy
     * receives all pairs made so far, including those from earlier managers. Save errors are
     * ignored, and the walk continues to the next index.
     */
    private void copyDataIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> from_mgrs, final ArrayList<SCParseObjectArrayMgr> to_mgrs, final ArrayList<SCParseObject> from_refs, final ArrayList<SCParseObject> to_refs, final SaveCallback saveCallback) {
        if (idx < 0 || idx >= from_mgrs.size() || idx >= to_mgrs.size()) {
            saveCallback.done(null);
            return;
        }
        ArrayList<SCParseObject> copies = new ArrayList<SCParseObject>();
        SCParseObjectArrayMgr from_mgr = from_mgrs.get(idx);
        ArrayList<SCParseObject> originals = from_mgr.getLoadedObjects();
        for(SCParseObject original : originals) {
            // The copy receives the pairs gathered so far, so references to objects copied earlier
            // can point at their copies.
            SCParseObject copy = original.makeTransferableCopyWithReferences(from_refs,to_refs);
            if(original != null && copy != null) {
                // An original and its copy are appended together so both lists keep the same
                // length and stay paired by index.
                from_refs.add(original);
                to_refs.add(copy);
                copy.setACL(SCParseUserMgr.inst().currentUser().getACL());
                copy.setUser(SCParseUserMgr.inst().currentUser());
                copies.add(copy);
            }
        }
        // The save error is not passed on; the next index always runs, and only the final
        // out-of-range call reports a null error.
        from_mgr.pinAndSaveAll(copies, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                copyDataIndexed(idx + 1, from_mgrs, to_mgrs, from_refs, to_refs, saveCallback);
            }
        });
    }

    /**
     * Without a current user this returns a new, unstored instance with a null user each time it
     * is called, so state set on one such instance is not seen by the next call.
     */
    public static UserData currentUserData() {
        if(SCParseUser.currentUser() != null)
            return SCParseUser.currentUser().getUserData();
        else
            return new UserData(null);
    }

    /**
     * For a class whose parse name is X this returns "DATA_UPDATE_COMPLETE_FOR_X"; it returns an
     * empty string when the class has no parse name.
     */
    public static String getDataCompleteKeyForClass(Class<? extends SCParseObject> a_class) {
        String parse_class = SCParseObject.getParseClassNameFromClass(a_class);
        if(parse_class != null) {
            return DATA_COMPLETE_PREFIX + parse_class;
        } else {
            return "";
        }
    }

    /**
     * For a user id "abc" and a class "C" the key is "PREFSS_UPDATEDAT_abcC". It needs a non-null
     * user.
     */
    private String getDataLastUpdatedAtPrefsKey(String parse_class) {
        return PREFS_UPDATEDAT_PREFIX + this.user.getObjectId() + parse_class;
    }

    /**
     * Same scheme as the complete key but with the update prefix, for example
     * "DATA_UPDATED_FOR_X".
     */
    public static String getDataUpdateKeyForClass(Class<? extends SCParseObject> a_class) {
        String parse_class = SCParseObject.getParseClassNameFromClass(a_class);
        if(parse_class != null) {
            return DATA_UPDATE_PREFIX + parse_class;
        } else {
            return "";
        }
    }

    /**
     * Reports 1 at the first manager whose local count is above 0, passing that count's error
     * along. Zero counts, failed ones included, move on to the next manager. Reaching the end
     * reports 0 with a null error.
     */
    private void hasAnyDataIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final CountCallback countCallback) {
        if (idx < 0 || idx >= mgrs.size()) {
            countCallback.done(0, null);
            return;
        }
        SCParseObjectArrayMgr mgr = mgrs.get(idx);
        mgr.countLocalSCObjects(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (i > 0) {
                    countCallback.done(1, e);
                } else {
                    hasAnyDataIndexed(idx + 1, mgrs, countCallback);
                }
            }
        });
    }

    /**
     * Returns 1 at once if already loaded; otherwise loads every manager's local objects in list
     * order.
     */
    private void load(final CountCallback countCallback) {
        if(isLoaded()) {
            countCallback.done(1, null);
            return;
        }
        SCParseLog.i("SCParse/DATA LOAD", "load: " + user.toLogName());
        final double startTime = Utility.currentTimeInSeconds();
        loadIndexed(0, objectArrayMgrs, new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                SCParseLog.i("SCParse/DATA LOAD", String.format("%1$,.2f seconds elapsed", (Utility.currentTimeInSeconds() - startTime)));
                // loadIndexed always finishes with 1 and skips failures, so the data counts as
                // loaded even if a manager's find failed.
                loaded = true;
                noData = false;
                countCallback.done(i, e);
            }
        });
    }

    /**
     * Returns true whenever a current user exists, even if loadAndSyncWithServer declined to start
     * because a load was already running. Without a user it reports OBJECT_NOT_FOUND to the
     * callback.
     */
    public static boolean loadCurrentUserData(boolean force_reload_from_server, CountCallback countCallback) {
        if(SCParseUser.currentUser() != null) {
            currentUserData().loadAndSyncWithServer(force_reload_from_server, countCallback);
            return true;
        } else {
            if(countCallback != null) {
                countCallback.done(0, new ParseException(ParseException.OBJECT_NOT_FOUND, "No Current User"));
            }
            return false;
        }
    }

    /**
     * Loads local objects manager by manager and ends with count 1; find errors are not reported
     * to the caller.
     */
    private void loadIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final CountCallback countCallback){
        if (idx < 0 || idx >= mgrs.size()) {
            countCallback.done(1, null);
            return;
        }
        final SCParseObjectArrayMgr mgr = mgrs.get(idx);

        FindCallback findCallback;
        findCallback = new FindCallback<SCParseObject>() {
            @Override
            public void done(List<SCParseObject> objectsLoaded, ParseException e) {
                // A failed or empty find installs an empty list for that manager.
                if (objectsLoaded == null)
                    objectsLoaded = new ArrayList<SCParseObject>();
                mgr.installLoadedObjects(objectsLoaded);
                mgr.refreshLoadedObjects();
                SCParseLog.i("SCParse/DATA LOAD", "" + objectsLoaded.size() + " " + mgr.getParseClassName());
                loadIndexed(idx + 1, mgrs, countCallback);
            }
        };

        mgr.load(findCallback);
    }

    /**
     * Answers 1 (pull from server) or 0 (skip the pull) through the callback, and does nothing if
     * the callback is null. A full refresh answers 1 without any network call. Anonymous users,
     * and opaque users who have already synced, answer 0. Otherwise the cloud function receives
     * each class name mapped to its lastUpdatedAt text, or an empty string when none is known. The
     * answer is 1 only when the call succeeds and returns true.
     */
    private void shouldPullNewDataFromServer(final boolean fullRefresh, final CountCallback countCallback) {
        if (countCallback == null) return;
        if (fullRefresh) {
            countCallback.done(1, null);
        } else if (user.isAnonymous() || (user.isOpaque() && synchronizedSuccessfully)) {
            countCallback.done(0, null);
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                if (mgr.lastUpdatedAt != null) {
                    String lastUpdatedAtString = mgr.lastUpdatedAt.toString();
                    params.put(mgr.getParseClassName(), lastUpdatedAtString);
                    Log.d("SCParse/DATA SYNC", mgr.getParseClassName() + ": " + mgr.lastUpdatedAt.toString());
                } else {
                    // An empty string stands for no known update time for that class.
                    params.put(mgr.getParseClassName(), "");
                }
            }
            ParseCloud.callFunctionInBackground("hasChangesSinceUpdatedAt", params, new FunctionCallback<Boolean>() {
                @Override
                public void done(Boolean hasChanges, ParseException e) {
                    int changes = 0;
                    if (e == null && hasChanges != null && hasChanges) {
                        changes = 1;
                    }
                    countCallback.done(changes, e);
                }
            });
        }
    }

    /**
     * Called first with the last index and moves down, so with 8 managers it visits 7, 6 and so on
     * to 0, and then ends at -1. It stops early when cancelling, when this data no longer belongs
     * to a valid current user, or when server sync is off and the data is already loaded. Deletion
     * errors are ignored.
     */
    private void syncDeletionsIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final DeleteCallback deleteCallback) {
        if(isLoadingCancelling() || userNeedsRefresh()) {
            deleteCallback.done(null);
            return;
        }
        if(SCParse.inst().dontSyncDataWithServer()) {
            if(isLoaded()) {
                deleteCallback.done(null);
                return;
            }
        }
        if (idx < 0 || idx >= mgrs.size()) {
            deleteCallback.done(null);
            return;
        }
        SCParseObjectArrayMgr mgr = mgrs.get(idx);
        mgr.syncDeletionsToServer(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                syncDeletionsIndexed(idx - 1, mgrs, deleteCallback);
            }
        });
    }

    /**
     * Decides whether to pull, syncs every manager forward, then syncs deletions backward. It
     * reports only the error from the forward pass; deletion errors are dropped.
     */
    private void syncWithServer(final boolean fullRefresh, final SaveCallback saveCallback) {
        shouldPullNewDataFromServer(fullRefresh, new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                boolean shouldPullFromServer = true;
                if (fullRefresh) {
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: fullRefresh so pulling from server");
                } else if (e != null && SCParse.inst().errorShouldStopSyncWithServer(e)) {
                    shouldPullFromServer = false;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: network error so NOT pulling from server");
                } else if (e != null && i > 0) {
                    shouldPullFromServer = true;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: error with cloud function so pulling from server");
                } else if (i > 0) {
                    shouldPullFromServer = true;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: new data on server so pulling from server");
                } else {
                    shouldPullFromServer = false;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: NO new data on server so NOT pulling from server");
                }
                // Runs even when nothing is pulled, because local changes are still pushed through
                // syncObjectsToAndFromServer.
                syncWithServerIndexed(0, objectArrayMgrs, fullRefresh, shouldPullFromServer, new SaveCallback() {
                    @Override
                    public void done(final ParseException eSave) {
                        syncDeletionsIndexed(objectArrayMgrs.size() - 1, objectArrayMgrs, new DeleteCallback() {
                            @Override
                            public void done(ParseException e1) {
                                saveCallback.done(eSave);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * For each manager, loads its local objects and passes them to syncObjectsToAndFromServer,
     * then continues with the next index from that callback. Cancelling always stops the walk.
     * Disabled server sync or a changed or re-authenticating user stops it only when data is
     * already loaded, so a first load still fills every manager.
     */
    private void syncWithServerIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final boolean fullRefresh, final boolean pullNewDataFromServer, final SaveCallback saveCallback) {
        if(isLoadingCancelling()) {
            saveCallback.done(null);
            return;
        }
        if((SCParse.inst().dontSyncDataWithServer() || userNeedsRefresh()) && isLoaded()) {
            if(userNeedsRefresh()) {
                SCParseLog.i("SCParse/DATA SYNC", "cancelling for " + ((idx >= 0 && idx < mgrs.size()) ? mgrs.get(idx).getParseClassName() : "mgr out of range") + " because userNeedsRefresh(): " + user.toLogName());
            }
            saveCallback.done(null);
            return;
        }
        if (idx < 0 || idx >= mgrs.size()) {
            saveCallback.done(null);
            return;
        }
        final SCParseObjectArrayMgr mgr = mgrs.get(idx);
        FindCallback findCallback = new FindCallback<SCParseObject>() {
            @Override
            public void done(final List<SCParseObject> objectsLoaded, ParseException e) {
                // The value is cloned before the sync, so the check below compares against the
                // time the manager held before this sync.
                final Date last_updated_prior = mgr.lastUpdatedAt == null ? null : (Date)mgr.lastUpdatedAt.clone();
                mgr.syncObjectsToAndFromServer(objectsLoaded, fullRefresh, pullNewDataFromServer, new SCDataSyncCallback<SCParseObject>() {
                    @Override
                    public void done(List<SCParseObject> objects_to_cache, int added_count, int modified_count, Date last_updated_at, Exception e) {
                        // A new timestamp is stored only when one was returned, it differs from
                        // the earlier one, and an activity is available for preferences. After
                        // storing it, the manager's in-memory value is set to null.
                        if (SCParse.inst().getActivity() != null && last_updated_at != null && (last_updated_prior == null || !last_updated_at.equals(last_updated_prior))) {
                            Context context = SCParse.inst().getActivity();
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong(getDataLastUpdatedAtPrefsKey(mgr.getParseClassName()), last_updated_at.getTime());
                            mgr.lastUpdatedAt = null;
                            editor.commit();
                        }
                        // Null lists count as 0. For example, 5 local objects against 4 to cache,
                        // with no adds or changes, still reinstalls the list because the sizes
                        // differ.
                        int objects_loaded_size = 0;
                        if (objectsLoaded != null) {
                            objects_loaded_size = objectsLoaded.size();
                        }
                        int object_to_cache_size = 0;
                        if (objects_to_cache != null) {
                            object_to_cache_size = objects_to_cache.size();
                        }

                        // The manager's list is reinstalled only when objects were added or
                        // modified, the counts differ, or this is the first load. Refresh runs
                        // every time.
                        if(added_count > 0 || modified_count > 0 || objects_loaded_size != object_to_cache_size || !isLoaded()) {
                            SCParseLog.i("SCParse/DATA SYNC", "updated " + modified_count + ", added " + added_count + " total: " + mgr.getLoadedObjects().size() + " " + mgr.getParseClassName());
                            mgr.installLoadedObjects(objects_to_cache);
                        }
                        mgr.refreshLoadedObjects();
                        // Sync errors from the manager are not checked; the walk always moves on
                        // to the next index.
                        syncWithServerIndexed(idx + 1, mgrs, fullRefresh, pullNewDataFromServer, saveCallback);
                    }
                });
            }
        };
        mgr.load(findCallback);
    }

    /**
     * True when this data belongs to someone other than the current user, or when its user must
     * sign in again.
     */
    private boolean userNeedsRefresh() {
        return (user != SCParseUser.currentUser() || user.mustReauthenticate());
    }

    /**
     * A null listener is ignored, and adding the same listener twice under one key keeps only one
     * entry.
     */
    public void addFetchedDataListenerForKey(UserDataListener listener, String key) {
        if(listener == null)
            return;
        ArrayList<UserDataListener> listeners = dataListeners.get(key);
        if(listeners == null) {
            listeners = new ArrayList<UserDataListener>();
            dataListeners.put(key,listeners);
        }
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addFetchedDataListenerForKeys(UserDataListener listener, ArrayList<String> keys) {
        if(keys == null)
            return;
        for(String key : keys) {
            addFetchedDataListenerForKey(listener, key);
        }
    }

    /**
     * The object is routed by its runtime class. With no object or no matching manager, nothing is
     * stored and the callback still gets a null error.
     */
    public void addObject(SCParseObject object, SaveCallback callback) {
        if(object != null) {
            SCParseObjectArrayMgr mgr = getObjectMgr(object.getClass());
            if(mgr != null) {
                mgr.addLoadedObject(object, callback);
                return;
            }
        }
        if(callback != null) {
            callback.done(null);
        }
    }

    /**
     * The manager is chosen from the first element's class name, so every object in the list is
     * treated as that class.
     */
    public void addObjects(ArrayList<? extends SCParseObject> objects, SaveCallback callback) {
        SCParseObjectArrayMgr mgr = null;
        if(objects != null && objects.size() > 0) {
            mgr = getObjectMgr(objects.get(0).getClassName());
            if(mgr != null) {
                mgr.addLoadedObjects(objects, callback);
                return;
            }
        }
        if(callback != null) {
            callback.done(null);
        }
    }

    /**
     * Notifies each listener registered under any key exactly once, passing the given key. The
     * listeners are first collected into a separate list, so changes made to dataListeners inside
     * handleDataEvent do not disturb this loop.
     */
    public void callAllDataListenersWithKey(String key) {
        if(key == null)
            return;
        if(dataListeners == null || dataListeners.size() == 0)
            return;
        ArrayList<UserDataListener> callListeners = new ArrayList<UserDataListener>();
        for(String akey : dataListeners.keySet()) {
            ArrayList<UserDataListener> listeners = dataListeners.get(akey);
            for(UserDataListener listener : listeners) {
                if(!callListeners.contains(listener)) {
                    callListeners.add(listener);
                }
            }
        }
        for(UserDataListener listener : callListeners) {
            listener.handleDataEvent(key);
        }
    }

    /**
     * Notifies only the listeners registered under this key, looping over the stored list itself.
     * A listener must not add or remove entries for this same key inside handleDataEvent.
     */
    public void callDataListenersForKey(String key) {
        ArrayList<UserDataListener> listeners = dataListeners.get(key);
        if(listeners == null)
            return;
        for(UserDataListener listener : listeners) {
            listener.handleDataEvent(key);
        }
    }

    /**
     * Outside a load this only logs; the flag is read at the next step boundary of a running sync.
     */
    public void cancelLoading() {
        SCParseLog.w("SCParse/DATA SYNC", "cancelLoading is not fully implemented");
        if(isLoading()) {
            loadingCancelling = true;
        }
    }

    /**
     * Copies only when this user is not the current user, is loaded, and has nontrivial data.
     * Every other case calls the callback with a null error, so the callback must not be null.
     */
    public void copyToCurrentUser(SaveCallback saveCallback) {
        if(user != null) {
            if(user == SCParseUserMgr.inst().currentUser()) {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser: won't copy because user " + user.toLogName() + " is already current");
            } else if(!isLoaded()) {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser: can't copy because user " + user.toLogName() + " is not loaded");
            } else if(!hasNonTrivialData()) {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser: won't copy because user " + user.toLogName() + " has no nontrivial data");
            } else {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser " + user.toLogName());
                // Copies go from this user's managers into the current user's managers, starting
                // with empty reference lists.
                copyDataIndexed(0, objectArrayMgrs, SCParseUserMgr.inst().currentUser().getUserData().objectArrayMgrs, new ArrayList<SCParseObject>(), new ArrayList<SCParseObject>(), saveCallback);
                return;
            }
        }
        saveCallback.done(null);
    }

    /**
     * Looks the manager up through EquipmentArrayMgr.getArrayMgrForUser for this user, not through
     * this instance's map.
     */
    public Equipment findEquipment(String identifier) {
        EquipmentArrayMgr eqpmgr = EquipmentArrayMgr.getArrayMgrForUser(user);
        return eqpmgr.findWithIdentifierInLoadedobjects(identifier);
    }

    /**
     * Needs the equipment manager, which the constructor creates only in the full app.
     */
    public ArrayList<Equipment> getEquipment() {
        return getEquipmentArrayMgr().getLoadedObjects();
    }

    public EquipmentArrayMgr getEquipmentArrayMgr() {
        return (EquipmentArrayMgr) getObjectMgr(Equipment.class);
    }

    public FOVIndicatorArrayMgr getFOVIndicatorArrayMgr() {
        return (FOVIndicatorArrayMgr) getObjectMgr(FOVIndicator.class);
    }

    /**
     * Returns null when no FOV indicator manager is registered.
     */
    public ArrayList<FOVIndicator> getFOVIndicators() {
        FOVIndicatorArrayMgr mgr = getFOVIndicatorArrayMgr();
        if(mgr != null) {
            return mgr.getLoadedObjects();
        } else {
            return null;
        }
    }

    /**
     * Converts the class to its parse class name before the lookup; returns null for a class with
     * no registered manager.
     */
    public SCParseObjectArrayMgr getObjectMgr(Class<? extends SCParseObject> a_class) {
        String parse_class = SCParseObject.getParseClassNameFromClass(a_class);
        return objectMgrMap.get(parse_class);
    }

    public SCParseObjectArrayMgr getObjectMgr(String className) {
        return objectMgrMap.get(className);
    }

    public ObservingListArrayMgr getObservingListArrayMgr() {
        return (ObservingListArrayMgr) getObjectMgr(ObservingList.class);
    }

    /**
     * Needs the observing list manager, which exists only in the full app.
     */
    public ArrayList<ObservingList> getObservingLists() {
        return getObservingListArrayMgr().getLoadedObjects();
    }

    public ObservingSessionArrayMgr getObservingSessionArrayMgr() {
        return (ObservingSessionArrayMgr) getObjectMgr(ObservingSession.class);
    }

    /**
     * Needs the observing session manager, which exists only in the full app.
     */
    public ArrayList<ObservingSession> getObservingSessions() {
        return getObservingSessionArrayMgr().getLoadedObjects();
    }

    public ObservingSiteArrayMgr getObservingSiteArrayMgr() {
        return (ObservingSiteArrayMgr) getObjectMgr(ObservingSite.class);
    }

    public ArrayList<ObservingSite> getObservingSites() {
        return getObservingSiteArrayMgr().getLoadedObjects();
    }

    public ArrayList<SavedSettings> getSavedSettings() {
        return getSavedSettingsArrayMgr().getLoadedObjects();
    }

    public SavedSettingsArrayMgr getSavedSettingsArrayMgr() {
        return (SavedSettingsArrayMgr) getObjectMgr(SavedSettings.class);
    }

    public SkyObjectObservationArrayMgr getSkyObjectObservationArrayMgr() {
        return (SkyObjectObservationArrayMgr)getObjectMgr(SkyObjectObservation.class);
    }

    /**
     * Needs the observation manager, which exists only in the full app.
     */
    public ArrayList<SkyObjectObservation> getSkyObjectObservations() {
        return getSkyObjectObservationArrayMgr().getLoadedObjects();
    }

    /**
     * Reports 1 if any manager has local objects and 0 otherwise; see hasAnyDataIndexed.
     */
    public void hasAnyData(final CountCallback countCallback) {
        hasAnyDataIndexed(0, objectArrayMgrs, countCallback);
    }

    public boolean hasNoData() {
        return noData;
    }

    /**
     * True as soon as one manager reports nontrivial data; false when there are no managers.
     */
    public boolean hasNonTrivialData() {
        for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
            if(mgr.hasNonTrivialData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routed like addObject; the manager places the object at position i.
     */
    public void insertObject(SCParseObject object, int i, SaveCallback callback) {
        if(object != null) {
            SCParseObjectArrayMgr mgr = getObjectMgr(object.getClass());
            if(mgr != null) {
                mgr.insertLoadedObject(object, i, callback);
                return;
            }
        }
        if(callback != null) {
            callback.done(null);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoadingCancelling() {
        return loadingCancelling;
    }

    /**
     * Returns false, and calls the callback with 0, when a load is already running or being
     * cancelled; otherwise it returns true and runs the local load and then the server sync. A
     * forced reload requested during a load is kept in pendingFullSync. The callback gets 1 after
     * a completed sync, is passed on when a follow-up sync is started, and is not called when the
     * sync is cancelled.
     */
    public boolean loadAndSyncWithServer(boolean forceReloadFromServer, final CountCallback countCallback) {
        if(isLoading()) {
            SCParseLog.i("SCParse/DATA SYNC", "Not syncing with server or loading " + user.toLogName() + " because user is currently synchronizing or loading");
            if(forceReloadFromServer) {
                pendingFullSync = true;
            }
            if(countCallback != null) {
                countCallback.done(0, null);
            }
            return false;
        }

        // Zeroing the stored times makes the next local load leave lastUpdatedAt null, so the
        // change check sends empty strings. pendingFullSync is cleared only when an activity is
        // available to write preferences.
        if(forceReloadFromServer || pendingFullSync) {
            if(SCParse.inst().getActivity() != null) {
                Context context = SCParse.inst().getActivity();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                    editor.putLong(getDataLastUpdatedAtPrefsKey(mgr.getParseClassName()), 0);
                    mgr.lastUpdatedAt = null;
                }
                editor.commit();
                pendingFullSync = false;
            }
        }
        if(isLoadingCancelling()) {
            SCParseLog.i("SCParse/DATA SYNC", "Not syncing with server or loading " + user.toLogName() + " because current process is cancelling");
            if (countCallback != null) {
                countCallback.done(0, null);
            }
            return false;
        }
        // Only the explicit force becomes fullRefresh; a pending full sync without force resets
        // the timestamps but still goes through the server change check.
        final boolean refreshFromServer = forceReloadFromServer;
        loadLocalDataIfItExists(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                // Set inside the callback because loadLocalDataIfItExists clears loading when it
                // finishes; setting it here keeps it true across the sync.
                loading = true;
                if (!isLoaded()) {
                    SCParseLog.i("SCParse/DATA SYNC", "syncWithServer " + user.toLogName() + ": DOWNLOADING OR CREATING ALL DATA");
                } else {
                    SCParseLog.i("SCParse/DATA SYNC", "syncWithServer " + user.toLogName() + ": SYNC WITH SERVER ONLY");
                }
                final double startTime = Utility.currentTimeInSeconds();
                callAllDataListenersWithKey(DATA_FETCH_STARTED);
                syncWithServer(refreshFromServer, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Reads and resets the manager-level cancel marker, so a cancelled sync
                        // does not record a sync time below.
                        boolean sync_cancelled = SCParseObjectArrayMgr.clearDataSyncCancelled();
                        String timemsg = String.format("%1$,.2f seconds elapsed", (Utility.currentTimeInSeconds() - startTime));
                        // The signed-in user changed during the sync. This load is wound down and
                        // a forced sync is started for the new current user, which receives the
                        // callback.
                        if(user != SCParseUser.currentUser()) {
                            SCParseLog.i("SCParse/DATA SYNC", "NOT CURRENT " + user.toLogName() + " (" + SCParseUser.currentUser().toLogName() + "is current)" + timemsg);
                            loading = false;
                            if (isLoadingCancelling()) {
                                loadingCancelling = false;
                                callAllDataListenersWithKey(DATA_FETCH_CANCELLED);
                            }
                            // If the new user's sync does not start, listeners still get
                            // DATA_FETCH_FINISHED, but this callback is not called.
                            if (!currentUserData().loadAndSyncWithServer(true, new CountCallback() {
                                @Override
                                public void done(int i, ParseException e) {
                                    if (countCallback != null)
                                        countCallback.done(i, e);
                                }
                            }))
                                callAllDataListenersWithKey(DATA_FETCH_FINISHED);
                        } else if(isLoadingCancelling()) {
                            SCParseLog.i("SCParse/DATA SYNC", "CANCELLED for user " + user.toLogName() + " " + timemsg);
                            loadingCancelling = false;
                            loading = false;
                            callAllDataListenersWithKey(DATA_FETCH_CANCELLED);
                        } else {
                            SCParseLog.i("SCParse/DATA SYNC", "COMPLETE for user " + user.toLogName() + " " + timemsg);
                            noData = false;
                            boolean was_just_loaded = false;
                            // DATA_LOAD_FINISHED is broadcast here only when this sync is the one
                            // that first loaded the data.
                            if(!loaded) {
                                was_just_loaded = true;
                            }
                            loaded = true;
                            loading = false;
                            if(was_just_loaded)
                                callAllDataListenersWithKey(DATA_LOAD_FINISHED);
                            // A forced reload requested during this sync starts now and takes over
                            // the callback, which is not called here.
                            if(pendingFullSync) {
                                if(!currentUserData().loadAndSyncWithServer(true, countCallback)) {
                                    callAllDataListenersWithKey(DATA_FETCH_FINISHED);
                                }
                            } else {
                                // The sync time is recorded only for an uncancelled sync with
                                // server sync enabled; startup sync runs in either case.
                                if(!sync_cancelled && !SCParse.inst().dontSyncDataWithServer()) {
                                    user.synchronizeTimeSetToNow();
                                    synchronizedSuccessfully = true;
                                }
                                user.synchronizeWithServerOnStartup();
                                callAllDataListenersWithKey(DATA_FETCH_FINISHED);
                                if(countCallback != null) {
                                    countCallback.done(1, null);
                                }
                            }
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * Calls back 1 when already loaded or known to be empty, and 0 when another load is running.
     * Otherwise it broadcasts DATA_LOAD_STARTED and checks the local store. If the current user
     * changed, the work is handed to that user's loadLocalData. With data it loads every manager,
     * restores the stored update times and calls back 1. Without data it marks noData and calls
     * back 0.
     */
    public void loadLocalDataIfItExists(final CountCallback countCallback) {
        if (isLoaded() || hasNoData()) {
            if(countCallback != null) {
                countCallback.done(1, null);
            }
            return;
        }
        if(isLoading()) {
            if(countCallback != null) {
                countCallback.done(0, null);
            }
            return;
        }
        callAllDataListenersWithKey(DATA_LOAD_STARTED);
        loading = true;

        hasAnyData(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // A user switch during the count hands the callback to the current user's local
                // load, and this instance stays unloaded.
                if(user != SCParseUser.currentUser()) {
                    loading = false;
                    SCParseUser.currentUser().loadLocalData(countCallback);
                    return;
                }
                if (count > 0) {
                    load(new CountCallback() {
                        @Override
                        public void done(int count, ParseException e) {
                            noData = false;
                            loading = false;
                            // The sync time is reset after every local load, whether or not data
                            // was found.
                            user.synchronizeTimeReset();
                            if(user != SCParseUser.currentUser()) {
                                SCParseUser.currentUser().loadLocalData(countCallback);
                                return;
                            }

                            if (SCParse.inst().getActivity() != null) {
                                Context context = SCParse.inst().getActivity();
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                                for (SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                                    long last_updated = settings.getLong(getDataLastUpdatedAtPrefsKey(mgr.getParseClassName()), 0);
                                    // A stored 0, written by a forced reload, or a missing key
                                    // leaves the manager's lastUpdatedAt as it was.
                                    if (last_updated > 0) {
                                        mgr.lastUpdatedAt = new Date(last_updated);
                                    }
                                }
                            }
                            callAllDataListenersWithKey(DATA_LOAD_FINISHED);
                            if(countCallback != null) {
                                countCallback.done(1, null);
                            }
                        }
                    });
                } else {
                    SCParseLog.i("SCParse/DATA LOAD", "no local data for " + user.toLogName());
                    noData = true;
                    loading = false;
                    user.synchronizeTimeReset();
                    callAllDataListenersWithKey(DATA_LOAD_FINISHED);
                    if (countCallback != null) {
                        countCallback.done(0, null);
                    }
                }
            }
        });
    }

    /**
     * The manager is chosen by the first element's class name and the whole list is saved through
     * its pinAndSaveAll; an empty or null list calls back with a null error.
     */
    public void persistObjects(ArrayList<? extends SCParseObject> objects, SaveCallback callback) {
        if(objects == null || objects.size() == 0) {
            if(callback != null) {
                callback.done(null);
            }
            return;
        }
        SCParseObjectArrayMgr mgr = getObjectMgr((objects.get(0)).getClassName());
        mgr.pinAndSaveAll(objects,callback);
    }

    /**
     * An unknown key or a listener that is not registered leaves the map unchanged.
     */
    public void removeFetchedDataListenerForKey(UserDataListener listener, String key) {
        ArrayList<UserDataListener> listeners = dataListeners.get(key);
        if(listeners == null)
            return;
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void removeFetchedDataListenerForKeys(UserDataListener listener, ArrayList<String> keys) {
        if(keys == null)
            return;
        for(String key : keys) {
            removeFetchedDataListenerForKey(listener, key);
        }
    }

    /**
     * Routed by runtime class; a null object or an unregistered class calls back with a null error
     * and removes nothing.
     */
    public void removeObject(SCParseObject object, DeleteCallback callback) {
        if(object == null) {
            if(callback != null) {
                callback.done(null);
            }
            return;
        }
        SCParseObjectArrayMgr mgr = getObjectMgr(object.getClass());
        if(mgr == null) {
            if(callback != null) {
                callback.done(null);
            }
            return;
        }
        mgr.removeLoadedObject(object, callback);
    }

    /**
     * Every object is handed to the manager of the first element's runtime class.
     */
    public void removeObjects(ArrayList<? extends SCParseObject> objects, DeleteCallback callback) {
        if(objects == null || objects.size() == 0) {
            if(callback != null) {
                callback.done(null);
            }
            return;
        }
        SCParseObjectArrayMgr mgr = getObjectMgr(objects.get(0).getClass());
        if(mgr == null) {
            if(callback != null) {
                callback.done(null);
            }
            return;
        }
        mgr.removeLoadedObjects(objects, callback);
    }

    /**
     * Returns false and does nothing while a load is running. Otherwise each manager unloads; the
     * loaded and noData flags are not changed here.
     */
    public boolean unload() {
        if(isLoading()) {
            return false;
        }
        for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
            mgr.unload();
        }
        return true;
    }

}
