// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// the text of a response element that has no child elements.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String text;

	public SoapPrimitive(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
