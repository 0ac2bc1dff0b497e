/*
 * Looks up the local copy of a remote resource belonging to a cacheable ad through the resource
 * DAO, and returns null whenever no local path applies.
 */
package com.garvevo.mobilesdk.publisher.cache;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

public class CachedResourceResolver implements URLResolver{

    final static SDKLogger LOGGER = SDKLogger.getInstance(CachedResourceResolver.class); 
            
    private Ad ad;
    
    public CachedResourceResolver(Ad ad){
        this.ad = ad;
    }
    
    @Override
    public String resolveURL(String remoteURL) {
        if (ad == null ||
            !ad.isCacheable() || 
            remoteURL == null || !remoteURL.startsWith("http")) 
            return null;
        else{
            try {
                Resource resource = PersistenceClient.getResourceDAO().geResourceForURL(ad, remoteURL);
                if (resource == null) return null;
                return resource.getLocalPath();
                
            } catch (Exception e) {
                // Lookup errors are logged and turned into null, so they look the same as a cache
                // miss.
                LOGGER.e("can not get the local path for: " + remoteURL);
                return null;
            } 
        }
    }

}
