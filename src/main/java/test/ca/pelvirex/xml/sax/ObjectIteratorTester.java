/*
 * Builds three TestObj records, writes them to test.xml with ClassTransformer and prints the file.
 * It then reads them back through an ObjectIterator given TestObj.class, the name "item" and the
 * file, and prints each one through ClassTransformer.toString.
 */
package test.ca.pelvirex.xml.sax;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.sax.ObjectIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectIteratorTester {

	public static void main(String[] args) {
		try {
			File f = new File("test.xml");
			// Removes any earlier test.xml first. The boolean result is ignored, so a missing file
			// is fine.
			f.delete();
			List<TestObj> users = new ArrayList<TestObj>();
			users.add(new TestObj("fred", "flinstone", "fred.flinstone@quarry.example"));
			users.add(new TestObj("stanislaw", "lem", "author@books.example"));
			users.add(new TestObj("asddd", "psdd", "asddd@randomname.example"));
			new ClassTransformer(users).to(f);
			System.out.println(IOUtil.readFromFile(f));
			Iterator<TestObj> i = new ObjectIterator<TestObj>(TestObj.class, "item", f);
			while (i.hasNext()) {
				TestObj u = i.next();
				System.out.println(new ClassTransformer(u).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
