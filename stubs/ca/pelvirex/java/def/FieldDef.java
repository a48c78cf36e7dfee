// Stand-in for the maker's ca.pelvirex.java.def.FieldDef: one field of a ClassDef (name, type, annotations).
package ca.pelvirex.java.def;

import java.util.ArrayList;
import java.util.List;

public class FieldDef {
	public String name;
	final String type;
	final List<String> annotations = new ArrayList<String>();
	private final ClassDef owner;

	FieldDef(ClassDef owner, String name, String type) {
		this.owner = owner;
		this.name = name;
		this.type = type;
	}

	public void addAnnotation(Class<?> annotationClass, String text) {
		owner.addImport(annotationClass.getName());
		if (!annotations.contains(text)) {
			annotations.add(text);
		}
	}
}
