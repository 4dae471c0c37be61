package com.norvelin.skysafari.scparse;

// SkyObjectObservationArrayMgr maintains an array of all the SkyObjectObservation objects belonging to an individual user.
public class SkyObjectObservationArrayMgr extends SCParseObjectArrayMgr<SkyObjectObservation>
	{
	public static SkyObjectObservationArrayMgr getArrayMgrForCurrentUser()
		{
		return (SkyObjectObservationArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, SkyObjectObservation.class);
		}

	public static SkyObjectObservationArrayMgr getArrayMgrForUser(SCParseUser user)
		{
		return (SkyObjectObservationArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, SkyObjectObservation.class);
		}

	public Class<? extends SCParseObject> getSCParseObjectClass()
		{
		return SkyObjectObservation.class;
		}
	}
