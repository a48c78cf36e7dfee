// Stand-in for the maker's user class of ca.pelvirex.security: the account running the JVM.
package ca.pelvirex.security.user;

public class LocalUser implements User {
	private String name;

	public LocalUser() {
	}

	public LocalUser(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "user: " + name;
	}
}
