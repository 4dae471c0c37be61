package com.norvelin.skysafari.scparse;

// ObservingSessionArrayMgr maintains an array of all the ObservingSession objects belonging to an individual user.
public class ObservingSessionArrayMgr extends SCParseObjectArrayMgr<ObservingSession> {
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingSession.class;
    }
}
