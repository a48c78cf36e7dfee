/*
 * Unchecked exception for transformation failures, with an optional cause.
 */
package ca.pelvirex.xml.io;

public class TransformerError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransformerError(String msg, Throwable cause) {
		super(msg, cause);
	}

	public TransformerError(String msg) {
		super(msg);
	}
}
