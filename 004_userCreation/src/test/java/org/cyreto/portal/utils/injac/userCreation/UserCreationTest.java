/*
 * Tests the UserCreation program by running its main in a JVM of its own through StubSupport.run,
 * then reading the WebDAV server's state as root. The servers start once for the class, and their
 * data stays in place between tests, so users made by one test are still there for later ones. A
 * test checks that the user collection exists, that /slide/roles/user lists it in its
 * group-member-set, and that the login works with PASSWORD.
 */
package org.cyreto.portal.utils.injac.userCreation;

import static org.cyreto.portal.utils.stubs.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserCreationTest {
	@BeforeAll
	static void servers() throws Exception {
		startServers();
	}

	@Test
	void userIsCreatedAddedToTheRoleAndCanLogIn() throws Exception {
		// ucfirst is made first so that the second run can be shown to add to the role's members
		// rather than replace them.
		run(UserCreation.class, "-user", "ucfirst");
		String second = run(UserCreation.class, "-user", "ucsecond");
		assertTrue(second.contains("Process finished"), second);
		assertTrue(exists("/slide/users/ucsecond"));
		List members = members("/slide/roles/user");
		assertTrue(members.containsAll(Arrays.asList("/slide/users/ucfirst", "/slide/users/ucsecond")), members.toString());
		dav("ucsecond", "PASSWORD");
		// A wrong password makes dav throw HttpException, so the password is really checked.
		assertThrows(HttpException.class, () -> dav("ucsecond", "wrong"));

		// A third run for a user that already exists is expected to report that and not fail.
		assertTrue(run(UserCreation.class, "-user", "ucsecond").contains("ucsecond exists"));
	}

	@Test
	void allCreatesEveryLdapUserAndTheRoleListsExactlyThem() throws Exception {
		run(UserCreation.class, "-user", "ucother");
		// The run with -all is expected to leave only the four directory users in the role, so
		// ucother and any user from the other tests must be dropped.
		run(UserCreation.class, "-all");
		for (String uid : new String[] { "jdoe", "cdurand", "amoreau_", "blefort_" }) {
			assertTrue(exists("/slide/users/" + uid), uid);
		}
		List members = members("/slide/roles/user");
		// Sorting by natural order makes the check independent of the order the server returns
		// hrefs in.
		members.sort(null);
		assertEquals(Arrays.asList("/slide/users/amoreau_", "/slide/users/blefort_", "/slide/users/cdurand",
				"/slide/users/jdoe"), members);
	}

	@Test
	void allLeavesTheRoleAloneWhenTheSearchStopsShort() throws Exception {
		run(UserCreation.class, "-user", "ucpartial");
		List before = members("/slide/roles/user");
		// The partial folder goes first on the class path, so its properties/config.xml is the one
		// used, and with it the search ends with a size-limit error.
		String output = run(settings("partial"), UserCreation.class, "-all");
		assertTrue(output.contains("Sizelimit Exceeded"), output);
		assertEquals(before, members("/slide/roles/user"));
	}

	@Test
	void argumentErrorsAreLoggedAndNothingStarts() throws Exception {
		// Each case is paired by index with the message at the same position in messages.
		String[][] cases = { {}, { "-user", "a", "b" }, { "-help" }, { "-x" }, { "-user" } };
		String[] messages = { "Parameter needed", "Too many arguments", "UserCreation -all|-user <username>",
				"Wrong first parameter", "Wrong username" };
		for (int i = 0; i < cases.length; i++) {
			String output = run(UserCreation.class, cases[i]);
			assertTrue(output.contains(messages[i]), output);
			assertFalse(output.contains("Starting process"), output);
		}
	}
}
