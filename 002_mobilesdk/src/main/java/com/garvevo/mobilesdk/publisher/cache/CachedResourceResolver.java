/*
 * Maps an http or https URL to the local path of a resource stored for a cacheable ad, returning
 * null in every other case so that a chained resolver can try next.
 */
package com.garvevo.mobilesdk.publisher.cache;

import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

public class CachedResourceResolver implements URLResolver {
	private Ad ad;

	public CachedResourceResolver(Ad ad) {
		this.ad = ad;
	}

	@Override
	public String resolveURL(String url) {
		if (ad!= null && ad.isCacheable()) {
			// The "http" prefix also matches "https"; other URLs are not looked up here.
			if (url!= null && url.startsWith("http")) {
				try {
					Resource res=PersistenceClient.getResourceDAO().geResourceForURL(ad, url);
					if (res!= null) {
						return res.getLocalPath();
					} else {
						return null;
					}
				} catch (Exception e) {
					// A failed lookup is only logged and falls through to null.
					NanoHTTPD.LOG.e("can not get the local path for: "+url);
				}
			}
		}
		
		return null;
	}

}
