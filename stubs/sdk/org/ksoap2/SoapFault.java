/*
 * Stand-in for ksoap2's SoapFault: a fault element in a SOAP reply.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
