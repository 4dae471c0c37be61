package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A field-of-view ring drawn around the chart's centre: its field in degrees and whether it is
 * shown. The user's indicators are kept in order; the first three are the chart's rings.
 */
@ParseClassName("FOVIndicator")
public class FOVIndicator extends SCParseObject {
    static final String KEY_FOV = "fov";
    static final String KEY_FOVON = "fovOn";

    /* accessor methods */

    /**
     * The field of view in degrees.
     */
    public double getFOV() {
        return getDouble(KEY_FOV);
    }

    public boolean getFOVOn() {
        return getBoolean(KEY_FOVON);
    }

    public void setFOVOn(boolean on) {
        put(KEY_FOVON, on);
    }

    @Override
    public boolean hasSortOrderField() {
        return true;
    }
}
