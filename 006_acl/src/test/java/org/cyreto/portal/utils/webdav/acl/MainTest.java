/*
 * Checks Main's entry points, most by what they print to System.out. main3 and main2 print fixed
 * ACL sets. In the large set, the root role is expected first. main runs in a JVM of its own
 * against two homes, and its stored result is then read back. main4 runs against cdurand's home
 * and a collection inside it.
 */
package org.cyreto.portal.utils.webdav.acl;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void main3PrintsTheSmallSet() throws Exception {
		assertEquals("grant all /slide/roles/local/root\ngrant all property\ndeny all all",
				printed(() -> { Main.main3(null); return null; }).trim());
	}

	@Test
	void main2PrintsTheLargeSetWithTheSecurityGroupFirst() throws Exception {
		assertEquals("grant all /slide/roles/local/root\ngrant all /slide/users/admin\ngrant all /slide/users/pdupont\n"
				+ "deny all /slide/users/toto\ngrant all /slide/roles/titi/a/b\ndeny all /slide/roles/titi/a/c\n"
				+ "deny all /slide/roles/titi/a\ndeny read /slide/roles/titi/d/b\ngrant all /slide/roles/titi/d/b\n"
				+ "grant write /slide/roles/titi/d/b\ngrant all /slide/roles/titi/d/c\ndeny all /slide/roles/titi/d/e\n"
				+ "grant all /slide/roles/titi/d\ndeny all /slide/roles/titi\ndeny all /slide/roles/toto/a/b\n"
				+ "grant all /slide/roles/toto/a/c\ndeny all /slide/roles/toto/a/e\ngrant all /slide/roles/toto/a\n"
				+ "deny all /slide/roles/toto/d/b\ngrant all /slide/roles/toto/d/c\ndeny all /slide/roles/toto/d/e\n"
				+ "grant all /slide/roles/toto/d\ngrant all /slide/roles/toto\ngrant all owner\n"
				+ "deny all unauthenticated\ndeny read all\ndeny write-content all\ngrant all all\ngrant bind all\n"
				+ "grant unlock all", printed(() -> { Main.main2(null); return null; }).trim());
	}

	@Test
	void mainRevokesGrantsDeniesAndFixesAsAdmin() throws Exception {
		startServers();
		// The two homes give main two paths to change, each starting from the same four entries
		// that makeHome writes.
		makeHome("/slide/files/a/am/amoreau_", "amoreau_");
		makeHome("/slide/files/b/bl/blefort_", "blefort_");
		String output = run(Main.class);
		// endsWith lets any earlier output come first. Each home's block is its full ACL after the
		// change, followed by a blank line. amoreau_'s home gains a deny read and a grant all for
		// pdupont_, and blefort_'s gains a grant write for toto.
		assertTrue(output.endsWith("grant read /slide/users/amoreau_\ngrant write /slide/users/amoreau_\n"
				+ "deny read /slide/users/pdupont_\ngrant all /slide/users/pdupont_\ndeny read /slide/roles/user\n"
				+ "deny write /slide/roles/user\n\ngrant read /slide/users/blefort_\ngrant write /slide/users/blefort_\n"
				+ "grant write /slide/users/toto\ndeny read /slide/roles/user\ndeny write /slide/roles/user\n\n"), output);
		// acl reads the ACL back as root, so this shows the change was stored and not only
		// printed. entries appends the two lines every path under /files inherits from /.
		assertEquals(entries("grant read /slide/users/amoreau_", "grant write /slide/users/amoreau_",
				"deny read /slide/users/pdupont_", "grant all /slide/users/pdupont_", "deny read /slide/roles/user",
				"deny write /slide/roles/user"), acl("/slide/files/a/am/amoreau_"));
	}

	@Test
	void main4GrantsAllToAllOnCdurandsHomeWhichPartageInherits() throws Exception {
		startServers();
		makeHome("/slide/files/c/cd/cdurand", "cdurand");
		// cdurand makes partage himself with the password makeHome gave him, so the new collection
		// gets no ACL entries of its own.
		dav("cdurand", "PASSWORD").mkcolMethod("/slide/files/c/cd/cdurand/partage");
		// Every listed entry is inherited: from cdurand's home, including the new grant all for
		// all, or from the root. Principals and inherited-from paths appear without the /slide
		// prefix, and the output starts with a "Privilege not found" line.
		assertEquals("Privilege not found\ngrant read /users/cdurand inherited from /files/c/cd/cdurand\n"
				+ "grant write /users/cdurand inherited from /files/c/cd/cdurand\n"
				+ "deny read /roles/user inherited from /files/c/cd/cdurand\n"
				+ "deny write /roles/user inherited from /files/c/cd/cdurand\n"
				+ "grant all all inherited from /files/c/cd/cdurand\ngrant all /roles/root inherited from /\n"
				+ "grant read authenticated inherited from /", printed(() -> { Main.main4(null); return null; }).trim());
	}
}
