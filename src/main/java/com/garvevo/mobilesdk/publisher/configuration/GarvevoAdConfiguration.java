package com.garvevo.mobilesdk.publisher.configuration;

/**
 * Configuration for ads requested from a Garvevo ad server: the placement is named by its network
 * id, subnetwork id and alias, on top of what {@link BaseAdConfiguration} holds (app name, schema,
 * domain, port, ...).
 */
public class GarvevoAdConfiguration extends BaseAdConfiguration {

    private static final long serialVersionUID = 4563278710389012856L;

    private String alias;
    private Integer networkId;
    private Integer subnetworkId;

    /**
     * @param appName identifies the app that is using the SDK
     */
    public GarvevoAdConfiguration(String appName) {
        super(appName);
    }

    /**
     * @return the alias of the placement
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Sets the alias of the placement.
     * 
     * @param alias
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the network id, or null if it was not set
     */
    public Integer getNetworkId() {
        return networkId;
    }

    /**
     * Sets the network id.
     * 
     * @param networkId
     */
    public void setNetworkId(Integer networkId) {
        this.networkId = networkId;
    }

    /**
     * @return the subnetwork id, or null if it was not set
     */
    public Integer getSubnetworkId() {
        return subnetworkId;
    }

    /**
     * Sets the subnetwork id.
     * 
     * @param subnetworkId
     */
    public void setSubnetworkId(Integer subnetworkId) {
        this.subnetworkId = subnetworkId;
    }

    /**
     * Besides what the base requires (app name, domain, schema), an ad request needs a non-blank
     * alias and both network ids.
     */
    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        if (alias == null || alias.trim().isEmpty()) {
            return false;
        }
        return networkId != null && subnetworkId != null;
    }
}
