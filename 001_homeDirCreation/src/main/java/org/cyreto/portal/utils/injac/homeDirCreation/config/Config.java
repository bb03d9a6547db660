/*
 * Loads this tool's settings once from the classpath resource /properties/config.xml and hands
 * them out through getters. getInstance creates the single instance on its first call. The private
 * constructor registers Digester rules so that each of five elements under root calls one public
 * config method with that element's attributes, and the method copies them into fields. A missing
 * resource, or a parse or read failure, ends in ConfigException. No instance is kept in that case,
 * so a later getInstance tries again.
 */
package org.cyreto.portal.utils.injac.homeDirCreation.config;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.cyreto.portal.utils.injac.homeDirCreation.exception.ConfigException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds settings read once from /properties/config.xml on the classpath; every value is kept as a
 * String, so callers must parse the port and maximum results themselves.
 */
public class Config {
  /**
   * The six LDAP values come from the attributes of root/ldapDirectory. They stay null if that
   * element is absent, because configLdap is then never called.
   */
  private String ldapUrl;
  private String ldapPort;
  private String ldapBaseDn;
  private String ldapRequestFilter;
  private String ldapUserUidAttribut;
  private String ldapMaxResults;

  /**
   * Set from the url, login, password and usersRole attributes of root/webdavServer.
   */
  private String webdavServerUrl;
  private String webdavServerLogin;
  private String webdavServerPassword;
  private String webdavServerUsersRole;
  
  private String userDirectoryRootDirectory;
  
  private String roleDirectoryRootDirectory;

  private String directoriesStructureRootDirectory;
  /**
   * Both values are set from root/directoriesStructure. The hashType is stored as plain text and
   * is not checked here.
   */
  private String directoriesStructureHashType;

  /**
   * Null until a getInstance call succeeds. After that, every call returns this same object and
   * the file is not read again.
   */
  private static Config singleton= null;

  private Logger logger= Logger.getLogger("HomedirCreationConfig");
  
  private Config() throws ConfigException {

    // The leading slash makes getResource resolve from the classpath root rather than from this
    // class's package. A null result means the file is absent.
    URL resourceURL= getClass().getResource(
      "/properties/config.xml"
    );

    if (resourceURL == null)
      throw new ConfigException(
        "Config",
        "init",
        "Configuration file not found"
      );
    
    Digester dig= new Digester();
    // Pushing this Config onto the stack puts it on top, so the call-method rules below invoke
    // configLdap and the other methods on this object.
    dig.push(this);

    // The call runs when the element ends. It receives the six attribute values that the param
    // rules below collect by index 0 to 5, so that index order must match configLdap's parameter
    // order.
    dig.addCallMethod("root/ldapDirectory", "configLdap", 6);
    dig.addCallParam("root/ldapDirectory", 0, "ldapUrl");
    dig.addCallParam("root/ldapDirectory", 1, "port");
    dig.addCallParam("root/ldapDirectory", 2, "baseDn");
    dig.addCallParam("root/ldapDirectory", 3, "filter");
    dig.addCallParam("root/ldapDirectory", 4, "userUidAttribut");
    dig.addCallParam("root/ldapDirectory", 5, "maxResults");

    // Each matching element triggers a new call. A repeated webdavServer element therefore
    // overwrites the values set by an earlier one.
    dig.addCallMethod("root/webdavServer", "configWebdavServer", 4);
    dig.addCallParam("root/webdavServer", 0, "url");
    dig.addCallParam("root/webdavServer", 1, "login");
    dig.addCallParam("root/webdavServer", 2, "password");
    dig.addCallParam("root/webdavServer", 3, "usersRole");
    
    dig.addCallMethod("root/usersDirectory", "configUserDirectory", 1);
    dig.addCallParam("root/usersDirectory", 0, "rootDirectory");

    dig.addCallMethod("root/rolesDirectory", "configRoleDirectory", 1);
    dig.addCallParam("root/rolesDirectory", 0, "rootDirectory");

    dig.addCallMethod("root/directoriesStructure", "configDirectoriesStructure", 2);
    dig.addCallParam("root/directoriesStructure", 0, "rootDirectory");
    dig.addCallParam("root/directoriesStructure", 1, "hashType");

    try {

      // The URL's external form is passed as a system ID, so the parser opens the resource itself.
      dig.parse(new InputSource(resourceURL.toExternalForm()));

    } catch (SAXException saxException) {
      
      logger.info(
        new StringBuffer("HomedirCreationConfig::HomedirCreationConfig::").append(
	  saxException
	).toString()
      );
      // Both failures are logged and turned into a ConfigException with no arguments, so
      // getInstance leaves singleton null.
      throw new ConfigException();
    } catch (IOException ioException) {

      logger.info(
        new StringBuffer("HomedirCreationConfig::HomedirCreationConfig::").append(
	  ioException
	).toString()
      );
      
      throw new ConfigException();
    }
    
  }
  
  /**
   * Public so Digester can call it by name through reflection.
   */
  public void configLdap(
    String ldapUrl,
    String ldapPort,
    String ldapBaseDn,
    String ldapRequestFilter,
    String ldapUserUidAttribut,
    String ldapMaxResults
  ) {

    this.ldapUrl= ldapUrl;
    this.ldapPort= ldapPort;
    this.ldapBaseDn= ldapBaseDn;
    this.ldapRequestFilter= ldapRequestFilter;
    this.ldapUserUidAttribut= ldapUserUidAttribut;
    this.ldapMaxResults= ldapMaxResults;
    
  }
  
  public void configWebdavServer(
    String webdavServerUrl,
    String webdavServerLogin,
    String webdavServerPassword,
    String webdavServerUsersRole
  ) {

    this.webdavServerUrl= webdavServerUrl;
    this.webdavServerLogin= webdavServerLogin;
    this.webdavServerPassword= webdavServerPassword;
    this.webdavServerUsersRole= webdavServerUsersRole;
  }
  
  public void configUserDirectory(
    String userDirectoryRootDirectory
  ) {
    this.userDirectoryRootDirectory= userDirectoryRootDirectory;
  }
  
  public void configRoleDirectory(
    String roleDirectoryRootDirectory
  ) {
    this.roleDirectoryRootDirectory= roleDirectoryRootDirectory;
  }
  
  public void configDirectoriesStructure(
    String directoriesStructureRootDirectory,
    String directoriesStructureHashType
  ) {
    this.directoriesStructureRootDirectory= directoriesStructureRootDirectory;
    this.directoriesStructureHashType= directoriesStructureHashType;
  }
  
  /**
   * If the constructor throws, the exception reaches the caller with nothing stored, and the next
   * call retries the whole load.
   */
  public static Config getInstance()
    throws ConfigException {
      
    if (singleton == null) {
      singleton= new Config();
    }
    return singleton;
  }

  public String getLdapBaseDn() {
    return ldapBaseDn;
  }

  public String getLdapMaxResults() {
    return ldapMaxResults;
  }

  public String getLdapPort() {
    return ldapPort;
  }

  public String getLdapRequestFilter() {
    return ldapRequestFilter;
  }

  public String getLdapUrl() {
    return ldapUrl;
  }

  public String getLdapUserUidAttribut() {
    return ldapUserUidAttribut;
  }

  public String getRoleDirectoryRootDirectory() {
    return roleDirectoryRootDirectory;
  }

  public String getUserDirectoryRootDirectory() {
    return userDirectoryRootDirectory;
  }

  public String getWebdavServerLogin() {
    return webdavServerLogin;
  }

  public String getWebdavServerPassword() {
    return webdavServerPassword;
  }

  public String getWebdavServerUrl() {
    return webdavServerUrl;
  }

  public String getWebdavServerUsersRole() {
    return webdavServerUsersRole;
  }

  public String getDirectoriesStructureRootDirectory() {
    return directoriesStructureRootDirectory;
  }

  public String getDirectoriesStructureHashType() {
    return directoriesStructureHashType;
  }
}
