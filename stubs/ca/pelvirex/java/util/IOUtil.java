// Stand-in for the maker's ca.pelvirex.java.util.IOUtil: reads a file's text.
package ca.pelvirex.java.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {
	public static String readFromFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
