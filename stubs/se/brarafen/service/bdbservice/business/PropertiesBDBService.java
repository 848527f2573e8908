package se.brarafen.service.bdbservice.business;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the system's BDB service: answers from the comma-separated properties
 * "authorities.USER" and "customers.ORGANIZATION.USER".
 */
public class PropertiesBDBService implements BDBServiceRemoteI
{
	private final Properties properties;

	public PropertiesBDBService(Properties properties)
	{
		this.properties = properties;
	}

	public boolean isAuthorized(String userName, String authority)
	{
		return list("authorities." + userName).contains(authority);
	}

	public boolean hasCustomerNumber(String userName, String[] customerNumbers, String organizationName)
	{
		return list("customers." + organizationName + "." + userName).containsAll(Arrays.asList(customerNumbers));
	}

	private List<String> list(String key)
	{
		return Arrays.asList(properties.getProperty(key, "").trim().split("\\s*,\\s*"));
	}
}
