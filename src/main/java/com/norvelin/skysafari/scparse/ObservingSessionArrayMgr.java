package com.norvelin.skysafari.scparse;

// ObservingSessionArrayMgr maintains an array of all the ObservingSession objects belonging to an individual user.
public class ObservingSessionArrayMgr extends SCParseObjectArrayMgr<ObservingSession>
	{
	public static ObservingSessionArrayMgr getArrayMgrForCurrentUser()
		{
		return (ObservingSessionArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, ObservingSession.class);
		}

	public static ObservingSessionArrayMgr getArrayMgrForUser(SCParseUser user)
		{
		return (ObservingSessionArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingSession.class);
		}

	public Class<? extends SCParseObject> getSCParseObjectClass()
		{
		return ObservingSession.class;
		}
	}
