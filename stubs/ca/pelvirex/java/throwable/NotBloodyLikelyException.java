// Stand-in for the maker's ca.pelvirex.java.throwable.NotBloodyLikelyException: thrown where a failure should never happen.
package ca.pelvirex.java.throwable;

public class NotBloodyLikelyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotBloodyLikelyException() {
		super();
	}
}
