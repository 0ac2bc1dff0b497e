/*
 * Turns MRAID JSON strings into Dimensions and ExpandProperties objects. mapDimensions is strict:
 * if any of height, width, x or y is missing or not numeric, the JSONException reaches the caller.
 * mapExpandProperties is lenient: input that does not parse yields a default ExpandProperties, and
 * each key is read in its own try block. A missing or mistyped key there only logs a warning and
 * leaves that setter uncalled.
 */
package com.garvevo.mobilesdk.mraid.json;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.mraid.MRAIDController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functionalities to map JSON Strings to objects.
 */
public class ObjectMapper {

    private static final LogUtil log = LogUtil.getInstance(ObjectMapper.class);

    /**
     * JSON keys used by both mappers; the x and y keys of mapDimensions are written inline
     * instead.
     */
    private static final String BACKGROUND_COLOR = "backgroundColor";
    private static final String BACKGROUND_OPACITY = "backgroundOpacity";
    private static final String HEIGHT = "height";
    private static final String IS_MODAL = "isModal";
    private static final String LOCK_ORIENTATION = "lockOrientation";
    private static final String USE_BACKGROUND = "useBackground";
    private static final String USE_CUSTOM_CLOSE = "useCustomClose";
    private static final String WIDTH = "width";

    /**
     * All four keys are required, and the first failing getInt aborts the whole mapping.
     */
    public static MRAIDController.Dimensions mapDimensions(String jsonString) throws JSONException {

        JSONObject json = new JSONObject(jsonString);

        MRAIDController.Dimensions dimensions = new MRAIDController.Dimensions();

        dimensions.height = json.getInt(HEIGHT);
        dimensions.width = json.getInt(WIDTH);
        dimensions.x = json.getInt("x");
        dimensions.y = json.getInt("y");

        return dimensions;
    }

    public static ExpandProperties mapExpandProperties(String jsonString) {

        JSONObject json;

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            log.e("Failed to read expandProperties from the expanded state.");

            // Returning a fresh default rather than null means callers always get an object;
            // broken JSON then looks like JSON with no keys, apart from the error log.
            return new ExpandProperties();
        }

        ExpandProperties expandProperties = new ExpandProperties();

        try {
            expandProperties.setHeight(json.getInt(HEIGHT));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a height value.");
        }

        try {
            expandProperties.setWidth(json.getInt(WIDTH));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a width value.");
        }

        try {
            expandProperties.setModal(json.getBoolean(IS_MODAL));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a isModal value.");
        }

        try {
            expandProperties.setUseCustomClose(json.getBoolean(USE_CUSTOM_CLOSE));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a useCustomClose value.");
        }

        try {
            expandProperties.setUseBackground(json.getBoolean(USE_BACKGROUND));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a useBackground value.");
        }

        try {
            // A leading '#' is dropped and the rest is read as base-16, so "#1f1f1f" becomes
            // "1f1f1f", which is 2039583. Text that is not hex, or a value above 7fffffff, throws
            // NumberFormatException and is logged the same way as a missing key.
            String alphaHex = json.getString(BACKGROUND_COLOR);
            // Control if string is an hexa string like '#1f1f1f'
            if (alphaHex != null && alphaHex.startsWith("#")) {
                alphaHex = alphaHex.substring(1);
            }
            int alpha = Integer.parseInt(alphaHex, 16);
            expandProperties.setBackgroundColor(alpha);
        } catch (JSONException | NumberFormatException e) {
            log.w("Expand properties does not contain a backgroundColor value.");
        }

        try {
            expandProperties.setBackgroundOpacity(json.getDouble(BACKGROUND_OPACITY));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a backgroundOpacity value.");
        }

        try {
            expandProperties.setLockOrientation(json.getBoolean(LOCK_ORIENTATION));
        } catch (JSONException e) {
            log.w("Expand properties does not contain a lockOrientation value.");
        }

        return expandProperties;
    }
}
