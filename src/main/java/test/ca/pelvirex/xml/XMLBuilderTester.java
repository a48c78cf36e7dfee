/*
 * Exercises XMLBuilder by nesting two CHILD elements under ROOT, each holding a timestamp and a
 * CONTAINED element, then adding END and printing the result.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.xml.XMLBuilder;

public class XMLBuilderTester {
	public static void main(String[] args) {
		XMLBuilder b = new XMLBuilder("ROOT");
		b.setAttribute("attr", "test");
		
		for(int i=0;i<2;i++){
			b.push("CHILD-"+i);
				b.addTextElement("TIME", ""+System.currentTimeMillis());
				
				b.add("CONTAINED").setAttribute("name", "boo");
			b.pop();
		}
		b.addTextElement("END", "it is");
		System.out.println(b);
	}
}
