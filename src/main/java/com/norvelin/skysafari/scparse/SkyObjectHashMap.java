package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.SkyDatabase;
import com.norvelin.skysafari.SkyObjectID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A sky object of an observing list or observation, kept as a dictionary Parse can store:
 * <ul>
 * <li>"name": the object's name, shown when the sky database does not know the object;</li>
 * <li>"dataFile", "subIndex", "objectIndex", "catalogNumber", "type": its SkyObjectID (type as
 * the character's code); absent until the object has been found in the sky database;</li>
 * <li>"ra", "dec": optional position, as numeric strings;</li>
 * <li>"sortOrder": its place in the list, 1, 2, ...</li>
 * </ul>
 * A dictionary with only a name (as the lists repository has them) gets its ID when validated.
 */
public class SkyObjectHashMap {
    public static final String KEY_NAME = "name";
    public static final String KEY_DATAFILE = "dataFile";
    public static final String KEY_SUBINDEX = "subIndex";
    public static final String KEY_OBJECTINDEX = "objectIndex";
    public static final String KEY_CATALOGNUMBER = "catalogNumber";
    public static final String KEY_TYPE = "type";
    public static final String KEY_RA = "ra";
    public static final String KEY_DEC = "dec";
    public static final String KEY_SORTORDER = "sortOrder";

    private static final int MAX_NAME_MATCHES = 20;

    private static Number getNumber(HashMap skyObject, String key) {
        Object value = skyObject.get(key);
        return value instanceof Number ? (Number)value : null;
    }

    private static String getString(HashMap skyObject, String key) {
        Object value = skyObject != null ? skyObject.get(key) : null;
        return value != null ? value.toString() : null;
    }

    /**
     * The object's ID, or null when the dictionary holds none.
     */
    public static SkyObjectID getSkyObjectID(HashMap skyObject) {
        if (skyObject == null)
            return null;
        Number dataFile = getNumber(skyObject, KEY_DATAFILE);
        Number objectIndex = getNumber(skyObject, KEY_OBJECTINDEX);
        Number type = getNumber(skyObject, KEY_TYPE);
        if (dataFile == null || objectIndex == null || type == null)
            return null;
        Number subIndex = getNumber(skyObject, KEY_SUBINDEX);
        Number catalogNumber = getNumber(skyObject, KEY_CATALOGNUMBER);
        String name = getString(skyObject, KEY_NAME);
        return new SkyObjectID(dataFile.longValue(), subIndex != null ? subIndex.longValue() : 0, objectIndex.longValue(),
                catalogNumber != null ? catalogNumber.longValue() : objectIndex.longValue(), name != null ? name : "", (char)type.intValue());
    }

    /**
     * Writes the ID into the dictionary. Its name replaces the stored one unless it is empty.
     */
    public static void setSkyObjectID(HashMap skyObject, SkyObjectID skyObjectID) {
        skyObject.put(KEY_DATAFILE, skyObjectID.dataFile);
        skyObject.put(KEY_SUBINDEX, skyObjectID.subIndex);
        skyObject.put(KEY_OBJECTINDEX, skyObjectID.objectIndex);
        skyObject.put(KEY_CATALOGNUMBER, skyObjectID.catalogNumber);
        skyObject.put(KEY_TYPE, (int)skyObjectID.type);
        if (skyObjectID.name != null && skyObjectID.name.length() > 0)
            skyObject.put(KEY_NAME, skyObjectID.name);
    }

    /**
     * Leaves only values Parse can store: a character becomes its code; other values that are not
     * strings, numbers or booleans are dropped.
     */
    public static void prepareToPersist(HashMap skyObject) {
        Iterator<Map.Entry> entries = skyObject.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = entries.next();
            Object value = entry.getValue();
            if (value instanceof Character)
                entry.setValue((int)(Character)value);
            else if (!(value instanceof String || value instanceof Number || value instanceof Boolean))
                entries.remove();
        }
    }

    /**
     * True when the dictionary's ID names an object of the sky database.
     */
    public static boolean isValid(HashMap skyObject) {
        SkyObjectID skyObjectID = getSkyObjectID(skyObject);
        return skyObjectID != null && SkyDatabase.getSkyObject(skyObjectID) != null;
    }

    /**
     * Makes the dictionary name an object of the sky database if it can: a dictionary whose ID is
     * unknown there is looked up by its name, and takes the ID of the object with that name (or of
     * the only object found). Returns whether the dictionary changed.
     */
    public static boolean validate(HashMap skyObject) {
        if (skyObject == null || isValid(skyObject))
            return false;
        String name = getString(skyObject, KEY_NAME);
        if (name == null || name.length() == 0)
            return false;
        SkyObjectID[] found = new SkyObjectID[MAX_NAME_MATCHES];
        for (int i = 0; i < found.length; i++)
            found[i] = new SkyObjectID();
        SkyDatabase.clearAllFilters();
        int count = SkyDatabase.findSkyObjects(name, found, found.length);
        SkyObjectID match = null;
        for (int i = 0; i < count && i < found.length && match == null; i++)
            if (found[i] != null && name.equalsIgnoreCase(found[i].name))
                match = found[i];
        if (match == null && count == 1)
            match = found[0];
        if (match == null)
            return false;
        setSkyObjectID(skyObject, match);
        return true;
    }

    /**
     * The stored name, or "" without one.
     */
    public static String getNameForInvalidObject(HashMap skyObject) {
        String name = getString(skyObject, KEY_NAME);
        return name != null ? name : "";
    }

    public static String getRA(HashMap skyObject) {
        return getString(skyObject, KEY_RA);
    }

    public static String getDec(HashMap skyObject) {
        return getString(skyObject, KEY_DEC);
    }

    /**
     * True when both dictionaries name the same object: the same ID, or, where either has none, the
     * same name.
     */
    public static boolean sameObject(HashMap a, HashMap b) {
        if (a == null || b == null)
            return false;
        SkyObjectID idA = getSkyObjectID(a);
        SkyObjectID idB = getSkyObjectID(b);
        if (idA != null && idB != null)
            return idA.equals(idB);
        String nameA = getString(a, KEY_NAME);
        return nameA != null && nameA.length() > 0 && nameA.equals(getString(b, KEY_NAME));
    }

    /**
     * A dictionary for each ID, in order.
     */
    public static ArrayList<HashMap> makeSkyObjects(SkyObjectID[] skyObjectIDs, int count) {
        ArrayList<HashMap> skyObjects = new ArrayList<HashMap>();
        for (int i = 0; i < count && i < skyObjectIDs.length; i++) {
            if (skyObjectIDs[i] == null)
                continue;
            HashMap skyObject = new HashMap();
            setSkyObjectID(skyObject, skyObjectIDs[i]);
            skyObjects.add(skyObject);
        }
        return skyObjects;
    }
}
