package com.garvevo.mobilesdk.analytics.net;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;

public class GarvevoAnalyticsURLBuilder {

	private static final String DEFAULT_PATH = "analytic/event";

	private StringBuilder urlAddress;
	private String path;
	private boolean destroyed = false;

	/**
	 * Initializes an {@link GarvevoAnalyticsURLBuilder} instance and configures
	 * the scheme, domain and port.
	 * 
	 * @param configuration
	 *            the current analytics configuration.
	 */
	public GarvevoAnalyticsURLBuilder(
			GarvevoMobileAnalyticsConfiguration configuration) {
		super();

		urlAddress = new StringBuilder();
		urlAddress.append(configuration.getScheme());
		urlAddress.append("://");
		urlAddress.append(configuration.getDomain());

		if (configuration.getPort() > 0) {
			urlAddress.append(":");
			urlAddress.append(configuration.getPort());
		}
	}

	/**
	 * Builds the resulting URL address.
	 * <p>
	 * The new path should be appended using {@link #appendPath(String)} or
	 * {@link #appendDefaultPath()}
	 * 
	 * @return The URI.
	 */
	public String buildURL() {
		if (destroyed) {
			throw new IllegalStateException(
					"You can not use buildURL() twice. Please create a new "
							+ GarvevoAnalyticsURLBuilder.class.getSimpleName()
							+ " instance.");
		}

		if (path != null) {
			urlAddress.append(path);
		}

		return urlAddress.toString();
	}

	/**
	 * Appends the specified path {@link String} to the domain. If you want
	 * to append the default path which is used for analytics events, you can
	 * use {@link #appendDefaultPath()}
	 * 
	 * @param path
	 *            the path to be appended.
	 */
	public GarvevoAnalyticsURLBuilder appendPath(String path) {
		this.path = "/" + path;

		return this;
	}

	/**
	 * Appends the default analytics path ("analytic/event") to the domain.
	 */
	public void appendDefaultPath() {

		this.appendPath(DEFAULT_PATH);
	}

}
