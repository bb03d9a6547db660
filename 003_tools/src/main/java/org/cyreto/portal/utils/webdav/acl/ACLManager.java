package org.cyreto.portal.utils.webdav.acl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.AclProperty;

/**
 * Manages the ACLs of the server that a resource is connected to: grant, deny and revoke of one
 * privilege on one path as the tools' ACLManager does, and the putting of a path's ACL in the
 * order of EsupPermissions.
 */
public class ACLManager extends org.cyreto.portal.utils.injac.tools.ACLManager {
	private WebdavResource webDavResource;

	private String usersPrefix;

	private String groupsPrefix;

	public ACLManager(WebdavResource webDavResource, String namespace, String usersPrefix, String groupsPrefix) {
		super(webDavResource, namespace);
		this.webDavResource = webDavResource;
		this.usersPrefix = usersPrefix;
		this.groupsPrefix = groupsPrefix;
	}

	/**
	 * @return boolean true if success; with fix, the path's ACL is then put in order.
	 */
	public boolean grant(String path, String principal, String privilege, boolean fix) throws HttpException, IOException {
		return grant(path, principal, privilege) && (!fix || fixPermissions(path));
	}

	public boolean deny(String path, String principal, String privilege, boolean fix) throws HttpException, IOException {
		return deny(path, principal, privilege) && (!fix || fixPermissions(path));
	}

	public boolean revoke(String path, String principal, String privilege, boolean fix) throws HttpException, IOException {
		return revoke(path, principal, privilege) && (!fix || fixPermissions(path));
	}

	/**
	 * The path's ACL as EsupPermissions, one permission per privilege of each entry, or null where
	 * the path has no ACL.
	 */
	private EsupPermissions getPermissions(String path) throws HttpException, IOException {
		AclProperty acl = webDavResource.aclfindMethod(path);
		if (acl == null) {
			System.err.println("Error: PropFind didn't return an AclProperty!");
			return null;
		}
		Ace[] aces = acl.getAces();
		EsupPermissions permissions = new EsupPermissions(usersPrefix, groupsPrefix);
		for (int i = 0; aces != null && i < aces.length; i++) {
			for (Enumeration e = aces[i].enumeratePrivileges(); e.hasMoreElements();) {
				Privilege privilege = (Privilege) e.nextElement();
				permissions.add(new EsupPermission(aces[i].isNegative(), aces[i].getPrincipal(), privilege.getName(), aces[i].isInherited(), aces[i].getInheritedFrom(), aces[i].isProtected(), privilege.getNamespace(), usersPrefix, groupsPrefix));
			}
		}
		return permissions;
	}

	/**
	 * Rewrites the path's own entries in EsupPermissions order; the WebDAV client leaves the
	 * inherited and protected ones out.
	 * 
	 * @return boolean true if success
	 */
	public boolean fixPermissions(String path) throws HttpException, IOException {
		EsupPermissions permissions = getPermissions(path);
		if (permissions == null) {
			return false;
		}
		Vector aces = new Vector();
		for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
			EsupPermission permission = (EsupPermission) e.nextElement();
			Ace ace = new Ace(permission.getPrincipal(), permission.isNegative(), permission.isProtected(), permission.isInherited(), permission.getInheritedFrom());
			ace.addPrivilege(new Privilege(permission.getNamespace(), permission.getPrivilege(), null));
			aces.add(ace);
		}
		return webDavResource.aclMethod(path, (Ace[]) aces.toArray(new Ace[aces.size()]));
	}

	/**
	 * Prints the path's whole ACL, inherited entries included.
	 */
	public void listPermissions(String path) throws HttpException, IOException {
		System.out.println(getPermissions(path));
	}

	/**
	 * Prints the path's own entries.
	 */
	public void listNotInheritedPermissions(String path) throws HttpException, IOException {
		EsupPermissions permissions = getPermissions(path);
		EsupPermissions own = new EsupPermissions(usersPrefix, groupsPrefix);
		for (Enumeration e = permissions == null ? new Vector().elements() : permissions.elements(); e.hasMoreElements();) {
			EsupPermission permission = (EsupPermission) e.nextElement();
			if (!permission.isInherited()) {
				own.add(permission);
			}
		}
		System.out.println(own);
	}
}
