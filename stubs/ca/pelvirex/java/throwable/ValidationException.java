// Stand-in for the maker's ca.pelvirex.java.throwable.ValidationException: an object failed its validation.
package ca.pelvirex.java.throwable;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String msg) {
		super(msg);
	}
}
