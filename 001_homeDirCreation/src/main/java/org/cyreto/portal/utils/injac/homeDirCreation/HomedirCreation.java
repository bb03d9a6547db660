/*
 * Creates WebDAV home collections for directory users and sets their access rights. main checks
 * the arguments, then init loads every setting from Config and opens the shared WebDAV resource
 * and the ACL manager. Next, either getLdapRegisteredUsers lists uids from an LDAP subtree search
 * or the single given name is used. createHomedir then builds each user's hashed path level by
 * level and applies the grants and denials. init must run before the other methods because it sets
 * all the fields, and each pathExist call moves the shared resource's current path.
 */
package org.cyreto.portal.utils.injac.homeDirCreation;

import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralHandler;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.cyreto.portal.utils.injac.homeDirCreation.config.Config;
import org.cyreto.portal.utils.injac.homeDirCreation.exception.ConfigException;
import org.cyreto.portal.utils.injac.homeDirCreation.exception.WrongPathException;
import org.cyreto.portal.utils.injac.tools.ACLManager;

/**
* This is the main class for homedir-creation. 
*/
public class HomedirCreation {
	/**
	 * Server URL with a trailing "/" and the login set as user info; init uses it to open
	 * webDavResource.
	 */
	private HttpURL httpUrl;
	/**
	 * Single resource shared by every check and MKCOL of the run; main closes it in its finally
	 * block.
	 */
	private WebdavResource webDavResource;
	
	private String ldapUrl;
	/**
	 * Kept as text and parsed with Integer.parseInt only when the search connects.
	 */
	private String ldapPort;
	private String ldapBaseDn;
	private String ldapRequestFilter;
	private String ldapUserUidAttribut;
	/**
	 * Kept as text and parsed when the search constraints are built; it caps how many entries the
	 * server returns.
	 */
	private String ldapMaxResults;
	private String webdavServerUrl;
	private String webdavServerLogin;
	private String webdavServerPassword;
	private String webdavServerUsersRole;
	private String userDirectoryRootDirectory;
	private String roleDirectoryRootDirectory;
	/**
	 * Built in init from the same server URL and credentials as webDavResource; it sets the grants
	 * and denials on each home collection.
	 */
	private ACLManager aclManager;
	/**
	 * URL path context followed by "/" and the configured root name; all hash levels and home
	 * collections are created below it.
	 */
	private String directoriesStructureRootDirectory;
	/**
	 * Compared with "with_hash" and "with_hash_reverse"; for any other value both subdirectory
	 * names stay empty strings.
	 */
	private String directoriesStructureHashType;
	
	private Logger logger = Logger.getLogger("HomedirCreation");
	
	/** Get a property
	* @param webdavResource the resource holding the property
	* @param path the path of the method
	* @param properties the list of properties
	* @return an iterator on the properties
	*/
	private Enumeration getProperty(WebdavResource webdavResource, String path, Vector properties) throws URIException, IOException {
		PropFindMethod method;		
		// Depth Integer.MAX_VALUE asks for the listed properties on path and everything below it.
		method = new PropFindMethod(path, Integer.MAX_VALUE, properties.elements());
		// Runs on the resource's own HTTP session, so the request carries the credentials set in
		// init.
		webdavResource.retrieveSessionInstance().executeMethod(method);
		// Only the properties reported for path itself are returned, not those of its members.
		return method.getResponseProperties(path);
	}
	
	/** Get LDAP registered users
	* @return a vector of users
	* @throws LDAPException on an LDAP error, so that no partial list is used
	*/
	private Vector getLdapRegisteredUsers() throws LDAPException {
		Vector ldapRegisteredUsers = new Vector();
		
		// Zero time limits place no client or server limit on the search, and referrals are not
		// followed, so the hop limit is never used.
		int					msLimit					= 0 ;
		int					serverTimeLimit 		= 0 ;
		int					dereference				= LDAPSearchConstraints.DEREF_NEVER ;
		// A non-numeric setting throws NumberFormatException here, before any connection is
		// opened.
		int					maxResults				= Integer.parseInt(ldapMaxResults) ;
		boolean				doReferrals 			= false ;
		int					batchSize				= 0 ;
		LDAPReferralHandler handler 				= null ;
		int					hop_limit				= 0 ;
		
		int scope				= LDAPConnection.SCOPE_SUB ;
		// Only the uid attribute is requested, so each entry carries just the value turned into a
		// user name.
		String[] attrs			= new String[1] ;
		attrs[0]				= ldapUserUidAttribut ;
		boolean typesOnly		= false ;
		
		LDAPConnection ldapConnection = new LDAPConnection() ;
		try {
			ldapConnection.connect(ldapUrl, Integer.parseInt(ldapPort)) ;
			
			if(ldapConnection.isConnected()) {
				logger.info(new StringBuffer("Connected to ").append(ldapUrl).toString()) ;
			}
			
			// Built after the connection is checked, so the constraints apply only to the search
			// below.
			LDAPSearchConstraints LdapSearchConstraints = new LDAPSearchConstraints(msLimit, 
																			serverTimeLimit, 
																			dereference, 
																			maxResults,
																			doReferrals,
																			batchSize,
																			handler,
																			hop_limit) ;

			LDAPSearchResults ldapSearchResults = ldapConnection.search(ldapBaseDn, 
																		scope,
																		ldapRequestFilter,
																		attrs,
																		typesOnly, 
																		LdapSearchConstraints) ;
	
			// Results are read in the order the server sends them, until none remain or maxResults
			// is reached.
			while (ldapSearchResults.hasMore()) {
				LDAPEntry ldapEntry = ldapSearchResults.next() ;
				LDAPAttributeSet ldapAttributeSet = ldapEntry.getAttributeSet() ;
				// An entry without the uid attribute names no user and is skipped.
				if(ldapAttributeSet.getAttribute(ldapUserUidAttribut) == null) {
					continue ;
				}
				String uid = ldapAttributeSet.getAttribute(ldapUserUidAttribut).getStringValue() ;
				// Duplicates are kept; a uid listed twice reaches createHomedir twice, and the
				// second call finds the home collection already there.
				ldapRegisteredUsers.add(uid) ;
				if(logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("User ").append(uid).append(" retrieved").toString()) ;
				}
			}
		} catch(LDAPException ldapException) {
				logger.info(new StringBuffer("HomedirCreation::getLdapRegisteredUsers::").append(ldapException).toString()) ;
				// Rethrown so main creates no directory from a partial list; the finally block
				// still disconnects.
				throw ldapException ;
		} finally {
			// Runs on success and on failure, so the connection is never left open after the
			// search.
			ldapConnection.disconnect() ;
			
			if(!ldapConnection.isConnected()) {
				logger.info(new StringBuffer("Disconnected from ").append(ldapUrl).toString()) ;
			}
		}
	
		// An empty vector, when the filter matches nothing, makes main create nothing.
		return ldapRegisteredUsers ;
	
	}
	
	/** Initialization */
	private void init() {
		try {
			// Each value is read through Config.getInstance(); a ConfigException from any getter
			// stops init at that point and exits.
			ldapUrl						= Config.getInstance().getLdapUrl() ;
			ldapPort					= Config.getInstance().getLdapPort() ;
			ldapBaseDn					= Config.getInstance().getLdapBaseDn() ;
			ldapRequestFilter			= Config.getInstance().getLdapRequestFilter() ;
			ldapUserUidAttribut			= Config.getInstance().getLdapUserUidAttribut() ;
			ldapMaxResults				= Config.getInstance().getLdapMaxResults() ;
			webdavServerUrl				= Config.getInstance().getWebdavServerUrl() ;
			webdavServerLogin			= Config.getInstance().getWebdavServerLogin() ;
			webdavServerPassword		= Config.getInstance().getWebdavServerPassword() ;
			webdavServerUsersRole		= Config.getInstance().getWebdavServerUsersRole() ;
			userDirectoryRootDirectory  = Config.getInstance().getUserDirectoryRootDirectory() ;
			roleDirectoryRootDirectory  = Config.getInstance().getRoleDirectoryRootDirectory() ;
			// A trailing "/" is added so the server URL is treated as a collection. Any exception
			// is logged and ends the run with status 1.
			aclManager					= new ACLManager(new StringBuffer(String.valueOf(webdavServerUrl)).append("/").toString(), webdavServerLogin, webdavServerPassword) ;
			httpUrl						= new HttpURL(new StringBuffer(String.valueOf(webdavServerUrl)).append("/").toString()) ;
			httpUrl.setUserinfo(webdavServerLogin, webdavServerPassword) ;
			// The URL's path part is prefixed to the configured root so later paths are absolute
			// on the server.
			String context = httpUrl.getCurrentHierPath() ;
			// Opening the resource contacts the server with the login, so a wrong URL or
			// credentials fail here and end the run.
			webDavResource				= new WebdavResource(httpUrl) ;
			logger.info(new StringBuffer("Connected to ").append(webDavResource.getPath()).toString()) ;
			directoriesStructureRootDirectory	= new StringBuffer(context).append("/").append(Config.getInstance().getDirectoriesStructureRootDirectory()).toString() ;
			directoriesStructureHashType		= Config.getInstance().getDirectoriesStructureHashType() ;
		} catch(ConfigException configException) {
			logger.info(new StringBuffer("HomedirCreation::init::").append(configException).toString()) ;
			// Exit status 1 marks a failed start; the usage errors in main exit with 0.
			System.exit(1) ;
		} catch(HttpException httpException) {
			logger.info(new StringBuffer("HomedirCreation::init::").append(httpException).toString()) ;
			System.exit(1) ;
		} catch(IOException ioException) {
			logger.info(new StringBuffer("HomedirCreation::init::").append(ioException).toString()) ;
			System.exit(1) ;
		}	
	}
	
	/** Verify if a path exists
	* @param webDavResource the resource holding the path
	* @param path the path to check
	* @return true if path exists
	* @throws IOException on an I/O error other than the server's answer
	*/
	private boolean pathExist(WebdavResource webDavResource, String path) throws IOException {
		try {
			// setPath moves the shared resource's current path, so every check leaves
			// webDavResource pointing at the last path tested. An HttpException means the path is
			// missing; any other IOException is logged and handed on.
			webDavResource.setPath(path) ;
		} catch(HttpException httpException) {
			// Reached when the server answers with an HTTP error for this path.
			return false ;
		} catch(IOException ioException) {
			// Other I/O errors are logged and passed on; createHomedir catches them and moves on
			// to the next user.
			logger.info(new StringBuffer("HomedirCreation::pathExist::").append(ioException).toString()) ;
			throw ioException ;
		}
		// Reached only when setPath completed, which leaves the resource pointing at path.
		return true ;
	}

	/** Create a home directory
	* @param webDavResource the resource holding the directory
	* @param user the user
	*/
	private void createHomedir(WebdavResource webDavResource, String user) throws WrongPathException{
		try{					
			// Both names start empty and stay so unless the hash type matches one of the two
			// checked values.
			String userFirstSubdirectory	= new String() ;
			String userSecondSubdirectory	= new String() ;
			int userLength					= user.length() ;
			
			// The user is split into two hash levels: with_hash takes the first character and the
			// first two, so "jdoe" goes under root/j/jd/jdoe; with_hash_reverse takes the last
			// character and the last two reversed, so "jdoe" goes under root/e/eo/jdoe. A name
			// shorter than two characters has no second level: it is logged and skipped.
			if(userLength < 2) {
				logger.error(new StringBuffer("HomedirCreation::createHomedir::").append(user).append(" is too short for the hash").toString()) ;
				return ;
			}
			if(directoriesStructureHashType.equals("with_hash")){
				if(logger.isDebugEnabled()) {
					logger.debug("Hash method : with_hash") ;
				}
				userFirstSubdirectory	= new StringBuffer().append(user.charAt(0)).toString() ;
				userSecondSubdirectory	= new StringBuffer().append(user.charAt(0)).append(user.charAt(1)).toString() ;
			} else if(directoriesStructureHashType.equals("with_hash_reverse")) {
				if(logger.isDebugEnabled()) {
					logger.debug("Hash method : with_hash_reverse") ;
				}
				userFirstSubdirectory	= new StringBuffer().append(user.charAt(userLength - 1)).toString() ;
				userSecondSubdirectory	= new StringBuffer().append(user.charAt(userLength - 1)).append(user.charAt(userLength - 2)).toString() ;
			}

		
			//First, check if the root directory exists
			if(!pathExist(webDavResource, directoriesStructureRootDirectory) ){
				throw new WrongPathException("HomedirCreation", "createHomedir", directoriesStructureRootDirectory ) ;
				} else {
					// Levels are tested from the top down, and the first missing level decides how
					// many collections are made, so every MKCOL targets a path whose parent
					// already exists.
					if(pathExist(webDavResource, new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).toString())) {
						if(logger.isDebugEnabled()) {
							logger.debug(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(" exists").toString()) ;
						}
						// The first level exists; this tests the second, for example root/j/jd for
						// "jdoe" with with_hash.
						if(pathExist(webDavResource, new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).toString())) {							if(logger.isDebugEnabled()) {
								logger.debug(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(" exists").toString()) ;
							}
							// An existing home collection is only logged, and the grants and
							// denials below are still applied to it.
							if(pathExist(webDavResource, new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString())) {
								logger.info(new StringBuffer("The homedir of ").append(user).append(" already exists !!!").toString()) ;
							} else {
								if(logger.isDebugEnabled()) {
									logger.debug(new StringBuffer("Creation of ").append(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString()) ;
								}
								webDavResource.mkcolMethod(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString()) ;
							}
						} else {
							if(logger.isDebugEnabled()) {
								logger.debug(new StringBuffer("Creation of ").append(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).toString()) ;
							}
							// The second level is missing, so it is created first and then the
							// user's collection inside it, because MKCOL needs an existing parent.
							webDavResource.mkcolMethod(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).toString()) ;
							if(logger.isDebugEnabled()) {
								logger.debug(new StringBuffer("Creation of ").append(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString()) ;
							}
							webDavResource.mkcolMethod(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString()) ;
						}
					} else {
						if(logger.isDebugEnabled()) {
							logger.debug(new StringBuffer("Creation of ").append(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).toString()) ;
						}
						// The first level is missing, so all three collections are made in order
						// from parent to child, for example root/j, root/j/jd, then
						// root/j/jd/jdoe.
						webDavResource.mkcolMethod(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).toString()) ;
						if(logger.isDebugEnabled()) {
							logger.debug(new StringBuffer("Creation of ").append(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).toString()) ;
						}
						webDavResource.mkcolMethod(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).toString()) ;
						if(logger.isDebugEnabled()) {
							logger.debug(new StringBuffer("Creation of ").append(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString()) ;
						}
						webDavResource.mkcolMethod(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString()) ;
					}
		
					/** Grant read and write access to the user in the home directory */
					aclManager.grant(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString(), new StringBuffer("/").append(userDirectoryRootDirectory).append("/").append(user).toString(), "read") ;
					// The user principal is "/" + userDirectoryRootDirectory + "/" + user; with a
					// users root of "users" and "jdoe" this gives /users/jdoe. The grants run
					// whether the collection was just made or already existed.
					aclManager.grant(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString(), new StringBuffer("/").append(userDirectoryRootDirectory).append("/").append(user).toString(), "write") ;
		
					/** Forbid all the other users to access to this directory */
					aclManager.deny(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString(), new StringBuffer("/").append(roleDirectoryRootDirectory).append("/").append(webdavServerUsersRole).toString(), "read") ;
					// The denials name the role principal "/" + roleDirectoryRootDirectory + "/" +
					// webdavServerUsersRole, and they are set after the user's own grants.
					aclManager.deny(new StringBuffer(directoriesStructureRootDirectory).append("/").append(userFirstSubdirectory).append("/").append(userSecondSubdirectory).append("/").append(user).toString(), new StringBuffer("/").append(roleDirectoryRootDirectory).append("/").append(webdavServerUsersRole).toString(), "write") ;
			}
		} catch(HttpException httpException) {
			// HTTP and I/O errors are logged and swallowed, so with -all the loop goes on to the
			// next user.
			logger.info(new StringBuffer("HomedirCreation::createHomedir::").append(httpException).toString()) ;
		} catch(IOException ioException) {
			logger.info(new StringBuffer("HomedirCreation::createHomedir::").append(ioException).toString()) ;
		}
	}

	/**
	* Invoke the creation of the directories, and call the different methods to follow the process.
	* 
	* @param args Command line parameters. 
	*/
	public static void main(String[] args) {
		// The instance exists before the argument checks so its logger can report usage errors.
		HomedirCreation homedirCreation = new HomedirCreation() ;
		
		// Usage errors end with exit status 0, before init opens any connection.
		if(args.length == 0) {
			homedirCreation.logger.error("Parameter needed") ;
			System.exit(0) ;
		}
	
		if(args.length > 2) {
			homedirCreation.logger.error("Too many arguments") ;
			System.exit(0) ;
		}
	
		if(args[0].equals("-help")) {
			homedirCreation.logger.info("HomedirCreation -all|-user <username>") ;
			System.exit(0) ;
		}
	
		if(!args[0].equals("-all") && !args[0].equals("-user")) {
			homedirCreation.logger.error("Wrong first parameter") ;
			System.exit(0) ;
		}
	
		// "-user" needs exactly two arguments, while "-all" with a second argument passes and the
		// extra value is ignored.
		if(args[0].equals("-user")) {
			if(args.length != 2) {
				homedirCreation.logger.error("Wrong username") ;
				System.exit(0) ;
			}

		}

		// init runs only after the arguments are valid; a failed init exits before "Starting
		// process...".
		homedirCreation.init() ;
		homedirCreation.logger.info("Starting process...") ;	
	
		try {
			// The inner finally closes the resource however the run ends.
			try {
			// With "-all", the LDAP list drives creation; any LDAPException skips every user.
			if(args[0].equals("-all")) {
				Vector registeredUsers = homedirCreation.getLdapRegisteredUsers() ;

				for(Enumeration enumeration = registeredUsers.elements(); enumeration.hasMoreElements();) {
					String currentUser = (String) enumeration.nextElement() ;
					homedirCreation.createHomedir(homedirCreation.webDavResource, currentUser) ;
				}
			} else {
				// The name from the command line is used as given, with no LDAP lookup.
				homedirCreation.createHomedir(homedirCreation.webDavResource, args[1]) ;
			}
			} finally {
			// Closes the shared resource whether creation ended normally or by an exception caught
			// below.
			homedirCreation.webDavResource.close() ;
			// getPath reports the last path set on the resource, which is the last one pathExist
			// tested.
			homedirCreation.logger.info(new StringBuffer("Disconnected from ").append(homedirCreation.webDavResource.getPath()).toString()) ;
			}
			} catch(URIException uriException) {
				homedirCreation.logger.info(new StringBuffer("HomedirCreation::main::").append(uriException).toString()) ;
			} catch(NullPointerException nullPointerException) {
				homedirCreation.logger.info(new StringBuffer("HomedirCreation::main::").append(nullPointerException).toString()) ;
			} catch(IOException ioException) {
				homedirCreation.logger.info(new StringBuffer("HomedirCreation::main::").append(ioException).toString()) ;
			} catch(WrongPathException wrongPathException) {
				homedirCreation.logger.info(new StringBuffer("HomedirCreation::main::").append(wrongPathException).toString()) ;
			} catch(LDAPException ldapException) {
				homedirCreation.logger.info(new StringBuffer("HomedirCreation::main::").append(ldapException).toString()) ;
			}

		// Logged after normal completion and after any of the caught exceptions, but not after a
		// System.exit in init.
		homedirCreation.logger.info("Process finished...") ;
	}
}
