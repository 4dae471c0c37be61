package com.norvelin.skysafari.scparse;

// FOVIndicatorArrayMgr maintains an array of all the FOVIndicator objects belonging to an individual user.
public class FOVIndicatorArrayMgr extends SCParseObjectArrayMgr<FOVIndicator> {
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return FOVIndicator.class;
    }
}
