/*
 * Stand-in for ksoap2's HttpTransportSE: posts the envelope over HttpURLConnection with a
 * SOAPAction header and reads the result element of the reply. An HTTP error or a SOAP fault
 * throws.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException, XmlPullParserException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int code = connection.getResponseCode();
			// A fault comes back with status 500 and a fault body, which is read below.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + code);
			}
			try {
				envelope.setResponse(readResult(in, code));
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The result is the first child element of the first element inside Body.
	 */
	private static String readResult(InputStream in, int code) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		int bodyDepth = -1;
		String faultString = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("Body".equals(parser.getName())) {
				bodyDepth = parser.getDepth();
			} else if ("Fault".equals(parser.getName())) {
				faultString = "SOAP fault";
			} else if (faultString != null && "faultstring".equals(parser.getName())) {
				faultString = parser.nextText();
			} else if (faultString == null && bodyDepth > 0 && parser.getDepth() == bodyDepth + 2) {
				return parser.nextText();
			}
		}
		if (faultString != null) {
			throw new SoapFault(faultString);
		}
		if (code >= 400) {
			throw new IOException("HTTP " + code);
		}
		return null;
	}
}
