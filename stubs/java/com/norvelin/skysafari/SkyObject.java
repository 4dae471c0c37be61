// Stand-in for the native sky engine's sky object (see the class comment).
package com.norvelin.skysafari;

/*
 * Stand-in for the native sky engine's sky object (the JNI side of SkyObject): a handle into the
 * stand-in catalogue of SkyDatabase (cSkyObjectPtr = catalogue row + 1), its type constants and
 * its name styles.
 */
public class SkyObject
	{
	// Object types. The order matters: SINGLE_STAR..NON_STAR are stars, OPEN_CLUSTER..GAMMA_SOURCE
	// deep-sky objects and GALAXY..QUASAR galaxies.
	public static final char TYPE_PLANET = 1;
	public static final char TYPE_MOON = 2;
	public static final char TYPE_ASTEROID = 3;
	public static final char TYPE_COMET = 4;
	public static final char TYPE_SATELLITE = 5;
	public static final char TYPE_SINGLE_STAR = 10;
	public static final char TYPE_DOUBLE_STAR = 11;
	public static final char TYPE_VARIABLE_STAR = 12;
	public static final char TYPE_NON_STAR = 13;
	public static final char TYPE_OPEN_CLUSTER = 20;
	public static final char TYPE_GLOBULAR_CLUSTER = 21;
	public static final char TYPE_BRIGHT_NEBULA = 22;
	public static final char TYPE_PLANETARY_NEBULA = 23;
	public static final char TYPE_DARK_NEBULA = 24;
	public static final char TYPE_GALAXY = 25;
	public static final char TYPE_QUASAR = 26;
	public static final char TYPE_GAMMA_SOURCE = 27;
	public static final char TYPE_CONSTELLATION = 40;
	public static final char TYPE_ASTERISM = 41;
	public static final char TYPE_METEOR_SHOWER = 42;

	// Name styles for nameForObject: the catalogue designation alone ("M 31"), or followed by the
	// common name when there is one ("M 31 (Andromeda Galaxy)").
	public static final int kObjectNameStyleCatalogOnly = 0;
	public static final int kObjectNameStyleCatalogThenCommon = 1;

	public long cSkyObjectPtr;

	public SkyObject(long cSkyObjectPtr)
		{
		this.cSkyObjectPtr = cSkyObjectPtr;
		}

	/**
	 * Distance in parsecs; NaN when unknown.
	 */
	public double getDistance(long cSkyObjectPtr)
		{
		SkyDatabase.Entry e = SkyDatabase.entryForPtr(cSkyObjectPtr);
		return e == null ? Double.NaN : e.dist;
		}

	public char getType(long cSkyObjectPtr)
		{
		SkyDatabase.Entry e = SkyDatabase.entryForPtr(cSkyObjectPtr);
		return e == null ? 0 : e.type;
		}

	/**
	 * Unit vector toward the object at the chart's time, in J2000 equatorial coordinates.
	 */
	public void getDirection(long cSkyObjectPtr, MutableDouble x, MutableDouble y, MutableDouble z)
		{
		SkyDatabase.Entry e = SkyDatabase.entryForPtr(cSkyObjectPtr);
		if (e == null)
			{
			x.value = y.value = z.value = 0.0;
			return;
			}
		double[] radec = SkyChart.equatorialPosition(e, SkyChart.getJulianDate());
		AstroLib.AASphericalToXYZ(radec[0], radec[1], 1.0, x, y, z);
		}

	/**
	 * The object's name in the given style. An ID not in the catalogue gives the name it carries;
	 * a null ID gives "".
	 */
	public static String nameForObject(long cSkyChartPtr, SkyObjectID id, int nameStyle)
		{
		if (id == null)
			return "";
		SkyDatabase.Entry e = SkyDatabase.entryForID(id);
		if (e == null)
			return id.name == null ? "" : id.name;
		if (nameStyle == kObjectNameStyleCatalogThenCommon && e.common.length() > 0 && !e.name.contains(e.common))
			return e.name + " (" + e.common + ")";
		return e.name;
		}
	}
