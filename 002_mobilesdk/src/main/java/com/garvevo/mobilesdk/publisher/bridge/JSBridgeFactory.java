/*
 * Picks a JavaScript bridge for an ad type: MRAID ads get an MRAID bridge that also receives the
 * context and the rich media view callback, while ORMMA, GARVEVO_RICH, GARVEVO_SIMPLE and
 * MEDIATION share an ORMMA bridge built from the two controllers alone.
 */
package com.garvevo.mobilesdk.publisher.bridge;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.mraid.MRAIDBridgeImplementation;
import com.garvevo.mobilesdk.publisher.bridge.ormma.ORMMABridgeImplementation;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

/**
 * JSBridgeFactory is an utility class provides a factory
 * method to instantiate a specific JavaScript bridge.
 *
 */
public class JSBridgeFactory {

	private static final SDKLogger LOGGER = SDKLogger.getInstance( JSBridgeFactory.class );
	
	public static JSBridge createBridge ( final AdType adType, 
										  final UtilityController utilityController,
										  final DisplayController displayController,
										  final Context context,
										  final RichMediaViewCallback richMediaViewCallback )
										  {

		// A null adType throws a NullPointerException at this switch, before any case is chosen.
		switch( adType )
		{
			case MRAID:
				LOGGER.d( "Type:" + adType + " - Creating MRAID bridge" );
				return new MRAIDBridgeImplementation( utilityController, displayController, richMediaViewCallback, context );

			// ORMMA has no statements of its own and falls through to the shared ORMMA branch
			// below.
			case ORMMA:

			case GARVEVO_RICH:
			case GARVEVO_SIMPLE:
			case MEDIATION:
				LOGGER.d( "Type:" + adType + " - Creating ORMMA bridge" );
				return new ORMMABridgeImplementation( utilityController, displayController );

			// Any other enum constant ends here as an unchecked exception, so callers never
			// receive a null bridge.
			default:
				throw new IllegalArgumentException ( "There is no bridge implementation for the type: " + adType );
		}
	}
}
