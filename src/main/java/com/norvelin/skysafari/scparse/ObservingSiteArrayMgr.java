package com.norvelin.skysafari.scparse;

// ObservingSiteArrayMgr maintains an array of all the ObservingSite objects belonging to an individual user.
public class ObservingSiteArrayMgr extends SCParseObjectArrayMgr<ObservingSite>
	{
	public static ObservingSiteArrayMgr getArrayMgrForCurrentUser()
		{
		return (ObservingSiteArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, ObservingSite.class);
		}

	public static ObservingSiteArrayMgr getArrayMgrForUser(SCParseUser user)
		{
		return (ObservingSiteArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingSite.class);
		}

	public Class<? extends SCParseObject> getSCParseObjectClass()
		{
		return ObservingSite.class;
		}
	}
