/*
 * Plain holder for a cache record: a numeric id, a domain, an alias and two integer network
 * identifiers, all set and read through unchecked accessors, with no defaults beyond Java's zero
 * and null.
 */
package com.garvevo.mobilesdk.model.internal;

public class Cache {

	private long id;
	private String domain;
	private String alias;
	private int networkId;
	private int subNetworkId;

	public String getAlias() {
		return alias;
	}

	public String getDomain() {
		return domain;
	}

	public long getId() {
		return id;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getSubNetworkId() {
		return subNetworkId;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public void setSubNetworkId(int subNetworkId) {
		this.subNetworkId = subNetworkId;
	}

}
