// Stand-in for the bundled SOAP library's element object (org.a.a.h): a named element with ordered properties.
package org.a.a;

import java.util.ArrayList;
import java.util.List;

public class h {
	final String ns, name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();
	String text; // a parsed leaf's text; null when the element has children or is empty

	public h(String namespace, String name) {
		this.ns = namespace;
		this.name = name;
	}

	// adds a property
	public h b(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	// number of properties
	public int a_() {
		return values.size();
	}

	// i-th property value
	public Object a_(int i) {
		return values.get(i);
	}

	// first property value by name
	public Object c(String name) {
		int i = names.indexOf(name);
		if (i < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(i);
	}

	// a leaf gives its text; otherwise "anyType{name=value; ...}" ("anyType{}" when empty)
	public String toString() {
		if (text != null) {
			return text;
		}
		StringBuilder s = new StringBuilder("anyType{");
		for (int i = 0; i < values.size(); i++) {
			s.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return s.append('}').toString();
	}
}
