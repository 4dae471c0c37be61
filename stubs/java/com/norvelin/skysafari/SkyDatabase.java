// Stand-in for the native sky object database.
package com.norvelin.skysafari;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Stand-in for the native sky object database. It holds the small catalogue shipped in
 * stubs/data/skydata/catalog.csv (read from the class path) and searches it for real: by name, by
 * file, catalogue number and proper name, through the filters set below, and for tonight's best.
 * Filters stay set until clearAllFilters (which leaves the duplicates flag alone).
 */
public class SkyDatabase
	{
	/**
	 * One catalogue row. Angles are radians; NaN marks a missing value (ra NaN: computed position).
	 */
	static class Entry
		{
		int row;
		long file, id, catnum;
		String name, common, noun, con, date;
		String[] aliases;
		char type;
		double ra, dec, mag, dist;
		long messier, caldwell;
		int doubleIndex = -1, variableIndex = -1;

		SkyObjectID makeID()
			{
			return new SkyObjectID(file, 0, id, catnum, name, type);
			}
		}

	static final ArrayList<Entry> entries = new ArrayList<Entry>();
	private static final HashMap<SkyObjectID, Entry> entriesByID = new HashMap<SkyObjectID, Entry>();
	private static final HashSet<Integer> closedFiles = new HashSet<Integer>();

	private static boolean findDuplicates = true;
	private static boolean typeFilterOn;
	private static char typeMin, typeMax;
	private static int regionMin, regionMax;
	private static boolean magnitudeFilterOn;
	private static double magnitudeMin, magnitudeMax;
	private static boolean altitudeFilterOn;
	private static double altitudeMin, altitudeMax;
	private static boolean distanceFilterOn;
	private static double distanceMin, distanceMax;
	private static String findProperName;
	private static long findCatalogNumber;

	static
		{
		loadCatalog();
		// the optional catalogues (UCAC5, PGC) stay closed until SkyChart.readOptionalCatalogs
		closedFiles.add(8);
		closedFiles.add(9);
		}

	/**
	 * The rows of a data file in /skydata/ on the class path, split at commas; blank lines,
	 * # comments and the header line are left out. A missing or unreadable file gives no rows.
	 */
	static ArrayList<String[]> readDataFile(String name)
		{
		ArrayList<String[]> rows = new ArrayList<String[]>();
		InputStream in = SkyChart.class.getResourceAsStream("/skydata/" + name);
		if (in == null)
			{
			Log.e("SkyDatabase", "/skydata/" + name + " not on the class path");
			return rows;
			}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
			String line;
			boolean header = true;
			while ((line = reader.readLine()) != null)
				{
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				if (header)
					header = false;
				else
					rows.add(line.split(",", -1));
				}
			}
		catch (Exception ex)
			{
			Log.e("SkyDatabase", "cannot read /skydata/" + name, ex);
			}
		return rows;
		}

	private static void loadCatalog()
		{
		for (String[] f : readDataFile("catalog.csv"))
			{
			Entry e = new Entry();
			e.row = entries.size();
			e.file = Long.parseLong(f[0]);
			e.id = Long.parseLong(f[1]);
			e.catnum = Long.parseLong(f[2]);
			e.name = f[3];
			e.common = f[4];
			e.type = typeForCode(f[5]);
			e.noun = f[6];
			e.ra = f[7].length() == 0 ? Double.NaN : Double.parseDouble(f[7]) * Math.PI / 12.0;
			e.dec = f[8].length() == 0 ? Double.NaN : AstroLib.DEG_TO_RAD(Double.parseDouble(f[8]));
			e.mag = number(f[9]);
			e.dist = number(f[10]);
			e.con = f[11];
			e.messier = f[12].length() == 0 ? 0 : Long.parseLong(f[12]);
			e.caldwell = f[13].length() == 0 ? 0 : Long.parseLong(f[13]);
			e.doubleIndex = f[14].length() == 0 ? -1 : Integer.parseInt(f[14]);
			e.variableIndex = f[15].length() == 0 ? -1 : Integer.parseInt(f[15]);
			e.date = f[16];
			e.aliases = f[17].length() == 0 ? new String[0] : f[17].split(";");
			entries.add(e);
			entriesByID.put(e.makeID(), e);
			}
		}

	private static double number(String s)
		{
		return s.length() == 0 ? Double.NaN : Double.parseDouble(s);
		}

	private static char typeForCode(String code)
		{
		switch (code)
			{
			case "planet": return SkyObject.TYPE_PLANET;
			case "moon": return SkyObject.TYPE_MOON;
			case "asteroid": return SkyObject.TYPE_ASTEROID;
			case "comet": return SkyObject.TYPE_COMET;
			case "satellite": return SkyObject.TYPE_SATELLITE;
			case "star": return SkyObject.TYPE_SINGLE_STAR;
			case "double": return SkyObject.TYPE_DOUBLE_STAR;
			case "variable": return SkyObject.TYPE_VARIABLE_STAR;
			case "open": return SkyObject.TYPE_OPEN_CLUSTER;
			case "globular": return SkyObject.TYPE_GLOBULAR_CLUSTER;
			case "nebula": return SkyObject.TYPE_BRIGHT_NEBULA;
			case "planetary": return SkyObject.TYPE_PLANETARY_NEBULA;
			case "dark": return SkyObject.TYPE_DARK_NEBULA;
			case "galaxy": return SkyObject.TYPE_GALAXY;
			case "quasar": return SkyObject.TYPE_QUASAR;
			case "gamma": return SkyObject.TYPE_GAMMA_SOURCE;
			case "constellation": return SkyObject.TYPE_CONSTELLATION;
			case "asterism": return SkyObject.TYPE_ASTERISM;
			case "meteor": return SkyObject.TYPE_METEOR_SHOWER;
			default: return SkyObject.TYPE_NON_STAR;
			}
		}

	static Entry entryForID(SkyObjectID id)
		{
		return id == null ? null : entriesByID.get(id);
		}

	static Entry entryForPtr(long cSkyObjectPtr)
		{
		if (cSkyObjectPtr < 1 || cSkyObjectPtr > entries.size())
			return null;
		return entries.get((int)(cSkyObjectPtr - 1));
		}

	/**
	 * Index 0 is the Sun, 1..9 Mercury..Pluto (3, the Earth, is not in the catalogue: null).
	 */
	public static SkyObject getPlanet(int index, long cSkyChartPtr)
		{
		for (Entry e : entries)
			if (e.file == SkyObjectID.SOLAR_SYSTEM_FILE && e.type == SkyObject.TYPE_PLANET && e.id == index)
				return new SkyObject(e.row + 1);
		return null;
		}

	public static SkyObject getSkyObject(SkyObjectID id)
		{
		Entry e = entryForID(id);
		return e == null ? null : new SkyObject(e.row + 1);
		}

	// ---- filters ----

	public static void clearAllFilters()
		{
		typeFilterOn = false;
		regionMin = regionMax = 0;
		magnitudeFilterOn = false;
		altitudeFilterOn = false;
		distanceFilterOn = false;
		findProperName = null;
		findCatalogNumber = 0;
		}

	/**
	 * With duplicates off, an object whose name was already found is not reported again.
	 */
	public static void setFindDuplicates(boolean find)
		{
		findDuplicates = find;
		}

	/**
	 * "" finds only objects that have a proper (common) name; null lifts the condition; any other
	 * text finds objects with that proper name.
	 */
	public static void setFindProperName(String name)
		{
		findProperName = name;
		}

	/**
	 * 0 lifts the condition. SkyData.MESSIER_NUM(0) / CALDWELL_NUM(0) find every object of that
	 * catalogue, MESSIER_NUM(n) / CALDWELL_NUM(n) one of them; a plain number is the object's own
	 * catalogue number.
	 */
	public static void setFindCatalogNumber(long catalogNumber)
		{
		findCatalogNumber = catalogNumber;
		}

	public static void setTypeFilter(char min, char max)
		{
		typeFilterOn = true;
		typeMin = min;
		typeMax = max;
		}

	/**
	 * Regions are the 24 one-hour slices of right ascension, numbered 1 to 24; (0, 0) is the
	 * whole sky.
	 */
	public static void setRegionFilter(int min, int max)
		{
		regionMin = min;
		regionMax = max;
		}

	public static void setMagnitudeFilter(double min, double max)
		{
		magnitudeFilterOn = true;
		magnitudeMin = min;
		magnitudeMax = max;
		}

	/**
	 * Altitude (radians) above the chart's horizon at the chart's time.
	 */
	public static void setAltitudeFilter(double min, double max)
		{
		altitudeFilterOn = true;
		altitudeMin = min;
		altitudeMax = max;
		}

	/**
	 * Distance in parsecs.
	 */
	public static void setDistanceFilter(double min, double max)
		{
		distanceFilterOn = true;
		distanceMin = min;
		distanceMax = max;
		}

	public static void closeSkyDataFile(int fileIndex)
		{
		closedFiles.add(fileIndex);
		}

	static void openSkyDataFile(int fileIndex)
		{
		closedFiles.remove(fileIndex);
		}

	private static boolean passesFilters(Entry e, String properName, long catalogNumber)
		{
		if (closedFiles.contains((int)e.file))
			return false;
		if (typeFilterOn && (e.type < typeMin || e.type > typeMax))
			return false;
		if (regionMax > 0)
			{
			double[] radec = SkyChart.equatorialPosition(e, SkyChart.getJulianDate());
			int region = 1 + (int)Math.floor(radec[0] * 12.0 / Math.PI) % 24;
			if (region < regionMin || region > regionMax)
				return false;
			}
		if (magnitudeFilterOn && (Double.isNaN(e.mag) || e.mag < magnitudeMin || e.mag > magnitudeMax))
			return false;
		if (distanceFilterOn && (Double.isNaN(e.dist) || e.dist < distanceMin || e.dist > distanceMax))
			return false;
		if (altitudeFilterOn)
			{
			double alt = SkyChart.horizonPosition(e, SkyChart.getJulianDate())[1];
			if (alt < altitudeMin || alt > altitudeMax)
				return false;
			}
		if (properName != null)
			{
			if (properName.length() == 0 ? e.common.length() == 0 : !e.common.equalsIgnoreCase(properName))
				return false;
			}
		if (catalogNumber != 0)
			{
			long catalog = catalogNumber >> SkyData.CATALOG_SHIFT;
			long number = catalogNumber & ((1L << SkyData.CATALOG_SHIFT) - 1);
			if (catalog == SkyData.CATALOG_MESSIER)
				return e.messier > 0 && (number == 0 || e.messier == number);
			if (catalog == SkyData.CATALOG_CALDWELL)
				return e.caldwell > 0 && (number == 0 || e.caldwell == number);
			return e.catnum == catalogNumber;
			}
		return true;
		}

	private static int capacity(SkyObjectID[] out, int max)
		{
		return Math.max(0, Math.min(max, out.length));
		}

	/**
	 * Adds e to out[count] unless duplicates are off and its name was already found. Returns the
	 * new count.
	 */
	private static int add(Entry e, SkyObjectID[] out, int count, HashSet<String> names)
		{
		if (!findDuplicates && !names.add(e.name.toLowerCase()))
			return count;
		out[count] = e.makeID();
		return count + 1;
		}

	private static int find(int fileIndex, String properName, long catalogNumber, SkyObjectID[] out, int max)
		{
		int limit = capacity(out, max);
		int count = 0;
		HashSet<String> names = new HashSet<String>();
		for (Entry e : entries)
			{
			if (count >= limit)
				break;
			if (e.file == fileIndex && passesFilters(e, properName, catalogNumber))
				count = add(e, out, count, names);
			}
		return count;
		}

	public static int findSkyObjectsInFile(int fileIndex, SkyObjectID[] out, int max)
		{
		return find(fileIndex, findProperName, findCatalogNumber, out, max);
		}

	public static int findSkyObjectsWithCatalogNumber(long catalogNumber, int fileIndex, SkyObjectID[] out, int max)
		{
		return find(fileIndex, findProperName, catalogNumber, out, max);
		}

	public static int findSkyObjectsWithProperName(String properName, int fileIndex, SkyObjectID[] out, int max)
		{
		return find(fileIndex, properName, findCatalogNumber, out, max);
		}

	/**
	 * Lower case, letters and digits only: "M 31", "m31" and "M-31" all become "m31".
	 */
	private static String normalize(String s)
		{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			{
			char c = Character.toLowerCase(s.charAt(i));
			if (Character.isLetterOrDigit(c))
				b.append(c);
			}
		return b.toString();
		}

	/**
	 * 0 no match, 1 some name of e starts with target, 2 some name of e is target.
	 */
	private static int nameMatch(Entry e, String target)
		{
		int best = 0;
		ArrayList<String> names = new ArrayList<String>();
		names.add(e.name);
		names.add(e.common);
		for (String alias : e.aliases)
			names.add(alias);
		for (String n : names)
			{
			String norm = normalize(n);
			if (norm.length() == 0)
				continue;
			if (norm.equals(target))
				return 2;
			if (norm.startsWith(target))
				best = 1;
			}
		return best;
		}

	/**
	 * Finds objects by name, case-insensitively, among the catalogue name, the common name and
	 * the other names. Objects with a name equal to the text are found; only when there are none,
	 * objects with a name beginning with it.
	 */
	public static int findSkyObjects(String name, SkyObjectID[] out, int max)
		{
		String target = normalize(name);
		int limit = capacity(out, max);
		if (target.length() == 0)
			return 0;
		ArrayList<Entry> exact = new ArrayList<Entry>();
		ArrayList<Entry> prefix = new ArrayList<Entry>();
		for (Entry e : entries)
			{
			if (!passesFilters(e, findProperName, findCatalogNumber))
				continue;
			int match = nameMatch(e, target);
			if (match == 2)
				exact.add(e);
			else if (match == 1)
				prefix.add(e);
			}
		int count = 0;
		HashSet<String> names = new HashSet<String>();
		for (Entry e : exact.size() > 0 ? exact : prefix)
			{
			if (count >= limit)
				break;
			count = add(e, out, count, names);
			}
		return count;
		}

	/**
	 * The showpieces up at least 20 degrees tonight: planets, the Moon, double stars and deep-sky
	 * objects no fainter than magnitude 6 (list type 1), 8 (2) or 10 (3). "Tonight" is now if the
	 * Sun is more than 6 degrees down, otherwise an hour after today's civil dusk.
	 */
	public static int getTonightsBest(long cSkyChartPtr, SkyObjectID[] out, int max, int listType)
		{
		double magLimit = listType >= 3 ? 10.0 : (listType == 2 ? 8.0 : 6.0);
		double jd = SkyChart.getJulianDate();
		SkyObject sun = getPlanet(0, cSkyChartPtr);
		if (sun != null && SkyChart.horizonPosition(entryForPtr(sun.cSkyObjectPtr), jd)[1] > AstroLib.DEG_TO_RAD(-6.0))
			{
			double dusk = SkyChart.computeObjectRiseSetTime(sun.cSkyObjectPtr, (short)1, -6.0);
			if (!Double.isNaN(dusk))
				jd = dusk + 1.0 / 24.0;
			}
		int limit = capacity(out, max);
		int count = 0;
		for (Entry e : entries)
			{
			if (count >= limit)
				break;
			boolean candidate;
			if (e.type == SkyObject.TYPE_PLANET)
				candidate = e.id != SkyObjectID.SUN_INDEX;
			else if (e.type == SkyObject.TYPE_MOON)
				candidate = e.id == SkyObjectID.MOON_INDEX;
			else if (e.type == SkyObject.TYPE_DOUBLE_STAR)
				candidate = true;
			else if (e.type >= SkyObject.TYPE_OPEN_CLUSTER && e.type <= SkyObject.TYPE_GAMMA_SOURCE)
				candidate = !Double.isNaN(e.mag) && e.mag <= magLimit;
			else
				candidate = false;
			if (candidate && SkyChart.horizonPosition(e, jd)[1] >= AstroLib.DEG_TO_RAD(20.0))
				out[count++] = e.makeID();
			}
		return count;
		}
	}
