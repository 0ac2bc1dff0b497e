package com.garvevo.mobilesdk;

import com.garvevo.mobilesdk.utils.VersionProvider;

import java.io.Serializable;

/**
 * Base settings that identify an ad-space on the server. Equality and hashing use all five fields,
 * and a null field only matches another null field.
 */
public abstract class BaseGarvevoConfiguration implements Serializable {
	
	private static final long serialVersionUID = 3201844924764726427L;

	/** Refers to the abbreviated name of the server node. e.g. prod9 */
	private String alias;
	
	/** The ad-space or app name that was created via the Garvevo at the specified network or subnetwork */
	private String appName;
	
	/** Allows the domain name of the server to be explicitly specified */
	private String domain;
	
	/** Indicates the network ID of the ad-space or app name */
	private Integer networkId;
	
	/** Indicates the subnetwork ID of the ad-space or app name */
	private Integer subnetworkId;
	
	/**
	 * You MUST specify an AppName for which Ads will be served. 
	 */
	public BaseGarvevoConfiguration(String appName) {
			// appName has no setter, so it can only be set here. It is stored as given, with no
			// null or empty check.
			this.appName = appName;
	}
	
	public static String getMobileSdkVersion() {
		return VersionProvider.getSDKVersion();
	}
	
	/**
	 * Requires the exact same runtime class, so a base instance never equals a subclass instance
	 * even when all fields match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BaseGarvevoConfiguration configuration = (BaseGarvevoConfiguration) obj;
		if (alias == null) {
			if (configuration.alias != null) {
				return false;
			} 
		} else if (!alias.equals(configuration.alias)) {
			return false;
		}
		if (appName == null) {
			if (configuration.appName != null) {
				return false;
			}
		} else if (!appName.equals(configuration.appName)) {
			return false;
		}
		if (domain == null) {
			if (configuration.domain != null) {
				return false;
			}
		} else if (!domain.equals(configuration.domain)) {
			return false;
		}
		if (networkId == null) {
			if (configuration.networkId != null) {
				return false;
			} 
		} else if (!networkId.equals(configuration.networkId)) {
			return false;
		}
		if (subnetworkId == null) {
			if (configuration.subnetworkId != null) {
				return false;
			}
		} else if (!subnetworkId.equals(configuration.subnetworkId)) {
			return false;
		}
		return true;
	}
	
	public String getAlias() {
		return alias;
	}

	public String getAppName() {
		return appName;
	}

	public String getDomain() {
		return domain;
	}

	public Integer getNetworkId() {
		return networkId;
	}

	public Integer getSubnetworkId() {
		return subnetworkId;
	}
	
	/**
	 * Combines the same five fields as equals, so equal configurations give equal hashes. The
	 * setters change these fields, so a configuration changed while it sits in a hash-based
	 * collection will no longer be found there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result
				+ ((appName == null) ? 0 : appName.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result
				+ ((networkId == null) ? 0 : networkId.hashCode());
		result = prime * result + ((subnetworkId == null) ? 0 : subnetworkId.hashCode());
		return result;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setNetworkId(Integer networkId) {
		this.networkId = networkId;
	}

	public void setSubnetworkId(Integer subnetworkId) {
		this.subnetworkId = subnetworkId;
	}
	
	@Override
	public String toString() {
		return "BaseGarvevoConfiguration [alias=" + alias + ", appName="
				+ appName + ", domain=" + domain + ", networkId=" + networkId
				+ ", subnetworkId=" + subnetworkId + "]";
	}
}
