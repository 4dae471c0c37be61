package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A named observing session; observations may point at it.
 */
@ParseClassName("ObservingSession")
public class ObservingSession extends SCParseObject
	{
	public static ObservingSession create()
		{
		ObservingSession o = new ObservingSession();
		o.initialize();
		return o;
		}

	public static String getDataUpdateKey()
		{
		return UserData.getDataUpdateKeyForClass(ObservingSession.class);
		}
	}
