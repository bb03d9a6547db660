/*
 * Runs the HomedirCreation program against stub servers and checks the home folders and ACLs it
 * leaves. Homes sit under two hash levels, so hcuser goes to h/hc/hcuser. A second run on an
 * existing home only reports it. Bad arguments stop the program before it connects.
 */
package org.cyreto.portal.utils.injac.homeDirCreation;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HomedirCreationTest {
	@BeforeAll
	static void servers() throws Exception {
		startServers();
	}

	/**
	 * The ACL expected on a user's home: read and write granted to the user, and read and write
	 * denied to the user role, in that order.
	 */
	private static List homeAcl(String user) {
		return entries("grant read /slide/users/" + user, "grant write /slide/users/" + user,
				"deny read /slide/roles/user", "deny write /slide/roles/user");
	}

	@Test
	void userGetsAHashedHomeThatOnlyHeMayUse() throws Exception {
		run(HomedirCreation.class, "-user", "hcuser");
		assertEquals(homeAcl("hcuser"), acl("/slide/files/h/hc/hcuser"));

		// The second run must find the existing home and leave its ACL unchanged.
		String again = run(HomedirCreation.class, "-user", "hcuser");
		assertTrue(again.contains("The homedir of hcuser already exists"), again);
		assertEquals(homeAcl("hcuser"), acl("/slide/files/h/hc/hcuser"));
	}

	@Test
	void reverseHashTakesTheLastLetters() throws Exception {
		// With the reverse settings, hcrev hashes to its last letter and then its last two letters
		// read backwards: v, then ve.
		run(settings("reverse"), HomedirCreation.class, "-user", "hcrev");
		assertEquals(homeAcl("hcrev"), acl("/slide/files/v/ve/hcrev"));
	}

	@Test
	void allMakesAHomeForEveryLdapUser() throws Exception {
		run(HomedirCreation.class, "-all");
		for (String home : new String[] { "j/jd/jdoe", "c/cd/cdurand", "a/am/amoreau_", "b/bl/blefort_" }) {
			assertTrue(exists("/slide/files/" + home), home);
		}
		assertEquals(homeAcl("cdurand"), acl("/slide/files/c/cd/cdurand"));
	}

	@Test
	void missingStructureRootIsReportedAndNothingIsCreated() throws Exception {
		// The noroot settings point the structure root at /slide/nowhere, so the run must report a
		// wrong path and create no hash folder.
		String output = run(settings("noroot"), HomedirCreation.class, "-user", "hcnoroot");
		assertTrue(output.contains("WrongPathException") && output.contains(">Path /slide/nowhere wrong"), output);
		assertFalse(exists("/slide/nowhere/h"));
	}

	@Test
	void argumentErrorsAreLoggedAndNothingStarts() throws Exception {
		// Each case pairs with the message at the same index. For example, a lone -user has no
		// name and is logged as Wrong username.
		String[][] cases = { {}, { "-user", "a", "b" }, { "-help" }, { "-x" }, { "-user" } };
		String[] messages = { "Parameter needed", "Too many arguments", "HomedirCreation -all|-user <username>",
				"Wrong first parameter", "Wrong username" };
		for (int i = 0; i < cases.length; i++) {
			String output = run(HomedirCreation.class, cases[i]);
			assertTrue(output.contains(messages[i]), output);
			assertFalse(output.contains("Connected to"), output);
		}
	}
}
