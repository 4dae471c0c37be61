package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

import java.util.HashMap;

/**
 * An observation of one sky object (a SkyObjectHashMap dictionary) at a time given as a Julian
 * date, with the user's notes; it may belong to an observing list and an observing session.
 */
@ParseClassName("SkyObjectObservation")
public class SkyObjectObservation extends SCParseObject {
    static final String KEY_SKYOBJECT = "skyObject";
    static final String KEY_BEGINJD = "beginJD";
    static final String KEY_NOTES = "notes";
    static final String KEY_OBSERVINGLIST = "observingList";
    static final String KEY_OBSERVINGSESSION = "observingSession";
    static final String KEY_OBSERVINGSITE = "observingSite";
    static final String KEY_EQUIPMENT = "equipment";

    public static SkyObjectObservation create() {
        SkyObjectObservation o = new SkyObjectObservation();
        o.initialize();
        return o;
    }

    /* accessor methods */

    public HashMap getSkyObject() {
        return (HashMap)get(KEY_SKYOBJECT);
    }

    /**
     * Stores a copy of the dictionary, without its place in a list.
     */
    public void setSkyObject(HashMap skyObject) {
        HashMap copy = new HashMap(skyObject);
        copy.remove(SkyObjectHashMap.KEY_SORTORDER);
        SkyObjectHashMap.prepareToPersist(copy);
        put(KEY_SKYOBJECT, copy);
    }

    /**
     * The name of the observed object, or "".
     */
    public String getSkyObjectIdName() {
        return SkyObjectHashMap.getNameForInvalidObject(getSkyObject());
    }

    /**
     * True when this is an observation of the sky object.
     */
    public boolean observes(HashMap skyObject) {
        return SkyObjectHashMap.sameObject(getSkyObject(), skyObject);
    }

    /**
     * The time the observation began, as a Julian date; 0 when not set.
     */
    public double getBeginJD() {
        return getDouble(KEY_BEGINJD);
    }

    public void setBeginJD(double jd) {
        put(KEY_BEGINJD, jd);
    }

    public String getNotes() {
        return getString(KEY_NOTES);
    }

    public void setNotes(String notes) {
        if (notes != null)
            put(KEY_NOTES, notes);
        else
            remove(KEY_NOTES);
    }

    public ObservingList getObservingList() {
        return (ObservingList)get(KEY_OBSERVINGLIST);
    }

    public void setObservingList(ObservingList observingList) {
        if (observingList != null)
            put(KEY_OBSERVINGLIST, observingList);
        else
            remove(KEY_OBSERVINGLIST);
    }

    public ObservingSession getObservingSession() {
        return (ObservingSession)get(KEY_OBSERVINGSESSION);
    }

    public ObservingSite getObservingSite() {
        return (ObservingSite)get(KEY_OBSERVINGSITE);
    }

    public void setObservingSite(ObservingSite observingSite) {
        put(KEY_OBSERVINGSITE, observingSite);
    }

    public Equipment getEquipment() {
        return (Equipment)get(KEY_EQUIPMENT);
    }

    public void setEquipment(Equipment equipment) {
        put(KEY_EQUIPMENT, equipment);
    }

    @Override
    public String getName() {
        return getSkyObjectIdName();
    }

    @Override
    public boolean referencesObj(SCParseObject obj) {
        if (obj == null)
            return false;
        return obj.equals(getObservingList()) || obj.equals(getObservingSession()) || obj.equals(getObservingSite())
                || obj.equals(getEquipment());
    }
}
