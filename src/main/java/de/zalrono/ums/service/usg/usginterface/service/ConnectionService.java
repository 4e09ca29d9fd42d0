package de.zalrono.ums.service.usg.usginterface.service;

import java.security.Principal;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Two kinds of identity are used: add and remove take the UMS user name, not the principal, while
 * connection checks and logout take a principal or session id. getOneConnectedUMSPrincipal gives
 * null for zero or several connected users; getConnectedUmsPrincipal gives an empty Optional
 * instead. Thin client names come back as a Set, UMS names as a List.
 */
public interface ConnectionService {

	/**
	 * Add UMS user name to the connected UMS users
	 * 
	 * @param userName the name of the UMS user (not principal!)
	 */
	void addConnectedUMSUser(String userName);
	
	/**
	 * Removes the given UMS user if he is connected
	 * 
	 * @param userName the name of the UMS user (not principal!)
	 */
	void removeConnectedUMSUser(String userName);
	
	/**
	 * Checks if a specific user is currently connected to the USG-I
	 * 
	 * @param principal the user's principal
	 * @return true if the user is connected, else false
	 */
	boolean isUserConnected(Principal principal);
	
	/**
	 * Checks, if a user is of a specific role
	 * 
	 * @param userName the user's name
	 * @param authority authority which might have granted to the user
	 * @return true if the user owns the authority, otherwise false
	 */
	<T extends GrantedAuthority> boolean isUserOfAuthority(String userName, Class<T> authority);
	
	/**
	 * Checks, if a user with the given user name exists
	 * 
	 * @param userName the name of the user
	 * @return true if a user with the username exists, else false
	 */
	boolean userExists(String userName);
	
	/**
	 * Logout a user with a specific reason
	 * 
	 * @param principal principal of the session to log out
	 * @param reason the reason of the logout
	 */
	void logout(Principal principal, String reason);

	/**
	 * Just log out a user
	 * 
	 * @param sessionId the session id
	 */
	void logout(String sessionId);
	
	/**
	 * Logs the status of a user
	 * 
	 * @param updateInfo the status information to log
	 * @param updates principal of the user
	 */
	void logUserStatus(String updateInfo, Principal updates);
	
	/**
	 * Returns an entry of the connected users, assuming there is only one user connected
	 * 
	 * @return a user on the server or null if there are no or more than one connected
	 */
	UserDetails getOneConnectedUMSPrincipal();
	
	/**
	 * Tries to find a connected UMS with the given username. 
	 * Looks for the UMS with the same username.
	 * 
	 * @param adminUser the username of the user connected UMS.
	 * @return User details of the UMS of the user or empty 
	 */
	Optional<UserDetails> getConnectedUmsPrincipal(String adminUser);
	
	/**
	 * get connected Thin Clients usernames
	 * @return usernames as a set
	 */
	Set<String> getAllConnectedThinClientUserNames();
	
	/**
	 * @param userName
	 * @return public ip of the connected Thin Client
	 */
	String getPublicIpForTC(String userName);
	
	/**
	 * get connected UMS usernames
	 * @return usernames as a list
	 */
	List<String> getAllConnectedUmsUserNames();
	
	/**
	 * log out all UMS users of the given user names
	 * @param userNames
	 */
	void logoutUsers(List<String> userNames);
	
}
