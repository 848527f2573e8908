package se.brarafen.service.configurationservice.business;

/**
 * Stand-in for the system's configuration service, which is not part of this library.
 * Holds only the members that this library calls.
 */
public interface ConfigurationServiceRemoteI
{
	boolean getBoolean(String serviceName, String key, boolean defaultValue);

	String getString(String serviceName, String key);
}
