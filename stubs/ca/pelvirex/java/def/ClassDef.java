// Stand-in for the maker's ca.pelvirex.java.def.ClassDef: describes a class and writes it as Java source (a class, or an interface and its implementation).
package ca.pelvirex.java.def;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ClassDef {
	public String name;
	public boolean getters = false;
	public boolean setters = false;

	private final String pkg;
	private final Set<String> imports = new TreeSet<String>();
	private final List<String> annotations = new ArrayList<String>();
	private final List<String> implementList = new ArrayList<String>();
	private final List<FieldDef> fields = new ArrayList<FieldDef>();
	private String extend;
	private String interfaceName;

	public ClassDef(String pkg, String name) {
		this.pkg = pkg;
		this.name = name;
	}

	/** Adds an annotation to the class, importing its class (a nested class given by its binary name too). */
	public void addAnnotation(String className, String text) {
		addImport(className);
		annotations.add(text);
	}

	public void addImplement(String implement) {
		implementList.add(implement);
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public FieldDef addField(String name, String type) {
		for (FieldDef field : fields) {
			if (field.name.equals(name)) {
				return field;
			}
		}
		FieldDef field = new FieldDef(this, name, type);
		fields.add(field);
		return field;
	}

	public void addImport(String className) {
		imports.add(className.replace('$', '.'));
	}

	public String getFullName() {
		return pkg == null ? name : pkg + "." + name;
	}

	/** Writes an interface holding the getters and setters, as name.java in dir. */
	public void generateInterfaceSourceFile(File dir) throws IOException {
		StringBuilder src = header();
		src.append("public interface ").append(name).append(" {\n");
		String sep = "";
		for (FieldDef field : fields) {
			if (getters) {
				src.append(sep).append("\tpublic ").append(field.type).append(" get").append(capitalized(field.name)).append("();\n");
				sep = "\n";
			}
			if (setters) {
				src.append(sep).append("\tpublic void set").append(capitalized(field.name)).append("(").append(field.type)
						.append(" ").append(field.name).append(");\n");
				sep = "\n";
			}
		}
		src.append("}\n");
		write(dir, src);
		interfaceName = name;
	}

	/** Writes the class, as name.java in dir: getters and setters (if any), then the fields. */
	public void generateClassSourceFile(File dir) throws IOException {
		StringBuilder src = header();
		for (String annotation : annotations) {
			src.append(annotation).append("\n");
		}
		src.append("public class ").append(name);
		if (extend != null) {
			src.append(" extends ").append(extend);
		}
		if (!implementList.isEmpty()) {
			src.append(" implements ").append(String.join(", ", implementList));
		}
		src.append(" {\n");
		String override = implementList.contains(interfaceName) ? "\t@Override\n" : "";
		for (FieldDef field : fields) {
			if (getters) {
				src.append(override).append("\tpublic ").append(field.type).append(" get").append(capitalized(field.name))
						.append("() {\n\t\treturn ").append(field.name).append(";\n\t}\n\n");
			}
			if (setters) {
				src.append(override).append("\tpublic void set").append(capitalized(field.name)).append("(").append(field.type)
						.append(" ").append(field.name).append(") {\n\t\tthis.").append(field.name).append(" = ")
						.append(field.name).append(";\n\t}\n\n");
			}
		}
		for (FieldDef field : fields) {
			for (String annotation : field.annotations) {
				src.append("\t").append(annotation).append("\n");
			}
			src.append("\t").append(getters || setters ? "" : "public ").append(field.type).append(" ").append(field.name)
					.append(";\n");
		}
		src.append("}\n");
		write(dir, src);
	}

	private StringBuilder header() {
		StringBuilder src = new StringBuilder();
		if (pkg != null) {
			src.append("package ").append(pkg).append(";\n\n");
		}
		for (String imp : imports) {
			src.append("import ").append(imp).append(";\n");
		}
		if (!imports.isEmpty()) {
			src.append("\n");
		}
		return src;
	}

	private void write(File dir, StringBuilder src) throws IOException {
		try (Writer out = new FileWriter(new File(dir, name + ".java"))) {
			out.write(src.toString());
		}
	}

	private static String capitalized(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
