/*
 * getInvoices hands its customer numbers, its own method name and the service name to
 * SecurityUtils.isAuthorized before it builds its answer. main wires one call by hand. A
 * properties file feeds both services, and Header=value arguments become the HTTP request headers
 * of a proxy context. main then fills the interceptor's @EJB fields and gives it an
 * InvocationContext proxy whose proceed runs getInvoices on the bean. It prints the result, or the
 * message of the SecurityException thrown by either check.
 */
package se.brarafen.security.utils;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.interceptor.InvocationContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import se.brarafen.security.utils.interceptors.AuthorityInterceptor;
import se.brarafen.service.bdbservice.business.BDBServiceRemoteI;
import se.brarafen.service.bdbservice.business.PropertiesBDBService;
import se.brarafen.service.configurationservice.business.ConfigurationServiceRemoteI;
import se.brarafen.service.configurationservice.business.PropertiesConfigurationService;
import se.brarafen.utils.ws.WSBaseI;

/**
 * A web service bean that uses both checks. Its main does the part of the EJB container
 * and its JAX-WS runtime, which are not here, for one call of getInvoices.
 */
public class Example implements WSBaseI
{
	private final ConfigurationServiceRemoteI cs;
	private final BDBServiceRemoteI bdb;
	private final WebServiceContext context;

	public Example(ConfigurationServiceRemoteI cs, BDBServiceRemoteI bdb, WebServiceContext context)
	{
		this.cs = cs;
		this.bdb = bdb;
		this.context = context;
	}

	public SOAPMessageContext getSOAPMessageContext()
	{
		// The cast needs the message context to implement SOAPMessageContext as well; main's proxy
		// returns itself for this, and any other context gives a ClassCastException.
		return (SOAPMessageContext) context.getMessageContext();
	}

	public String getInvoices(String[] customerNumbers)
	{
		// The result of this call is not used, so only an exception can stop getInvoices; the
		// tests expect a SecurityException when the user lacks any of the numbers.
		SecurityUtils.isAuthorized(cs, bdb, context, customerNumbers, "getInvoices", "Example");
		return "Invoices of customers " + Arrays.toString(customerNumbers);
	}

	/** Usage: DATA.properties [Header=value ...] [customerNumber ...] */
	public static void main(String[] args) throws Exception
	{
		Properties data = new Properties();
		// args[0] must name the properties file, and both services below read from the same file.
		data.load(new FileInputStream(args[0]));
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		List<String> customerNumbers = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			// The limit of 2 keeps later '=' in the value, so "Note=a=b" gives header Note with
			// value "a=b", while "1001" yields one piece and becomes a customer number. A repeated
			// header name keeps only its last value.
			String[] header = args[i].split("=", 2);
			if (header.length == 1) {
				customerNumbers.add(args[i]);
			} else {
				headers.put(header[0], Collections.singletonList(header[1]));
			}
		}
		final Map<String, Object> messageContext = new HashMap<String, Object>();
		messageContext.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		// The context of the call, both WebServiceContext and SOAPMessageContext
		WebServiceContext context = (WebServiceContext) Proxy.newProxyInstance(Example.class.getClassLoader(),
				new Class<?>[] {WebServiceContext.class, SOAPMessageContext.class},
				(proxy, called, arguments) -> called.getName().equals("getMessageContext") ? proxy : called.invoke(messageContext, arguments));

		ConfigurationServiceRemoteI cs = new PropertiesConfigurationService(data);
		BDBServiceRemoteI bdb = new PropertiesBDBService(data);
		final Example bean = new Example(cs, bdb, context);

		// Set the interceptor's @EJB fields by type, as the container does
		AuthorityInterceptor interceptor = new AuthorityInterceptor();
		// An @EJB field gets whichever service is an instance of its type, whatever order
		// getDeclaredFields returns; a field matching neither service stays null.
		for (Field field : AuthorityInterceptor.class.getDeclaredFields()) {
			for (Object service : new Object[] {cs, bdb}) {
				if (field.isAnnotationPresent(EJB.class) && field.getType().isInstance(service)) {
					field.setAccessible(true);
					field.set(interceptor, service);
				}
			}
		}

		final Method method = Example.class.getMethod("getInvoices", String[].class);
		// The String[] is the single element of an Object[], so invoke passes it as one argument
		// rather than spreading it as varargs.
		final Object[] parameters = {customerNumbers.toArray(new String[0])};
		InvocationContext ctx = (InvocationContext) Proxy.newProxyInstance(Example.class.getClassLoader(),
				new Class<?>[] {InvocationContext.class}, (proxy, called, arguments) -> {
					// The interceptor may use only these three methods; any other, such as
					// getParameters, throws UnsupportedOperationException.
					switch (called.getName()) {
					case "getTarget": return bean;
					case "getMethod": return method;
					case "proceed":
						try {
							return method.invoke(bean, parameters);
						} catch (InvocationTargetException e) {
							// Unwrapping lets a SecurityException from getInvoices reach the catch
							// in main as itself rather than as an InvocationTargetException.
							throw e.getCause();
						}
					default: throw new UnsupportedOperationException(called.getName());
					}
				});
		try {
			System.out.println(interceptor.intercept(ctx));
		} catch (SecurityException e) {
			System.out.println("Rejected: " + e.getMessage());
		}
	}
}
