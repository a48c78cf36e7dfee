// Stand-in for the maker's ca.pelvirex.security.user.User: a signed-in user.
package ca.pelvirex.security.user;

public interface User {
}
