package com.norvelin.skysafari.scparse;

// FOVIndicatorArrayMgr maintains an array of all the FOVIndicator objects belonging to an individual user.
public class FOVIndicatorArrayMgr extends SCParseObjectArrayMgr<FOVIndicator>
	{
	public static FOVIndicatorArrayMgr getArrayMgrForCurrentUser()
		{
		return (FOVIndicatorArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, FOVIndicator.class);
		}

	public static FOVIndicatorArrayMgr getArrayMgrForUser(SCParseUser user)
		{
		return (FOVIndicatorArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, FOVIndicator.class);
		}

	public Class<? extends SCParseObject> getSCParseObjectClass()
		{
		return FOVIndicator.class;
		}
	}
