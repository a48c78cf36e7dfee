// Stand-in for the maker's ca.pelvirex.java.io.ResultReader: a Reader over a result's text.
package ca.pelvirex.java.io;

import ca.pelvirex.java.mime.MimeType;

import java.io.IOException;
import java.io.Reader;

public class ResultReader extends Reader {
	private final Reader in;

	public ResultReader(Reader in, MimeType mime, String suggestedName) {
		this.in = in;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return in.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
