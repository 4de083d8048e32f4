// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// one named property of a SoapObject with its value and type (a Class, e.g. String.class, or
// SoapPrimitive.class / SoapObject.class for what a response held).
package org.ksoap2.serialization;

public class PropertyInfo {
	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Object getType() {
		return type;
	}
}
