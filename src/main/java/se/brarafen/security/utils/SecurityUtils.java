/*
 * Rejects a SOAP caller who may not act on the given customer numbers, but only when the
 * configuration service enables the check under "Authority" / "use_authority_check" (default off).
 * The single-number overload wraps its value in a one-element array and delegates. The array
 * version reads the user and organization names from the message headers and asks the BDB service.
 */
package se.brarafen.security.utils;

import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;

import se.brarafen.service.bdbservice.business.BDBServiceRemoteI;
import se.brarafen.service.configurationservice.business.ConfigurationServiceRemoteI;
import se.brarafen.utils.http.SOAPUtils;

public class SecurityUtils {
	private static final Logger	log					= Logger.getLogger(SecurityUtils.class);
	public static final String	SERVICE_NAME		= "Authority";
	public static final String	SERVICE_KEY			= "use_authority_check";
	public static final boolean	USE_AUTHORITY_DEFAULT	= false;

	
	public static void isAuthorized(ConfigurationServiceRemoteI cs, BDBServiceRemoteI bdb, WebServiceContext wsc, 
									String customerNumber, String methodName, String serviceName)
	{
		String[] customerNumbers = {customerNumber};
		
		isAuthorized(cs, bdb, wsc, customerNumbers, methodName, serviceName);
	}

	public static void isAuthorized(ConfigurationServiceRemoteI cs, BDBServiceRemoteI bdb, WebServiceContext wsc, 
									String[] customerNumbers, String methodName, String serviceName)
	{
		// When configuration leaves the check off, the method returns at once and every caller
		// passes.
		if(cs.getBoolean(SERVICE_NAME, SERVICE_KEY, USE_AUTHORITY_DEFAULT))
		{
			MessageContext mc = wsc.getMessageContext();
			String userName = SOAPUtils.getUserNameFromHeader(mc);
			String organizationName = SOAPUtils.getOrganizationNameFromHeader(mc);
			
			boolean isAuthorized = bdb.hasCustomerNumber(userName, customerNumbers, organizationName);
			
			if(!isAuthorized)
			{
				log.warn("User "+ userName + " is NOT authorized to use function " +
						methodName +" in service " + serviceName + " !");
				
				// A refusal is logged and thrown as SecurityException; an authorized call simply
				// returns.
				throw new SecurityException("User "+ userName + " is NOT authorized to use function " +
						methodName +" in service " + serviceName + " !");
			}
		}
	}
}
