package se.brarafen.service.configurationservice.business;

import java.util.Properties;

/**
 * Stand-in for the system's configuration service: answers from the property "SERVICE.KEY".
 */
public class PropertiesConfigurationService implements ConfigurationServiceRemoteI
{
	private final Properties properties;

	public PropertiesConfigurationService(Properties properties)
	{
		this.properties = properties;
	}

	public boolean getBoolean(String serviceName, String key, boolean defaultValue)
	{
		String value = getString(serviceName, key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public String getString(String serviceName, String key)
	{
		return properties.getProperty(serviceName + "." + key);
	}
}
