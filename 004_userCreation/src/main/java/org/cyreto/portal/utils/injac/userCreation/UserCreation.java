package org.cyreto.portal.utils.injac.userCreation;

import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralHandler;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.cyreto.portal.utils.injac.userCreation.config.Config;
import org.cyreto.portal.utils.injac.userCreation.exception.ConfigException;

/**
 * This class is the main class of UserCreation tool. 
 * At the end of the process, all users present in LDAP
 * have a directory in user directory in Webdav and a reference
 * in role directory in Webdav.
 *
 */

public class UserCreation {
     
    /*** Properties values from configuration file ***/
    private HttpURL httpUrl;

    private WebdavResource webDavResource;

    private String ldapUrl;

    private String ldapPort;

    private String ldapBaseDn;

    private String ldapRequestFilter;

    private String ldapUserUidAttribut;

    private String ldapMaxResults;

    private String webdavServerUrl;

    private String webdavServerLogin;

    private String webdavServerPassword;

    private String webdavServerTrustedPassword;

    private String webdavServerUsersRole;

    private String userDirectoryRootDirectory;

    private String roleDirectoryRootDirectory;
    
    /** Logger */
    private Logger logger = Logger.getLogger("UserCreation");


    
    /**
     * This method retrieve the WebDav property for 
     * the path given in parameter.
     * @param webdavResource the current <code>WebdavResource</code>.
     * @param path the current <code>String</code> path.
     * @param properties the current <code>Vector</code> of properties.
     * @return an <code>Enumeration</code> of properties.
     */
    private Enumeration getProperty(WebdavResource webdavResource,
			   String path,
			   Vector properties) 
	throws URIException, IOException {
	
        // Depth Integer.MAX_VALUE asks for an infinite-depth PROPFIND, but only the properties of
        // the exact path are returned.
        PropFindMethod method = new PropFindMethod(path, Integer.MAX_VALUE,
						   properties.elements());
        webdavResource.retrieveSessionInstance().executeMethod(method);
        return method.getResponseProperties(path);
    }
    
    /**
     * This method retrieve the LDAP registered users.
     * @return a <code>Vector</code> with all LDAP registered users.
     * @throws LDAPException on an LDAP error, so that no partial list is used.
     */
    private Vector getLdapRegisteredUsers() throws LDAPException {
		
	Vector ldapRegisteredUsers = new Vector();
	
	// LDAP parameters
	int msLimit = 0;
	int serverTimeLimit = 0;
	int dereference = LDAPSearchConstraints.DEREF_NEVER;
	// Limits of 0 mean no client or server limit. Only the result count comes from configuration,
	// and it must be numeric or parseInt throws.
	int maxResults = Integer.parseInt(ldapMaxResults);
	boolean doReferrals = false;
	int batchSize = 0;
	LDAPReferralHandler handler = null;
	int hop_limit = 0;
	int scope = LDAPConnection.SCOPE_SUB;
	// Only the uid attribute is requested, so each entry carries just that value.
	String[] attrs = new String[1];
	attrs[0] = this.ldapUserUidAttribut;
	boolean typesOnly = false;
	
	// Get a connection for LDAP server
	LDAPConnection ldapConnection = new LDAPConnection();
	try {
	    // The port is kept as a String in configuration and must parse as an int.
	    ldapConnection.connect(this.ldapUrl, Integer.parseInt(this.ldapPort));
	    if ( ldapConnection.isConnected() )
		logger.info("Connected to " + this.ldapUrl);

	    // Create LDAP constraints
	    LDAPSearchConstraints LdapSearchConstraints = 
		new LDAPSearchConstraints(msLimit, serverTimeLimit, dereference,
	   		                      maxResults, doReferrals, batchSize,
					                  handler, hop_limit);
	    	
	    // Get users with LDAP request
	    LDAPSearchResults ldapSearchResults =
		ldapConnection.search(this.ldapBaseDn, scope,	
		                      this.ldapRequestFilter, attrs, typesOnly, 
		                      LdapSearchConstraints);
		                       
	    // Loop on ldapSearchResults
	    while (ldapSearchResults.hasMore()) {
		LDAPEntry ldapEntry = ldapSearchResults.next();
		LDAPAttributeSet ldapAttributeSet = ldapEntry.getAttributeSet();
		// An entry without the uid attribute names no user and is skipped.
		if (ldapAttributeSet.getAttribute(this.ldapUserUidAttribut) == null)
		    continue;
		String uid = 
		    ldapAttributeSet.getAttribute(this.ldapUserUidAttribut)
		     .getStringValue();
		ldapRegisteredUsers.add(uid);
		if (logger.isDebugEnabled()) {
		    logger.debug("User " + uid + " retrieved");
		}
	    }
	    
	} catch (LDAPException ldapException) {
	    // An LDAP error ends the search and is handed on, so the users gathered so far are never
	    // taken for the whole list.
	    logger.info("UserCreation::getLdapRegisteredUsers::" + ldapException);
	    throw ldapException;
	} finally {
	    // Disconnect from LDAP server
	    ldapConnection.disconnect();
	    if ( !ldapConnection.isConnected() )
		logger.info("Disconnected from " + this.ldapUrl);
	}
	return ldapRegisteredUsers;
    }
	
    /**
     * This method tests if user exists on Webdav.
     * @param webDavResource the current <code>WebdavResource</code>.
     * @param user the user.
     * @return <code>boolean</code>. true if user exists and false if not.
     */
    
    private boolean userExist(WebdavResource webDavResource, String user) {
	try {
	    // Moving to a missing path raises HttpException, which is read as "user absent". Any other
	    // IOException is only logged and counts as "exists", so no collection is created for that
	    // user.
	    webDavResource.setPath(userDirectoryRootDirectory + "/" + user);
	    return true;
	} catch (HttpException httpException) { 
	    return false;
	} catch (IOException ioException) { 
	    logger.info("UserCreation::userExist::" + ioException);
	}
	return true;
    }
    
    /**
     * This method list all WebDav properties for the path in parameter.
     * @param webDavResource the current <code>WebdavResource</code>.
     * @param path the current <code>String</code> path.
     * @return a <code>String</code> for all properties.
     */
    private String listAllProperties(WebdavResource webDavResource, String path) {
	String result = new String("");
	try {
	    // The PROPFIND has infinite depth, so properties of every resource below the path are
	    // listed.
	    Enumeration e = webDavResource.propfindMethod(path, Integer.MAX_VALUE);
	    while (e.hasMoreElements()) {
		ResponseEntity responseEntity = (ResponseEntity)e.nextElement();
		Enumeration e1 = responseEntity.getProperties();
		while (e1.hasMoreElements()) 
		    result += e1.nextElement().toString() + "\n";
	    }
	} catch (HttpException httpException) { 
	    logger.info("UserCreation::listAllProperties::" + httpException);
	} catch (IOException ioException) { 
	    logger.info("UserCreation::listAllProperties::" + ioException);
	}
	// Spaces and tabs are stripped from the whole listing, including inside property values. On
	// error the text gathered so far is returned.
	result = result.replaceAll(" ", "");
	result = result.replaceAll("\t", "");
	return result;
    }

    /**
     * This method creates a user on Webdav.
     * @param webDavResource the current <code>WebdavResource</code>.
     * @param user the user.
     */
    
    private void createUser(WebdavResource webDavResource, String user) {
	try {
	    // TEST IF USER EXISTS
	    if (userExist(webDavResource, user)) {
		logger.info(user + " exists");
	    }	
	    else {
		// USER CREATION
		if (logger.isDebugEnabled()) {
		    logger.debug("Creation of " + user);
		}
		// The collection is created first, because the password PROPPATCH targets that same path.
		boolean successMkcol = webDavResource.mkcolMethod(userDirectoryRootDirectory + "/" + user);
		if (logger.isDebugEnabled()) {
		    logger.debug(">Mkcol user " + user + " :" + successMkcol + "");
		}
		
		// ASSOCIATE PASSWORD
		boolean successPatchUser = 
		    webDavResource.proppatchMethod(userDirectoryRootDirectory + "/" + user,
						   new PropertyName("http://jakarta.apache.org/slide/", "password"),
						   this.webdavServerTrustedPassword, true);
		if (logger.isDebugEnabled()) {
		    logger.debug(">Proppatch password for user " + user + " :" + successPatchUser + "");
		}
	    } 
	} catch (HttpException httpException) { 
	    logger.info("UserCreation::createUser::" + httpException);
	} catch (IOException ioException) { 
	    logger.info("UserCreation::createUser::" + ioException);
	}
    }

    /**
     * This method initiates the process.
     */
    
    private void init() {
	try {
	    
	    // Configuration
	    this.ldapUrl = Config.getInstance().getLdapUrl();
	    this.ldapPort = Config.getInstance().getLdapPort();
	    this.ldapBaseDn = Config.getInstance().getLdapBaseDn();
	    this.ldapRequestFilter = Config.getInstance().getLdapRequestFilter();
	    this.ldapUserUidAttribut = Config.getInstance().getLdapUserUidAttribut();
	    this.ldapMaxResults = Config.getInstance().getLdapMaxResults();
	    this.webdavServerUrl =  Config.getInstance().getWebdavServerUrl();
	    this.webdavServerLogin =  Config.getInstance().getWebdavServerLogin();
	    this.webdavServerPassword =  Config.getInstance().getWebdavServerPassword();
	    this.webdavServerTrustedPassword =  Config.getInstance().getWebdavServerTrustedPassword();
	    this.webdavServerUsersRole =  Config.getInstance().getWebdavServerUsersRole();
	    
	    // Get a connection for WebDav server
	    this.httpUrl = new HttpURL(this.webdavServerUrl + "/");
	    this.httpUrl.setUserinfo(this.webdavServerLogin, this.webdavServerPassword);
	    String context = this.httpUrl.getCurrentHierPath();
	    this.webDavResource = new WebdavResource(httpUrl);
	    logger.info("Connected to " + this.webDavResource.getPath());
	    
	    // Set RootDirectories
	    this.userDirectoryRootDirectory = context + "/" + Config.getInstance().getUserDirectoryRootDirectory();
	    this.roleDirectoryRootDirectory = context + "/" + Config.getInstance().getRoleDirectoryRootDirectory();
	    
	    
	} catch (ConfigException configException) {
	    // A failure is logged and ends the run with status 1.
	    logger.info("UserCreation::init::" + configException);
	    System.exit(1);
	} catch (IOException ioException) {
	    logger.info("UserCreation::init::" + ioException);
	    System.exit(1);
	}
    }

	
    /**
     * The main method.
     * @param args the java arguments.
     */
    public static void main(String[] args) {

	UserCreation userCreation = new UserCreation();	
	
	/**
	 * Arguments processing
	 */

	if (args.length == 0) {
	    userCreation.logger.error("Parameter needed");
	    System.exit(0);
	}
	if (args.length > 2) {
	    userCreation.logger.error("Too many arguments");
	    System.exit(0);
	}
	if (args[0].equals("-help")) {
	    userCreation.logger.info("UserCreation -all|-user <username>");
	    System.exit(0);
	}
	if ( ! (args[0].equals("-all")) &&  ! (args[0].equals("-user"))) {
	    userCreation.logger.error("Wrong first parameter");
	    System.exit(0);
	}
	if (args[0].equals("-user") && args.length != 2) {
	    userCreation.logger.error("Wrong username");
	    System.exit(0);
	}
	
	userCreation.logger.info("Starting process...");

	userCreation.init();
	
	try {
	    // The inner finally disconnects however the run ends.
	    try {
	    
	    StringBuffer rolePatch = new StringBuffer();
	    
	    // With -all the new value holds only the current LDAP users, so members not returned by
	    // LDAP are dropped from the role. Only the -user branch below reads and keeps the existing
	    // members.
	    if (args[0].equals("-all")) {
		Vector registeredUsers = userCreation.getLdapRegisteredUsers();
		
		userCreation.logger.info("***** CREATING USERS *****");
		
		for (Enumeration enumeration = registeredUsers.elements() ; enumeration.hasMoreElements() ;) {
		    
		    // Get the current username
		    String currentUser = (String)enumeration.nextElement();
		    
		    // Create user if necessary
		    userCreation.createUser(userCreation.webDavResource, currentUser);
		    
		    // Update role
		    rolePatch.append("<D:href xmlns:D='DAV:'>");
		    rolePatch.append(userCreation.userDirectoryRootDirectory + "/" + currentUser);
		    rolePatch.append("</D:href>");
		    
		}
		
	    }
	    else {
		userCreation.logger.info("***** CREATING USER *****");
		
		// Create user if necessary
		userCreation.createUser(userCreation.webDavResource, args[1]);
		
		// Update role
		rolePatch.append("<D:href xmlns:D='DAV:'>");
		rolePatch.append(userCreation.userDirectoryRootDirectory + "/" + args[1]);
		rolePatch.append("</D:href>");

		// Get group-member-set value
		Vector properties = new Vector();
		PropertyName property =
		    new PropertyName("DAV:", "group-member-set");	
		properties.addElement(property);
		Enumeration propertyValues = 
		    userCreation.getProperty(userCreation.webDavResource,
					     userCreation.roleDirectoryRootDirectory + "/" + userCreation.webdavServerUsersRole,
					     properties);
		
		// Keep old group-member-set value
		StringBuffer oldGroupMemberSetValue = new StringBuffer("");
		SAXReader reader = new SAXReader();
		String currentEntry = new String();
		
		// Each property value is parsed as XML, and the text of every child element is wrapped
		// again as a DAV href. Old members come first and the new user is added last; his own old
		// entry is left out, so he is listed once.
		while (propertyValues.hasMoreElements()) {
		    currentEntry = ((Property)propertyValues.nextElement()).toString();
		    
		    StringReader stringReader = new StringReader(currentEntry);
		    Document document = reader.read(stringReader);
		    Element element = document.getRootElement();
		    for (Iterator iter = element.elementIterator(); iter.hasNext(); ) {
			Element e = (Element) iter.next();
			if (e.getStringValue().equals(userCreation.userDirectoryRootDirectory + "/" + args[1]))
			    continue;
			oldGroupMemberSetValue.append("<D:href xmlns:D='DAV:'>");
			oldGroupMemberSetValue.append(e.getStringValue());
			oldGroupMemberSetValue.append("</D:href>");
		    }
		}
		// Create new value with old value
		oldGroupMemberSetValue.append(rolePatch);
		rolePatch = oldGroupMemberSetValue;
		
	    }
	    
	    // Role patching (group-member-set is written as protected property)
	    boolean successPatchRole = 
		userCreation.webDavResource.proppatchMethod(
		    userCreation.roleDirectoryRootDirectory + "/" + userCreation.webdavServerUsersRole,
		    new PropertyName("DAV:", "group-member-set"),
		    rolePatch.toString(), true);
	    if (userCreation.logger.isDebugEnabled()) {
		userCreation.logger.debug(">Proppatch role :" + successPatchRole + "");
	    }
	    if (userCreation.logger.isDebugEnabled()) {
		userCreation.logger.debug(rolePatch.toString());
	    }
	    
	    } finally {
	    // Disconnect from WebDav server
	    userCreation.webDavResource.close();
	    userCreation.logger.info("Disconnected from " + userCreation.webDavResource.getPath());
	    }
	    
	} catch (URIException e) {
	    userCreation.logger.info("UserCreation::main::" + e);
	} catch (NullPointerException e) {
	    userCreation.logger.info("UserCreation::main::" + e);
	} catch (IOException e) {
	    userCreation.logger.info("UserCreation::main::" + e);
	} catch (DocumentException e) {
	    userCreation.logger.info("UserCreation::main::" + e);
	} catch (LDAPException e) {
	    userCreation.logger.info("UserCreation::main::" + e);
	}
	
	userCreation.logger.info("Process finished...");
    }
}
