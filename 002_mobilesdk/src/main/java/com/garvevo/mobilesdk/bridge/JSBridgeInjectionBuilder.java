/*
 * Accumulates view properties into one JavaScript object literal and turns it into a change-event
 * script. Each append method adds a "key : value" pair and writes a ", " separator before every
 * pair except the first, tracked by a shared flag. buildInjectionString closes the literal, hands
 * it to JavaScriptLibrary.getFireChangeEventJS and resets the builder, so one instance can produce
 * successive injections. Size-like values are rendered through SizeUnit.getValue with the unit
 * type fixed at construction.
 */
package com.garvevo.mobilesdk.bridge;

import android.location.Location;

import com.garvevo.mobilesdk.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.bridge.sizeunit.SizeUnit;
import com.garvevo.mobilesdk.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.view.internal.ViewState;

public class JSBridgeInjectionBuilder {

    /**
     * Holds the literal being built; it starts as "{ " and is replaced with a fresh one after each
     * build.
     */
    private StringBuilder injection;
    private SizeUnitType sizeUnitType;
    /**
     * True once a pair has been written since the last build; it decides whether the next append
     * needs a leading comma.
     */
    private boolean appendAlreadyCalled = false;

    /**
     * The unit type chosen here applies to every SizeUnit this instance converts.
     */
    public JSBridgeInjectionBuilder(SizeUnitType sizeUnitType) {
        this.sizeUnitType = sizeUnitType;
        this.injection = new StringBuilder("{ ");
    }

    public JSBridgeInjectionBuilder appendState(ViewState state) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        // The enum's toString is lowercased and put in single quotes, so the value reaches
        // JavaScript as a string.
        injection.append("state : '" + state.toString().toLowerCase() + "'");

        return this;
    }

    public JSBridgeInjectionBuilder appendSize(SizeUnit width, SizeUnit height) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("size : { width : " + width.getValue(sizeUnitType) + ", height : "
                + height.getValue(sizeUnitType) + " }");

        return this;
    }

    public JSBridgeInjectionBuilder appendCurrentPosition(SizeUnit x, SizeUnit y, SizeUnit width, SizeUnit height) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("currentPosition : { x : " + x.getValue(sizeUnitType) + ", y : " + y.getValue(sizeUnitType)
                + ", width : " + width.getValue(sizeUnitType) + ", height : " + height.getValue(sizeUnitType) + " }");

        return this;
    }

    public JSBridgeInjectionBuilder appendDefaultPosition(SizeUnit x, SizeUnit y, SizeUnit width, SizeUnit height) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("defaultPosition : { x : " + x.getValue(sizeUnitType) + ", y : " + y.getValue(sizeUnitType)
                + ", width : " + width.getValue(sizeUnitType) + ", height : " + height.getValue(sizeUnitType) + " }");

        return this;
    }

    public JSBridgeInjectionBuilder appendScreenSize(SizeUnit width, SizeUnit height) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("screenSize : { width : " + width.getValue(sizeUnitType) + ", height : "
                + height.getValue(sizeUnitType) + " }");

        return this;
    }

    public JSBridgeInjectionBuilder appendOrientation(int orientation) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("orientation : " + orientation);

        return this;
    }

    public JSBridgeInjectionBuilder appendMaxSize(SizeUnit width, SizeUnit height) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("maxSize : { width : " + width.getValue(sizeUnitType) + ", height : "
                + height.getValue(sizeUnitType) + " }");

        return this;
    }

    public JSBridgeInjectionBuilder appendKeyboardState(boolean state) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("keyboardState : " + state);

        return this;
    }

    public JSBridgeInjectionBuilder appendLocation(Location location) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        // Latitude, longitude and accuracy are written as bare numbers under the keys lat, lon and
        // acc; a null location throws NullPointerException.
        injection.append("location : { lat: " + location.getLatitude() + ", lon: " + location.getLongitude() + ", acc: "
                + location.getAccuracy() + " }");

        return this;
    }

    public JSBridgeInjectionBuilder appendNetwork(String network) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        // The network string is inserted between single quotes exactly as passed.
        injection.append("network : '" + network + "'");

        return this;
    }

    public JSBridgeInjectionBuilder appendHeading(int degree) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("heading : " + degree);

        return this;
    }

    public JSBridgeInjectionBuilder appendSupports(String string) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        // The string is inserted without quotes, so callers must pass text that is already a valid
        // JavaScript value.
        injection.append("supports : " + string);

        return this;
    }

    public JSBridgeInjectionBuilder appendTilt(float x, float y, float z) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        // Unlike the other numeric fields, the tilt components are written as double-quoted
        // strings, e.g. x = 0.5f becomes x : "0.5".
        injection.append("tilt : { x : \"" + x + "\", y : \"" + y + "\", z : \"" + z + "\"}");

        return this;
    }

    public JSBridgeInjectionBuilder appendViewable(boolean viewable) {
        if (appendAlreadyCalled) {
            injection.append(", ");
        } else {
            appendAlreadyCalled = true;
        }

        injection.append("viewable : " + viewable);

        return this;
    }

    /**
     * Example: after appendOrientation(90) and appendViewable(true) the literal is "{ orientation
     * : 90, viewable : true }". With no appends it is "{  }".
     */
    public String buildInjectionString() {
        injection.append(" }");
        // The local copy is taken before the field is replaced, so the returned script holds only
        // this build's pairs.
        String injection = this.injection.toString();
        this.injection = new StringBuilder("{ ");
        // Resetting the flag makes the first append of the next build skip the separator.
        appendAlreadyCalled = false;

        return JavaScriptLibrary.getFireChangeEventJS(injection);
    }
}
