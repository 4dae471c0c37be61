package com.norvelin.skysafari;

/**
 * Identifies one sky object of the sky database: the catalogue file it is in, its number within
 * that file and its type. Two IDs are equal when these three agree; the catalogue number and name
 * travel along (for display and sorting) but do not take part in equality.
 */
public class SkyObjectID
	{
	public static final long SOLAR_SYSTEM_FILE = 1;
	public static final long SUN_INDEX = 0;
	public static final long MOON_INDEX = 301;

	public long dataFile;		// catalogue file: 1 solar system, 2 stars, 4 deep sky, 5 constellations & co.
	public long subIndex;		// part of the file the object is in; 0 throughout the built-in catalogue
	public long objectIndex;	// the object's number within its file
	public long catalogNumber;	// its catalogue number
	public String name;
	public char type;

	public SkyObjectID()
		{
		}

	public SkyObjectID(long dataFile, long subIndex, long objectIndex, long catalogNumber, String name, char type)
		{
		set(dataFile, subIndex, objectIndex, catalogNumber, name, type);
		}

	public void set(long dataFile, long subIndex, long objectIndex, long catalogNumber, String name, char type)
		{
		this.dataFile = dataFile;
		this.subIndex = subIndex;
		this.objectIndex = objectIndex;
		this.catalogNumber = catalogNumber;
		this.name = name;
		this.type = type;
		}

	public void set(SkyObjectID other)
		{
		set(other.dataFile, other.subIndex, other.objectIndex, other.catalogNumber, other.name, other.type);
		}

	public static void setSunSkyObjectID(SkyObjectID id)
		{
		id.set(SOLAR_SYSTEM_FILE, 0, SUN_INDEX, SUN_INDEX, "Sun", SkyObject.TYPE_PLANET);
		}

	public static void setMoonSkyObjectID(SkyObjectID id)
		{
		id.set(SOLAR_SYSTEM_FILE, 0, MOON_INDEX, MOON_INDEX, "Moon", SkyObject.TYPE_MOON);
		}

	/**
	 * Null-safe comparison: a null ID equals nothing, not even another null.
	 */
	public static boolean skyObjectIDsEqual(SkyObjectID a, SkyObjectID b)
		{
		return a != null && a.equals(b);
		}

	@Override
	public boolean equals(Object o)
		{
		if (this == o)
			return true;
		if (!(o instanceof SkyObjectID))
			return false;
		SkyObjectID other = (SkyObjectID)o;
		return dataFile == other.dataFile && objectIndex == other.objectIndex && type == other.type;
		}

	@Override
	public int hashCode()
		{
		return (int)(dataFile * 31 + objectIndex * 1009 + type);
		}

	/**
	 * Writes the ID into a new settings dictionary. Returns its handle (the caller owns it), or
	 * 0 if it could not be created.
	 */
	public long saveToCSettings()
		{
		long settings = CSettings.createCSettings("Name", name == null ? "" : name);
		if (settings == 0)
			return 0;
		CSettings.addValue(settings, "DataFile", (double)dataFile);
		CSettings.addValue(settings, "SubIndex", (double)subIndex);
		CSettings.addValue(settings, "ObjectIndex", (double)objectIndex);
		CSettings.addValue(settings, "CatalogNumber", (double)catalogNumber);
		CSettings.addValue(settings, "Type", (double)type);
		return settings;
		}

	/**
	 * Reads an ID written by saveToCSettings. Returns false, leaving this ID unchanged, when the
	 * dictionary lacks the file, index or type.
	 */
	public boolean readFromCSettings(long settings)
		{
		if (settings == 0)
			return false;
		double file = CSettings.getValue(settings, "DataFile", 0, Double.NaN);
		double index = CSettings.getValue(settings, "ObjectIndex", 0, Double.NaN);
		double objType = CSettings.getValue(settings, "Type", 0, Double.NaN);
		if (Double.isNaN(file) || Double.isNaN(index) || Double.isNaN(objType))
			return false;
		double sub = CSettings.getValue(settings, "SubIndex", 0, 0.0);
		double number = CSettings.getValue(settings, "CatalogNumber", 0, index);
		String objName = CSettings.getValue(settings, "Name", 0, "");
		set((long)file, (long)sub, (long)index, (long)number, objName, (char)objType);
		return true;
		}

	@Override
	public String toString()
		{
		return name + " [" + dataFile + "/" + objectIndex + "/" + (int)type + "]";
		}
	}
