// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// only the SOAP 1.1 version constant they pass to SoapSerializationEnvelope.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
}
