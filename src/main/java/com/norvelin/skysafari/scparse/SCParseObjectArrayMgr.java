/*
 * Keeps one user's objects of a single Parse class in an in-memory list and moves them between
 * that list, a local pin named after the class, and the server. Adds, inserts, moves and removals
 * change the list, keep sort order when the objects carry a sort field, and persist by pinning and
 * then saving. Batch save, delete and fetch calls fall back to per-object recursive chains when
 * the batch error is OBJECT_NOT_FOUND or represents multiple errors. A sync uploads new and dirty
 * objects, downloads objects updated after lastUpdatedAt, and hands a merged list to an
 * SCDataSyncCallback. A static cancel flag and the global dontSyncDataWithServer switch cut
 * network work short, and listener notification needs setUser called first.
 */
package com.norvelin.skysafari.scparse;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class SCParseObjectArrayMgr<T extends SCParseObject> implements SCParseObjectLogging
{
	/**
	 * The live list handed out by getLoadedObjects; installLoadedObjects refills it in place
	 * rather than replacing it, so references held elsewhere stay current.
	 */
	protected ArrayList<T> loadedObjects = null;
	/**
	 * Set through setUser; used as the user value in sync queries and to reach UserData for
	 * listener keys.
	 */
	private SCParseUser user = null;
	/**
	 * Newest server updatedAt seen on a non-deleted object during a download; the next download
	 * asks only for objects newer than this, and null means fetch everything.
	 */
	public Date lastUpdatedAt;
	
	/**
	 * Page size for findPagedObjects; with MAX_PAGES, paging stops once 50 * 500 = 25000 objects
	 * have been gathered.
	 */
	public static int MAX_OBJECTS_PER_PAGE = 500;
	public static int MAX_PAGES = 50;
	
	/**
	 * Per-manager flag, set true when a deletion or object sync starts and cleared before its
	 * callback runs.
	 */
	private boolean dataSyncing = false;
	/**
	 * Static, so an error that stops sync in one manager halts auto-sync in every manager until
	 * clearDataSyncCancelled is called.
	 */
	static boolean dataSyncCancelled = false;
	
	public SCParseObjectArrayMgr()
	{
		loadedObjects = new ArrayList<T>();
	}
	
	/**
	 * Read-and-reset: returns whether sync had been cancelled and re-enables it in the same call.
	 */
	public static boolean clearDataSyncCancelled() {
		boolean result = dataSyncCancelled;
		dataSyncCancelled = false;
		return result;
	}

	/**
	 * Prefixes procName with the log name so messages from different managers can be told apart.
	 */
	public void handleFailure(String procName, ParseException e) {
		SCParse.inst().errorHandleFailure("SCParse/DATA SYNC", toLogName() + ": " + procName, e);
	}

	public void handleSuccessOrFailure(String procName, ParseException e) {
		SCParse.inst().errorHandleSuccessOrFailure("SCParse/DATA SYNC", toLogName() + ": " + procName, e);
	}
	


	public abstract Class<? extends SCParseObject> getSCParseObjectClass();
	public String getParseClassName() {return SCParseObject.getParseClassNameFromClass(getSCParseObjectClass()); }
	/**
	 * The local pin shares its name with the Parse class, so every manager of a class reads and
	 * writes one pin.
	 */
	public String getPinName() { return getParseClassName(); }

	public ArrayList<T> getLoadedObjects() { return loadedObjects; }
	
	/**
	 * Empty hook for subclasses.
	 */
	public void refreshLoadedObjects() { 
	}

	public void installLoadedObjects(List<T> objects) {
		// Skipping the copy when the caller passes loadedObjects itself matters: clear() would
		// empty the source before addAll could read it.
		if (objects != loadedObjects) {
		    loadedObjects.clear();
		    loadedObjects.addAll(objects);
		}

		// Sorting may save the whole list through pinAndSaveAll when the order changed; listeners
		// are notified only after objects are finalized.
		if (hasSortField())
			sortLoadedObjectsToMatchObjectOrder();
		for (T object : loadedObjects)
			object.finalizeForUserData();
		
		callDataListenersWithUpdateKey();
	}

	public boolean hasNonTrivialData() {
		return loadedObjects.size() > 0;
	}

	public String toLogName() {
		return getParseClassName() + "ArrayMgr";
	}
	
	/**
	 * The user filter uses SCParseUser.currentUser(), not the user field; the deleted test uses
	 * not-equal, so objects with no deleted value also match.
	 */
	public ParseQuery addSearchKeysToQuery(ParseQuery query) {
		if (hasUserField())
			query.whereEqualTo(SCParseObject.KEY_USER, SCParseUser.currentUser());
		query.whereNotEqualTo(SCParseObject.KEY_DELETED, true);
		return query;
	}

	public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
		return query;
	}
	
	/**
	 * Counts only what is in the local pin, with the same search keys; the caller gets the count
	 * and the error even when the count failed.
	 */
	public void countLocalSCObjects(final CountCallback countCallback) {
		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		addSearchKeysToQuery(query);
		query.fromPin(getPinName());
		query.countInBackground(new CountCallback () {
			public void done(final int count, ParseException e) {
				handleFailure("countInBackground", e);
				if (countCallback != null)
					countCallback.done(count, e);
			}
		});
	}

	/**
	 * Listeners hear of the unload only when there was something to clear; lastUpdatedAt is reset
	 * either way, so the next sync downloads everything.
	 */
	public void unload() {
		lastUpdatedAt = null;
		if (loadedObjects.size() > 0) {
		    loadedObjects.clear();
		    callDataListenersWithUpdateKey();
		}
	}

	public void setUser(SCParseUser user) { this.user = user;}
	/**
	 * Safe with no user, unlike the two listener methods below, which dereference user directly
	 * and need setUser called with a non-null user first.
	 */
	protected UserData getUserData() { return user != null ? user.getUserData() : null; }
	protected SCParseUser getUser() { return user; }
	
	protected void callDataListenersWithCompleteKey() {
		user.getUserData().callDataListenersForKey(UserData.getDataCompleteKeyForClass(getSCParseObjectClass()));
	}

	protected void callDataListenersWithUpdateKey() {
		user.getUserData().callDataListenersForKey(UserData.getDataUpdateKeyForClass(getSCParseObjectClass()));
	}

	public static SCParseObjectArrayMgr getArrayMgrForUserForClass(SCParseUser userParam, Class<? extends SCParseObject> scPOClass)
	{
		// Falls back to the signed-in user; returns null when neither exists.
		SCParseUser user = userParam != null ? userParam : SCParseUser.currentUser();
		return user != null ? user.getUserData().getObjectMgr(scPOClass) : null;
	}
	
	public boolean getDataSyncing() {
		return dataSyncing;
	}
	
	public boolean getDataSyncCancelled() {
		return dataSyncCancelled;
	}
	
	public boolean dontAutoSyncDataWithServer() {
		// Auto-sync stops for either a cancel from an earlier error or the global no-sync switch.
		return getDataSyncCancelled() || SCParse.inst().dontSyncDataWithServer();
	}
	

	/********************* Persist array of changed Objects **********************/
	
	public void deleteAllSC(final ArrayList<T> objects, final DeleteCallback deleteCallback)
	{
		// With syncing switched off the caller is told of success, and the objects are not even
		// prepared for deletion.
		if (SCParse.inst().dontSyncDataWithServer()) {
			if (deleteCallback != null)
				deleteCallback.done(null);
		}
		
		else {
			// Deletion here means preparing each object and then saving it to the server; only
			// after a successful save are the objects unpinned locally.
			for (T object : objects)
				object.prepareForDeletion();
			
			// The batch and any per-object fallback work on a snapshot, so changes to the caller's
			// list while the save runs do not alter which objects are handled.
			final ArrayList<T> objectsCopy = (ArrayList<T>)objects.clone();
			SCParseObject.saveAllInBackground(objectsCopy, new SaveCallback() {
				public void done(final ParseException e) {
					handleSuccessOrFailure("deleteAllSC : saveAllInBackground", e);
					if (e == null)
					SCParseObject.unpinAllInBackground(objectsCopy, new DeleteCallback() {
						public void done(ParseException e) {
							handleFailure("deleteAllSC : unpinAllInBackground", e);
							// Success is reported with a null error even if unpinning failed; that
							// failure is only logged.
							if (deleteCallback != null)
									deleteCallback.done(null);
						}});
					else {
						// These codes, or an error standing for several failures, send the work to
						// deleteIndexedSC one object at a time; any other error goes straight to
						// the caller.
						int errorCode = e.getCode();
						// fall back to deleting one object at a time
						if (errorCode == ParseException.OBJECT_NOT_FOUND || errorCode == ParseException.SCRIPT_ERROR || errorCode == ParseException.VALIDATION_ERROR
								|| SCParse.inst().errorRepresentsMultiple(e))
							deleteIndexedSC(0, objectsCopy, deleteCallback);
						else
							deleteCallback.done(e);
					}
				}
			});
		}
	}

	private void deleteIndexedSC(final int index, final List<T> objects, final DeleteCallback deleteCallback)
	{
		// Runs one object at a time: each unpinAndDelete result is ignored and the chain moves on;
		// for 3 objects it calls indexes 0, 1, 2, then index 3 ends with done(null). It also ends
		// early if syncing is switched off mid-chain.
		if (index >= objects.size() || index < 0 || SCParse.inst().dontSyncDataWithServer()) {
			if (deleteCallback != null)
				deleteCallback.done(null);
		}
		else
			 objects.get(index).unpinAndDelete(new DeleteCallback() {
				public void done(ParseException e) {
					deleteIndexedSC(index + 1, objects, deleteCallback);
				}
			 });
	}
	
	public void insertLoadedObject(T object, int index, final SaveCallback saveCallback)
	{
		// An index outside the list appends instead, so -1 or size() both behave like
		// addLoadedObject, which also sets sort order.
		if (index < 0 || index >= loadedObjects.size())
			 addLoadedObject(object, saveCallback);
		else {
			loadedObjects.add(index, object);
			if (hasUserField())
				object.setUser(user);
			
			if (hasSortField()) {
				// Sort numbers are reconciled around the inserted object first; if any changed,
				// the whole list is saved after the insert's own save finishes, then the caller is
				// told.
				final boolean wasReordered = SortedObjectArray.reconcileObjectOrderInArray(loadedObjects);
				object.persistForUserData(new SaveCallback() {
				    public void done(final ParseException e) {
					    if (wasReordered)
						    pinAndSaveAll(loadedObjects, null);
					    saveCallback.done(e);
				    }
				});
			}
			else
				object.persistForUserData(saveCallback);
		}
	}
	
	/**
	 * Subclasses may override to keep extra indexes; all list additions here go through it.
	 */
	protected void addToLoadedObjectsArray(T object) { loadedObjects.add(object); }
	
	
	public boolean hasSortField() {
		// Decided by the first element, so an empty list reports false; callers add the object
		// before asking, as addLoadedObject does.
		return loadedObjects.size() > 0 ? loadedObjects.get(0).hasSortOrderField() : false;
		}
	
	public void addLoadedObject(T object, SaveCallback saveCallback) {
		addToLoadedObjectsArray(object);
		if (hasSortField())
			object.setSortOrder(loadedObjects.size());
		if (hasUserField())
			object.setUser(user);
		object.persistForUserData(saveCallback);
	}
	
	public void addLoadedObjects(final ArrayList<T> objects, final SaveCallback saveCallback)
	{
		// Unlike addLoadedObject, this sets neither sort order nor user; aux data is prepared
		// before the batch save and persisted after it, and the caller always gets a null error.
		for (T object : objects) {
			addToLoadedObjectsArray(object);
			object.prepareAuxToPersistForUserData(null);
		}
		pinAndSaveAll(objects, new SaveCallback() {
		    public void done(ParseException e) {
		    for (T object : objects)
		    	object.persistAuxForUserData(null);
		    if (saveCallback != null)
				saveCallback.done(null);
		}});
	}

	protected boolean removeFromLoadedObjectsArray(T object) {
		// Removes the first element equal to object by equals, returning false if none.
		return loadedObjects.remove(object);
	}
	
	public void removeLoadedObject(T object, DeleteCallback deleteCallback) {
		removeLoadedObjectForce(object, deleteCallback);
	}
	
	protected void removeLoadedObjectWarnOrForce(final T object, final String verb, String warning, final DeleteCallback deleteCallback) {
		// A non-empty warning blocks the delete and reports OTHER_CAUSE with the message "verb:
		// warning"; a null or empty warning deletes at once.
		if (warning != null && warning.length() > 0) {
			if (deleteCallback != null)
				deleteCallback.done(new ParseException(ParseException.OTHER_CAUSE, verb + ": " + warning));
		}
		else
			removeLoadedObjectForce(object, deleteCallback);
	}
	
	/**
	 * Use with care
	 */
	protected void removeLoadedObjectForce(final T obj, final DeleteCallback deleteCallback) {
		// The object leaves the list only if the delete succeeded; reconcileObjectOrder then
		// renumbers the rest and saves them if numbers changed.
		obj.deleteFromUserData(new DeleteCallback () {
			public void done(final ParseException e) {
			if (e == null) {
				removeFromLoadedObjectsArray(obj);
				reconcileObjectOrder();
			}
			if (deleteCallback != null)
				deleteCallback.done(e);
		}});
	}
	
	public void removeLoadedObjects(final ArrayList<T> objects, final DeleteCallback deleteCallback) {
		// A null list counts as nothing to delete and reports success.
		if (objects == null) {
			if (deleteCallback != null)
				 deleteCallback.done(null);
			return;
		}
		// Aux data deletion is started without waiting for it before the main objects are deleted.
		for (T object : objects)
			object.deleteAuxFromUserData(null);
		deleteAllSC(objects, new DeleteCallback() {
		    public void done(ParseException e) {
			    // Objects are dropped from the list whatever error deleteAllSC reported, and that
			    // error is passed on.
			    for (T object : objects)
				    removeFromLoadedObjectsArray(object);
			    reconcileObjectOrder();
			    if (deleteCallback != null)
					deleteCallback.done(e);
		    }
		});
	}

	public boolean moveObjectInArray(final int fromIndex, final int toIndex, ArrayList<T> array) {
		// Only a real move triggers a save, and then the whole array is pinned and saved, since
		// many sort numbers may shift.
		boolean didMove = SortedObjectArray.moveObjectInArray(fromIndex, toIndex, array);
		if (didMove)
			pinAndSaveAll(array, null);
		return didMove;
	}
	
	public boolean moveLoadedObject(final int fromIndex, final int toIndex) {
		return moveObjectInArray(fromIndex, toIndex, loadedObjects);
	}
	
	public boolean reconcileObjectOrder() {
		// Renumbers loadedObjects so sort orders run in sequence, saving all of them only when a
		// number changed.
		boolean didReconcile = SortedObjectArray.reconcileObjectOrderInArray(loadedObjects);
		if (didReconcile)
			pinAndSaveAll(loadedObjects, null);
		return didReconcile;
	}

	public boolean sortLoadedObjectsToMatchObjectOrder() {
		// Reorders the list to match the sort numbers stored on the objects; saving follows only
		// if the order changed.
		boolean didSort = SortedObjectArray.sortArrayToMatchObjectOrder(loadedObjects);
		if (didSort)
			pinAndSaveAll(loadedObjects, null);
		return didSort;
	}
	
	public void saveIndexedSC(final int index, final ArrayList<T> objects, final SaveCallback saveCallback)
	{
		// Saves one object at a time. Only a stop-sync error ends the chain early; other errors
		// are overwritten by later results, so with 3 objects where index 1 fails, the caller gets
		// index 2's result.
		if (index >= objects.size() || index < 0 || SCParse.inst().dontSyncDataWithServer()) {
			if (saveCallback != null)
			    saveCallback.done(null);
		}
		else 
			objects.get(index).pinAndSave(new SaveCallback() {
				public void done(ParseException e) {
					if (index + 1 >= objects.size() || SCParse.inst().errorShouldStopSyncWithServer(e)) {
						if (saveCallback != null)
					        saveCallback.done(e);
					}
					else
						saveIndexedSC(index + 1, objects, saveCallback);
				}
		        });
	}
	
	protected void pinAndMarkAll(final ArrayList<T> objects, final SaveCallback saveCallback)
	{
		if (objects == null) {
			if (saveCallback != null)
				saveCallback.done(null);
			return;
		}
		// Pins a snapshot under the manager's pin name; every object in it is marked alreadyPinned
		// and the caller always gets a null error, even when pinning failed.
		final ArrayList<T> objectsCopy = (ArrayList<T>)objects.clone();
		SCParseObject.pinAllInBackground(this.getPinName(), objectsCopy, new SaveCallback() {	
			public void done(ParseException e) {
				handleFailure("pinAndMarkAll : pinAllInBackground", e);
				for (T object : objectsCopy)
					object.alreadyPinned = true;
				if (saveCallback != null)
				    saveCallback.done(null);
				}
			});
	}
	
	public void pinAndSaveAll(final ArrayList<T> objects, final SaveCallback saveCallback) {
		// Pin errors are dropped; the save step then uses the caller's list, not the pinned
		// snapshot.
		pinAndMarkAll(objects, new SaveCallback() {
			public void done(ParseException e) {
				saveAllSC(objects, saveCallback);
			}
			});
	}

	public void saveAllSC(ArrayList<T> objects, final SaveCallback saveCallback)
	{
		// Null, empty or no-sync cases report success without a network call.
		if (objects == null || objects.size() == 0 || SCParse.inst().dontSyncDataWithServer()) {
			if (saveCallback != null)
				saveCallback.done(null);
		}
		else {
			final ArrayList<T> objectsCopy = (ArrayList<T>) objects.clone();
			SCParseObject.saveAllInBackground(objectsCopy, new SaveCallback() {
				public void done(final ParseException e) {
					handleSuccessOrFailure("SaveAllSC: saveAllInBackground", e);
					if (e == null) {
						if (saveCallback != null)
								saveCallback.done(null);
					}
					else if (e.getCode() == ParseException.OBJECT_NOT_FOUND || SCParse.inst().errorRepresentsMultiple(e)) {           // retry one object at a time
						// The one-at-a-time retry is narrowed to objects that still report dirty
						// or local-only.
						ArrayList<T> savableObjects = new ArrayList<T>();
						for (T object : objectsCopy)
							if (object.isDirty() || object.isLocalOnly())
								 savableObjects.add(object);
						saveIndexedSC(0, savableObjects, saveCallback);
					}
					else 										// some other problem
						if (saveCallback != null)	
						        saveCallback.done(e);
					}
		    });
		}
	}
	
	
	/********************* synchronize array of  Objects with network **********************/
	

	protected void loadAndFetch(final boolean useSeparateFetch, final FindCallback<T> findCallback)
	{
		// Once the user's data is marked loaded, the current list is returned and no query is
		// made; user must be set.
		if (user.getUserData().isLoaded()) {
			findCallback.done(loadedObjects, null);
			return;
		}

		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		addSearchKeysToQuery(query);
		// With a separate fetch the include keys are left off, and each object is later read from
		// the local datastore by itself.
		if (!useSeparateFetch)
			addIncludeKeysToQuery(query);
		query.fromPin(getPinName());
		findPagedObjects(query, new FindCallback<T>() {				
			public void done(final List<T> objects, ParseException e) {
				if (e == null && objects != null) {
					// These came from the pin, so later pins can treat them as already stored.
					for (T o : objects)
						o.alreadyPinned = true;
					// Objects whose local fetch returns nothing are dropped, so the result can be
					// shorter than the query found.
					if (useSeparateFetch && objects.size() > 0) {
						handleSuccessOrFailure("loadAndFetch: findPagedObjects with separateFetch", null);
						fetchFromLDSAllSC(objects, new FindCallback<T>() {
							public void done(final List<T> objects, ParseException e) {
								findCallback.done(objects, e);
							}});
					}
					else
						findCallback.done(objects, e);
				}
				else if (e == null || useSeparateFetch || e.getCode() != ParseException.CACHE_MISS)
			        findCallback.done(objects, e);
				else {
					// A CACHE_MISS on the first try leads to one retry with separate fetch; on
					// that retry useSeparateFetch is true, so any error goes to the caller and
					// there is no loop.
					loadAndFetch(true, findCallback);  // recursive retry with separate fetch
				}
				}
   			});
	}
	
	protected void load(FindCallback<T> findCallback)
	{
		loadAndFetch(false, findCallback);
	}
	
	public void findPagedObjects(final ParseQuery query, final FindCallback findCallback) {

		// Sets the limit on the caller's query object itself.
		query.setLimit(MAX_OBJECTS_PER_PAGE);
		mergeFoundObjectsAtIndex(query, 0, new ArrayList<T>(), findCallback);
	}

	private void mergeFoundObjectsAtIndex(final ParseQuery query, final int index, final ArrayList<T> toArray, final FindCallback findCallback) {
		// Skip advances by each page's size: with 1200 matches, pages at 0 and 500 return 500
		// each, the page at 1000 returns 200, fewer than the limit, so 1200 objects are returned.
		query.setSkip(index);
		query.findInBackground(new FindCallback<T>() {
			public void done(final List<T> objects, ParseException e) {
				handleFailure("mergeObjectsAtIndex: findInBackground", e);
				if (objects != null)
					toArray.addAll(objects);
				// Paging also stops on an error or once the gathered total reaches MAX_PAGES
				// pages, and whatever was gathered is passed on with the error.
				if (e == null && query.getLimit() > 0 && objects.size() >= query.getLimit() && toArray.size() < MAX_PAGES * query.getLimit()) {
					mergeFoundObjectsAtIndex(query, index + objects.size(), toArray, findCallback);
				}
				else if (findCallback != null)
					findCallback.done(toArray, e);
			}});
	}
	
	
	public void syncDeletionsToServer(final DeleteCallback deleteCallback)
	{
		// deleteCallback must not be null; it is called without a check here and below.
		if (dontAutoSyncDataWithServer()) {
			deleteCallback.done(null);
			return;
		}

		dataSyncing = true;

		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		query.fromPin(getPinName());	
		// Finds pinned objects of this manager's user that are marked deleted, so deletions made
		// while offline reach the server.
		query.whereEqualTo(SCParseObject.KEY_USER, user);
		query.whereEqualTo(SCParseObject.KEY_DELETED, true);
		findPagedObjects(query, new FindCallback<T>() {
			public void done(final List<T> objects, ParseException e) {
				SCParseObject.fetchAllIfNeededInBackground(objects, new FindCallback<T>() {
					public void done(final List<T> objects, ParseException eAll) {
					handleFailure("syncDeletionsToServer: fetchAllIfNeededInBackground", eAll);
					// A fetch error that should stop syncing cancels auto-sync for all managers
					// through the static flag.
					setDataSyncCancelledFromError(eAll);
					
					final ArrayList<T> dirtyObjects = new ArrayList<T>();
				    // Only objects still dirty and marked deleted are sent; a null fetch result
				    // gives an empty list.
				    for (int i = 0; objects != null && i < objects.size(); i++) {
						T object = objects.get(i);
							  if (object.isDirty() && object.getDeleted())
									  dirtyObjects.add(object);
								  }
					
					if (dirtyObjects.size() > 0)
						deleteAllSC(dirtyObjects, new DeleteCallback() {
							public void done(ParseException e) {
								handleSuccessOrFailure("syncDeletionsToServer, " + dirtyObjects.size() + " deletions synced", e);
								setDataSyncCancelledFromError(e);
								dataSyncing = false;
								deleteCallback.done(e);
								}});
					else {
						dataSyncing = false;
						deleteCallback.done(eAll);
						}
					    }
						});
				}});
	}
	
	public void setDataSyncCancelledFromError(ParseException e) {
		// Only sets the flag; clearing it is left to clearDataSyncCancelled.
		if (SCParse.inst().errorShouldStopSyncWithServer(e)) {
			dataSyncCancelled = true;
		}
	}

	public void syncObjectsToAndFromServer(final List<T> localObjects, boolean forceLastUpdatedToNull, final boolean fetchUpdatedObjectsFromServer,
			final SCDataSyncCallback<T> dataSyncCallback) {
		
		if (dontAutoSyncDataWithServer()) {
			dataSyncCallback.done(localObjects, 0, 0, lastUpdatedAt, null);
			return;
		}

		// Forcing null makes the later download ask for every object of the user and treat all
		// local ones as candidates for updates.
		if (forceLastUpdatedToNull)
			this.lastUpdatedAt = null;
		dataSyncing = true;
		
		int modifiedObjectCount = 0;
		// Maps objectId to updatedAt for local copies already matching the server, so the download
		// can skip server objects carrying exactly those timestamps.
		final HashMap<String, Date> recentlySavedObjects = new HashMap<String, Date>();
		final ArrayList<T> unsavedObjects = new ArrayList<T>();
		if (localObjects != null)
			for (T object : localObjects) {
				// Deleted objects are neither uploaded nor recorded; syncDeletionsToServer handles
				// them.
				if (object.getDeleted())
					; //  ignore deleted objects
				else if (object.isLocalOnly()) {
					// Local-only objects count as new: the log reports unsaved minus modified, so
					// 5 unsaved with 2 dirty logs "3 new, 2 modified".
					unsavedObjects.add(object);
				}
				else if (object.isDirty()) {
					modifiedObjectCount++;
					unsavedObjects.add(object);
				}
				else if (fetchUpdatedObjectsFromServer
						&& object.getUpdatedAt() != null 
						&& (this.lastUpdatedAt == null || object.getUpdatedAt().after(this.lastUpdatedAt)))
					recentlySavedObjects.put(object.getObjectId(), (Date)object.getUpdatedAt().clone());
			}
			
		
		if (unsavedObjects.size() > 0)
			SCParseLog.d("SCParse/.....DATA", "synchronizeObjects: " + (unsavedObjects.size() - modifiedObjectCount) 
				+ " new, " + modifiedObjectCount + " modified " + this.toLogName() + " objects uploading");
		
		// Runs even with nothing to upload; saveAllSC then returns at once and only the pin step
		// runs.
		pinAndSaveAll(unsavedObjects, new SaveCallback() {
			public void done(final ParseException e) {
				if (SCParse.inst().errorShouldStopSyncWithServer(e))   {
					setDataSyncCancelledFromError(e);
					dataSyncing = false;
			    	dataSyncCallback.done(localObjects, 0, 0, lastUpdatedAt, e);
				}
				else if (!fetchUpdatedObjectsFromServer) {
					dataSyncing = false;
					dataSyncCallback.done(localObjects, 0, 0, lastUpdatedAt, e);
				}
				else {
					
					// After upload the saved objects carry new server timestamps; recording them
					// stops the download from counting this device's own saves as remote changes.
					for (SCParseObject object : unsavedObjects)	{
			    		if (object.getUpdatedAt() != null 
				                && (lastUpdatedAt == null || object.getUpdatedAt().after(lastUpdatedAt)))
			    				recentlySavedObjects.put(object.getObjectId(), (Date)object.getUpdatedAt().clone());
			    		}
					
					syncObjectsFromServer(recentlySavedObjects, localObjects, dataSyncCallback);
				}
				} 
		    });
	}
	
	public void syncObjectsFromServer(final HashMap<String, Date> recentlySavedObjectsToIgnore,
			final List<T> currentLocalObjects, final SCDataSyncCallback dataSyncCallback) {
		
		if (dontAutoSyncDataWithServer()) {
			dataSyncing = false;
			dataSyncCallback.done(currentLocalObjects, 0, 0, this.lastUpdatedAt, null);
			return;
		}

		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		// No deleted filter is added, so deletions made elsewhere arrive here too and are removed
		// from the merged list.
		query.include(SCParseObject.KEY_DELETED);	
		query.whereEqualTo(SCParseObject.KEY_USER, user);
		if (this.lastUpdatedAt != null)
			query.whereGreaterThan("updatedAt", this.lastUpdatedAt);

		findPagedObjects(query, new FindCallback<T>() {
		public void done(final List<T> objectsFromServer, ParseException e) {
				int numNewObjects = 0;
				int numModifiedObjects = 0;
				
				// An empty result ends the sync with zero counts and lastUpdatedAt unchanged.
				if (objectsFromServer == null || objectsFromServer.size() == 0 || SCParse.inst().errorShouldStopSyncWithServer(e))
				{
					setDataSyncCancelledFromError(e);
					dataSyncing = false;
					dataSyncCallback.done(currentLocalObjects, numNewObjects, numModifiedObjects, lastUpdatedAt, e);
					return;
				}
				else {
					
					Date newestLastUpdatedAt = lastUpdatedAt;
					
				    final ArrayList<T> deletedObjects = new ArrayList<T>();
				    final ArrayList<T> modifiedObjects = new ArrayList<T>();
				    
				    for (T scParseObject : objectsFromServer) {
					    if (scParseObject.getDeleted())
						    deletedObjects.add(scParseObject);
					    else if (!currentLocalObjects.contains(scParseObject)) {  
						    numNewObjects++;
						    modifiedObjects.add(scParseObject);
					    } else if (lastUpdatedAt == null
							    || scParseObject.getUpdatedAt() != null && scParseObject.getUpdatedAt().after(lastUpdatedAt)) {
						    // skip objects whose update came from our own recent save
						    Date justSaved = recentlySavedObjectsToIgnore.get(scParseObject.getObjectId());
						    // If this device saved the object at time T and the server returns it
						    // with updatedAt T, it is skipped; a later time means someone else
						    // changed it.
						    if (justSaved == null || !scParseObject.getUpdatedAt().equals(justSaved)) { 
						    	numModifiedObjects++;
						        modifiedObjects.add(scParseObject);
						    }
					    }
						    
					    // Deleted objects do not move the watermark: with lastUpdatedAt 10:00 and
					    // server objects at 10:05 and 10:07 (deleted), it becomes 10:05.
					    if (!scParseObject.getDeleted())
						    if (scParseObject.getUpdatedAt() != null && (newestLastUpdatedAt == null || scParseObject.getUpdatedAt().after(newestLastUpdatedAt)))
							    newestLastUpdatedAt = (Date)scParseObject.getUpdatedAt().clone();
				    }
					
					// The watermark is advanced here, before the fetch and pin steps, whatever
					// they return.
					lastUpdatedAt = newestLastUpdatedAt;
				    final int numNewObjectsX = numNewObjects;
				    final int numModifiedObjectsX = numModifiedObjects;
					
					// The merge below uses the modifiedObjects list, not the list this fetch
					// returns.
					fetchAllSC(modifiedObjects, new FindCallback<T>() {
						public void done(final List<T> objectsFromServer,  ParseException eFetch) {
							setDataSyncCancelledFromError(eFetch);
							SCParseObject.unpinAllInBackground(deletedObjects, new DeleteCallback() {
								public void done(final ParseException e) {
									handleFailure("syncObjectsFromServer: unpinAllInBackground ", e);
									pinAndMarkAll(modifiedObjects, new SaveCallback() {
										@Override
										public void done(final ParseException e) {
										    // The cast needs currentLocalObjects to be an
										    // ArrayList; deleted objects are removed and new ones
										    // added, while modified objects already present by
										    // equals are not added twice.
										    final ArrayList<T> mergedSet = (ArrayList<T>)((ArrayList<T>)currentLocalObjects).clone();
										    for (T scParseObject : deletedObjects)
											    mergedSet.remove(scParseObject);
										    for (T scParseObject : modifiedObjects)
											if (!mergedSet.contains(scParseObject) && !scParseObject.getDeleted())
												       mergedSet.add(scParseObject);
										       
										    dataSyncing = false;
										    // Only the fetch error reaches the caller; unpin and
										    // pin errors are logged or dropped.
										    dataSyncCallback.done(mergedSet, numNewObjectsX, numModifiedObjectsX, lastUpdatedAt, eFetch);
									    }});           
									}});
						}});
				}
				}
			});
	}
	
	public void fetchAllSC(final ArrayList<T> objects, final FindCallback findCallback) {
		if (SCParse.inst().dontSyncDataWithServer()) {
			if (findCallback != null)
				findCallback.done(objects, null);
			return;
		}

		
		// The fallback walks the same snapshot, and its results are reported with the original
		// batch error eAll.
		final ArrayList<T> objectsCopy = (ArrayList<T>)objects.clone();
		SCParseObject.fetchAllInBackground(objectsCopy, new FindCallback<T>() {
			public void done(final List<T> objects, final ParseException eAll) {
				if (eAll != null && (eAll.getCode() == ParseException.OBJECT_NOT_FOUND || SCParse.inst().errorRepresentsMultiple(eAll)))
					fetchIndexedSC(0, objectsCopy, new ArrayList<T>(), new FindCallback<T>() {
						public void done(final List<T> objects, ParseException e) {
							if (findCallback != null)
							    findCallback.done(objects, eAll);
						}
						
					});
				else {
					handleFailure("fetchAllSC: fetchAllInBackground", eAll);
					if (findCallback != null)
					    findCallback.done(objects, eAll);
				}
		    }});	
	}

	private void fetchIndexedSC(final int index, final ArrayList<T> sourceObjects, final ArrayList<T> destObjects, final FindCallback<T> findCallback) {
		// Builds destObjects in source order, one entry per source object; a null fetch result
		// keeps the unfetched original in its slot.
		if (index >= sourceObjects.size() || index < 0) {

			if (findCallback != null)
				findCallback.done(destObjects, null);
		}
		else {
			final SCParseObject object = sourceObjects.get(index);
			
			if (SCParse.inst().dontSyncDataWithServer()) {
				destObjects.add((T)object);
				fetchIndexedSC(index + 1, sourceObjects, destObjects, findCallback);
			}
			else
				object.fetchInBackground(new GetCallback<T>() {
					public void done(final T newObject, final ParseException e) {
						handleFailure("fetchIndexedSCParseObjects : " + toLogName() + " fetchInBackground", e);
						
						if (SCParse.inst().errorShouldStopSyncWithServer(e)) {
							// On a stop-sync error the rest are appended unfetched: with 4 objects
							// stopping at index 1, dest holds fetched 0, then originals 1, 2 and
							// 3.
							int iX = index; while (iX < sourceObjects.size()) {
								destObjects.add(sourceObjects.get(iX));
								iX++;
							}
							if (findCallback != null)
								findCallback.done(destObjects, e);
						}
						else {
							if (newObject != null)
								destObjects.add(newObject);
							else
								destObjects.add((T)object);
							fetchIndexedSC(index + 1, sourceObjects, destObjects, findCallback);
						}
					}
				});
	    }
	}
	
	public void fetchFromLDSAllSC(final List<T> objects, final FindCallback findCallback) {
		// Reads each object from the local datastore in turn, dropping any that come back null;
		// errors are only logged and the final error is always null.
		fetchFromLDSIndexedSC(0, objects, new ArrayList<T>(), findCallback);
	}

	private void fetchFromLDSIndexedSC(final int index, final List<T> sourceObjects, final ArrayList<T> destObjects, final FindCallback findCallback) {
		if (index >= sourceObjects.size() || index < 0) {
			
			if (findCallback != null)
			    findCallback.done(destObjects, null);
		}
		else {
			SCParseObject object = sourceObjects.get(index);
			object.fetchFromLocalDatastoreInBackground(new GetCallback<T>() {
				public void done(final T newObject, final ParseException e) {
					handleFailure("fetchFromLDSIndexedSC : " + toLogName() + " fetchFromLocalDatastoreInBackground", e);
						if (newObject != null)
						   destObjects.add(newObject);
						fetchFromLDSIndexedSC(index + 1, sourceObjects, destObjects, findCallback);
				   }
		   });
		}
	}

	public boolean hasUserField() {
		// Default is true; subclasses whose class has no user pointer return false to skip the
		// user filter and setUser calls.
		return true;
	}
	
	public ArrayList<T> getReferencingObjectsInLoadedObjects(SCParseObject obj) {
		// Returns null rather than an empty list when nothing refers to obj.
		ArrayList<T> theReferencingObjects = null;
		for (T object : loadedObjects)
				if (object.referencesObj(obj)) {
					if (theReferencingObjects == null)
						theReferencingObjects = new ArrayList<T>();
					theReferencingObjects.add(object);
				}
		return theReferencingObjects;
	}

	public int countReferenceToObjectInLoadedObjects(SCParseObject obj) {
		int count = 0;
		for (T object : loadedObjects)
			if (object.referencesObj(obj))
				count++;
		return count;
	}
	
	public T findWithIdentifierInLoadedobjects(String objId) {
		// Returns the first object that matches by matchesId, or null.
		for (T object : getLoadedObjects())
		    if (object.matchesId(objId))
		    	return object;
		return null;
	}

	public T findWithNameInLoadedobjects(String name) {
		// A null name matches nothing; otherwise the first exact, case-sensitive match wins.
		if (name == null)
			return null;
		for (T object : getLoadedObjects())
		    if (object.getName() != null && object.getName().equals(name))
		    	return object;
		return null;
	}
}
