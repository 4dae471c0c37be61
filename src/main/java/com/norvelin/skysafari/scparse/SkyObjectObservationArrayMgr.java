package com.norvelin.skysafari.scparse;

// SkyObjectObservationArrayMgr maintains an array of all the SkyObjectObservation objects belonging to an individual user.
public class SkyObjectObservationArrayMgr extends SCParseObjectArrayMgr<SkyObjectObservation> {
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return SkyObjectObservation.class;
    }
}
