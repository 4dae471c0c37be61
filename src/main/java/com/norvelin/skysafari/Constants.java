package com.norvelin.skysafari;

/**
 * Marker interface of the classes that share the app's constants; none is defined yet.
 */
public interface Constants
	{
	}
