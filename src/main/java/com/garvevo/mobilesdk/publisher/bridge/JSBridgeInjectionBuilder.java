/*
 * Accumulates a JavaScript object literal of ad properties and turns it into a change-event
 * script. Each append method adds one key, puts a comma before every key after the first, and
 * returns the builder so calls can be chained. Lengths are converted with the unit type fixed at
 * construction. buildInjectionString closes the literal, resets the buffer and the comma flag so
 * the builder can be reused, and wraps the text with JavaScriptLibrary.getFireChangeEventJS. If
 * nothing was appended, the literal is "{  }".
 */
package com.garvevo.mobilesdk.publisher.bridge;

import android.location.Location;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnit;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.view.internal.ViewState;

public class JSBridgeInjectionBuilder {
	
	/**
	 * Holds the open literal, which always starts with "{ " until a build closes it.
	 */
	private StringBuilder injection;
	/**
	 * Becomes true once any key has been written. It decides whether the next append needs a ", "
	 * separator first.
	 */
	private boolean appendAlreadyCalled = false;
	/**
	 * This unit is passed to every SizeUnit.getValue call, so all sizes in one script share one
	 * unit.
	 */
	private SizeUnitType sizeUnitType;
	
	public JSBridgeInjectionBuilder( final SizeUnitType sizeUnitType ){
		this.sizeUnitType = sizeUnitType;
		this.injection = new StringBuilder("{ ");
	}

	public JSBridgeInjectionBuilder appendState( final ViewState state ){

		// For example, appendOrientation(90) followed by appendViewable(true) leaves "{
		// orientation : 90, viewable : true" in the buffer.
		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		// The toString() result is lower-cased and single-quoted, so the page receives a string
		// rather than an identifier.
		this.injection.append("state : '" + state.toString().toLowerCase() + "'");

		return this;
	}

	public JSBridgeInjectionBuilder appendSize( final SizeUnit width,
												final SizeUnit height ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		this.injection.append("size : { width : " + width.getValue(sizeUnitType) + ", height : " + height.getValue(sizeUnitType) + " }");

		return this;
	}

	public JSBridgeInjectionBuilder appendCurrentPosition( final SizeUnit x,
												final SizeUnit y,
												final SizeUnit width,
												final SizeUnit height ){
		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			this.appendAlreadyCalled = true;
		}

		// Position keys nest x, y, width and height in their own object, and each value is
		// converted with the builder's unit type.
		this.injection.append("currentPosition : { x : " + x.getValue(this.sizeUnitType) +
							  ", y : " + y.getValue(this.sizeUnitType) +
								  ", width : " + width.getValue(this.sizeUnitType) +
								  ", height : " + height.getValue(this.sizeUnitType) + " }");
		return this;
	}

	public JSBridgeInjectionBuilder appendDefaultPosition( final SizeUnit x,
												final SizeUnit y,
												final SizeUnit width,
												final SizeUnit height ){
		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			this.appendAlreadyCalled = true;
		}

		this.injection.append("defaultPosition : { x : " + x.getValue(this.sizeUnitType) +
							  ", y : " + y.getValue(this.sizeUnitType) +
							  ", width : " + width.getValue(this.sizeUnitType) +
							  ", height : " + height.getValue(this.sizeUnitType) + " }");
		return this;
	}

	public JSBridgeInjectionBuilder appendScreenSize( final SizeUnit width,
												final SizeUnit height ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		this.injection.append("screenSize : { width : " + width.getValue(sizeUnitType) + ", height : " + height.getValue(sizeUnitType) + " }");

		return this;
	}

	public JSBridgeInjectionBuilder appendOrientation( final int orientation ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		// The orientation is written as a bare number.
		this.injection.append("orientation : "+orientation);

		return this;
	}

	public JSBridgeInjectionBuilder appendMaxSize( final SizeUnit width, final SizeUnit height ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		this.injection.append("maxSize : { width : " + width.getValue(sizeUnitType) + ", height : " + height.getValue(sizeUnitType)+" }");

		return this;
	}
	
	public JSBridgeInjectionBuilder appendKeyboardState( final boolean state ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		// The boolean is written as the JavaScript literal true or false.
		this.injection.append("keyboardState : "+state);

		return this;
	}
	
	public JSBridgeInjectionBuilder appendLocation( final Location location ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}
		
		// Latitude, longitude and accuracy are written as numbers under the short keys lat, lon
		// and acc.
		this.injection.append("location : { lat: " + location.getLatitude() + ", lon: " + location.getLongitude() + ", acc: " + location.getAccuracy() + " }" );

		return this;
	}
	
	public JSBridgeInjectionBuilder appendNetwork( final String network ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		// The network text is placed between single quotes exactly as given.
		this.injection.append("network : '" + network + "'");

		return this;
	}
	
	public JSBridgeInjectionBuilder appendHeading( final int degree ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		this.injection.append("heading : " + degree );

		return this;
	}
	
	public JSBridgeInjectionBuilder appendSupports( final String string ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		// The value is appended raw, so the caller has to pass text that is already a valid
		// JavaScript value, such as an array literal.
		this.injection.append("supports : " + string );

		return this;
	}
	
	public JSBridgeInjectionBuilder appendTilt( final float x, final float y, final float z ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		// Unlike the other numbers, the tilt components are double-quoted and reach the page as
		// strings.
		this.injection.append("tilt : { x : \"" + x + "\", y : \"" + y + "\", z : \"" + z + "\"}" );

		return this;
	}
	
	public JSBridgeInjectionBuilder appendViewable( final boolean viewable ){

		if( appendAlreadyCalled ){
			this.injection.append(", ");
		} else {
			appendAlreadyCalled = true;
		}

		this.injection.append("viewable : " + viewable );

		return this;
	}
	
	public String buildInjectionString(){

		// The closing brace is added before conversion, so the emitted text is a complete object
		// literal.
		this.injection.append(" }");

		String injection = this.injection.toString();

		// Without this reset, a second build would repeat the earlier keys after the old closing
		// brace.
		this.injection = new StringBuilder( "{ " );

		appendAlreadyCalled = false;

		// The finished literal becomes the argument of the script that fires the change event.
		return JavaScriptLibrary.getFireChangeEventJS( injection );
	}
}
