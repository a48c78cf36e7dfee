// Stand-in for the maker's ca.pelvirex.security.Security sign-in service: the current user is the account running the JVM.
package ca.pelvirex.security;

import ca.pelvirex.security.user.LocalUser;
import ca.pelvirex.security.user.User;

public class Security {
	public static User currentUser() {
		return new LocalUser(System.getProperty("user.name"));
	}

	public static User getCurrentUser() {
		return currentUser();
	}
}
