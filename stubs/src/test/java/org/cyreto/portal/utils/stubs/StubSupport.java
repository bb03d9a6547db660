package org.cyreto.portal.utils.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.AclProperty;
import org.w3c.dom.NodeList;

/**
 * Test helpers for the other modules: the stand-in servers in this JVM, a program's main run as
 * the README runs it, in a JVM of its own (its argument errors end in System.exit), and a look
 * at the WebDAV server's state.
 */
public final class StubSupport {
	public static final String SERVER = "http://127.0.0.1:8080/slide/";

	/** What every path under /files inherits from / (Domain.xml). */
	private static final String[] INHERITED = { "grant all /slide/roles/root inherited",
			"grant read authenticated inherited" };

	private StubSupport() {
	}

	public static void startServers() throws Exception {
		StubServers.start();
	}

	/** Runs mainClass with args on the test class path; returns what it printed. */
	public static String run(Class mainClass, String... args) throws Exception {
		return run("", mainClass, args);
	}

	/** The same with a folder first on the class path, whose properties/config.xml then counts. */
	public static String run(String settings, Class mainClass, String... args) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
		command.add("-cp");
		command.add(settings + File.pathSeparator + System.getProperty("java.class.path"));
		command.add(mainClass.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		process.getInputStream().transferTo(out);
		process.waitFor();
		System.out.println(out);
		return out.toString();
	}

	/** The folder of the test class path named name, for run(settings, ...). */
	public static String settings(String name) {
		return StubSupport.class.getResource("/" + name).getPath();
	}

	/** The server at SERVER as that user; a wrong login throws. */
	public static WebdavResource dav(String login, String password) throws Exception {
		HttpURL url = new HttpURL(SERVER);
		url.setUserinfo(login, password);
		return new WebdavResource(url);
	}

	/** Makes /users/login with the password PASSWORD, in no role. */
	public static void makeUser(String login) throws Exception {
		WebdavResource root = dav("root", "root");
		root.mkcolMethod("/slide/users/" + login);
		root.proppatchMethod("/slide/users/" + login, new PropertyName("http://jakarta.apache.org/slide/", "password"),
				"PASSWORD", true);
	}

	/**
	 * Makes the user and his home as UserCreation and HomedirCreation do: the levels of home, on
	 * which he then holds read and write and the role user is denied them.
	 */
	public static void makeHome(String home, String login) throws Exception {
		makeUser(login);
		WebdavResource root = dav("root", "root");
		for (int slash = home.indexOf('/', "/slide/files/".length()); slash > 0; slash = home.indexOf('/', slash + 1)) {
			root.mkcolMethod(home.substring(0, slash));
		}
		root.mkcolMethod(home);
		Ace[] aces = { new Ace("/users/" + login), new Ace("/users/" + login), new Ace("/roles/user", true, false, false, null),
				new Ace("/roles/user", true, false, false, null) };
		for (int i = 0; i < aces.length; i++) {
			aces[i].addPrivilege(i % 2 == 0 ? Privilege.READ : Privilege.WRITE);
		}
		root.aclMethod(home, aces);
	}

	/** What the call printed on System.out. */
	public static String printed(Callable call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			call.call();
		} finally {
			System.setOut(out);
		}
		System.out.println(printed);
		return printed.toString();
	}

	public static boolean exists(String path) throws Exception {
		try {
			dav("root", "root").setPath(path);
			return true;
		} catch (HttpException missing) {
			return false;
		}
	}

	/** The hrefs of a path's DAV:group-member-set. */
	public static List members(String path) throws Exception {
		Vector names = new Vector();
		names.add(new PropertyName("DAV:", "group-member-set"));
		List members = new ArrayList();
		Enumeration responses = dav("root", "root").propfindMethod(path, 0, names);
		while (responses.hasMoreElements()) {
			Enumeration properties = ((ResponseEntity) responses.nextElement()).getProperties();
			while (properties.hasMoreElements()) {
				NodeList hrefs = ((Property) properties.nextElement()).getElement().getElementsByTagNameNS("DAV:", "href");
				for (int i = 0; i < hrefs.getLength(); i++) {
					members.add(hrefs.item(i).getTextContent());
				}
			}
		}
		return members;
	}

	/** The lines of acl(path) for these own entries. */
	public static List entries(String... own) {
		List lines = new ArrayList(Arrays.asList(own));
		lines.addAll(Arrays.asList(INHERITED));
		return lines;
	}

	/** A path's ACL, an entry a line: "grant|deny privileges principal", and " inherited" where it is. */
	public static List acl(String path) throws Exception {
		List lines = new ArrayList();
		AclProperty acl = dav("root", "root").aclfindMethod(path);
		Ace[] aces = acl == null ? null : acl.getAces();
		for (int i = 0; aces != null && i < aces.length; i++) {
			StringBuffer line = new StringBuffer(aces[i].isNegative() ? "deny" : "grant");
			for (Enumeration e = aces[i].enumeratePrivileges(); e.hasMoreElements();) {
				line.append(" ").append(((Privilege) e.nextElement()).getName());
			}
			line.append(" ").append(aces[i].getPrincipal());
			lines.add(aces[i].isInherited() ? line.append(" inherited").toString() : line.toString());
		}
		return lines;
	}
}
