package se.brarafen.utils.http;

import java.util.List;
import java.util.Map;

import javax.xml.ws.handler.MessageContext;

/**
 * Stand-in for the system's SOAP utilities, which are not part of this library:
 * reads the HTTP request headers of a call.
 */
public class SOAPUtils
{
	/** The first value of the HTTP request header, or null when there is none. */
	private static String getHeaderValue(MessageContext messageContext, String name)
	{
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
		List<String> values = headers == null ? null : headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public static String getUserNameFromHeader(MessageContext messageContext)
	{
		return getHeaderValue(messageContext, "UserName");
	}

	public static String getOrganizationNameFromHeader(MessageContext messageContext)
	{
		return getHeaderValue(messageContext, "OrganizationName");
	}
}
