/*
 * Immutable snapshot of network, carrier and location taken at one moment; hasLocation tells
 * whether longitude and latitude carry a real fix, since DeviceStateProvider fills both with 999
 * when no location is known.
 */
package com.garvevo.mobilesdk.analytics.deviceinfo;

public class DeviceState {

	private final String network;
	private final String carrier;
	private final double longitude;
	private final double latitude;
	/**
	 * When false, readers should ignore the coordinates; RequestBodyFactory writes them only when
	 * this is true.
	 */
	private final boolean hasLocation;

	public DeviceState(String network, String carrier, boolean hasLocation,
			double longitude, double latitude) {
		super();
		this.network = network;
		this.carrier = carrier;
		this.hasLocation = hasLocation;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "DeviceState [network=" + network + ", carrier=" + carrier
				+ ", longitude=" + longitude + ", latitude=" + latitude
				+ ", hasLocation=" + hasLocation + "]";
	}

	public double getLatitude() {
		return latitude;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getNetwork() {
		return network;
	}

	public boolean hasLocation() {
		return hasLocation;
	}

}
