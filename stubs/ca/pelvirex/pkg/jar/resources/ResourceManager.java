// Stand-in for the maker's ca.pelvirex.pkg.jar.resources.ResourceManager: finds a resource on the class path or as a file.
package ca.pelvirex.pkg.jar.resources;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceManager {
	public static URL getResource(String name) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		URL url = Thread.currentThread().getContextClassLoader().getResource(path);
		File file = new File(name);
		if (url == null && file.exists()) {
			try {
				url = file.toURI().toURL();
			} catch (MalformedURLException e) {
				// not reachable for an existing file
			}
		}
		return url;
	}
}
