/*
 * Sample object graph for the transformer tests, mixing private, protected and public fields, a
 * File, and a list of nested TestObjects added through addItem. Annotations route privateField
 * through its getter and setter and mark protectedField as an attribute. toString prints only the
 * non-null fields plus the items, one per line.
 */
package test.ca.pelvirex.xml.io;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.mapping.MappingsManager;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@MapTo.XMLMapTo("test")
public class TestObject {

	@GetMethod("getPrivateField")
	@SetMethod("setPrivateField")
	private String privateField = null;
	public String stringField = "this is a string field";
	public File aFile = new File("pelvirex-xml.jar");

	@XMLNodeType("attribute")
	protected String protectedField = null;
	public String publicField = null;
	
	/**
	 * Declared transient so Java serialization leaves it out; it is looked up once per instance at
	 * construction.
	 */
	private transient final XMLMappings mgr = MappingsManager.getMappings(XMLMappings.class);

	private final Collection<TestObject> items = new ArrayList<>();
	
	@SuppressWarnings("unused") // called by marshaller
	protected TestObject() {
	}

	public TestObject(String privateValue, String protectedValue){
		privateField = privateValue;
		protectedField = protectedValue;
	}

	public TestObject(String protectedValue){
		this.protectedField = protectedValue;
	}
	
	@SuppressWarnings("unused")
	protected void setPrivateField(final String value) {
		privateField = value;
	}

	protected String getPrivateField() {
		return privateField;
	}
	
	public String toString() {
		String itemsStr = (items.size() == 0) ? "none" : "";
		final Iterator<TestObject> i = items.iterator();
		// Each item's own toString is appended after a newline and two spaces, so nested items
		// print recursively.
		while(i.hasNext())
			itemsStr += "\n  "+i.next();
		return "TestObject:   "+
			((privateField == null) ? "" : "privateField: "+privateField) + 
			((protectedField == null) ? "" : "  protectedField: "+protectedField) + 
			((publicField == null) ? "" : "  publicField: "+publicField) + 
			"  items: "+ ((items.size() == 0) ? "none" : itemsStr);
	}

	public void addItem(TestObject testObject) {
		items.add(testObject);
	}
}
