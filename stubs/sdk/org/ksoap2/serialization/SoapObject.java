/*
 * Stand-in for ksoap2's SoapObject: a method element in a namespace, with one child element for
 * each property, in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String[]> properties = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new String[] { name, value == null ? null : value.toString() });
		return this;
	}

	/** Writes this object as XML, its values escaped. */
	public void write(StringBuilder out) {
		out.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
		for (String[] property : properties) {
			out.append('<').append(property[0]).append('>');
			if (property[1] != null) {
				out.append(escape(property[1]));
			}
			out.append("</").append(property[0]).append('>');
		}
		out.append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
