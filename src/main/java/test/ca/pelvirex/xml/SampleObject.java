/*
 * Holds a person's first name, last name and birth date, and derives an age and a one-line
 * description from them. The field annotations tell the mapping framework which accessor to use
 * for a field and whether a value goes out as an attribute or as text. The public constructor
 * routes the last name through setLastName, so null is refused at creation too.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@MapTo.XMLMapTo("a-sample-object")
public class SampleObject {
	private String firstName;
	@StringLength(64)
	@SetMethod("setLastName")
	private String lastName;
	@XMLNodeType(value = "attribute")
	private Date birthDate;
	@GetMethod("getAge")
	@XMLNodeType("attribute")
	private int age;
	@XMLNodeType("text")
	@GetMethod("toString")
	private String text;
	
	@SuppressWarnings("unused")
	// for marshalling
	private SampleObject() {
		
	}
	
	public SampleObject(String firstName, String lastName, Date birthDate) {
		this.firstName = firstName;
		this.setLastName(lastName);
		this.birthDate = birthDate;
	}

	/**
	 * Counts whole years from the birth date to now, and takes one off when this year's birthday
	 * has not yet come. Month times 100 plus day gives a key that sorts by date, with MONTH
	 * zero-based. For example, May 20 gives 4*100+20=420, and on March 1 the key is 201, so the
	 * year difference is reduced by one.
	 */
	private int getAge() {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(System.currentTimeMillis()));
		final int nowYear = cal.get(Calendar.YEAR);
		final int nowDay = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(birthDate);
		final int thenYear = cal.get(Calendar.YEAR);
		final int thenDay = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
		return nowYear - thenYear - (thenDay > nowDay ? 1 : 0);
	}

	public String toString() {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(birthDate);
		final String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
		final int dom = cal.get(Calendar.DAY_OF_MONTH);
		final int year = cal.get(Calendar.YEAR);
		final String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		final String bd = day + " " + dom + " of " + month + ", " + year;
		// Calls getAge, so birthDate must be set, as it already must be for the calendar lines
		// above.
		return firstName + " " + lastName + " was born " + bd + " and is " + getAge() + " years young";
	}

	private void setLastName(String lastName) {
		if(lastName == null)
			throw new NullPointerException("lastName must not be null");
		this.lastName = lastName;
	}
}
