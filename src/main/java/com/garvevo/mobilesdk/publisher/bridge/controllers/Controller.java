package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;

/**
 * Base of the controllers that serve the JavaScript bridge. Each holds the context it works in and
 * the factory of the builders for the change events it injects into the ad; the factory is set
 * once the bridge for the ad type has been made.
 */
public abstract class Controller {

    protected Context mContext;

    protected JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory;

    public Controller(Context context) {
        this.mContext = context;
    }

    public void setJSBridgeInjectionBuilderFactory(JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory) {
        this.jsBridgeInjectionBuilderFactory = jsBridgeInjectionBuilderFactory;
    }

    /**
     * Stops every listener the controller has registered.
     */
    public abstract void stopAllListeners();

    /**
     * Position and size of an ad area, in the units of whoever fills it.
     */
    public static class Dimensions {
        public int x;
        public int y;
        public int width;
        public int height;

        public Dimensions() {
        }

        public Dimensions(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
