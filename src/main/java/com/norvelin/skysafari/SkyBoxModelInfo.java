package com.norvelin.skysafari;

/**
 * Ideal camera settings for one phone model, filled in by the native SkyBox.getSkyBoxModelInfo.
 * found stays false for a model the library does not know.
 */
public class SkyBoxModelInfo
	{
	public boolean found;
	public float exposure;		// seconds
	public int iso;
	public float focus;			// diopters
	}
