package se.brarafen.utils.ws;

import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Stand-in for the system's web service base interface, which is not part of this library.
 */
public interface WSBaseI
{
	SOAPMessageContext getSOAPMessageContext();
}
