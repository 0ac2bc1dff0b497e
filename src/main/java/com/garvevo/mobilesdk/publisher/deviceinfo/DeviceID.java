package com.garvevo.mobilesdk.publisher.deviceinfo;

/**
 * An id of the device as sent with ad and analytics requests, with the place it came from and the
 * user's limit-ad-tracking choice. Immutable.
 */
public class DeviceID {

	/**
	 * Where an id comes from. Requests send the id only when the source is not NONE.
	 */
	public enum Source {
		NONE,
		ADVERTISING_ID
	}

	/**
	 * The id used when none could be obtained: no id, tracking not limited, source NONE.
	 */
	public static final DeviceID NO_ID = new DeviceID(null, false, Source.NONE);

	private final String id;

	private final boolean limitAdTrackingEnabled;

	private final Source source;

	public DeviceID(String id, boolean limitAdTrackingEnabled, Source source) {
		this.id = id;
		this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		this.source = source;
	}

	public String getId() {
		return id;
	}

	public boolean isLimitAdTrackingEnabled() {
		return limitAdTrackingEnabled;
	}

	public Source getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "DeviceID [id=" + id + ", limitAdTrackingEnabled=" + limitAdTrackingEnabled + ", source=" + source + "]";
	}
}
