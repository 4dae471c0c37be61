package com.norvelin.skysafari.scparse;

// ObservingSiteArrayMgr maintains an array of all the ObservingSite objects belonging to an individual user.
public class ObservingSiteArrayMgr extends SCParseObjectArrayMgr<ObservingSite> {
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingSite.class;
    }
}
