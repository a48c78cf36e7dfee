// Stand-in for the maker's ca.pelvirex.java.mime.MimeType: a named MIME type.
package ca.pelvirex.java.mime;

public class MimeType {
	public static final MimeType TEXT_HTML = new MimeType("text/html");

	private final String type;

	private MimeType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
