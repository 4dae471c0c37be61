package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A named set of the user's saved settings.
 */
@ParseClassName("SavedSettings")
public class SavedSettings extends SCParseObject
	{
	public static SavedSettings create()
		{
		SavedSettings o = new SavedSettings();
		o.initialize();
		return o;
		}

	public static String getDataUpdateKey()
		{
		return UserData.getDataUpdateKeyForClass(SavedSettings.class);
		}
	}
