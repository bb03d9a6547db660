package org.cyreto.portal.utils.injac.injacSpacesCreation;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.cyreto.portal.utils.injac.injacSpacesCreation.config.Config;
import org.cyreto.portal.utils.injac.injacSpacesCreation.exception.ConfigException;
import org.cyreto.portal.utils.injac.injacSpacesCreation.exception.WrongPathException;
import org.cyreto.portal.utils.injac.tools.ACLManager;

/**
 * This class create Injac Spaces (editor and publication)
 * and roles (authors and editors)
 * Usage:
 * java InjacSpacesCreation <spaceName> <authors> <editors>
 */
public class InjacSpacesCreation {
	
	/** Constant */
	private static String EDITOR_SPACE="editorSpace";
	
	/** Constant */
	private static String PUBLICATION_SPACE="publicationSpace";
	
	/** HTTP URL */	
    private HttpURL httpUrl;
    
    /** Webdav connector */
    private WebdavResource webDavResource;
    
    /** Context path of the webdav URL */ 
    private String context;
    
    /** Manager for interaction with the webdav ACLs */
    private ACLManager aclManager;
        
    /** Path where the injac collection is located */
    private String injacPath;
    
    /** Url of the webdav server */
    private String webdavServerUrl;
    
    /** Login on the webdav server */
    private String webdavServerLogin;
    
    /** Password on the webdav server */
    private String webdavServerPassword;

    /** Role containing all the users of the webdav server */
    private String webdavServerUsersRole;    
    
    /** Root directory of the users */
    private String userDirectoryRootDirectory;
    
    /** Root directory of the roles */
    private String roleDirectoryRootDirectory;
    
    /** Path of the editor spaces */
    private String editorSpacesPath;
    
    /** Path of the publication spaces */
    private String publicationSpacesPath;

    /** Prefix of the authors groups */
    private String authorsGroupPrefix;

    /** Prefix of the editors groups */
    private String editorsGroupPrefix;
    
    /** The application logger. */
    private Logger logger = Logger.getLogger("InJacSpacesCreation");
    
    /**
     * Get a webdav property for a resource.
     * @param resource The webdav resource.
     * @param path The path of the resource.
     * @param vProperties A vector containing the properties.
     * @return An enumeration containing the properties. 
     * @throws URIException
     * @throws IOException
     */
    private Enumeration getProperty(WebdavResource resource, String path, Vector vProperties)
    throws URIException,IOException
 {
     // The PROPFIND is sent with depth Integer.MAX_VALUE and asks only for the names in
     // vProperties. Only the properties returned for the exact path are handed back, not those of
     // its members.
     PropFindMethod propFindMethod=new PropFindMethod(path,Integer.MAX_VALUE,vProperties.elements());
     // Runs on the session of the given resource, so it goes to the same server with the same
     // credentials.
     resource.retrieveSessionInstance().executeMethod(propFindMethod);
     return propFindMethod.getResponseProperties(path);
 }
 
 	/**
 	 * Init the application
 	 */
 	private void init() {
 		// A failure here is logged and ends the run with status 1, since main needs every field.
 		try {
 			// Set webdav parameters
 		    webdavServerUrl=Config.getInstance().getWebdavServerUrl();
 		    webdavServerLogin=Config.getInstance().getWebdavServerLogin();
 		    webdavServerPassword=Config.getInstance().getWebdavServerPassword();
 		    webdavServerUsersRole=Config.getInstance().getWebdavServerUsersRole();
 		    userDirectoryRootDirectory=Config.getInstance().getUserDirectoryRootDirectory();
 		    roleDirectoryRootDirectory=Config.getInstance().getRoleDirectoryRootDirectory();
 		    editorSpacesPath=Config.getInstance().getEditorSpacesPath();
 		    publicationSpacesPath=Config.getInstance().getPublicationSpacesPath();
 		    authorsGroupPrefix=Config.getInstance().getAuthorsGroupPrefix();
 		    editorsGroupPrefix=Config.getInstance().getEditorsGroupPrefix();
 		    	 		    
 		    // Init ACL Manager
 			aclManager=new ACLManager(webdavServerUrl+"/",webdavServerLogin,webdavServerPassword);   	
 		    
 	        // Connect to the webdav server
 	        // Create an url object with the URL of the remote resource.
 	        httpUrl=new HttpURL(webdavServerUrl+"/");
 	        // Set user and password
 	        httpUrl.setUserinfo(webdavServerLogin,webdavServerPassword);
 	        // Every resource path built later starts with this context; the role principals passed
 	        // to the ACL manager in main do not.
 	        context=httpUrl.getCurrentHierPath();
 	        // Create a WebdavResource object with the HttpURL object.
 	        webDavResource=new WebdavResource(httpUrl);
 	        logger.info("Connected to "+webDavResource.getPath());
 	        
 	        // Create the variable injacPath
 	        injacPath=context+"/"+Config.getInstance().getInjacPath();
 	        
 		} catch (ConfigException confE) {
            logger.info("InjacSpacesCreation::init::"+confE);         
            System.exit(1);
        } catch (HttpException httpE) {
            logger.info("InjacSpacesCreation::init::"+httpE);         
            System.exit(1);
        } catch (IOException ioE) {
            logger.info("InjacSpacesCreation::init::"+ioE);
            System.exit(1);
        }
 	}
 	
 	/**
 	 * Check if the path exists
 	 * @param webDavResource
 	 * @param path
 	 * @return true if the path exists
 	 * @throws IOException on an I/O error other than the server's answer
 	 */
 	private boolean pathExist(WebdavResource webDavResource,String path) throws IOException {
 		try {
	 		// setPath moves the current path of the shared resource as a side effect. Only an
	 		// HttpException counts as "absent". Any other I/O error is logged and handed on.
	 		webDavResource.setPath(path);
        } catch (HttpException httpE) {
        	return false;         
       } catch (IOException ioE) {
           logger.info("InjacSpacesCreation::pathExist::"+ioE);
           throw ioE;
        }
       	return true;
 	}
 	
	/**
	 * Create an Injac space
	 * @param webDavResource the resource
	 * @param spaceName the name of the space
	 * @param spaceType the type of the space
	 * @throws WrongPathException
	 * @throws IOException
	 */
	private void createInjacSpace(WebdavResource webDavResource,String spaceName,String spaceType) throws WrongPathException, IOException {
        try {
        	String path=null;
        	// Check the injac collection exists
        	if( spaceType.equals(EDITOR_SPACE) ) {
        		// The parent collection must already exist. A WrongPathException leaves this
        		// method and stops the remaining steps in main.
        		if(!pathExist(webDavResource,injacPath+"/"+editorSpacesPath) )  {
        			throw new WrongPathException("InjacSpacesCreation","createInjacSpace",injacPath+"/"+editorSpacesPath);
        		} 
        		// With context "/dav", injac path "injac", editor spaces path "editors" and space
        		// "math", this gives "/dav/injac/editors/math".
        		path = new String(injacPath+"/"+editorSpacesPath+"/"+spaceName);
        		
            	// Check if the space already exists
        		if(pathExist(webDavResource,path) )  {
        			logger.error("Space "+path+" already exists !");
        			throw new WrongPathException("InjacSpacesCreation","createInjacSpace",path);
        		} 
        		
        	} else if( spaceType.equals(PUBLICATION_SPACE)) {
        		if(!pathExist(webDavResource,injacPath+"/"+publicationSpacesPath) )  {
        			throw new WrongPathException("InjacSpacesCreation","createInjacSpace",injacPath+"/"+publicationSpacesPath);
        		} 
        		path = new String(injacPath+"/"+publicationSpacesPath+"/"+spaceName);
            	// Check if the space already exists
        		if(pathExist(webDavResource,path) )  {
        			logger.error("Space "+path+" already exists !");
        			throw new WrongPathException("InjacSpacesCreation","createInjacSpace",path);
        		}
        	}
	        // A refused creation or an I/O error stops the remaining steps in main, as a wrong path
	        // does.
	        logger.info("Creation of "+path);
            // Create the space folder.
	        if( !webDavResource.mkcolMethod(path) ) {
	        	throw new WrongPathException("InjacSpacesCreation","createInjacSpace",path);
	        }
       } catch (HttpException httpE) {
           logger.info("InjacSpacesCreation::createInjacSpace::"+httpE);         
           throw httpE;
       } catch (IOException ioE) {
           logger.info("InjacSpacesCreation::createInjacSpace::"+ioE);
           throw ioE;
       }
    }	
	
	/**
	 * Create a role
	 * @param webDavResource the webdav resource
	 * @param roleName the name of the role
	 * @throws WrongPathException
	 * @throws IOException
	 */
	private void createRole(WebdavResource webDavResource,String roleName) throws WrongPathException, IOException {
        try {
        	// Roles sit directly under the role root, e.g. "/dav/roles/" plus the role name.
        	// Existing roles stop the run as existing spaces do.
        	String path = new String(context+"/"+roleDirectoryRootDirectory+"/"+roleName);
        	if( pathExist(webDavResource,path) )  {
        		logger.error("Role "+path+" already exists !");
        		throw new WrongPathException("InjacSpacesCreation","createRole",path);
        	} else {
        		logger.info("Creation of "+path);
	            // Create the role folder.
		        if( !webDavResource.mkcolMethod(path) ) {
		        	throw new WrongPathException("InjacSpacesCreation","createRole",path);
		        }
        	}
	        
       } catch (HttpException httpE) {
           logger.info("InjacSpacesCreation::create::"+httpE);         
           throw httpE;
       } catch (IOException ioE) {
           logger.info("InjacSpacesCreation::create::"+ioE);
           throw ioE;
       }
    }
		
    /**
     * Add a user to a role
     * @param webDavResource
     * @param roleName
     * @param userList
     * @throws WrongPathException if the server refuses the new members
     */
	private void addUserToRole(WebdavResource webDavResource,String roleName, Enumeration userList) throws WrongPathException {
        // Membership is read, extended and written back as a whole. The DAV:group-member-set value
        // is replaced in one PROPPATCH, so existing members must be carried over first.
        try {
            // ****************************************
            // Get the old group-member-set prop value
            // ****************************************
		    StringBuffer sRolePatch = new StringBuffer();
            // Create a vector for the attributes.
            Vector vProperties = new Vector();
            String groupMemberSet="group-member-set";
            PropertyName pName = new PropertyName("DAV:",groupMemberSet);
            vProperties.addElement(pName);
            // Get the property.
            Enumeration eProperty = getProperty(webDavResource,context+"/"+roleDirectoryRootDirectory+"/"+roleName,vProperties);
            StringBuffer oldGroupMemberSetValue = new StringBuffer("");
            SAXReader xmlReaderOldValue = new SAXReader();
		    String sMultiStatus = new String();
            Property oldProperty;
		    // Each returned property is parsed as XML. Every child of its root element is
		    // re-emitted as a D:href holding that child's text, which keeps existing members.
		    while (eProperty.hasMoreElements()) {
		        oldProperty = (Property)eProperty.nextElement();
		        sMultiStatus = oldProperty.toString();
		        
 		        // Load the tree from a string.
 		        StringReader sMultiStatusReader = new StringReader(sMultiStatus);
			    Document document = xmlReaderOldValue.read(sMultiStatusReader);
		        Element element = document.getRootElement();
		        Iterator iter = element.elementIterator(); // iterate child elements of the root
		        while (iter.hasNext()) {
		        	Element e = (Element)iter.next();
		        	oldGroupMemberSetValue.append("<D:href xmlns:D='DAV:'>");
		        	oldGroupMemberSetValue.append(e.getStringValue());
		        	oldGroupMemberSetValue.append("</D:href>");
		        }
	        }
		    
		    // ****************************************
		    // Build the new prop value
		    // ****************************************
		    String passWebdavUser=null;
            while (userList.hasMoreElements()) {
                passWebdavUser = (String)userList.nextElement();
	            sRolePatch.append("<D:href xmlns:D='DAV:'>"); 
	    		// A member href is "/" plus the user root plus "/" plus the login, e.g. "/users/alice",
	    		// as the principals given to the ACL manager are.
	    		sRolePatch.append("/"+userDirectoryRootDirectory+"/"+passWebdavUser);
	            sRolePatch.append("</D:href>");
	        }
		    // Existing members come first and new ones after; nothing is removed or de-duplicated.
		    // An empty user list writes back just the existing members.
		    oldGroupMemberSetValue.append(sRolePatch);
		    sRolePatch = oldGroupMemberSetValue;
		    
		    // ****************************************
		    // Set the new prop value
		    // ****************************************
            boolean successPatchRole = webDavResource.proppatchMethod(context+"/"+roleDirectoryRootDirectory+"/"+roleName,
                    new PropertyName("DAV:",groupMemberSet),sRolePatch.toString(),true);
            // The PROPPATCH outcome is logged. A false result stops the remaining steps in main.
            logger.info(">Proppatch role :"+successPatchRole);
            logger.info(sRolePatch.toString());
            if( !successPatchRole ) {
            	throw new WrongPathException("InjacSpacesCreation","addUserToRole",context+"/"+roleDirectoryRootDirectory+"/"+roleName);
            }
			            
        } catch (HttpException httpE) {
            logger.info("InjacSpacesCreation::addUserToRole::"+httpE);
        } catch (IOException ioE) {
            logger.info("InjacSpacesCreation::addUserToRole::"+ioE);
        } catch (DocumentException docE) {
            logger.info("InjacSpacesCreation::addUserToRole::"+docE);
        }
    }	
	
	/**
	 * Parse a string with users separated by colon
	 * @param userList
	 * @return enumeration of users
	 */
	private Enumeration parseUserList(String userList) {
		Vector userVector=new Vector();
		// Colon-separated, and empty tokens are dropped: "alice::bob" gives alice and bob, and an
		// empty string gives no users.
		StringTokenizer st = new StringTokenizer(userList, ":", false);
		while (st.hasMoreTokens()) {
			userVector.addElement(st.nextToken());
		}
		return userVector.elements();
	}
	
	/**
	 * Entry point. Spaces are created first, then each role followed by its members, then the ACLs
	 * that use those spaces and roles. Each step relies on the ones before it.
	 */
	public static void main(String[] args) {	
		
        // Create an instance of InjacSpacesCreation
		InjacSpacesCreation injacSpacesCreation=new InjacSpacesCreation();
		
		// Check number of parameters
		if( args.length != 3 ) {
		    // The count is checked before "-help", so help is shown only when three arguments are
		    // given. Both exits use status 0.
		    injacSpacesCreation.logger.info("Wrong number of parameters");
		    System.exit( 0 );
		}
		
		// Check if the user asks for help
		if ( args[0].equals("-help") ) {
		    injacSpacesCreation.logger.info("InjacSpacesCreation <spaceName> <authors> <editors>\n"+
		    		                        "<authors> = author1:author2:author3:...\n"+
		    		                        "<editors> = editor1:editor2:editor3:...\n");
		    System.exit( 0 );
	    } 
		
		// Get parameters
	    String spaceName = args[0];
	    String authors = args[1];
	    String editors = args[2];
	    injacSpacesCreation.logger.info("spaceName > "+spaceName);
	    injacSpacesCreation.logger.info("authors > "+authors);
	    injacSpacesCreation.logger.info("editors > "+editors);
				
		// Init configuration
		injacSpacesCreation.init();
		
		injacSpacesCreation.logger.info("Starting process...");
		
		try {
			// The inner finally closes the resource however the run ends.
			try {
			// Create injac space
			injacSpacesCreation.createInjacSpace(injacSpacesCreation.webDavResource,spaceName,EDITOR_SPACE);
			injacSpacesCreation.createInjacSpace(injacSpacesCreation.webDavResource,spaceName,PUBLICATION_SPACE);
			
			// Create the author group
			injacSpacesCreation.createRole(injacSpacesCreation.webDavResource,injacSpacesCreation.authorsGroupPrefix+spaceName);
			// Add users to the group
			injacSpacesCreation.addUserToRole(injacSpacesCreation.webDavResource,injacSpacesCreation.authorsGroupPrefix+spaceName,injacSpacesCreation.parseUserList(authors));
			
			// Create the editor group
			injacSpacesCreation.createRole(injacSpacesCreation.webDavResource,injacSpacesCreation.editorsGroupPrefix+spaceName);
			// Add users to the group
			injacSpacesCreation.addUserToRole(injacSpacesCreation.webDavResource,injacSpacesCreation.editorsGroupPrefix+spaceName,injacSpacesCreation.parseUserList(editors));
			
	        // Create read/write ACL for authors on the author's space
			injacSpacesCreation.aclManager.grant(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.editorSpacesPath+"/"+spaceName,
		    		                           "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.authorsGroupPrefix+spaceName,
					                           "read");
			injacSpacesCreation.aclManager.grant(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.editorSpacesPath+"/"+spaceName,
		                                       "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.authorsGroupPrefix+spaceName,
				                               "write");
			
			// Create read ACL for editors on the author's space
			injacSpacesCreation.aclManager.grant(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.editorSpacesPath+"/"+spaceName,
		                                       "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.editorsGroupPrefix+spaceName,
				                               "read");
			// Create no read no write for all others on the author's space
			injacSpacesCreation.aclManager.deny(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.editorSpacesPath+"/"+spaceName,
                    					         "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.webdavServerUsersRole,
					                             "read");
			injacSpacesCreation.aclManager.deny(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.editorSpacesPath+"/"+spaceName,
                    					         "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.webdavServerUsersRole,
					                             "write");
			
	        // Create ACL for editors on the publication space
			injacSpacesCreation.aclManager.grant(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.publicationSpacesPath+"/"+spaceName,
		                                       "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.editorsGroupPrefix+spaceName,
				                               "read");
			injacSpacesCreation.aclManager.grant(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.publicationSpacesPath+"/"+spaceName,
		                                       "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.editorsGroupPrefix+spaceName,
				                               "write");
			// Create no read no write for all others on the publication space
			injacSpacesCreation.aclManager.deny(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.publicationSpacesPath+"/"+spaceName,
                    					         "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.webdavServerUsersRole,
					                             "read");
			injacSpacesCreation.aclManager.deny(injacSpacesCreation.injacPath+"/"+injacSpacesCreation.publicationSpacesPath+"/"+spaceName,
                    					         "/"+injacSpacesCreation.roleDirectoryRootDirectory+"/"+injacSpacesCreation.webdavServerUsersRole,
					                             "write");
			
			} finally {
			// ************************************
			// Close the contact with webdav server
			// ************************************
			injacSpacesCreation.webDavResource.close();
	        // getPath reports the last path set on the resource, which pathExist may have moved.
	        injacSpacesCreation.logger.info("Disconnected from "+injacSpacesCreation.webDavResource.getPath());
			}
		} catch (WrongPathException wpE) {
	        injacSpacesCreation.logger.info("InjacSpacesCreation::main::"+wpE);         
		} catch (IOException ioE) {
	        injacSpacesCreation.logger.info("InjacSpacesCreation::main::"+ioE);
		}
		
    }
}
