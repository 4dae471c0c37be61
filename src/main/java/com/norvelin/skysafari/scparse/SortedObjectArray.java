package com.norvelin.skysafari.scparse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Keeps the order of an array in its elements' sortOrder, numbered 1, 2, ... in array order. The
 * elements are sky-object dictionaries (key "sortOrder") or SCParseObjects whose class has a sort
 * order field; other objects are left alone.
 */
public class SortedObjectArray {
    private static boolean hasSortOrder(Object object) {
        if (object instanceof HashMap)
            return true;
        return object instanceof SCParseObject && ((SCParseObject)object).hasSortOrderField();
    }

    /**
     * The element's sortOrder; an element without one sorts after all others.
     */
    private static int getSortOrder(Object object) {
        if (object instanceof HashMap) {
            Object value = ((HashMap)object).get(SkyObjectHashMap.KEY_SORTORDER);
            return value instanceof Number ? ((Number)value).intValue() : Integer.MAX_VALUE;
        }
        if (object instanceof SCParseObject && ((SCParseObject)object).hasSortOrderField() && ((SCParseObject)object).has(SCParseObject.KEY_SORTORDER))
            return ((SCParseObject)object).getSortOrder();
        return Integer.MAX_VALUE;
    }

    private static void setSortOrder(Object object, int sortOrder) {
        if (object instanceof HashMap)
            ((HashMap)object).put(SkyObjectHashMap.KEY_SORTORDER, sortOrder);
        else
            ((SCParseObject)object).setSortOrder(sortOrder);
    }

    /**
     * Sorts the array by its elements' sortOrder; equal ones keep their order. Returns whether any
     * element moved.
     */
    public static boolean sortArrayToMatchObjectOrder(ArrayList array) {
        if (array == null || array.size() < 2)
            return false;
        ArrayList before = new ArrayList(array);
        Collections.sort(array, new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.compare(getSortOrder(a), getSortOrder(b));
            }
        });
        for (int i = 0; i < array.size(); i++)
            if (array.get(i) != before.get(i))
                return true;
        return false;
    }

    /**
     * Moves the element at fromIndex to toIndex and renumbers the array. Returns false, changing
     * nothing, when an index is outside the array or the two are equal.
     */
    public static boolean moveObjectInArray(int fromIndex, int toIndex, ArrayList array) {
        if (array == null || fromIndex == toIndex || fromIndex < 0 || toIndex < 0 || fromIndex >= array.size() || toIndex >= array.size())
            return false;
        Object object = array.remove(fromIndex);
        array.add(toIndex, object);
        reconcileObjectOrderInArray(array);
        return true;
    }

    /**
     * Gives each element the sortOrder of its place: 1 for the first, 2 for the next, and so on.
     * Returns whether any element's sortOrder changed.
     */
    public static boolean reconcileObjectOrderInArray(ArrayList array) {
        if (array == null)
            return false;
        boolean changed = false;
        for (int i = 0; i < array.size(); i++) {
            Object object = array.get(i);
            if (hasSortOrder(object) && getSortOrder(object) != i + 1) {
                setSortOrder(object, i + 1);
                changed = true;
            }
        }
        return changed;
    }
}
