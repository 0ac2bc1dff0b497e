/*
 * Picks the concrete bridge for an ad type. Four types share the ORMMA implementation, MRAID gets
 * its own, and any other type is rejected with IllegalArgumentException.
 */
package com.garvevo.mobilesdk.bridge;

import android.content.Context;

import com.garvevo.mobilesdk.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.bridge.mraid.MRAIDBridgeImplementation;
import com.garvevo.mobilesdk.bridge.ormma.ORMMABridgeImplementation;
import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;

public class JSBridgeFactory {

    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(JSBridgeFactory.class);

    /**
     * ctx and mraidViewCallback are only passed on for MRAID. A null adType makes the enum switch
     * throw NullPointerException before any case runs.
     */
    public static JSBridge createBridge(AdType adType, UtilityController utilityController,
            DisplayController displayController, Context ctx, MRAIDViewCallback mraidViewCallback) {
        switch (adType) {
        // GARVEVO_RICH, GARVEVO_SIMPLE and MEDIATION fall through to the ORMMA case and get the
        // same bridge.
        case GARVEVO_RICH:
        case GARVEVO_SIMPLE:
        case MEDIATION:
        case ORMMA:
            LOGGER.d("Type:" + adType + " - Creating ORMMA bridge");
            return new ORMMABridgeImplementation(utilityController, displayController);

        case MRAID:
            LOGGER.d("Type:" + adType + " - Creating MRAID bridge");
            return new MRAIDBridgeImplementation(utilityController, displayController, mraidViewCallback, ctx);

        default:
            throw new IllegalArgumentException("There is no bridge implementation for the type: " + adType);
        }
    }
}
