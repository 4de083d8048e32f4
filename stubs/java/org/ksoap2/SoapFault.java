// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// a soap:Fault answer, left in SoapSerializationEnvelope.bodyIn.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
