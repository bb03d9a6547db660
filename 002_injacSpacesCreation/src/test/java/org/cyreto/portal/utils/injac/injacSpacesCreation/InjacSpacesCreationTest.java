/*
 * Runs InjacSpacesCreation with a space name, colon-separated authors and editors against stub
 * servers. It checks the roles, members and ACLs created for the editor and publication spaces,
 * and checks that an existing space, an unreachable or refusing server, or wrong arguments stop
 * the run early.
 */
package org.cyreto.portal.utils.injac.injacSpacesCreation;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.apache.webdav.lib.WebdavResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InjacSpacesCreationTest {
	private static final String EDITOR = "/slide/files/injac/editorSpaces/";
	private static final String PUBLICATION = "/slide/files/injac/publicationSpaces/";

	@BeforeAll
	static void serversAndSpaceFolders() throws Exception {
		// The editor and publication space parents must exist before any run, because the tool
		// creates each space inside them.
		startServers();
		WebdavResource root = dav("root", "root");
		root.mkcolMethod("/slide/files/injac");
		root.mkcolMethod(EDITOR);
		root.mkcolMethod(PUBLICATION);
	}

	@Test
	void spaceRolesAndAclsAreMade() throws Exception {
		for (String login : new String[] { "isa1", "isa2", "ise1", "isnobody" }) {
			makeUser(login);
		}
		// isa1:isa2 gives two authors, each a member of authors_sp1. ise1 becomes the only member
		// of editors_sp1.
		run(InjacSpacesCreation.class, "sp1", "isa1:isa2", "ise1");

		assertEquals(Arrays.asList("/slide/users/isa1", "/slide/users/isa2"), members("/slide/roles/authors_sp1"));
		assertEquals(Arrays.asList("/slide/users/ise1"), members("/slide/roles/editors_sp1"));
		// On the editor space, authors may read and write, editors may only read, and the user
		// role is denied. On the publication space, editors read and write.
		assertEquals(entries("grant read /slide/roles/authors_sp1", "grant write /slide/roles/authors_sp1",
				"grant read /slide/roles/editors_sp1", "deny read /slide/roles/user", "deny write /slide/roles/user"),
				acl(EDITOR + "sp1"));
		assertEquals(entries("grant read /slide/roles/editors_sp1", "grant write /slide/roles/editors_sp1",
				"deny read /slide/roles/user", "deny write /slide/roles/user"), acl(PUBLICATION + "sp1"));

		// The ACL must hold in use: an author may create a folder in the editor space, while a
		// user in neither role is refused.
		assertTrue(dav("isa2", "PASSWORD").mkcolMethod(EDITOR + "sp1/draft"));
		assertFalse(dav("isnobody", "PASSWORD").mkcolMethod(EDITOR + "sp1/intruder"));
	}

	@Test
	void existingSpaceStopsTheRun() throws Exception {
		// sp2 is created beforehand, so the run must stop with a wrong-path report before it makes
		// the publication space or the roles.
		dav("root", "root").mkcolMethod(EDITOR + "sp2");
		String output = run(InjacSpacesCreation.class, "sp2", "isa1", "ise1");
		assertTrue(output.contains("WrongPathException") && output.contains(">Path " + EDITOR + "sp2 wrong"), output);
		assertFalse(exists(PUBLICATION + "sp2"));
		assertFalse(exists("/slide/roles/authors_sp2"));
	}

	@Test
	void unreachableServerOrRefusedFolderStopsTheRun() throws Exception {
		// An unreachable server must fail with ConnectException before the process starts, without
		// a NullPointerException from a missing connection.
		String unreachable = run(settings("unreachable"), InjacSpacesCreation.class, "sp4", "isa1", "ise1");
		assertTrue(unreachable.contains("ConnectException"), unreachable);
		assertFalse(unreachable.contains("Starting process") || unreachable.contains("NullPointerException"), unreachable);

		makeUser("isreader");
		// With the readonly settings, creating the editor folder is refused. The run then stops
		// before any role is created.
		String refused = run(settings("readonly"), InjacSpacesCreation.class, "sp4", "isa1", "ise1");
		assertTrue(refused.contains(">Path " + EDITOR + "sp4 wrong"), refused);
		assertFalse(refused.contains("Creation of /slide/roles/"), refused);
	}

	@Test
	void wrongArgumentsAndHelpAreLogged() throws Exception {
		// Zero, two and four arguments are all rejected, since exactly three are needed.
		for (String[] args : new String[][] { {}, { "sp3", "isa1" }, { "sp3", "isa1", "ise1", "x" } }) {
			String output = run(InjacSpacesCreation.class, args);
			assertTrue(output.contains("Wrong number of parameters"), output);
			assertFalse(output.contains("Starting process"), output);
		}
		// -help prints the usage even when three arguments are given.
		String help = run(InjacSpacesCreation.class, "-help", "a", "b");
		assertTrue(help.contains("InjacSpacesCreation <spaceName> <authors> <editors>"), help);
		assertFalse(help.contains("Starting process"), help);
	}
}
