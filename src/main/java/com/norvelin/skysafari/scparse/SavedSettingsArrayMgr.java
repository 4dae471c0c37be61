package com.norvelin.skysafari.scparse;

// SavedSettingsArrayMgr maintains an array of all the SavedSettings objects belonging to an individual user.
public class SavedSettingsArrayMgr extends SCParseObjectArrayMgr<SavedSettings>
	{
	public static SavedSettingsArrayMgr getArrayMgrForCurrentUser()
		{
		return (SavedSettingsArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, SavedSettings.class);
		}

	public static SavedSettingsArrayMgr getArrayMgrForUser(SCParseUser user)
		{
		return (SavedSettingsArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, SavedSettings.class);
		}

	public Class<? extends SCParseObject> getSCParseObjectClass()
		{
		return SavedSettings.class;
		}
	}
