/*
 * Mapping registry that builds an XMLPackageMapping for each package. The shared instance is
 * fetched from MappingsManager through getInstance.
 */
package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.mapping.MappingsImpl;
import ca.pelvirex.java.mapping.MappingsManager;
import ca.pelvirex.java.mapping.PackageMappingImpl;

import org.apache.log4j.Logger;

/**
 * This class configures the mapping service to use the XML bindings
 */

public class XMLMappings extends MappingsImpl<XMLPackageMapping> {
	private final static Logger log = Logger.getLogger(XMLMappings.class);

	protected PackageMappingImpl<XMLPackageMapping> constructPackageMapping(
			Package forPackage) {
		return new XMLPackageMapping(forPackage);
	}

	protected Class<?> getPackageMappingClass() {
		return XMLPackageMapping.class;
	}

	public static XMLMappings getInstance() {
		return (XMLMappings) MappingsManager.getMappings(XMLMappings.class);
	}

	/**
	 * Accepts every class.
	 */
	public boolean isMapable(Class<?> classToMap) {
		return true;
	}
}
