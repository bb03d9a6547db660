/*
 * Checks Main's entry points by what they print to System.out, captured by printed and trimmed of
 * the trailing newline. main and main3 are checked only on their printed ACL sets. main2 runs
 * after the servers are started and a home is created for it.
 */
package org.cyreto.portal.utils.webdav.acl;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void mainPrintsTheSmallSet() throws Exception {
		assertEquals("grant all /slide/roles/local/root\ngrant all property\ndeny all all",
				printed(() -> { Main.main(null); return null; }).trim());
	}

	@Test
	void main3PrintsTheLargeSetInAclOrder() throws Exception {
		// The expected lines keep the ACL's own order, deny and grant entries interleaved per
		// principal, and are not sorted.
		assertEquals("grant all /slide/users/admin\ngrant all /slide/users/jdoe\ndeny all /slide/users/toto\n"
				+ "grant all /slide/roles/titi/a/b\ndeny all /slide/roles/titi/a/c\ndeny all /slide/roles/titi/a\n"
				+ "deny read /slide/roles/titi/d/b\ngrant all /slide/roles/titi/d/b\ngrant write /slide/roles/titi/d/b\n"
				+ "grant all /slide/roles/titi/d/c\ndeny all /slide/roles/titi/d/e\ngrant all /slide/roles/titi/d\n"
				+ "deny all /slide/roles/titi\ndeny all /slide/roles/toto/a/b\ngrant all /slide/roles/toto/a/c\n"
				+ "deny all /slide/roles/toto/a/e\ngrant all /slide/roles/toto/a\ndeny all /slide/roles/toto/d/b\n"
				+ "grant all /slide/roles/toto/d/c\ndeny all /slide/roles/toto/d/e\ngrant all /slide/roles/toto/d\n"
				+ "grant all /slide/roles/toto\ngrant all owner\ndeny all unauthenticated\ndeny read all\n"
				+ "deny write-content all\ngrant all all\ngrant bind all\ngrant unlock all",
				printed(() -> { Main.main3(null); return null; }).trim());
	}

	@Test
	void main2ListsJdoesHomeAsHeSeesIt() throws Exception {
		startServers();
		// makeHome creates jdoe_ with password PASSWORD, every level under /slide/files/, and an
		// ACL granting him read and write while denying both to the user role. Those four lines
		// come first, then the two entries inherited from /slide/.
		makeHome("/slide/files/j/jd/jdoe_", "jdoe_");
		assertEquals("grant read /slide/users/jdoe_\ngrant write /slide/users/jdoe_\ndeny read /slide/roles/user\n"
				+ "deny write /slide/roles/user\ngrant all /slide/roles/root inherited from /slide/\n"
				+ "grant read authenticated inherited from /slide/", printed(() -> { Main.main2(null); return null; }).trim());
	}
}
