// Stand-in for the native sky data tables (see the class comment).
package com.norvelin.skysafari;

/*
 * Stand-in for the native sky data tables: the double and variable star tables (over the
 * stand-in catalogue of SkyDatabase) and the encoding of Messier and Caldwell numbers.
 */
public class SkyData
	{
	static final int CATALOG_SHIFT = 40;	// catalogue code above bit 40, number below
	static final long CATALOG_MESSIER = 1;
	static final long CATALOG_CALDWELL = 2;

	/**
	 * The catalogue number of Messier object n; n = 0 stands for every Messier object.
	 */
	public static long MESSIER_NUM(long n)
		{
		return (CATALOG_MESSIER << CATALOG_SHIFT) | n;
		}

	public static long CALDWELL_NUM(long n)
		{
		return (CATALOG_CALDWELL << CATALOG_SHIFT) | n;
		}

	/**
	 * Fills out with the index-th double star of the table; false if there is none at index.
	 */
	public static boolean getDoubleStar(int index, SkyObjectID out)
		{
		for (SkyDatabase.Entry e : SkyDatabase.entries)
			if (e.doubleIndex == index)
				{
				out.set(e.makeID());
				return true;
				}
		return false;
		}

	public static boolean getVariableStar(int index, SkyObjectID out)
		{
		for (SkyDatabase.Entry e : SkyDatabase.entries)
			if (e.variableIndex == index)
				{
				out.set(e.makeID());
				return true;
				}
		return false;
		}
	}
