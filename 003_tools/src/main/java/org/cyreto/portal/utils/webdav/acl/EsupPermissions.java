package org.cyreto.portal.utils.webdav.acl;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The permissions of one path, kept in the order an ACL must hold them for the more specific
 * entry to decide, since the first entry that matches the user and the privilege decides:
 * protected entries first and inherited ones last, each in the order added; between them the
 * own entries, the security group first, then users, groups, other principals and keywords.
 * Within one principal, denials come before grants, then by privilege.
 */
public class EsupPermissions {
	/** The permissions in the order added. */
	private Vector permissions = new Vector();

	public EsupPermissions(String usersPrefix, String groupsPrefix) {
		this(usersPrefix, groupsPrefix, null);
	}

	/**
	 * The prefixes and the security group are those that its permissions are made with: each
	 * permission knows its kind of principal from them.
	 */
	public EsupPermissions(String usersPrefix, String groupsPrefix, String securityGroup) {
	}

	/**
	 * Adds a permission. For one principal and privilege only the first permission added is kept:
	 * a later one, grant or deny, could never decide.
	 */
	public void add(EsupPermission permission) {
		for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
			EsupPermission kept = (EsupPermission) e.nextElement();
			if (kept.getPrincipal().equals(permission.getPrincipal()) && kept.getPrivilege().equals(permission.getPrivilege())) {
				return;
			}
		}
		permissions.add(permission);
	}

	/**
	 * Protected first, own entries, inherited last.
	 */
	private static int place(EsupPermission permission) {
		return permission.isProtected() ? 0 : permission.isInherited() ? 2 : 1;
	}

	/**
	 * The permissions in ACL order; the sort is stable, so protected and inherited ones keep the
	 * order in which they were added.
	 */
	public Enumeration elements() {
		Vector ordered = new Vector(permissions);
		Collections.sort(ordered, new Comparator() {
			public int compare(Object o1, Object o2) {
				EsupPermission p1 = (EsupPermission) o1;
				EsupPermission p2 = (EsupPermission) o2;
				if (place(p1) != place(p2) || place(p1) != 1) {
					return place(p1) - place(p2);
				}
				if (p1.getKind() != p2.getKind()) {
					return p1.getKind() - p2.getKind();
				}
				int byPrincipal = p1.comparePrincipal(p2);
				if (byPrincipal != 0) {
					return byPrincipal;
				}
				if (p1.isNegative() != p2.isNegative()) {
					return p1.isNegative() ? -1 : 1;
				}
				return p1.getPrivilege().compareTo(p2.getPrivilege());
			}
		});
		return ordered.elements();
	}

	/**
	 * One line per permission, in ACL order.
	 */
	public String toString() {
		StringBuffer lines = new StringBuffer();
		for (Enumeration e = elements(); e.hasMoreElements();) {
			lines.append(e.nextElement()).append("\n");
		}
		return lines.toString();
	}
}
