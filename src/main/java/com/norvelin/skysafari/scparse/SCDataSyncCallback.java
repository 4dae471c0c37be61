package com.norvelin.skysafari.scparse;

import java.util.Date;
import java.util.List;

/**
 * Receives the result of syncing one manager's objects with the server: the objects to keep, how
 * many came new and how many changed, the newest updatedAt seen, and the error, if any.
 */
public interface SCDataSyncCallback<T> {
    void done(List<T> objects, int newCount, int modifiedCount, Date lastUpdatedAt, Exception e);
}
