/*
 * Builds JavaScript statements for the ad's window.ormmaview object: change and error events are
 * filled into MessageFormat templates, and the shake event is a fixed statement.
 */
package com.garvevo.mobilesdk.publisher.bridge.js;

import java.text.MessageFormat;

/**
 * Provides functionality to create JavaScripts.
 */
public class JavaScriptLibrary {

    private static final String JS_FIRE_CHANGE_EVENT = "window.ormmaview.fireChangeEvent({0});";
    private static final String JS_FIRE_ERROR_EVENT = "window.ormmaview.fireErrorEvent(\"{0}\", \"{1}\");";
    private static final String JS_FIRE_SHAKE_EVENT = "window.ormmaview.fireShakeEvent();";

    public static String getFireChangeEventJS(String propertiesJason) {
        // The properties text replaces {0} as given, so {"state":"default"} yields
        // window.ormmaview.fireChangeEvent({"state":"default"});
        return MessageFormat.format(JS_FIRE_CHANGE_EVENT, propertiesJason);
    }

    public static String getFireErrorEventJS(String errorMessage, String methodName) {
        return MessageFormat.format(JS_FIRE_ERROR_EVENT, errorMessage, methodName);
    }

    public static String getFireShakeEventJS() {
        return JS_FIRE_SHAKE_EVENT;
    }

}
