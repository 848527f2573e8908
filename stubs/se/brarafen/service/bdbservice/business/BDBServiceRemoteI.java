package se.brarafen.service.bdbservice.business;

/**
 * Stand-in for the system's BDB service, which is not part of this library.
 * Holds only the members that this library calls.
 */
public interface BDBServiceRemoteI
{
	boolean isAuthorized(String userName, String authority);

	boolean hasCustomerNumber(String userName, String[] customerNumbers, String organizationName);
}
