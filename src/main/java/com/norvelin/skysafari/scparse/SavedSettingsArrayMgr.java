package com.norvelin.skysafari.scparse;

// SavedSettingsArrayMgr maintains an array of all the SavedSettings objects belonging to an individual user.
public class SavedSettingsArrayMgr extends SCParseObjectArrayMgr<SavedSettings> {
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return SavedSettings.class;
    }
}
