/*
 * Reads and writes the "augments" part of a proxied object's XML. When reading, it looks for an
 * "augments" child of the source element. ClassTransformer turns that child into a list of Augment
 * objects, and Augmentor applies each one in list order, each call wrapping the result of the one
 * before. When writing, it appends an empty "augments" element and writes the proxy's recorded
 * augments into it. The define step passes TransformationListener to implement.
 */
package ca.pelvirex.xml.augment;

import ca.pelvirex.java.augment.Augment;
import ca.pelvirex.java.augment.AugmentBuilder;
import ca.pelvirex.java.augment.AugmentInfo;
import ca.pelvirex.java.augment.Augmented;
import ca.pelvirex.java.augment.Augmentor;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformationListener;

import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AugmentXMLInterceptor extends CustomInterceptor implements AugmentBuilder.AugmentInterceptor {
	private static final String ELEM_AUGMENTS = "augments";
	private static final Logger log = LogManager.declareLogger();

	@Override
	protected void define() {
		implement(TransformationListener.class);
	}

	public Object onFromXML(Element from, Proxy proxy, MethodProxy mProxy) {
		Object result = proxy;
		Node tNode = XMLUtil.getNodeByPath(from, ELEM_AUGMENTS);

		if (tNode != null && tNode instanceof Element) {
			Element augmentsElem = (Element) tNode;
			List<Augment> augments = (List<Augment>) new ClassTransformer()
					.from(augmentsElem);
			// Order matters because each augment wraps the result of the previous one. An empty
			// list, or no "augments" child at all, returns the proxy unchanged.
			for (Augment aug : augments) {
				result = Augmentor.augment(result, aug);
			}
			return result;
		}

		return result;
	}

	public void onToXML(Element to, Proxy proxy, MethodProxy mProxy) {
		// The proxy must implement Augmented, or this cast throws ClassCastException.
		Augmented augmented = (Augmented) proxy;
		AugmentInfo info = augmented.getAugments();
		Element destElem = to.getOwnerDocument().createElement(ELEM_AUGMENTS);
		to.appendChild(destElem);
		new ClassTransformer(info.getAugments()).to(destElem);
	}
}
