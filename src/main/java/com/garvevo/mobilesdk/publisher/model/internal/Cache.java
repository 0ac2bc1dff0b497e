/*
 * Holds a cache entry's placement id and numeric id. The placement id is a dash-joined key built
 * from ad configuration fields.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;

public class Cache {

	private String placementId;

	/**
	 * Zero until setId is called.
	 */
	private long id;

	/**
	 * placementId stays null when the configuration is null or is neither an GarvevoAdConfiguration
	 * nor a GenericAdConfiguration.
	 */
	public Cache(BaseAdConfiguration adConfiguration) {
		if (adConfiguration instanceof GarvevoAdConfiguration) {
			GarvevoAdConfiguration garvevoConfig = (GarvevoAdConfiguration) adConfiguration;
			placementId = buildPlacemetID(garvevoConfig.getDomain(),
					garvevoConfig.getAlias(), garvevoConfig.getNetworkId(),
					garvevoConfig.getSubnetworkId());
		} else if (adConfiguration instanceof GenericAdConfiguration) {
			GenericAdConfiguration genericAdConfiguration = (GenericAdConfiguration) adConfiguration;
			placementId = buildPlacemetID(genericAdConfiguration.getDomain(),
					genericAdConfiguration.getMpID());
		}
	}

	public Cache(String placementId) {
		this.placementId = placementId;
	}

	public String getPlacementId() {
		return placementId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public static String buildPlacemetID(String domain, String alias,
			Integer networkId, Integer subnetworkID) {
		// String concatenation turns null parts into "null". For example, domain "d", networkId 5,
		// subnetworkID 7 and alias "a" give "d-5-7-a", with alias placed last even though it is
		// the second parameter.
		return domain + "-" + networkId + "-" + subnetworkID + "-" + alias;
	}

	public static String buildPlacemetID(String domain, String mpID) {
		// Domain "d" and mpID "m" give "d-m", and a null part appears as "null".
		return domain + "-" + mpID;
	}

}
