package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A list of the lists repository on the server, readable by everyone. A group holds no objects;
 * the lists in it name it by its title in parentGroupName.
 */
@ParseClassName("StaticObservingList")
public class StaticObservingList extends ObservingListBase {
    static final String KEY_PARENTGROUPNAME = "parentGroupName";
    static final String KEY_ISAGROUP = "isAGroup";

    public boolean getIsAGroup() {
        return getBoolean(KEY_ISAGROUP);
    }

    /**
     * The title of the group the list is in, or null at the top level.
     */
    public String getParentGroupName() {
        return getString(KEY_PARENTGROUPNAME);
    }
}
