/*
 * Asks several resolvers in the order given and returns the first non-null answer, or null when
 * none of them resolves the URL.
 */
package com.garvevo.mobilesdk.cache;

import java.util.Arrays;
import java.util.List;

public class ChainedResolver implements URLResolver{
	
	List<URLResolver> resolvers;
	
	public ChainedResolver(URLResolver ... resolvers){
		this.resolvers = Arrays.asList(resolvers);
	}
	
	public String resolveURL(String url) {
		// just return the first not null result
		for (URLResolver urlResolver : resolvers) {
			String resolvedURL = urlResolver.resolveURL(url);
			if(resolvedURL!=null){
				return resolvedURL;
			}
		}
		
		return null;
	}
}
