package com.garvevo.mobilesdk.publisher.cache;

/**
 * Resolves a URL to another location, or returns null if it cannot.
 *
 */
public interface URLResolver {
	static final String FILE_PROTOCOL="file://";
	
	String resolveURL(String url);

	static final URLResolver LOCALHOST_RESOLVER = new URLResolver() {

		/**
		 It resolves something to following possible matches:
		 * a. returns the original URL if it is a URL to local object;
		 * b. strips out the file:// - protocol 
		 * c. strips out the local cache URL prefix 
		 * d. any other case returns null
		 *  
		 */
		@Override
		public String resolveURL(String url) {
			String localURI = CacheServer.getInstance().getServerPath();

			if (url!= null && url.startsWith(localURI)) {
				url = url.substring(localURI.length());
			}

			if (url!= null && url.startsWith(FILE_PROTOCOL)) {
				url = url.substring(FILE_PROTOCOL.length());
			}			
			
			// Whatever still starts with http is not local and yields null. This check also covers
			// https.
			if (url!= null && !url.startsWith("http"))
				return url;
			else
				return null;
		}
	};

}
