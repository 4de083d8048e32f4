// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// a request (method name, namespace, properties in order) or a response element whose child
// elements are its properties (SoapPrimitive for text, SoapObject for nested, empty or nil ones).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(PropertyInfo property) {
		properties.add(property);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public void getPropertyInfo(int index, PropertyInfo out) {
		PropertyInfo property = properties.get(index);
		out.name = property.name;
		out.value = property.value;
		out.type = property.type;
	}

	public Object getProperty(String name) {
		PropertyInfo property = find(name);
		if (property == null) {
			throw new RuntimeException("illegal property: " + name);
		}
		return property.value;
	}

	// The text of a primitive property; "" for an empty or nil one.
	public String getPropertyAsString(String name) {
		return textOf(getProperty(name));
	}

	PropertyInfo find(String name) {
		for (PropertyInfo property : properties) {
			if (property.name.equals(name)) {
				return property;
			}
		}
		return null;
	}

	static String textOf(Object value) {
		return value instanceof SoapPrimitive ? value.toString() : "";
	}
}
