/*
 * Asks each resolver in constructor order and returns the first non-null result, or null if none
 * resolves the URL.
 */
package com.garvevo.mobilesdk.publisher.cache;

import java.util.Arrays;
import java.util.List;

public class ChainedResolver implements URLResolver {
	List<URLResolver> resolvers;

	public ChainedResolver(URLResolver... resolvers) {
		// Arrays.asList gives a fixed-size list over the varargs array.
		this.resolvers = Arrays.asList(resolvers);
	}
	
	@Override
	public String resolveURL(String url) {
		for (URLResolver res:resolvers) {
			String nextUrl = res.resolveURL(url);
			if (nextUrl != null) {
				return nextUrl;
			}
		}
		
		return null;
	}

}
