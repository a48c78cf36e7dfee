/*
 * Command-line demo that picks one of four marshalling exercises from its first argument. It can
 * print the current user as XML with timing, read that XML back into a user object, time 100
 * marshalling passes, or print a SampleObject built for a fixed date. Any other argument, or none,
 * prints usage and exits with -1.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.xml.io.ClassTransformer;

import java.util.Calendar;

import javax.xml.transform.TransformerException;

/**
 * A tutorial for XML marshalling.
 */
public class Tutorial {

	public static void main(String[] args) {
		if(args.length == 0)
			doHelp(); // doesn't return
		
		// Indexing args[0] relies on doHelp having exited above when the array is empty.
		final String param = args[0];
		try {
			if(param.equals("toXML")) {
				doToXML();
			}else if(param.equals("fromXML")) {
				doFromXML();
			}else if(param.equals("benchmark")) {
				doBenchmark();
			}else if(param.equals("annotations")) {
				doAnnotations();
			}else {
				doHelp();
			}
		} catch (TransformerException e) {
			System.err.println("Something went wrong in: "+param);
			e.printStackTrace();
		}
		
		// Exits with 0 even after a TransformerException has been printed.
		System.exit(0);
	}

	private static void doHelp() {
		System.out.println("Usage: java "+Tutorial.class.getName()+" [toXML|fromXML|benchmark|annotations]");
		System.exit(-1);
	}

	private static void doToXML() throws TransformerException {
		final User user = Security.getCurrentUser();
		
		final long stamp = System.currentTimeMillis();
		final String xml = new ClassTransformer(user).toString();
		final long duration = System.currentTimeMillis() - stamp;
		System.out.println("XML created in "+duration+"ms:\n"+xml);
	}


	private static void doFromXML() throws TransformerException {
		// get a user
		final User user = Security.getCurrentUser();

		final String xml = new ClassTransformer(user).toString();

		// Builds the transformer from the user's runtime class and reads back the XML made just
		// above, so the printed object comes from the round trip.
		final User fromXML = new ClassTransformer(user.getClass()).from(xml);
		System.out.println(fromXML);
	}

	private static void doBenchmark() throws TransformerException {
		final User user = Security.getCurrentUser();
		final int count = 100;
		long total = 0;
		for(int i = 0; i < count; ++i) {
			final long stamp = System.currentTimeMillis();
			new ClassTransformer(user).toString();
			final long duration = System.currentTimeMillis() - stamp;
			total += duration;
			System.out.println("XML of pass "+(i+1)+" created in "+duration+"ms");
		}
		
		// Integer division: a total of 250ms over 100 passes prints 2ms.
		System.out.println("Marshalled to XML "+count+" times with avg time of: "+(total / count)+"ms");
		
	}

	private static void doAnnotations() throws TransformerException {
		final Calendar cal = Calendar.getInstance();
		// clear() resets every field, so the date is midnight on May 20, 1974, with no hours
		// carried over from the current time.
		cal.clear();
		cal.set(Calendar.YEAR, 1974);
		cal.set(Calendar.DAY_OF_MONTH, 20);
		cal.set(Calendar.MONTH, Calendar.MAY);
		final SampleObject so = new SampleObject("Jordan", "Sample", cal.getTime());
		final String xml = new ClassTransformer(so).toString();
		System.out.println(xml);
	}
}
