package com.norvelin.skysafari;

/**
 * A 3-vector (rectangular coordinates).
 */
public class XYZ
	{
	public double x, y, z;

	public XYZ(double x, double y, double z)
		{
		this.x = x;
		this.y = y;
		this.z = z;
		}
	}
