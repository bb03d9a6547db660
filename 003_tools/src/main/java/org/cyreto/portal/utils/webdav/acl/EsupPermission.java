package org.cyreto.portal.utils.webdav.acl;

/**
 * One entry of an access control list: the grant (negative false) or the denial of one privilege
 * to one principal.
 */
public class EsupPermission {
	/** The principals that are keywords, in the order an ACL holds them. */
	private static final String KEYWORDS = " owner self property authenticated unauthenticated all ";

	/** The kinds of principal, in the order an ACL holds them. */
	static final int SECURITY_GROUP = 0;
	static final int USER = 1;
	static final int GROUP = 2;
	static final int OTHER = 3;
	static final int KEYWORD = 4;

	private boolean negative;

	private String principal;

	private String privilege;

	private boolean inherited;

	private String inheritedFrom;

	private boolean protectedPermission;

	private String namespace;

	private int kind;

	public EsupPermission(boolean negative, String principal, String privilege, boolean inherited, String inheritedFrom, boolean protectedPermission, String namespace, String usersPrefix, String groupsPrefix) {
		this(negative, principal, privilege, inherited, inheritedFrom, protectedPermission, namespace, usersPrefix, groupsPrefix, null);
	}

	public EsupPermission(boolean negative, String principal, String privilege, boolean inherited, String inheritedFrom, boolean protectedPermission, String namespace, String usersPrefix, String groupsPrefix, String securityGroup) {
		this.negative = negative;
		this.principal = principal;
		this.privilege = privilege;
		this.inherited = inherited;
		this.inheritedFrom = inheritedFrom;
		this.protectedPermission = protectedPermission;
		this.namespace = namespace;
		if (principal.equals(securityGroup)) {
			kind = SECURITY_GROUP;
		} else if (principal.startsWith(usersPrefix)) {
			kind = USER;
		} else if (principal.startsWith(groupsPrefix)) {
			kind = GROUP;
		} else if (KEYWORDS.indexOf(" " + principal + " ") >= 0) {
			kind = KEYWORD;
		} else {
			kind = OTHER;
		}
	}

	/**
	 * The order of principals of the same kind: users and others by name, a group before every
	 * group that contains it and otherwise by path, keywords as KEYWORDS lists them.
	 */
	int comparePrincipal(EsupPermission other) {
		if (kind == KEYWORD) {
			return KEYWORDS.indexOf(" " + principal + " ") - KEYWORDS.indexOf(" " + other.principal + " ");
		}
		if (kind != GROUP) {
			return principal.compareTo(other.principal);
		}
		String[] path = principal.split("/");
		String[] otherPath = other.principal.split("/");
		for (int i = 0; i < path.length && i < otherPath.length; i++) {
			if (!path[i].equals(otherPath[i])) {
				return path[i].compareTo(otherPath[i]);
			}
		}
		return otherPath.length - path.length;
	}

	public boolean isNegative() {
		return negative;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getPrivilege() {
		return privilege;
	}

	public boolean isInherited() {
		return inherited;
	}

	public String getInheritedFrom() {
		return inheritedFrom;
	}

	public boolean isProtected() {
		return protectedPermission;
	}

	public String getNamespace() {
		return namespace;
	}

	int getKind() {
		return kind;
	}

	/**
	 * One line: grant or deny, the privilege, the principal, and where they hold, where it is
	 * inherited from and "protected".
	 */
	public String toString() {
		StringBuffer line = new StringBuffer(negative ? "deny " : "grant ").append(privilege).append(" ").append(principal);
		if (inherited) {
			line.append(" inherited from ").append(inheritedFrom);
		}
		if (protectedPermission) {
			line.append(" protected");
		}
		return line.toString();
	}
}
