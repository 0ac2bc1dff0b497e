/*
 * Hands out a new JSBridgeInjectionBuilder on each call, each bound to the size unit type fixed
 * when the factory was created, so builders never share a buffer.
 */
package com.garvevo.mobilesdk.publisher.bridge;

import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;

public class JSBridgeInjectionBuilderFactory {

    private SizeUnitType sizeUnitType;

    public JSBridgeInjectionBuilderFactory( final SizeUnitType sizeUnitType ) {
        this.sizeUnitType = sizeUnitType;
    }

    public JSBridgeInjectionBuilder createJsBridgeInjectionBuilder() {
        return new JSBridgeInjectionBuilder( this.sizeUnitType );
    }
}
