/*
 * Exercises the WebDAV ACL helpers by hand, through four static entry points that share no state.
 * Two of them build an EsupPermissions collection in memory from many EsupPermission entries and
 * print it, with no server involved. The other two open a WebdavResource on an authenticated URL,
 * wrap it in an ACLManager, and run grant, deny and revoke calls against folder paths on that
 * server. In that sequence the permissions are listed before the changes and again after
 * fixPermissions.
 */
package org.cyreto.portal.utils.webdav.acl;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class Main {

	/**
	 * Builds 39 permissions over user, group and special principals and prints the resulting
	 * collection.
	 */
	public static void main2(String[] args) throws Exception {

		// Each prefix ends in a slash, so concatenation yields full principal paths; for example
		// users + "toto" gives "/slide/users/toto". securityGroup is the same string as groups +
		// "local/root".
		String users = "/slide/users/";
		String groups = "/slide/roles/";
		String securityGroup = "/slide/roles/local/root";
		String ns = "DAV:";

		// The collection and every permission receive the same three prefix strings, so both work
		// from one consistent view of where users and groups live.
		EsupPermissions perms = new EsupPermissions(users, groups,
				securityGroup);
		// Across this method only the first three constructor arguments vary: the leading boolean
		// flag, the principal and the privilege name. The boolean, null and boolean after them,
		// the namespace and the three prefixes are identical in every call.
		EsupPermission p1 = new EsupPermission(false, users + "pdupont", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p2 = new EsupPermission(false, users + "admin", "all", false, null, false, ns, users, groups,
				securityGroup);
		EsupPermission p3 = new EsupPermission(true, users + "toto", "all", false, null, false, ns, users, groups,
				securityGroup);
		// The group principals form nested paths such as titi, titi/a and titi/a/b. Parents and
		// children get mixed flag values, so entries at different depths of the same branch
		// disagree.
		EsupPermission p4 = new EsupPermission(false, groups + "titi/a/b",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p5 = new EsupPermission(true, groups + "titi/a/c", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p6 = new EsupPermission(true, groups + "titi/a", "all", false, null, false, ns, users, groups,
				securityGroup);
		EsupPermission p7 = new EsupPermission(false, groups + "titi/d/b",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p8 = new EsupPermission(true, groups + "titi/d/e", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p9 = new EsupPermission(false, groups + "titi/d/c",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p10 = new EsupPermission(false, groups + "titi/d", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p11 = new EsupPermission(true, groups + "titi", "all", false, null, false, ns, users, groups,
				securityGroup);
		EsupPermission p12 = new EsupPermission(true, groups + "toto/a/b",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p13 = new EsupPermission(true, groups + "toto/a/e", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p14 = new EsupPermission(false, groups + "toto/a/c",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p15 = new EsupPermission(false, groups + "toto/a", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p16 = new EsupPermission(true, groups + "toto/d/b",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p17 = new EsupPermission(true, groups + "toto/d/e", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p18 = new EsupPermission(false, groups + "toto/d/c",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p19 = new EsupPermission(false, groups + "toto/d", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p20 = new EsupPermission(false, groups + "toto", "all", false, null, false, ns, users, groups,
				securityGroup);
		// "all" and "unauthenticated" are given bare, so they start with neither the user prefix
		// nor the group prefix.
		EsupPermission p21 = new EsupPermission(true, "all",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p22 = new EsupPermission(true, "unauthenticated",
				"all", false, null, false, ns, users, groups, securityGroup);

		// p23 to p28 reuse the principal titi/d/b in opposite-flag pairs for write, read and all.
		// p27 has exactly the same arguments as p7, so the collection receives both duplicate and
		// conflicting entries.
		EsupPermission p23 = new EsupPermission(false, groups + "titi/d/b",
				"write", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p24 = new EsupPermission(true, groups + "titi/d/b",
				"write", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p25 = new EsupPermission(true, groups + "titi/d/b",
				"read", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p26 = new EsupPermission(false, groups + "titi/d/b",
				"read", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p27 = new EsupPermission(false, groups + "titi/d/b",
				"all", false, null, false, ns, users, groups, securityGroup);
		EsupPermission p28 = new EsupPermission(true, groups + "titi/d/b",
				"all", false, null, false, ns, users, groups, securityGroup);

		// Opposite-flag pairs for principal "all" follow, one pair per privilege. p31 also
		// conflicts with p21 on "all"/"all".
		EsupPermission p31 = new EsupPermission(false, "all", "all", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p32 = new EsupPermission(true, "all", "read", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p33 = new EsupPermission(false, "all", "read", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p34 = new EsupPermission(true, "all", "write-content",
				false, null, false, ns, users, groups, securityGroup);
		EsupPermission p35 = new EsupPermission(false, "all",
				"write-content", false, null, false, ns, users, groups,
				securityGroup);
		EsupPermission p36 = new EsupPermission(true, "all", "unlock", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p37 = new EsupPermission(false, "all", "unlock", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p38 = new EsupPermission(true, "all", "bind", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p39 = new EsupPermission(false, "all", "bind", false,
				null, false, ns, users, groups, securityGroup);
		EsupPermission p40 = new EsupPermission(false, "owner",
				"all", false, null, false, ns, users, groups, securityGroup);
		// This principal is the same string as securityGroup, which was also passed to the
		// collection's constructor.
		EsupPermission p41 = new EsupPermission(false, "/slide/roles/local/root", "all", false,
				null, false, ns, users, groups, securityGroup);

		// Each of the 39 objects is added once, in an order unrelated to its numbering. The
		// printed result can therefore be compared against the creation order.
		perms.add(p2);
		perms.add(p25);
		perms.add(p11);
		perms.add(p34);
		perms.add(p13);
		perms.add(p7);
		perms.add(p22);
		perms.add(p5);
		perms.add(p26);
		perms.add(p17);
		perms.add(p32);
		perms.add(p6);
		perms.add(p12);
		perms.add(p39);
		perms.add(p41);
		perms.add(p31);
		perms.add(p40);
		perms.add(p21);
		perms.add(p3);
		perms.add(p33);
		perms.add(p18);
		perms.add(p37);
		perms.add(p23);
		perms.add(p8);
		perms.add(p16);
		perms.add(p20);
		perms.add(p38);
		perms.add(p24);
		perms.add(p14);
		perms.add(p36);
		perms.add(p1);
		perms.add(p19);
		perms.add(p28);
		perms.add(p10);
		perms.add(p9);
		perms.add(p27);
		perms.add(p35);
		perms.add(p15);
		perms.add(p4);

		// The output comes from the collection's string form; the leading newline separates it
		// from earlier console output.
		System.out.println("\n" + perms);
	}

	/**
	 * Smaller case with three entries: the security group, a bare "property" principal and "all"
	 * with the opposite flag.
	 */
	public static void main3(String[] args) throws Exception {

		String users = "/slide/users/";
		String groups = "/slide/roles/";
		String securityGroup = "/slide/roles/local/root";
		String ns = "DAV:";

		EsupPermissions perms = new EsupPermissions(users, groups,
				securityGroup);
		// groups + "local/root" rebuilds exactly the securityGroup string.
		EsupPermission p1 = new EsupPermission(false, groups + "local/root", "all", false, null, false, ns, users,
				groups, securityGroup);
		EsupPermission p2 = new EsupPermission(false, "property", "all", false, null, false, ns, users, groups,
				securityGroup);
		EsupPermission p3 = new EsupPermission(true, "all", "all", false, null, false, ns, users, groups,
				securityGroup);

		perms.add(p1);
		perms.add(p2);
		perms.add(p3);

		System.out.println("\n" + perms);
	}

	/**
	 * Runs grant, deny and revoke calls against a live server through ACLManager.
	 */
	public static void main(String[] args) throws Exception {
		String webdavServerUrl = "http://webdav.example:8181/slide/files/a/am/amoreau_";
		String webdavServerLogin = "admin";
		String webdavServerPassword = "PASSWORD";
		HttpURL httpUrl = new HttpURL(webdavServerUrl);
		// The login and password are set as the URL's userinfo, so the WebdavResource built from
		// this URL connects with those credentials.
		httpUrl.setUserinfo(webdavServerLogin, webdavServerPassword);
		WebdavResource res = new WebdavResource(httpUrl);
		String ns = "DAV:";
		String userPrefix = "/slide/users/";
		String groupPrefix = "/slide/roles/";
		ACLManager manager = new ACLManager(res, ns, userPrefix, groupPrefix);
		// The paths are absolute on the server. path matches the path of the connection URL; path2
		// is a different folder reached through the same manager.
		String path = "/slide/files/a/am/amoreau_/";
		String path2 = "/slide/files/b/bl/blefort_/";
		
		// nettoyage
		manager.revoke(path, "/slide/users/pdupont_", "all", true);
		// These revokes match the grant and deny calls further down in path, principal and
		// privilege, but pass true as the last argument where those calls pass false. The read
		// revoke is issued twice.
		manager.revoke(path, "/slide/users/pdupont_", "read", true);
		manager.revoke(path, "/slide/users/pdupont_", "read", true);
		manager.revoke(path, "/slide/users/toto", "write", true);
		manager.revoke(path2, "/slide/users/toto", "write", true);
		// Listing before any grant gives a baseline to compare with the listing after
		// fixPermissions.
		manager.listNotInheritedPermissions(path);
		manager.listNotInheritedPermissions(path2);
		
		manager.grant(path2, "/slide/users/toto", "write", false);
		// path receives a grant of all, a grant of read and a deny of read for the same principal,
		// so the read privilege ends up both granted and denied.
		manager.grant(path, "/slide/users/pdupont_", "all", false);
		manager.grant(path, "/slide/users/pdupont_", "read", false);
		manager.deny(path, "/slide/users/pdupont_", "read", false);
		
		// fixPermissions runs once per path, after every grant and deny and before the final
		// listing.
		manager.fixPermissions(path);
		manager.fixPermissions(path2);
		
		manager.listNotInheritedPermissions(path);
		manager.listNotInheritedPermissions(path2);
	}

	/**
	 * Grants a privilege on a parent folder of a different server layout, then lists the
	 * permissions of its subfolder.
	 */
	public static void main4(String[] args) throws Exception {
		String webdavServerUrl = "http://partages-test.example/files/c/cd/cdurand/partage/";
		String webdavServerLogin = "cdurand";
		String webdavServerPassword = "PASSWORD";
		HttpURL httpUrl = new HttpURL(webdavServerUrl);
		httpUrl.setUserinfo(webdavServerLogin, webdavServerPassword);
		WebdavResource res = new WebdavResource(httpUrl);
		String ns = "DAV:";
		// These prefixes omit the /slide segment, matching this server, whose folder paths start
		// at /files.
		String userPrefix = "/users/";
		String groupPrefix = "/roles/";
		String path = "/files/c/cd/cdurand/partage/";
		
		ACLManager manager = new ACLManager(res, ns, userPrefix, groupPrefix);
		// The grant targets the parent folder of path, for the bare principal "all" with privilege
		// "all", and passes true as the last argument, unlike the grants in main.
		manager.grant("/files/c/cd/cdurand", "all", "all", true);
		// listPermissions is called on the child folder, not listNotInheritedPermissions as in
		// main.
		manager.listPermissions(path);
	
	}
}
