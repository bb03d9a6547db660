/*
 * Builds hand-made sets of EsupPermission entries into an EsupPermissions collection and prints
 * the collection's string form. It can also read the permissions of one path from a WebDAV server
 * through ACLManager. The collection and every entry are given the same user and role path
 * prefixes. Principals are therefore written either as a prefix plus a name or as a bare keyword
 * such as all, unauthenticated, owner or property. Only main has the signature the JVM starts
 * from, so main2 and main3 run only when called.
 */
package org.cyreto.portal.utils.webdav.acl;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

/**
 *	Test class
 */
public class Main {
	/**
	 * Constructs 38 entries covering users, nested role paths, keywords and privileges, then adds
	 * each one exactly once in an order unrelated to its numbering, so the printed result shows
	 * how add handles that ordering. Between calls only the first boolean, the principal and the
	 * privilege vary; the other six arguments are identical throughout.
	 */
	public static void main3(String args[]) throws Exception {
		
		String users = "/slide/users/";
		String groups = "/slide/roles/";
		String ns = "DAV:";
		
		// The collection is built with the same two prefix strings that every entry below receives
		// as its last two arguments.
		EsupPermissions perms = new EsupPermissions(users, groups);
		
		// users
		
		EsupPermission p1 = new EsupPermission(false, users+"jdoe", "all", false, null, false, ns, users, groups);
		EsupPermission p2 = new EsupPermission(false, users+"admin", "all", false, null, false, ns, users, groups);
		EsupPermission p3 = new EsupPermission(true, users+"toto", "all", false, null, false, ns, users, groups);
		
		// granted groups
		
		EsupPermission p4 = new EsupPermission(false, groups+"titi/a/b", "all", false, null, false, ns, users, groups);
		// Together with p4 these cover a role path titi/a and two children under it, with p4
		// differing from the other two in the first boolean; the titi/d, toto/a and toto/d blocks
		// repeat this parent-and-children shape with other boolean mixes.
		EsupPermission p5 = new EsupPermission(true, groups+"titi/a/c", "all", false, null, false, ns, users, groups);
		EsupPermission p6 = new EsupPermission(true, groups+"titi/a", "all", false, null, false, ns, users, groups);

		EsupPermission p7 = new EsupPermission(false, groups+"titi/d/b", "all", false, null, false, ns, users, groups);
		EsupPermission p8 = new EsupPermission(true, groups+"titi/d/e", "all", false, null, false, ns, users, groups);
		EsupPermission p9 = new EsupPermission(false, groups+"titi/d/c", "all", false, null, false, ns, users, groups);
		EsupPermission p10 = new EsupPermission(false, groups+"titi/d", "all", false, null, false, ns, users, groups);
		
		EsupPermission p11 = new EsupPermission(true, groups+"titi", "all", false, null, false, ns, users, groups);

		EsupPermission p12 = new EsupPermission(true, groups+"toto/a/b", "all", false, null, false, ns, users, groups);
		EsupPermission p13 = new EsupPermission(true, groups+"toto/a/e", "all", false, null, false, ns, users, groups);
		EsupPermission p14 = new EsupPermission(false, groups+"toto/a/c", "all", false, null, false, ns, users, groups);
		EsupPermission p15 = new EsupPermission(false, groups+"toto/a", "all", false, null, false, ns, users, groups);

		EsupPermission p16 = new EsupPermission(true, groups+"toto/d/b", "all", false, null, false, ns, users, groups);
		EsupPermission p17 = new EsupPermission(true, groups+"toto/d/e", "all", false, null, false, ns, users, groups);
		EsupPermission p18 = new EsupPermission(false, groups+"toto/d/c", "all", false, null, false, ns, users, groups);
		EsupPermission p19 = new EsupPermission(false, groups+"toto/d", "all", false, null, false, ns, users, groups);
		
		EsupPermission p20 = new EsupPermission(false, groups+"toto", "all", false, null, false, ns, users, groups);
		
		// keywords in granted groups
		
		EsupPermission p21 = new EsupPermission(true, "all", "all", false, null, false, ns, users, groups);
		EsupPermission p22 = new EsupPermission(true, "unauthenticated", "all", false, null, false, ns, users, groups);
		
		// privileges
		
		EsupPermission p23 = new EsupPermission(false, groups+"titi/d/b", "write", false, null, false, ns, users, groups);
		// p23 and p24 share principal and privilege and differ only in the first boolean, as do
		// p25 and p26 and also p27 and p28; p27 is also built from exactly the same arguments as
		// p7, so the collection receives both opposing and duplicate entries.
		EsupPermission p24 = new EsupPermission(true, groups+"titi/d/b", "write", false, null, false, ns, users, groups);
		EsupPermission p25 = new EsupPermission(true, groups+"titi/d/b", "read", false, null, false, ns, users, groups);
		EsupPermission p26 = new EsupPermission(false, groups+"titi/d/b", "read", false, null, false, ns, users, groups);
		EsupPermission p27 = new EsupPermission(false, groups+"titi/d/b", "all", false, null, false, ns, users, groups);
		EsupPermission p28 = new EsupPermission(true, groups+"titi/d/b", "all", false, null, false, ns, users, groups);

		// keywords in privileges
		
		EsupPermission p31 = new EsupPermission(false, "all", "all", false, null, false, ns, users, groups);
		// For the keyword principal all, each of the privileges read, write-content, unlock and
		// bind appears once with true and once with false.
		EsupPermission p32 = new EsupPermission(true, "all", "read", false, null, false, ns, users, groups);
		EsupPermission p33 = new EsupPermission(false, "all", "read", false, null, false, ns, users, groups);
		EsupPermission p34 = new EsupPermission(true, "all", "write-content", false, null, false, ns, users, groups);
		EsupPermission p35 = new EsupPermission(false, "all", "write-content", false, null, false, ns, users, groups);
		EsupPermission p36 = new EsupPermission(true, "all", "unlock", false, null, false, ns, users, groups);
		EsupPermission p37 = new EsupPermission(false, "all", "unlock", false, null, false, ns, users, groups);
		EsupPermission p38 = new EsupPermission(true, "all", "bind", false, null, false, ns, users, groups);
		EsupPermission p39 = new EsupPermission(false, "all", "bind", false, null, false, ns, users, groups);

		EsupPermission p40 = new EsupPermission(false, "owner", "all", false, null, false, ns, users, groups);
		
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
		
		// The printed text comes from the collection's toString; the leading newline sets it apart
		// from earlier console output.
		System.out.println("\n"+perms);
	}
	
	/**
	 * A smaller case: a nested role path, the keyword property and the keyword all, each with
	 * privilege all, added in that order to one collection.
	 */
	public static void main(String args[]) throws Exception {
		String users = "/slide/users/";
		String groups = "/slide/roles/";
		String ns = "DAV:";
		
		EsupPermissions perms = new EsupPermissions(users, groups);
		EsupPermission p1 = new EsupPermission(false, groups+"local/root", "all", false, null, false, ns, users, groups);
		EsupPermission p2 = new EsupPermission(false, "property", "all", false, null, false, ns, users, groups);
		EsupPermission p3 = new EsupPermission(true, "all", "all", false, null, false, ns, users, groups);
		
		perms.add(p1);
		perms.add(p2);
		perms.add(p3);
		
		System.out.println("\n"+perms);	
	}
	
	
	public static void main2(String[] args) throws Exception {
		String webdavServerUrl = "http://webdav.example:8181/slide/";
		String webdavServerLogin = "jdoe_";
		String webdavServerPassword = "PASSWORD";
		
		HttpURL httpUrl = new HttpURL(webdavServerUrl);
		// setUserinfo stores the login and password in the URL object that the WebdavResource is
		// then built from.
		httpUrl.setUserinfo(webdavServerLogin, webdavServerPassword);
		WebdavResource res = new WebdavResource(httpUrl);

		String ns 				= "DAV:";
		String userPrefix 		= "/slide/users/";
		String groupPrefix 		= "/slide/roles/";

		String path 			= "/slide/files/j/jd/jdoe_/";
		
		// The manager gets the same namespace and prefixes used by the in-memory tests above. The
		// path passed to listPermissions is server-relative, starting with the /slide/ context
		// rather than being a full URL.
		ACLManager manager = new ACLManager(res, ns, userPrefix, groupPrefix);
		
		manager.listPermissions(path);
	}
}
