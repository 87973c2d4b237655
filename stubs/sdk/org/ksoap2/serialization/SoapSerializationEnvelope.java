/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: builds the request envelope from bodyOut and
 * gives back the text of the reply's result element.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Kept for the caller; the stand-in writes the same document either way. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public String toXml() {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		((SoapObject) bodyOut).write(out);
		out.append("</soap:Body></soap:Envelope>");
		return out.toString();
	}

	public Object getResponse() {
		return bodyIn;
	}
}
