package com.garvevo.mobilesdk.publisher.bridge;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.mraid.MRAIDBridgeImplementation;
import com.garvevo.mobilesdk.publisher.bridge.ormma.ORMMABridgeImplementation;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

/**
 * Picks the JavaScript bridge implementation that matches the ad's markup flavour.
 */
public class JSBridgeFactory {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(JSBridgeFactory.class);

    public static JSBridge createBridge(AdType adType, UtilityController utilityController, DisplayController displayController, Context context, RichMediaViewCallback richMediaViewCallback) {
        // ORMMA, GARVEVO_SIMPLE, MEDIATION and GARVEVO_RICH all share the ORMMA bridge. Only MRAID
        // gets the MRAID bridge, which also needs the callback and context. Any other type throws,
        // so a new AdType needs a case here.
        switch (adType) {
            case ORMMA:
            case GARVEVO_SIMPLE:
            case MEDIATION:
            case GARVEVO_RICH:
                LOGGER.d("Type:" + adType + " - Creating ORMMA bridge");
                return new ORMMABridgeImplementation(utilityController, displayController);
            case MRAID:
                LOGGER.d("Type:" + adType + " - Creating MRAID bridge");
                return new MRAIDBridgeImplementation(utilityController, displayController, richMediaViewCallback, context);
            default:
                throw new IllegalArgumentException("There is no bridge implementation for the type: " + adType);
        }
    }
}
