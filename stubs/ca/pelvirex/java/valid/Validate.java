// Stand-in for the maker's ca.pelvirex.java.valid.Validate: an object that can check its own state.
package ca.pelvirex.java.valid;

import ca.pelvirex.java.throwable.ValidationException;

public interface Validate {
	void validateAssert() throws ValidationException;
}
