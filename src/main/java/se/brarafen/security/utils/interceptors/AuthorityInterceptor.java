package se.brarafen.security.utils.interceptors;

import java.lang.reflect.Method;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;
import org.jboss.annotation.IgnoreDependency;

import se.brarafen.service.bdbservice.business.BDBServiceRemoteI;
import se.brarafen.service.configurationservice.business.ConfigurationServiceRemoteI;
import se.brarafen.utils.http.SOAPUtils;
import se.brarafen.utils.ws.WSBaseI;

/**
 * Bean of type interceptor for checking the caller's authority to call each WS method.
 */
public class AuthorityInterceptor
{
	/** Method prefix for each authority check */
	private static final String AUTHORITY_METHOD_PREFIX = "ws-";
	
	/** For internal logging */
	private static final Logger log	= Logger.getLogger(AuthorityInterceptor.class);
	
	/** Service name for CS handling of this bean */
	private static final String SERVICE_NAME = "AuthorityInterceptor";
	
	/** Default mode for authority check */
	private static final boolean USE_AUTHORITY_DEFAULT = true;
	
	/** Key-param for authority check */
	private static final String USE_AUTHORITY = "use_authority_check";
	
	/** Key-param for special test user */
	private static final String AUTHORIZED_USER = "authorized_user";
    
    @EJB(name="ejb/configurationService")
    @IgnoreDependency
    private ConfigurationServiceRemoteI cs;

    @EJB(name="ejb/bDBService")
    @IgnoreDependency
    private BDBServiceRemoteI bDBServiceI;


    /**
     * Bean method of type interceptor for checking the caller's authority to call each WS method.
     * 
     * @param ctx the invocation context
     * @return a result object
     * @throws Exception
     */
    
    @AroundInvoke
    public Object intercept(InvocationContext ctx) throws Exception
    {
    	// Monitoring the elapsed time and other things ...
    	// Start of the time watch
		long interceptorStartTime = System.currentTimeMillis();

		long startTime;
    	long endTime;
		
		String currentMethodName = "Unknown method";
		
		try {
			Object targetInstance = ctx.getTarget();
			Class<?> targetClass = targetInstance.getClass();
			String className=targetClass.getCanonicalName();

			Method currentMethod = ctx.getMethod();
			currentMethodName = className + "-" + currentMethod.getName();

			// Check configuration wether ot not we should perform the security check
			startTime = System.currentTimeMillis();
			boolean doSecurityCheck = cs.getBoolean(SERVICE_NAME, USE_AUTHORITY, USE_AUTHORITY_DEFAULT);
			endTime = System.currentTimeMillis();

			log.debug(currentMethodName + ": "
					+ "doSecurityCheck = "
					+ doSecurityCheck
					+ ", "
					+ "\nResponse time from cs.getBoolean = "
					+ ((endTime - startTime) / 1000.0)
					+ " seconds.");
			
			if(doSecurityCheck){
				log.debug(currentMethodName + ": Called from class: '" + className + "'.");

				String authority = AUTHORITY_METHOD_PREFIX + currentMethodName;

				log.debug(currentMethodName + ": authority: '"	+ authority + "'.");

				// Fetch userName from header from http request
				SOAPMessageContext soapMessageContext = null;

				if (targetInstance instanceof WSBaseI) {
					WSBaseI wsBase = (WSBaseI) targetInstance;
					soapMessageContext = wsBase.getSOAPMessageContext();
				}
				if(soapMessageContext == null){
					// This should not happen because:
					// we have a WS call and the calling EJB is of type WSBaseI.
					// 
					// If this occurs anyway we can do nothing other
					// than rejecting the WS call...
					String msg = "No SOAPMessageContext available ==> can't do authorization check.";
					log.error(currentMethodName + ": " + msg);
					throw new SecurityException(msg);
				}
				
				String userName = SOAPUtils.getUserNameFromHeader(soapMessageContext);

				// Check with BDB wether ot not this caller is authorized to call this metod.
				startTime = System.currentTimeMillis();
				boolean isAuthorized = bDBServiceI.isAuthorized(userName, authority);
				endTime = System.currentTimeMillis();
				log.debug(currentMethodName + ": "
						+ "isAuthorized = "	+ isAuthorized
						+ ", "
						+ "\nResponse time from bDBServiceI.isAuthorized = "
						+ ((endTime - startTime) / 1000.0)
						+ " seconds.");
				
				if (isAuthorized) {
					// Get the organization name from header
					String organizationName = SOAPUtils.getOrganizationNameFromHeader(soapMessageContext);
					if((organizationName == null ||
					   organizationName.length() == 0)
					   && !isSpecialUser(soapMessageContext))
					{
						// If we dont get any organizationName in the header ==> reject this call...
						String msg = "No \"OrganizationName\" in header from client call.";
						log.error(currentMethodName + ": " + msg);
						throw new SecurityException(msg);
					}
				} else {
					if(!isSpecialUser(soapMessageContext)){
						log.warn(currentMethodName + ": User '" + userName + "' is NOT authorized to call the method: '" 
								+ authority + "'.");
						
						throw new SecurityException("Not authorized to do the call.");
					}
				}
			}
		}
		catch (Throwable thr) {
			if (thr instanceof SecurityException) {
				// Silently re-throw this exception
				throw (SecurityException) thr;
			}
			else{
				// Catch ANY throwable and reject the WS call.
				// Dont rethrow the "real" excception - create a new one.
				String msg = "Got severe error trying to perform authorization check.";
				log.error(currentMethodName + ": " + msg, thr);
	
				throw new SecurityException(msg);
			}
		}
    	finally
    	{

        	// End of the time watch
    		long interceptorEndTime = System.currentTimeMillis();

    		// Log performance information
    		// elapsed time in seconds
    		log.debug(
    				currentMethodName
    				+ ": "
    				+ "Time in interceptor = "
    				+ ((interceptorEndTime - interceptorStartTime) / 1000.0)
					+ " seconds.");
    	}
		
        return ctx.proceed();
    }
    
    /** See if it is a special test authority. */
    private boolean isSpecialUser(MessageContext messageContext){
    	boolean isSpecialUser = false;
    	
    	String authorizedUser = cs.getString(SERVICE_NAME, AUTHORIZED_USER);
		if(authorizedUser != null && authorizedUser.length() > 0){
			String userNameFromHeader = SOAPUtils.getUserNameFromHeader(messageContext);
			if(userNameFromHeader != null && authorizedUser.equals(userNameFromHeader)){
				isSpecialUser = true;
			}
		}
    	
    	return isSpecialUser;
    }
    
}
