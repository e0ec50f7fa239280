package com.lorberia.sdk.connection;

/**
 * Interface required to provide security callback to the transport
 */
public interface ISideLinkSecurityHandler
{
	/**
	 * Retrieves the username required for access to the wearable
	 * @return	Username 
	 */
	public String getUserName();
	
	/**
	 * Retrieves the password required for access to the wearable
	 * @return	Password 
	 */
	public String getPassword();
	
	/**
	 * Indicates if the access for the current device will require a username and password for access
	 * @param unlocked	Indicates whether the device is currently unlocked
	 * @return	TRUE if the device requires security access
	 */
	public boolean willNeedSecurity(boolean unlocked);
	
	/**
	 * Indicates security failed
	 */
	public void securityFailed();
}
