// A small stand-in for the ksoap2-android SOAP client, written from its callers (FPS and FIO):
// writes the request SoapObject as a SOAP 1.1 envelope in the .NET style (the properties are
// elements in the method's namespace) and reads the answer into bodyIn: the first element inside
// soap:Body as a SoapObject, or a SoapFault for a soap:Fault.
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class SoapSerializationEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	// Callers always set it; only the .NET style is written.
	public boolean dotNet;
	public Object bodyIn;
	boolean base64;
	private SoapObject bodyOut;

	// Only SOAP 1.1 (SoapEnvelope.VER11) is written.
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	public String requestXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\"" + XSI + "\"><soap:Body>");
		xml.append('<').append(bodyOut.name).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
		for (PropertyInfo property : bodyOut.properties) {
			if (property.value == null) {
				xml.append('<').append(property.name).append(" xsi:nil=\"true\"/>");
			} else {
				xml.append('<').append(property.name).append('>').append(text(property.value));
				xml.append("</").append(property.name).append('>');
			}
		}
		xml.append("</").append(bodyOut.name).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		bodyIn = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
				while ((event = parser.next()) != XmlPullParser.END_TAG) {
					if (event == XmlPullParser.START_TAG) {
						SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
						readChildren(parser, body);
						bodyIn = "Fault".equals(body.name) ? new SoapFault(faultText(body, "faultcode"), faultText(body, "faultstring")) : body;
						return;
					}
				}
				return;
			}
		}
	}

	private String text(Object value) {
		if (value instanceof byte[]) {
			if (!base64) {
				throw new RuntimeException("Cannot serialize byte[]: MarshalBase64 is not registered");
			}
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		return escape(value.toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Reads the child elements of the element the parser is on into object; returns its own text.
	private static String readChildren(XmlPullParser parser, SoapObject object) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				PropertyInfo property = new PropertyInfo();
				property.name = parser.getName();
				property.value = readElement(parser);
				property.type = property.value.getClass();
				object.addProperty(property);
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return text.toString();
	}

	// An element with text is a SoapPrimitive; one with child elements, or empty, or nil a SoapObject.
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		String text = readChildren(parser, object);
		return object.getPropertyCount() > 0 || nil || text.isEmpty() ? object : new SoapPrimitive(text);
	}

	private static String faultText(SoapObject fault, String name) {
		PropertyInfo property = fault.find(name);
		return property == null ? "" : SoapObject.textOf(property.value);
	}
}
