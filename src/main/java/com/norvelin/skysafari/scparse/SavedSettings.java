package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A named set of the user's saved settings.
 */
@ParseClassName("SavedSettings")
public class SavedSettings extends SCParseObject {
}
