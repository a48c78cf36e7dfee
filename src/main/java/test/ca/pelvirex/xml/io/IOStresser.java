/*
 * Stress-tests ClassTransformer. It first runs IOTester's round-trip check, then repeats marshal,
 * unmarshal and re-marshal of a small TestObject graph for the number of loops in the first
 * argument, default 1000. It prints a dot after each transform and reports the total and
 * per-transform time.
 */
package test.ca.pelvirex.xml.io;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.throwable.NotBloodyLikelyException;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.InvalidClassException;

public class IOStresser {

	public static void main(String[] args) {
		LogManager.loadLogging();
		
		int loops = 1000;
		if(args.length > 0)
			loops = Integer.parseInt(args[0]);
		
		// IOTester calls System.exit(-1) on a mismatch, so timing starts only after a passing
		// check.
		IOTester.main(args);
		System.out.println("Validated, doing "+(loops*3)+" transforms now.");
		
		final long start = System.currentTimeMillis();
		int count = 0;
		while(count < loops) {
			// change this to stress test... more complicated the class
			//    more time it takes to marshal
			TestObject obj = new TestObject("changed", "changed");
			obj.publicField = "also changed";
			obj.addItem(new TestObject("added one"));
			obj.addItem(new TestObject("added two"));		

			final ClassTransformer m = new ClassTransformer(obj);
			final String xml = m.transformToString();
			System.out.print(".");
			obj = m.from(xml);
			System.out.print(".");
			try {
				m.setInstance(obj);
				m.transformToString();
				System.out.print(".");
				System.out.flush();
			} catch (InvalidClassException e) {
				throw new NotBloodyLikelyException();
			}
			++count;
			// A line break every 80 loops, that is, every 240 dots.
			if(count % 80 == 0)
				System.out.println();
		}
		System.out.println();
		final long duration = System.currentTimeMillis() - start;
		// Three transforms per loop: 1000 loops taking 6000ms gives 2.0ms each.
		System.out.println(duration+"ms for run or "+((double)duration / loops / 3)+"ms per transform (including console overhead).");
		
		System.exit(0);
	}

}
