package com.norvelin.skysafari;

/**
 * A double passed by reference, for methods that return more than one value.
 */
public class MutableDouble
	{
	public double value;

	public MutableDouble()
		{
		value = 0.0;
		}
	}
