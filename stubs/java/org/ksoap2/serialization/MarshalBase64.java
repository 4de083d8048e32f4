// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// registering it lets the envelope write byte[] property values as base64 text.
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
