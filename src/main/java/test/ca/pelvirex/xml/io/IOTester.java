/*
 * Checks a ClassTransformer round trip. A TestObject with two child items is written to XML, read
 * back, set as the transformer's instance and written again. The check passes only if both XML
 * strings are identical. A mismatch exits with -1, while success returns normally, so a caller
 * such as IOStresser can carry on.
 */
package test.ca.pelvirex.xml.io;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.throwable.NotBloodyLikelyException;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.InvalidClassException;

public class IOTester {

	public static void main(String[] args) {
		LogManager.loadLogging();
		
		TestObject obj = new TestObject("changed", "changed");
		obj.publicField = "also changed";
		obj.addItem(new TestObject("added one"));
		obj.addItem(new TestObject("added two"));		

		final ClassTransformer m = new ClassTransformer(obj);
		final String xml = m.transformToString();
		System.out.println("Transformed to:\n"+xml);
		obj = m.from(xml);
		System.out.println("Read in as:\n"+obj);
		try {
			m.setInstance(obj);
		} catch (InvalidClassException e) {
			throw new NotBloodyLikelyException();
		}
		String xml2 = m.transformToString();
		
		System.out.println("Transformed result to:\n"+xml2);
		if(xml2.equals(xml)) {
			System.out.println("Passed.  It doesn't get much round trippier than that.");
			return;
		}else {
			System.err.println("FAILED.  Huh?  You really didn't think it would be that simple, did you?");
			System.exit(-1);
		}
	}
}
