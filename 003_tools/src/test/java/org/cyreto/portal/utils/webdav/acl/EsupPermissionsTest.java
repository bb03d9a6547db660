/*
 * Checks the order that EsupPermissions gives an ACL, and ACLManager's rewrite of a path's own
 * entries into that order on a stub server. Expected strings are the permissions' one-line forms
 * in order.
 */
package org.cyreto.portal.utils.webdav.acl;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EsupPermissionsTest {
	private static final String USERS = "/slide/users/";
	private static final String GROUPS = "/slide/roles/";

	@BeforeAll
	static void servers() throws Exception {
		startServers();
	}

	/**
	 * A non-null inheritedFrom marks the permission as inherited. Every permission uses the DAV:
	 * namespace, the same prefixes and GROUPS plus security as the security group.
	 */
	private static EsupPermission permission(boolean negative, String principal, String privilege, String inheritedFrom, boolean protectedPermission) {
		return new EsupPermission(negative, principal, privilege, inheritedFrom != null, inheritedFrom, protectedPermission, "DAV:", USERS,
				GROUPS, GROUPS + "security");
	}

	@Test
	void protectedFirstInheritedLastAndOwnEntriesByKindPrincipalDenialAndPrivilege() {
		EsupPermissions permissions = new EsupPermissions(USERS, GROUPS, GROUPS + "security");
		permissions.add(permission(false, "all", "read", "/slide/", false));
		permissions.add(permission(false, "self", "read", null, false));
		permissions.add(permission(false, "/elsewhere/x", "read", null, false));
		permissions.add(permission(false, GROUPS + "a", "read", null, false));
		permissions.add(permission(false, USERS + "bob", "write", null, false));
		// bob's write is already granted, so this later denial is dropped by add and never
		// appears.
		permissions.add(permission(true, USERS + "bob", "write", null, false));
		permissions.add(permission(false, USERS + "bob", "read", null, false));
		permissions.add(permission(true, USERS + "bob", "all", null, false));
		permissions.add(permission(false, USERS + "al", "read", null, false));
		permissions.add(permission(false, GROUPS + "security", "read", null, false));
		permissions.add(permission(false, GROUPS + "root", "all", null, true));
		// Worked order: the protected root entry comes first and the inherited all entry last.
		// Between them come the security group, then users (al before bob), then group a, the
		// other principal and the keyword self. For bob, the denial of all comes before his
		// grants, which follow privilege order: read, then write.
		assertEquals("grant all /slide/roles/root protected\n" + "grant read /slide/roles/security\n"
				+ "grant read /slide/users/al\n" + "deny all /slide/users/bob\n" + "grant read /slide/users/bob\n"
				+ "grant write /slide/users/bob\n" + "grant read /slide/roles/a\n" + "grant read /elsewhere/x\n"
				+ "grant read self\n" + "grant read all inherited from /slide/\n", permissions.toString());
	}

	@Test
	void fixPutsTheOwnEntriesInOrder() throws Exception {
		String path = "/slide/files/fix";
		dav("root", "root").mkcolMethod(path);
		// The namespace DAV: and the users and groups prefixes give each entry its kind when the
		// ACL is reordered.
		ACLManager manager = new ACLManager(dav("root", "root"), "DAV:", USERS, GROUPS);
		manager.grant(path, "all", "read", false);
		manager.grant(path, GROUPS + "user", "read", false);
		manager.deny(path, USERS + "x", "write", false);
		// Only this call passes true for fix, so the three earlier entries are put in order only
		// here: user x first, denial before grant, then the group, then the keyword all.
		assertTrue(manager.grant(path, USERS + "x", "read", true));
		assertEquals(entries("deny write /slide/users/x", "grant read /slide/users/x", "grant read /slide/roles/user",
				"grant read all"), acl(path));

		assertTrue(manager.revoke(path, USERS + "x", "write", true));
		assertEquals(entries("grant read /slide/users/x", "grant read /slide/roles/user", "grant read all"), acl(path));
		// A missing path yields no ACL, so there is nothing to reorder and the call returns false.
		assertFalse(manager.fixPermissions("/slide/files/missing"));
	}
}
