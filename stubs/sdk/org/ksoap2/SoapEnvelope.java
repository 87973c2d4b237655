/*
 * Stand-in for the ksoap2 SOAP client library (not served here): only the members the app calls.
 * A SOAP 1.1 envelope whose body carries one request object out and one result text back.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;

	/** Text of the result element of the last reply, or null when the reply had none. */
	protected Object bodyIn;

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setResponse(Object result) {
		bodyIn = result;
	}
}
