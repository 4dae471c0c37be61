package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A named observing session; observations may point at it.
 */
@ParseClassName("ObservingSession")
public class ObservingSession extends SCParseObject {
}
