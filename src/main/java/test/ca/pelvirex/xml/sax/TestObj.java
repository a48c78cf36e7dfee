/*
 * Holds the first name, last name and email passed to its constructor.
 */
package test.ca.pelvirex.xml.sax;

class TestObj{
	public TestObj(final String fn, final String ln, final String email) {
		firstName = fn;
		lastName = ln;
		this.email = email;
	}

	String firstName;
	String lastName;
	String email;
}
