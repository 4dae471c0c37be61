package com.norvelin.skysafari.scparse;

import java.util.ArrayList;

// EquipmentArrayMgr maintains an array of all the equipment belonging to an individual user.
public class EquipmentArrayMgr extends SCParseObjectArrayMgr<Equipment> {
    public static EquipmentArrayMgr getArrayMgrForCurrentUser() {
        return (EquipmentArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(null, Equipment.class);
    }

    public static EquipmentArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (EquipmentArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, Equipment.class);
    }

    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return Equipment.class;
    }

    /**
     * The loaded equipment of one type, in list order.
     */
    public ArrayList<Equipment> getEquipmentOfType(String type) {
        ArrayList<Equipment> equipment = new ArrayList<Equipment>();
        for (Equipment object : loadedObjects)
            if (type != null && type.equals(object.getType()))
                equipment.add(object);
        return equipment;
    }

    public ArrayList<Equipment> getTelescopes() {
        return getEquipmentOfType(EquipmentBase.TYPE_TELESCOPE);
    }

    public ArrayList<Equipment> getEyepieces() {
        return getEquipmentOfType(EquipmentBase.TYPE_EYEPIECE);
    }

    public ArrayList<Equipment> getBinoculars() {
        return getEquipmentOfType(EquipmentBase.TYPE_BINOCULARS);
    }

    public ArrayList<Equipment> getCameras() {
        return getEquipmentOfType(EquipmentBase.TYPE_CAMERA);
    }

    public ArrayList<Equipment> getBarlowReducers() {
        return getEquipmentOfType(EquipmentBase.TYPE_BARLOW_REDUCER);
    }

    /**
     * Moves the equipment to place newOrder (from 0) among the equipment of its type; the other
     * types keep their places. The new order is pinned and saved. Returns false, changing nothing,
     * when the place is outside that list.
     */
    public boolean moveLoadedObject(Equipment equipment, int newOrder) {
        ArrayList<Equipment> ofType = getEquipmentOfType(equipment.getType());
        if (!ofType.contains(equipment) || newOrder < 0 || newOrder >= ofType.size())
            return false;
        return moveLoadedObject(loadedObjects.indexOf(equipment), loadedObjects.indexOf(ofType.get(newOrder)));
    }
}
