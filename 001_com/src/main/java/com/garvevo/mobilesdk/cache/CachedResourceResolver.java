/*
 * Maps a remote http URL of a cacheable ad to the local path of its stored resource, returning
 * null whenever no local copy can be used.
 */
package com.garvevo.mobilesdk.cache;

import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.Resource;
import com.garvevo.mobilesdk.persistence.PersistenceClient;

public class CachedResourceResolver implements URLResolver {

	private Ad ad;

	public CachedResourceResolver(Ad ad) {
		this.ad = ad;
	}

	public String resolveURL(String url) {

		// A null ad or URL, or a URL that does not start with http, short-circuits to null.
		if (ad!=null && ad.isCacheable() && url!=null && url.startsWith("http")) {
			String filePath=null;
			try {
				Resource res=PersistenceClient.getResourceDAO().geResourceForURL(ad, url);
				if (res==null) {
					filePath=null;
				}
				else {
					filePath=res.getLocalPath();
				}
			} catch (Exception e) {
				NanoHTTPD.LOG.e("can not get the local path for: "+url);
				filePath=null;
			}
			return filePath;
		}
		else {
			return null;
		}
	}
}
