package com.norvelin.skysafari;

/**
 * Told which location the user picked on a location screen.
 */
public interface LocationPickedListener
	{
	void locationPicked(UserLocation location);
	}
