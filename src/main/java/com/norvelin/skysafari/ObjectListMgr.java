/*
 * Builds the named lists of sky objects that the search screen offers, and keeps a
 * most-recent-first history of objects that it saves to and loads from a file through CSettings.
 * List titles are localized strings loaded into static fields on first use. getList compares the
 * requested name with those titles, sets SkyDatabase filters, fills the static objectIDs buffer,
 * sorts it when a sort type applies, and wraps the result in an ObjectList. Every list except
 * history is written into that same buffer, so each getList call overwrites the entries of any
 * ObjectList returned earlier. addSkyObjectIDToHistory marks the history as changed, and
 * saveHistory writes the file only when it has changed or is missing.
 */
package com.norvelin.skysafari;

import android.util.Log;

import java.io.File;

/**
 * All state is static and the class is used without instances; callers share one buffer and one
 * history.
 */
public class ObjectListMgr implements Constants {
    /**
     * Capacity of the shared objectIDs buffer, and the result limit passed to most database
     * searches in getList.
     */
    public static final int MAX_OBJECT_IDS = 10000;
    /**
     * Largest history kept; adding beyond it drops the oldest entry, which is at the end of
     * historyIDs.
     */
    public static final int MAX_HISTORY_IDS = 50;

    /**
     * Stored in Utility.getDocsDir() and read back by loadHistory.
     */
    public static final String HISTORY_FILE_NAME = "History.txt";
    /**
     * saveHistoryToCSettings writes this key with "3.0", and loadHistoryFromCSettings only reads
     * entries when the key is present.
     */
    public static final String HISTORY_VERSION_KEY = "HistoryVersion";

    /**
     * Null until loadIndividualListTitles runs; getList and defaultSortTypeForList match list
     * names against these strings with equals.
     */
    public static String kHistoryList = null;
    public static String kTonightsBestList = null;
    public static String kNamedStarList = null;
    public static String kPlanetList = null;
    public static String kMoonList = null;
    public static String kAsteroidList = null;
    public static String kCometList = null;
    public static String kSatelliteList = null;
    public static String kBrightStarList = null;
    public static String kNearbyStarList = null;
    public static String kDoubleStarList = null;
    public static String kVariableStarList = null;
    public static String kNamedDeepSkyList = null;
    public static String kMessierList = null;
    public static String kCaldwellList = null;
    public static String kConstellationList = null;
    public static String kAsterismList = null;
    public static String kMeteorShowerList = null;
    public static String kZodiacalConstList = null;

    /**
     * Set by addSkyObjectIDToHistory and cleared by saveHistory, so unchanged history is not
     * rewritten.
     */
    private static boolean historyChanged;
    private static int historySize;
    /**
     * Shared result buffer filled by getList for every non-history list and returned directly by
     * getSkyObjectIDs.
     */
    private static SkyObjectID[] objectIDs = new SkyObjectID[MAX_OBJECT_IDS];
    /**
     * Index 0 is the most recent entry; only the first historySize slots are meaningful, and later
     * slots may still hold old references.
     */
    private static SkyObjectID[] historyIDs = new SkyObjectID[MAX_HISTORY_IDS];
    /**
     * Built once by getTitlesOfLists; reloadIndividualListTitles does not rebuild it.
     */
    private static String[] listTitles;
    private static double[] visibleTimes = new double[MAX_OBJECT_IDS];

    /**
     * Takes the sun as planet 0 of the current chart and passes its native pointer with -6.0, the
     * solar altitude in degrees that defines civil twilight.
     */
    public static double civilDuskJD() {
        long sun = SkyDatabase.getPlanet(0, SkyChart.getCSkyChartPtr()).cSkyObjectPtr;
        return SkyChart.computeObjectRiseSetTime(sun, (short) 1, -6.0);
    }

    /**
     * Moves id to the front, removing any earlier copy so each id appears once. Example: [A,B,C]
     * plus C removes C (size 2), shifts to [A,A,B] and stores C to give [C,A,B]. With 50 entries
     * and a new id, size drops to 49, so the shift overwrites the last slot and the oldest entry
     * is lost.
     */
    public static void addSkyObjectIDToHistory(SkyObjectID id) {
        // Re-adding the current newest entry changes nothing, so historyChanged stays unset and no
        // save is triggered.
        if (historySize > 0 && id.equals(historyIDs[0])) {
            return;
        }
        historyChanged = true;
        for (int i = 0; i < historySize; ++i) {
            if (id.equals(historyIDs[i])) {
                // Reuses i to close the gap left by the match; the break then ends the outer
                // search.
                for (; i < historySize - 1; ++i) {
                    historyIDs[i] = historyIDs[i + 1];
                }
                historySize--;
                break;
            }
        }
        // Leaves room for the shift below, whose highest write is historyIDs[historySize]; without
        // this a full history would write past the array end.
        if (historySize >= MAX_HISTORY_IDS) {
            historySize--;
        }
        // Shifts from the end backward so that no entry is overwritten before it has been moved.
        for (int i = historySize - 1; i >= 0; --i) {
            historyIDs[i + 1] = historyIDs[i];
        }
        historyIDs[0] = id;
        historySize++;
    }

    /**
     * Returns the buffer itself; its contents are whatever the last getList call wrote.
     */
    public static SkyObjectID[] getSkyObjectIDs() {
        return objectIDs;
    }

    /**
     * kPlanetList serves as the loaded marker because every title is assigned in the same call;
     * clearing it forces a full reload.
     */
    public static void loadIndividualListTitles() {
        if (kPlanetList != null) {
            return;
        }
        kHistoryList = MyApplication.retrieveString(R.string.searchfrag_history);
        kTonightsBestList = MyApplication.retrieveString(R.string.searchfrag_tonightsbest);
        // The planet list title depends on the SKY_BOX variant.
        kPlanetList = MyApplication.retrieveString(CommonActivity.SKY_BOX ? R.string.searchfrag_moonplanets : R.string.searchfrag_sunplanets);
        kMoonList = MyApplication.retrieveString(R.string.searchfrag_moons);
        kAsteroidList = MyApplication.retrieveString(R.string.searchfrag_asteroids);
        kCometList = MyApplication.retrieveString(R.string.searchfrag_comets);
        kSatelliteList = MyApplication.retrieveString(R.string.searchfrag_satellites);
        kNamedStarList = MyApplication.retrieveString(R.string.searchfrag_namedstars);
        kBrightStarList = MyApplication.retrieveString(R.string.searchfrag_brighteststars);
        kNearbyStarList = MyApplication.retrieveString(R.string.searchfrag_neareststars);
        kDoubleStarList = MyApplication.retrieveString(R.string.searchfrag_doublestars);
        kVariableStarList = MyApplication.retrieveString(R.string.searchfrag_variablestars);
        kNamedDeepSkyList = MyApplication.retrieveString(R.string.searchfrag_deepskyobjects);
        kMessierList = MyApplication.retrieveString(R.string.searchfrag_messierobjects);
        kCaldwellList = MyApplication.retrieveString(R.string.searchfrag_caldwellobjects);
        kConstellationList = MyApplication.retrieveString(R.string.searchfrag_constellations);
        kAsterismList = MyApplication.retrieveString(R.string.searchfrag_asterisms);
        kMeteorShowerList = MyApplication.retrieveString(R.string.searchfrag_meteorshowers);
        kZodiacalConstList = MyApplication.retrieveString(R.string.searchfrag_zodiacalconstellations);
    }

    /**
     * Clears the marker so that every title string is read again from resources.
     */
    private static void reloadIndividualListTitles() {
        kPlanetList = null;
        loadIndividualListTitles();
    }

    /**
     * Picks the set by variant: 7 titles for SKY_BOX, 15 for Lite or Portal (no history, double or
     * variable stars), and 18 otherwise. kZodiacalConstList is loaded but is not in any of the
     * three sets.
     */
    public static String[] getTitlesOfLists() {
        if (listTitles == null) {
            loadIndividualListTitles();
            if (CommonActivity.SKY_BOX) {
                listTitles = new String[] {kPlanetList, kBrightStarList, kDoubleStarList, kMessierList, kCaldwellList, kConstellationList, kAsterismList};
            } else if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
                listTitles = new String[] { kTonightsBestList, kPlanetList, kMoonList, kSatelliteList, kAsteroidList, kCometList, kBrightStarList, kNearbyStarList, kNamedStarList, kNamedDeepSkyList, kMessierList, kCaldwellList, kConstellationList, kAsterismList, kMeteorShowerList};
            } else {
                listTitles = new String[] { kHistoryList, kTonightsBestList, kPlanetList, kMoonList, kSatelliteList, kAsteroidList, kCometList, kBrightStarList, kNearbyStarList, kNamedStarList, kDoubleStarList, kVariableStarList, kNamedDeepSkyList, kMessierList, kCaldwellList, kConstellationList, kAsterismList, kMeteorShowerList};
            }
        }
        return listTitles;
    }

    /**
     * Filters are cleared before and after the search so that each branch starts from a clean
     * filter state and leaves none behind. A name that matches no title gives an empty list with
     * sort type 1 and no sort setter.
     */
    public static ObjectList getList(String name, Settings settings) {
        SkyDatabase.clearAllFilters();
        loadIndividualListTitles();
        int count = 0;
        boolean indexed = false;
        boolean showCommonName = true;
        boolean isHistory = false;
        int sortType = 0;
        String settingsSortMethodName = null;
        // History passes historyIDs without copying, and sortType stays 0, so it is never sorted
        // and keeps its recency order.
        if (name.equals(kHistoryList)) {
            count = historySize;
            isHistory = true;
        } else if (name.equals(kTonightsBestList)) {
            // List type defaults to 1. The Plus, StarSeek and StellaAccess check comes after the
            // Pro check, so it wins if both kinds of flag are set.
            int listType = 1;
            if (CommonActivity.SKY_SAFARI_PRO) {
                listType = 3;
            }
            if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
                listType = 2;
            }
            count = SkyDatabase.getTonightsBest(SkyChart.getCSkyChartPtr(), objectIDs, MAX_OBJECT_IDS, listType);
            sortType = settings.getTonightsBestSort();
            settingsSortMethodName = "setTonightsBestSort";
            showCommonName = false;
        } else if (name.equals(kPlanetList)) {
            // SKY_BOX uses a fixed list of the moon plus seven planets (count 8). sortType stays 0
            // here, so this list is never sorted, although a sort setter name is still recorded.
            if (CommonActivity.SKY_BOX) {
                objectIDs[0] = new SkyObjectID();
                SkyObjectID.setMoonSkyObjectID(objectIDs[0]);
                objectIDs[1] = new SkyObjectID(1L, 0L, 1L, 1L, "Mercury", SkyObject.TYPE_PLANET);
                objectIDs[2] = new SkyObjectID(1L, 0L, 2L, 2L, "Venus", SkyObject.TYPE_PLANET);
                objectIDs[3] = new SkyObjectID(1L, 0L, 4L, 4L, "Mars", SkyObject.TYPE_PLANET);
                objectIDs[4] = new SkyObjectID(1L, 0L, 5L, 5L, "Jupiter", SkyObject.TYPE_PLANET);
                objectIDs[5] = new SkyObjectID(1L, 0L, 6L, 6L, "Saturn", SkyObject.TYPE_PLANET);
                objectIDs[6] = new SkyObjectID(1L, 0L, 7L, 7L, "Uranus", SkyObject.TYPE_PLANET);
                objectIDs[7] = new SkyObjectID(1L, 0L, 8L, 8L, "Neptune", SkyObject.TYPE_PLANET);
                count = 8;
            } else {
                // Other variants search data file 1 for planet-type objects and accept duplicates.
                SkyDatabase.setFindDuplicates(true);
                SkyDatabase.setTypeFilter(SkyObject.TYPE_PLANET, SkyObject.TYPE_PLANET);
                SkyDatabase.setRegionFilter(0, 0);
                count = SkyDatabase.findSkyObjectsInFile(1, objectIDs, MAX_OBJECT_IDS);

                // Appends up to four asteroids looked up by catalog number, each one only when the
                // lookup returns exactly one match. count grows only on success.
                if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
                    SkyObjectID[] oids = new SkyObjectID[1];
                    SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTEROID, SkyObject.TYPE_ASTEROID);
                    if (SkyDatabase.findSkyObjectsWithCatalogNumber(1, 1, oids, MAX_OBJECT_IDS - count) == 1) {
                        objectIDs[count++] = oids[0];
                    }
                    if (SkyDatabase.findSkyObjectsWithCatalogNumber(136199, 1, oids, MAX_OBJECT_IDS - count) == 1) {
                        objectIDs[count++] = oids[0];
                    }
                    if (SkyDatabase.findSkyObjectsWithCatalogNumber(136108, 1, oids, MAX_OBJECT_IDS - count) == 1) {
                        objectIDs[count++] = oids[0];
                    }
                    if (SkyDatabase.findSkyObjectsWithCatalogNumber(136472, 1, oids, MAX_OBJECT_IDS - count) == 1) {
                        objectIDs[count++] = oids[0];
                    }
                }

                // The stored planet sort applies only to the database-built list.
                sortType = settings.getPlanetsSort();
            }
            settingsSortMethodName = "setPlanetsSort";
        } else if (name.equals(kMoonList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_MOON, SkyObject.TYPE_MOON);
            SkyDatabase.setRegionFilter(0, 0);
            count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getMoonsSort();
            settingsSortMethodName = "setMoonsSort";
        } else if (name.equals(kAsteroidList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTEROID, SkyObject.TYPE_ASTEROID);
            SkyDatabase.setRegionFilter(0, 0);
            // Asteroids are limited to magnitude 13 and at most 100 results, not MAX_OBJECT_IDS.
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 13.0f);
            count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, 100);
            sortType = settings.getAsteroidsSort();
            settingsSortMethodName = "setAsteroidsSort";
        } else if (name.equals(kCometList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_COMET, SkyObject.TYPE_COMET);
            SkyDatabase.setRegionFilter(0, 0);
            // Comets use a fainter limit of magnitude 16, also capped at 100 results.
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 16.0f);
            count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, 100);
            sortType = settings.getCometsSort();
            settingsSortMethodName = "setCometsSort";
        } else if (name.equals(kSatelliteList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_SATELLITE, SkyObject.TYPE_SATELLITE);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 14.0f);
            // An altitude window of 0 to 90 degrees, converted to radians, keeps only satellites
            // above the horizon.
            SkyDatabase.setAltitudeFilter(0.0, AstroLib.DEG_TO_RAD(90.0f));
            SkyDatabase.setRegionFilter(0, 0);
            count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getSatellitesSort();
            settingsSortMethodName = "setSatellitesSort";
            indexed = true;
        } else if (name.equals(kBrightStarList)) {
            SkyDatabase.setFindDuplicates(true);
            // The Lite variant lists fewer bright stars, using a magnitude limit of 1.7 instead of
            // 2.6.
            if (CommonActivity.SKY_SAFARI_LITE) {
                SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 1.7f);
            } else {
                SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 2.6f);
            }
            // Asks for one fewer than capacity to leave a slot for the sun at index 0. Example: 40
            // stars occupy 1..40 after the shift, the sun goes to 0, and count becomes 41.
            count = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
            // Include sun for the list
            for (int i = count - 1; i >= 0; --i) {
                objectIDs[i + 1] = objectIDs[i];
            }
            SkyObjectID id = new SkyObjectID();
            SkyObjectID.setSunSkyObjectID(id);
            objectIDs[0] = id;
            count++;
            sortType = settings.getBrightestStarsSort();
            settingsSortMethodName = "setBrightestStarsSort";
        } else if (name.equals(kNearbyStarList)) {
            SkyDatabase.setFindDuplicates(true);
            if (CommonActivity.SKY_SAFARI_LITE) {
                // The Lite variant uses a smaller distance limit, 3.65 instead of 6.67.
                SkyDatabase.setDistanceFilter(0.0, 3.65f);
            } else {
                SkyDatabase.setDistanceFilter(0.0, 6.67f);
            }
            // As with bright stars, capacity minus one leaves room for the sun that is placed
            // first.
            count = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
            // Include the sun
            for (int i = count - 1; i >= 0; --i) {
                objectIDs[i + 1] = objectIDs[i];
            }
            SkyObjectID id = new SkyObjectID();
            SkyObjectID.setSunSkyObjectID(id);
            objectIDs[0] = id;
            count++;
            sortType = settings.getNearestStarsSort();
            settingsSortMethodName = "setNearestStarsSort";
        } else if (name.equals(kDoubleStarList)) {
            SkyDatabase.setFindDuplicates(false);
            // Put a skyOBjectID in the list for each double star
            SkyObjectID oid = new SkyObjectID();
            // Walks the fixed double-star table. A new SkyObjectID is allocated only after one has
            // been stored, so a failed lookup reuses the same object and every stored entry is a
            // separate object.
            for (int i = 0; i < 147; ++i) {
                if (SkyData.getDoubleStar(i, oid)) {
                    objectIDs[count++] = oid;
                    oid = new SkyObjectID();
                }
            }
            sortType = settings.getDoubleStarsSort();
            settingsSortMethodName = "setDoubleStarsSort";
        } else if (name.equals(kVariableStarList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyObjectID oid = new SkyObjectID();
            // Same pattern as the double stars, over the variable-star table.
            for (int i = 0; i < 115; ++i) {
                if (SkyData.getVariableStar(i, oid)) {
                    objectIDs[count++] = oid;
                    oid = new SkyObjectID();
                }
            }
            sortType = settings.getVariableStarsSort();
            settingsSortMethodName = "setVariableStarsSort";
        } else if (name.equals(kNamedStarList)) {
            SkyDatabase.setFindDuplicates(true);
            // An empty name, catalog number 0 and the single-star through variable-star type range
            // select named stars brighter than magnitude 30.
            SkyDatabase.setFindProperName("");
            SkyDatabase.setFindCatalogNumber(0L);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_SINGLE_STAR, SkyObject.TYPE_VARIABLE_STAR);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 30.0f);
            count = SkyDatabase.findSkyObjectsWithProperName("", 2, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getNamedStarsSort();
            settingsSortMethodName = "setNamedStarsSort";
            indexed = true;
        } else if (name.equals(kNamedDeepSkyList)) {
            SkyDatabase.setFindDuplicates(false);
            // The type range runs from open clusters through gamma sources, limited to magnitude
            // 14 and without duplicates.
            SkyDatabase.setTypeFilter(SkyObject.TYPE_OPEN_CLUSTER, SkyObject.TYPE_GAMMA_SOURCE);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 14.0f);
            SkyDatabase.setFindProperName("");
            SkyDatabase.setFindCatalogNumber(0L);
            count = SkyDatabase.findSkyObjectsWithProperName("", 4, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getDeepSkySort();
            settingsSortMethodName = "setDeepSkySort";
            indexed = true;
        } else if (name.equals(kMessierList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setFindCatalogNumber(SkyData.MESSIER_NUM(0L));
            count = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getMessierSort();
            settingsSortMethodName = "setMessierSort";
            showCommonName = false;
        } else if (name.equals(kCaldwellList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setFindCatalogNumber(SkyData.CALDWELL_NUM(0L));
            count = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getCaldwellSort();
            settingsSortMethodName = "setCaldwellSort";
            showCommonName = false;
        } else if (name.equals(kConstellationList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_CONSTELLATION, SkyObject.TYPE_CONSTELLATION);
            // These three lists pass a null proper name, whereas the named-star and deep-sky
            // searches pass an empty string.
            SkyDatabase.setFindProperName(null);
            SkyDatabase.setFindCatalogNumber(0L);
            count = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getConstellationsSort();
            settingsSortMethodName = "setConstellationsSort";
            indexed = true;
        } else if (name.equals(kAsterismList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTERISM, SkyObject.TYPE_ASTERISM);
            SkyDatabase.setFindProperName(null);
            SkyDatabase.setFindCatalogNumber(0L);
            count = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getAsterismsSort();
            settingsSortMethodName = "setAsterismsSort";
        } else if (name.equals(kMeteorShowerList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_METEOR_SHOWER, SkyObject.TYPE_METEOR_SHOWER);
            SkyDatabase.setFindProperName(null);
            SkyDatabase.setFindCatalogNumber(0L);
            count = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
            sortType = settings.getMeteorShowersSort();
            settingsSortMethodName = "setMeteorShowersSort";
        } else {
            // Unknown title: count stays 0, so the sort below runs over zero entries.
            showCommonName = false;
            sortType = 1;
        }
        // The planet list is not re-sorted for sort type 2
        if (sortType != 0 && (!name.equals(kPlanetList) || sortType != 2)) {
            SkyChart.sortSearchResults(objectIDs, count, sortType);
        }

        ObjectList objectList = new ObjectList();
        objectList.indexed = indexed;
        objectList.showCommonName = showCommonName;
        // For history, count is historySize and the array is historyIDs, so later history changes
        // show through this object.
        objectList.skyObjectIDs = isHistory ? historyIDs : objectIDs;
        objectList.objectTimes = null;
        objectList.count = count;
        objectList.isHistory = isHistory;
        objectList.sortType = sortType;
        objectList.title = name;
        // The name of the Settings setter that matches the getter read above; it is null for
        // history and for unknown titles.
        objectList.settingsSortTypeMethodName = settingsSortMethodName;

        SkyDatabase.clearAllFilters();
        return objectList;
    }

    /**
     * Writes entries in array order, so the file keeps the most recent entry first. Returns 0 when
     * the native settings cannot be created; otherwise the caller must call destroyCSettings.
     */
    private static long saveHistoryToCSettings() {
        long settings = CSettings.createCSettings(HISTORY_VERSION_KEY, "3.0");
        if (settings == 0) {
            return 0;
        }
        for (int i = 0; i < historySize; ++i) {
            if (historyIDs[i] != null) {
                long objectDict = historyIDs[i].saveToCSettings();
                if (objectDict != 0) {
                    CSettings.addObject(settings, "SkyObject", objectDict);
                }
            } else {
                // A null slot below historySize is logged and skipped rather than written.
                Log.e("Save History", "null history element at index " + i);
            }
        }

        return settings;
    }

    /**
     * Empties history before reading. Entries that are missing or fail readFromCSettings are
     * skipped, so historySize can end below the stored count while the saved order is kept.
     */
    private static void loadHistoryFromCSettings(long settings) {
        // erase the history, only keep what's read
        historySize = 0;
        if (CSettings.getValue(settings, HISTORY_VERSION_KEY, 0) != null) {
            int historyCount = CSettings.countObjects(settings, "SkyObject");
            // Clamps to the array size so that historyIDs[historySize++] cannot overflow.
            if (historyCount>MAX_HISTORY_IDS) {
                historyCount = MAX_HISTORY_IDS;
            }
            for (int i = 0; i < historyCount; ++i) {
                SkyObjectID oid = new SkyObjectID();
                long objectDict = CSettings.getObject(settings, "SkyObject", i);
                if (objectDict != 0 && oid.readFromCSettings(objectDict)) {
                    historyIDs[historySize++] = oid;
                }
            }
        }
    }

    /**
     * Returns early only when nothing changed and the file already exists, so a missing file is
     * always recreated.
     */
    public static void saveHistory() {
        File historyFile  = new File(Utility.getDocsDir(), HISTORY_FILE_NAME);
        if (!historyChanged && historyFile.exists()) {
            return;
        }
        long settings = saveHistoryToCSettings();
        if (settings != 0) {
            CSettings.writeCSettingsToPath(settings, historyFile.getAbsolutePath(), 1);
            CSettings.destroyCSettings(settings);
            // The native settings are destroyed right after writing, and the file time is then set
            // to now.
            Utility.setLastModifiedTime(historyFile, System.currentTimeMillis());
        }
        // Cleared even when creation returned 0 and nothing was written.
        historyChanged = false;
    }

    /**
     * Titles are reloaded first so that list names match the current resources. A missing or
     * unreadable file returns 0 and leaves the current history untouched.
     */
    public static void loadHistory() {
        reloadIndividualListTitles();

        File historyFile = new File(Utility.getDocsDir(), HISTORY_FILE_NAME);
        long settings = CSettings.readCSettingsFromPath(historyFile.getAbsolutePath());
        if (settings == 0) {
            return;
        }

        loadHistoryFromCSettings(settings);
        CSettings.destroyCSettings(settings);

    }

    /**
     * Matches titles the same way getList does, and history or an unknown title gives 0. The
     * planet default of 2 is the case that getList leaves in search order.
     */
    public static int defaultSortTypeForList(String title) {
        loadIndividualListTitles();
        int result = 0;
        if (title.equals(kTonightsBestList)) {
            result = 6;
        } else if (title.equals(kPlanetList)) {
            result = 2;
        } else if (title.equals(kMoonList)) {
            result = 2;
        } else if (title.equals(kAsteroidList)) {
            result = 4;
        } else if (title.equals(kCometList)) {
            result = 4;
        } else if (title.equals(kSatelliteList)) {
            result = 4;
        } else if (title.equals(kNamedStarList)) {
            result = 1;
        } else if (title.equals(kBrightStarList)) {
            result = 4;
        } else if (title.equals(kNearbyStarList)) {
            result = 5;
        } else if (title.equals(kDoubleStarList)) {
            result = 0;
        } else if (title.equals(kVariableStarList)) {
            result = 0;
        } else if (title.equals(kNamedDeepSkyList)) {
            result = 1;
        } else if (title.equals(kMessierList)) {
            result = 2;
        } else if (title.equals(kCaldwellList)) {
            result = 2;
        } else if (title.equals(kConstellationList)) {
            result = 1;
        } else if (title.equals(kAsterismList)) {
            result = 1;
        } else if (title.equals(kMeteorShowerList)) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }
}
