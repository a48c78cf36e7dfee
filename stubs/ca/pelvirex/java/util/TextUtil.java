// Stand-in for the maker's ca.pelvirex.java.util.TextUtil: text helpers for names and indenting.
package ca.pelvirex.java.util;

public class TextUtil {

	/** Puts sep before each upper-case letter but the first character: "SampleObject" -> "Sample-Object". */
	public static String separateUpcases(String text, String sep) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				result.append(sep);
			}
			result.append(c);
		}
		return result.toString();
	}

	/** "SampleObject" -> "sample-object". */
	public static String makeXMLName(String javaName) {
		return separateUpcases(javaName, "-").toLowerCase();
	}

	/** Prefixes every line of the text with the given number of spaces. */
	public static String indent(String text, int spaces) {
		String pad = " ".repeat(spaces);
		return pad + text.replace("\n", "\n" + pad);
	}
}
