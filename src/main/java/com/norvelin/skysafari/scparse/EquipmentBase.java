/*
 * Wraps a stored equipment record whose "type" field picks one of five kinds and whose numeric
 * specifications sit in a nested "properties" map. Reads go through getProperty, which looks up
 * that map, and getPropertyAsFloat, which turns the value into a float or falls back to 0.
 * Property writes go through setProperty, which, like setMake, setName and setType, logs an error
 * and stores nothing unless isEditable returns true. Static helpers map type strings to localized
 * labels through SCParse.inst(), and getDetailText builds a per-type summary from the same
 * getters.
 */
package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.R;

import java.util.HashMap;
import java.util.Map;

public class EquipmentBase extends SCParseObject {
    // Values stored in the "type" field:
    public static String TYPE_BINOCULARS = "binoculars";
    public static String TYPE_CAMERA = "camera";
    public static String TYPE_EYEPIECE = "eyepiece";
    public static String TYPE_BARLOW_REDUCER = "barlowReducer";
    public static String TYPE_TELESCOPE = "telescope";
    // Field keys of this object:
    public static String KEY_TYPE = "type";
    static String KEY_MAKE = "make";
    static String KEY_PROPERTIES = "properties";
    
    // Keys inside the "properties" map:
    static String KEY_APERTURE = "aperture";
    static String KEY_MAGNIFICATION = "magnification";
    static String KEY_APPARENTFOV = "apparentFOV";
    static String KEY_FIELDOFVIEW = "fieldOfView";
    static String KEY_SENSORHEIGHTINPIXELS = "sensorHeightInPixels"; // camera: count of pixels tall
    static String KEY_SENSORPIXELHEIGHT = "sensorPixelHeight"; // camera: in microns
    static String KEY_SENSORWIDTHINPIXELS  = "sensorWidthInPixels"; // camera: count of pixels wide
    static String KEY_SENSORPIXELWIDTH = "sensorPixelWidth"; // camera: in microns
    static String KEY_SENSOROFFSETX = "sensorOffsetX";
    static String KEY_SENSOROFFSETY = "sensorOffsetY";
    static String KEY_FOCALLENGTH = "focalLength";

    public EquipmentBase() {
        super();
    }

    /**
     * An unknown or null type yields "" rather than the create-custom format with a blank name
     * filled in.
     */
    public static String getCreateCustomLabelForType(String type) {
        String typeName = getLabelForType(type);
        return (0 < typeName.length()) ?
                String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_createcustom_format), typeName) : "";
    }

    /**
     * Null or unrecognized types yield "", so callers can test the result's length instead of
     * checking the type first.
     */
    public static String getLabelForType(String type) {
        if (null == type)
            return "";
        
        if (type.equals(TYPE_BARLOW_REDUCER))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_barlowReducer);
        if (type.equals(TYPE_BINOCULARS))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_binoculars);
        if (type.equals(TYPE_CAMERA))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_camera);
        if (type.equals(TYPE_EYEPIECE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_eyepiece);
        if (type.equals(TYPE_TELESCOPE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_telescope);
        
        return "";
    }
    
    /**
     * Mirrors getLabelForType type for type, but reads the plural string resources.
     */
    public static String getPluralLabelForType(String type) {
        if (null == type)
            return "";

        if (type.equals(TYPE_BARLOW_REDUCER))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_barlowReducer);
        if (type.equals(TYPE_BINOCULARS))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_binoculars);
        if (type.equals(TYPE_CAMERA))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_camera);
        if (type.equals(TYPE_EYEPIECE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_eyepiece);
        if (type.equals(TYPE_TELESCOPE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_telescope);

        return "";
    }
    
    /**
     * A missing key or missing properties map gives 0, a Number is narrowed (Double 80.0 gives
     * 80.0f), and a String is parsed ("2.5" gives 2.5f, "abc" gives 0). Any other value type also
     * gives 0, so callers cannot tell an absent value from a stored zero.
     */
    private float getPropertyAsFloat(String key) {
        Object propertyValue = getProperty(key);
        if (null == propertyValue)
            return 0.0f;
        try {
            if (propertyValue instanceof Number)
                return ((Number)propertyValue).floatValue();
            if (propertyValue instanceof String)
                return Float.parseFloat((String)propertyValue);
        } catch (NumberFormatException ex) {
            // unparseable values fall through to 0
        }
        return 0.0f;
    }

    private String getPropertyAsString(String key) {
        // A value stored as anything but a String makes the cast throw ClassCastException; an
        // absent value comes back as null.
        return (String)getProperty(key);
    }

    public static boolean isValidEquipmentType(String type) {
        // Accepts exactly the five TYPE_ constants; setTypeInternal relies on this to reject
        // anything else.
        return (null != type) && (type.equals(TYPE_BARLOW_REDUCER) || type.equals(TYPE_BINOCULARS) || type.equals(TYPE_CAMERA) || type.equals(TYPE_EYEPIECE) || type.equals(TYPE_TELESCOPE));
    }
    
    private void setPropertyAsFloat(String key, float value) {
        // The float is boxed into a Float in the map, and the write still passes setProperty's
        // editability check.
        setProperty(key, value);
    }
    
    public float getAperture() {
        return getPropertyAsFloat(KEY_APERTURE);
    }

    public float getApparentFOV() {
        return getPropertyAsFloat(KEY_APPARENTFOV);
    }

    @Override
    public String getDetailText() {
        // Until the record's data has arrived, this returns the fetching placeholder instead of a
        // summary built from zeros.
        if (!isDataAvailable())
            return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
        
        String type = getType();
        if (null == type)
            return "";
        
        if (type.equals(TYPE_BARLOW_REDUCER))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_barlowdetail_format), getMagnification());
        if (type.equals(TYPE_BINOCULARS))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_binoculardetail_format), getAperture(), getMagnification());
        // Camera detail uses the derived sensor size in millimetres, not the raw pixel counts.
        if (type.equals(TYPE_CAMERA))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cameradetail_format), getSensorWidthInMm(), getSensorHeightInMm());
        if (type.equals(TYPE_EYEPIECE))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_eyepiecedetail_format), getApparentFOV(), getFocalLength());
        if (type.equals(TYPE_TELESCOPE))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_telescopedetail_format), getAperture(), getFocalLength());

        return "";
    }

    public float getFieldOfView() {
        return getPropertyAsFloat(KEY_FIELDOFVIEW);
    }

    public float getFocalLength() {
        return getPropertyAsFloat(KEY_FOCALLENGTH);
    }

    public float getMagnification() {
        return getPropertyAsFloat(KEY_MAGNIFICATION);
    }
    
    public String getMake() {
        return getString(KEY_MAKE);
    }
    
    protected Object getProperty(String key) {
        // Without a properties map every lookup returns null, which the float getters report as 0.
        Map<String, Object> properties = getMap(KEY_PROPERTIES);
        if (null == properties)
            return null;
        return properties.get(key);
    }
    
    public float getSensorHeightInMm() {
        // Pixel count times pixel size in microns gives microns, and dividing by 1000 gives
        // millimetres: 3000 pixels at 4.0 microns is 12000 microns, which is 12.0 mm. If either
        // value is missing, the result is 0.
        return (getSensorHeightInPixels() * getSensorPixelHeight()) / 1000.0f;
    }

    public float getSensorHeightInPixels() {
        return getPropertyAsFloat(KEY_SENSORHEIGHTINPIXELS);
    }

    public float getSensorOffsetX() {
        return getPropertyAsFloat(KEY_SENSOROFFSETX);
    }

    public float getSensorOffsetY() {
        return getPropertyAsFloat(KEY_SENSOROFFSETY);
    }

    public float getSensorPixelHeight() {
        return getPropertyAsFloat(KEY_SENSORPIXELHEIGHT);
    }

    public float getSensorPixelWidth() {
        return getPropertyAsFloat(KEY_SENSORPIXELWIDTH);
    }

    public float getSensorWidthInMm() {
        return (getSensorWidthInPixels() * getSensorPixelWidth()) / 1000.0f;
    }

    public float getSensorWidthInPixels() {
        return getPropertyAsFloat(KEY_SENSORWIDTHINPIXELS);
    }

    public String getType() {
        return getString(KEY_TYPE);
    }

    /**
     * Returning false here makes setMake, setName, setType and every property setter log an error
     * and return, so an override that returns true is needed before any of them store anything.
     */
    public boolean isEditable() {
        return false;
    }

    public void setAperture(float aperture) {
        setPropertyAsFloat(KEY_APERTURE, aperture);
    }

    public void setApparentFOV(float apparentFov) {
        setPropertyAsFloat(KEY_APPARENTFOV, apparentFov);
    }

    public void setFieldOfView(float fieldOfView) {
        setPropertyAsFloat(KEY_FIELDOFVIEW, fieldOfView);
    }

    public void setFocalLength(float focalLength) {
        setPropertyAsFloat(KEY_FOCALLENGTH, focalLength);
    }

    public void setMagnification(float magnification) {
        setPropertyAsFloat(KEY_MAGNIFICATION, magnification);
    }

    public void setMake(String make) {
        if (!isEditable()) {
            // Every refused or invalid write in this class logs under this same tag.
            SCParseLog.e("SCParse/.....DATA", "Can't set make of " + toLogName());
            return;
        }
        put(KEY_MAKE, make);
    }
    
    @Override
    public void setName(String name) {
        if (!isEditable()) {
            SCParseLog.e("SCParse/.....DATA", "Can't set name of " + toLogName());
            return;
        }
        super.setName(name);
    }
    
    protected void setProperty(String key, Object value) {
        if (!isEditable()) {
            SCParseLog.e("SCParse/.....DATA", "Can't set a property on " + toLogName());
            return;
        }
        
        // Starting from the existing map keeps the other properties when one key changes. Putting
        // the map back under KEY_PROPERTIES also stores a map that was just created here.
        Map<String, Object> properties = getMap(KEY_PROPERTIES);
        if (null == properties)
            properties = new HashMap<String, Object>();
        properties.put(key, value);
        put(KEY_PROPERTIES, properties);
    }
    
    public void setSensorHeightInPixels(float sensorHeightInPixels) {
        setPropertyAsFloat(KEY_SENSORHEIGHTINPIXELS, sensorHeightInPixels);
    }

    public void setSensorOffsetX(float sensorOffsetX) {
        setPropertyAsFloat(KEY_SENSOROFFSETX, sensorOffsetX);
    }

    public void setSensorOffsetY(float sensorOffsetY) {
        setPropertyAsFloat(KEY_SENSOROFFSETY, sensorOffsetY);
    }

    public void setSensorPixelHeight(float sensorPixelHeight) {
        setPropertyAsFloat(KEY_SENSORPIXELHEIGHT, sensorPixelHeight);
    }

    public void setSensorPixelWidth(float sensorPixelWidth) {
        setPropertyAsFloat(KEY_SENSORPIXELWIDTH, sensorPixelWidth);
    }

    public void setSensorWidthInPixels(float sensorWidthInPixels) {
        setPropertyAsFloat(KEY_SENSORWIDTHINPIXELS, sensorWidthInPixels);
    }

    public void setType(String type) {
        if (!isEditable()) {
            SCParseLog.e("SCParse/.....DATA", "Can't set type of " + toLogName());
            return;
        }

        // The editability check happens here, not in setTypeInternal.
        setTypeInternal(type);
    }
    
    protected void setTypeInternal(String type) {
        // This path skips the editability check but still rejects invalid types, so "Telescope"
        // with a capital letter is logged and nothing is stored.
        if (!isValidEquipmentType(type)) {
            SCParseLog.e("SCParse/.....DATA", type + " is not a valid type for " + toLogName());
            return;
        }
        put(KEY_TYPE, type);
    }

    @Override
    public String toLogName() {
        String type = getType();
        String id = getObjectId();
        // Both a null id and an empty id are shown as "local only".
        if ((null == id) || (0 == id.length()))
            id = "local only";
        if (has(KEY_NAME))
            return type + getString(KEY_NAME) + " (" + id + ")";
        // With no name the type runs straight into the id, so type "camera" with no id gives
        // "cameralocal only".
        return type + id;
    }
}
