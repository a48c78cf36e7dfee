package test.ca.pelvirex.xml.augment;

import ca.pelvirex.java.augment.Augment;
import ca.pelvirex.java.augment.Augmented;
import ca.pelvirex.java.augment.Augmentor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.augment.AugmentXMLInterceptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Does the host's part for AugmentXMLInterceptor: writes the augments of an
 * object to XML and reads them back onto a fresh object.
 */
public class AugmentTester {
	/** Stands for the host's generated proxy. */
	public static class Target implements Proxy<Target> {
		public Class<Target> getResolvedClass() {
			return Target.class;
		}
	}

	public static void main(String[] args) {
		// The second augment wraps the result of the first, so both sit on one object in the order
		// "audited", "versioned".
		Augmented augmented = Augmentor.augment(new Target(), new Augment("audited"));
		augmented = Augmentor.augment(augmented, new Augment("versioned"));

		Document doc = XMLUtil.newDocument();
		Element root = doc.createElement("target");
		doc.appendChild(root);

		AugmentXMLInterceptor interceptor = new AugmentXMLInterceptor();
		// The augmented object is cast to Proxy for the interceptor; its augments are written
		// under root.
		interceptor.onToXML(root, (Proxy<?>) augmented, null);
		System.out.println("Written:\n" + XMLUtil.elementToString(root));

		// Read back onto a new plain Target, so the printed augments can only come from the XML.
		Object result = interceptor.onFromXML(root, new Target(), null);
		System.out.println("Read back:");
		for (Augment aug : ((Augmented) result).getAugments().getAugments()) {
			System.out.println("  " + aug);
		}
	}
}
