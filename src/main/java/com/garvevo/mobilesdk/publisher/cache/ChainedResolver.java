package com.garvevo.mobilesdk.publisher.cache;

import java.util.Arrays;
import java.util.List;

/**
 * Resolvers are tried in argument order, so earlier ones take priority.
 */
public class ChainedResolver implements URLResolver{

    List<URLResolver> resolvers;
    
    public ChainedResolver(URLResolver... resolvers){
        this.resolvers = Arrays.asList(resolvers);
    }
    
    /**
     * Will try to resolve the remote URL to a local URL using the first
     * resolver.If this resolver returns null will try using the next resolver
     * and so on..
     */
    public String resolveURL(String remoteURL) {
        for (URLResolver resolver: resolvers){
            String resolvedURL = resolver.resolveURL(remoteURL);
            if(resolvedURL != null) return resolvedURL;
        }
        // Also reached when no resolvers were given.
        return null;
    }

}
