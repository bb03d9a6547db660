package org.cyreto.portal.utils.injac.tools;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.AclProperty;

/**
 * Utility class to manage acls on webdav resources.
 * 
 */
public class ACLManager {
	private WebdavResource webDavResource;

	private String namespace;

	public ACLManager(String serverUrl, String userLogin, String userPassword) throws HttpException, IOException {
		// "DAV:" is the default namespace for the privileges this class builds.
		this(serverUrl, userLogin, userPassword, "DAV:");
	}

	public ACLManager(String serverUrl, String userLogin, String userPassword, String namespace) throws HttpException, IOException {
		HttpURL httpUrl = new HttpURL(serverUrl);
		// Login and password travel as userinfo on the URL that the resource is opened with.
		httpUrl.setUserinfo(userLogin, userPassword);
		webDavResource = new WebdavResource(httpUrl);
		this.namespace = namespace;
	}

	public ACLManager(WebdavResource webDavResource) {
		this(webDavResource, "DAV:");

	}

	public ACLManager(WebdavResource webDavResource, String namespace) {
		this.webDavResource = webDavResource;
		this.namespace = namespace;
	}

	/**
	 * @param path
	 * @param principal
	 * @param permissionType
	 * @param negative
	 * @return boolean true if success.
	 * @throws HttpException
	 * @throws IOException
	 */
	private boolean changeACL(String path, String principal, String permissionType, boolean negative) throws HttpException, IOException {

		// if ace for principal and privilege exist, revoke this ace
		if (!revoke(path, principal, permissionType)) {
			// A failed revoke is only logged. The new ACE is still appended.
			System.err.println("Error: Can't revoke acl!");
		}

		// create a copy of all the acl in the path

		AclProperty acl = webDavResource.aclfindMethod(path);
		// No ACL property means nothing is written and the caller gets false. The revoke above may
		// still have changed the ACL by then.
		if (acl == null) {
			System.err.println("Error: PropFind didn't return an AclProperty!");
			return false;
		}
		Ace[] aces = acl.getAces();

		// it is possible that there is no ace at all...
		if (aces == null) {
			// A resource with no ACEs yields a one-element array holding only the new ACE.
			aces = new Ace[0];
		}

		// create temp var of old aces to create new aces
		Ace[] oldAces = aces;
		// new aces tab length is that of old array + one because we need one
		// ace to describe new permission
		aces = new Ace[oldAces.length + 1];
		// copy all aces of old aces to new aces
		System.arraycopy(oldAces, 0, aces, 0, oldAces.length);

		// create additional ace
		Ace ace = new Ace(principal, negative, false, false, null);
		// add a new ace at the end of array...
		aces[oldAces.length] = ace;

		// add privilege to ace
		Privilege privilege = new Privilege(namespace, permissionType, null);

		// The ACE is already in the array, so adding the privilege here changes the entry that
		// gets sent.
		ace.addPrivilege(privilege);

		// apply changes
		boolean success = webDavResource.aclMethod(path, aces);
		return success;
	}

	/**
	 * Grant permission (permissionType) to resource (path) for principal
	 * (principal)
	 * 
	 * @param path
	 * @param principal
	 * @param permissionType
	 * @return boolean true if success
	 * @throws HttpException
	 * @throws IOException
	 */
	public boolean grant(String path, String principal, String permissionType) throws HttpException, IOException {
		return changeACL(path, principal, permissionType, false);

	}

	/**
	 * Deny permission (permissionType) to resource (path) for principal
	 * (principal)
	 * 
	 * @param path
	 * @param principal
	 * @param permissionType
	 * @return boolean true if success
	 * @throws HttpException
	 * @throws IOException
	 */
	public boolean deny(String path, String principal, String permissionType) throws HttpException, IOException {
		return changeACL(path, principal, permissionType, true);
	}

	/**
	 * Revoke permission (permissionType) to resource (path) for principal
	 * (principal).
	 * 
	 * Remove permission privilege in the relevant acl property if it is not
	 * inherited or protected i.e if it is not inherited or protected then
	 * delete it.
	 * 
	 * @param path
	 * @param principal
	 * @param permissionType
	 * @return boolean true if success
	 * @throws HttpException
	 * @throws IOException
	 */
	public boolean revoke(String path, String principal, String permissionType) throws HttpException, IOException {

		// search acl
		AclProperty acl = webDavResource.aclfindMethod(path);
		Ace tabAce[] = null;

		// sarch in acl the ace related to principal
		if (acl != null) {
			tabAce = acl.getAces();

			Privilege privilege = new Privilege(namespace, permissionType, null);
			boolean found = false;
			for (int i = 0; tabAce != null && i < tabAce.length; i++) {
				// if acl is protected or inherited
				// then you can't remove
				if (tabAce[i].isProtected() || tabAce[i].isInherited()) {
					// Protected and inherited ACEs are left untouched but are still written back
					// with the rest.
					continue;
				}
				// A principal matches with or without the context path of the server.
				if (tabAce[i].getPrincipal().equals(principal) || tabAce[i].getPrincipal().equals(webDavResource.getHttpURL().getCurrentHierPath() + principal)) {
					// and if you find the appropriated ace
					// then remove permission (ie the privilege)
					boolean removed = tabAce[i].removePrivilege(privilege);
					if (removed) {
						found = true;
					}
				}
			}
			// The found flag only drives this message. The ACL is written back even when nothing
			// was removed.
			if (!found) {
				System.out.println("Privilege not found");
			}
			boolean res = false;

			// apply the remaining aces to path
			if (tabAce != null) {
				// Writes back every ACE read from the server, so false means either no ACEs were
				// returned or the server call failed.
				res = webDavResource.aclMethod(path, tabAce);
			}
			return res;
		} else {
			return false;
		}
	}

	public static void main(String[] args) {
		System.out.println("\n\n\n\n************* MAIN *************\n");
		try {
			String uri = "http://slide-server.example:8080/slide/";
			String login = "testuser";
			String password = "PASSWORD";

			ACLManager acl = new ACLManager(uri, login, password);

			acl.revoke("/slide/files/esup/storage/users/t/te/testuser", "/roles/user", "read");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
