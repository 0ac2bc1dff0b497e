/*
 * Contract for resolving a URL, with null meaning unresolved, plus a shared resolver that strips
 * the cache server prefix and the file scheme.
 */
package com.garvevo.mobilesdk.cache;

public interface URLResolver {

	public static final String FILE_PROTOCOL = "file://";

	public static final URLResolver LOCALHOST_RESOLVER = new URLResolver() {

		// handles the URLs that starts with local host
		public String resolveURL(String url) {
			String serverPath = CacheServer.getInstance().getServerPath();
			if (url != null && url.startsWith(serverPath)) {
				url = url.substring(serverPath.length());
			}

			if (url != null && url.startsWith(FILE_PROTOCOL)) {
				url = url.substring(FILE_PROTOCOL.length());
			}

			// Anything still starting with http after stripping counts as remote and stays
			// unresolved.
			if (url == null || url.startsWith("http")) {
				return null;
			} else {
				return url;
			}
		}
	};

	String resolveURL(String url);
}
