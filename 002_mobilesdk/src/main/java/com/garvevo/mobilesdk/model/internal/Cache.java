package com.garvevo.mobilesdk.model.internal;

import com.garvevo.mobilesdk.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.configuration.GenericAdConfiguration;

/**
 * A temporary model used for caching internal data in sdk cache
 */
public class Cache {
	private long id;
	private String placementId;
	
	public Cache(BaseAdConfiguration configuration) {
        // Any other configuration type, or a null one, leaves placementId null.
        if(configuration instanceof GarvevoAdConfiguration){
            GarvevoAdConfiguration garvevoConfig = (GarvevoAdConfiguration) configuration;
            // Network and subnetwork IDs are boxed Integers. Concatenation turns a null ID into
            // the text "null" instead of failing.
            placementId = Cache.buildPlacemetID(garvevoConfig.getDomain(),garvevoConfig.getAlias(), garvevoConfig.getNetworkId(), garvevoConfig.getSubnetworkId());
        }
        else if(configuration instanceof GenericAdConfiguration){
        	GenericAdConfiguration genericAdConfiguration= (GenericAdConfiguration) configuration;
            placementId = Cache.buildPlacemetID(genericAdConfiguration.getDomain(), genericAdConfiguration.getMpID());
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
	
	/**
	 * The alias comes last in the key even though it is the second argument. Example: domain "d",
	 * alias "top", network 23, subnetwork 1 gives "d-23-1-top".
	 */
	public static String buildPlacemetID(String domain, String alias, Integer networkId, Integer subnetworkID ) {
		//In order to identify (uniquely) an ad, the following key is used
		//as PlacementID: <domain>-<NETWORK>-<SUBNETWORK>-<SMARTALIAS>
    	String placementID = domain + "-" + networkId + "-" + subnetworkID + "-" + alias;
    	return placementID;
	}
	
    public static String buildPlacemetID(String domain, String mpID ) {
        //In order to identify (uniquely) an ad, the following key is used
        //as PlacementID: <domain>-<MPID>
    	String placementID = domain + "-" + mpID;
        return placementID;
    }
	
}
