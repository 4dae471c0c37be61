package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A piece of the user's own equipment; the user orders and edits it.
 */
@ParseClassName("Equipment")
public class Equipment extends EquipmentBase {
    public static Equipment create() {
        Equipment o = new Equipment();
        o.initialize();
        return o;
    }

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(Equipment.class);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean hasSortOrderField() {
        return true;
    }
}
