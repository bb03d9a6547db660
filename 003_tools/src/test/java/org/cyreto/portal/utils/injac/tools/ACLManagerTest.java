/*
 * Checks the tools ACLManager against a stub server. Granting or denying a privilege leaves one
 * entry for that principal and privilege, placed after the others. Revoke removes only a path's
 * own entries and fails on a path without an ACL. The class's main drops the user role's read
 * denial on a test home.
 */
package org.cyreto.portal.utils.injac.tools;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ACLManagerTest {
	@BeforeAll
	static void servers() throws Exception {
		startServers();
	}

	private static ACLManager manager() throws Exception {
		return new ACLManager(SERVER, "root", "root");
	}

	@Test
	void grantAndDenyLeaveOneEntryOfThePrincipalAfterTheOthers() throws Exception {
		String path = "/slide/files/grants";
		dav("root", "root").mkcolMethod(path);
		ACLManager manager = manager();
		assertTrue(manager.grant(path, "/users/jdoe", "read"));
		manager.grant(path, "/users/jdoe", "write");
		manager.deny(path, "/roles/user", "read");
		// Granting read to jdoe again removes its first read entry and appends a new one. The
		// order becomes write, user-role deny, then read.
		manager.grant(path, "/users/jdoe", "read");
		assertEquals(entries("grant write /slide/users/jdoe", "deny read /slide/roles/user",
				"grant read /slide/users/jdoe"), acl(path));

		// A full principal path names the same user as /users/jdoe, so this denial replaces the
		// write grant and goes last.
		assertTrue(manager.deny(path, "/slide/users/jdoe", "write"));
		assertEquals(entries("deny read /slide/roles/user", "grant read /slide/users/jdoe",
				"deny write /slide/users/jdoe"), acl(path));
	}

	@Test
	void revokeRemovesOnlyOwnEntriesAndFailsWithoutAnAcl() throws Exception {
		String path = "/slide/files/revokes";
		dav("root", "root").mkcolMethod(path);
		ACLManager manager = manager();
		manager.grant(path, "/users/jdoe", "read");
		manager.deny(path, "/roles/user", "read");
		assertTrue(manager.revoke(path, "/users/jdoe", "read"));
		// Revoking a privilege the path has no own entry for still succeeds.
		assertTrue(manager.revoke(path, "/roles/root", "all"));
		assertEquals(entries("deny read /slide/roles/user"), acl(path));

		assertFalse(manager.revoke("/slide/files/missing", "/users/jdoe", "read"));
	}

	@Test
	void mainRevokesReadForTheUsersRoleOnTestusersHome() throws Exception {
		String home = "/slide/files/esup/storage/users/t/te/testuser";
		makeHome(home, "testuser");

		// After main runs, only the user role's read denial is gone; the user's grants and the
		// write denial remain.
		run(ACLManager.class);
		assertEquals(entries("grant read /slide/users/testuser", "grant write /slide/users/testuser",
				"deny write /slide/roles/user"), acl(home));
	}
}
