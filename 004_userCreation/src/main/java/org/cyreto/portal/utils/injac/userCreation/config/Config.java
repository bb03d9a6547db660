/*
 * Loads the user-creation settings once from the classpath resource /properties/config.xml and
 * serves them as strings through getters. A Commons Digester, with this object pushed as its root,
 * calls the four config methods on this object as each matching XML element ends, copying the
 * element's attributes into the fields. Callers get the shared object from getInstance, which
 * builds it on first use; getSingleton only reads what has been built so far.
 */
package org.cyreto.portal.utils.injac.userCreation.config;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.cyreto.portal.utils.injac.userCreation.exception.ConfigException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Config {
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

  /**
   * Stays null until a constructor call completes; a constructor that throws leaves it null, so
   * the next getInstance tries loading again.
   */
  private static Config singleton= null;

  private Logger logger= Logger.getLogger("UserCreationConfig");
  
  private Config() throws ConfigException {

    // The leading slash makes the lookup start at the classpath root instead of this class's
    // package.
    Class requestingClass= getClass();
    URL resourceURL= requestingClass.getResource(
      "/properties/config.xml"
    );

    if (resourceURL == null)
      throw new ConfigException(
        "Config",
        "init",
        "Configuration file not found"
      );
    
    Digester dig= new Digester();
    // Pushing this makes it the target of every call-method rule below, so parsed values land in
    // this instance rather than a new object.
    dig.push(this);

    // Each addCallParam index is an argument position: for an ldapDirectory element the attributes
    // ldapUrl, port, baseDn, filter, userUidAttribut and maxResults become arguments 0 to 5 of
    // configLdap; an absent attribute gives null there.
    dig.addCallMethod("root/ldapDirectory", "configLdap", 6);
    dig.addCallParam("root/ldapDirectory", 0, "ldapUrl");
    dig.addCallParam("root/ldapDirectory", 1, "port");
    dig.addCallParam("root/ldapDirectory", 2, "baseDn");
    dig.addCallParam("root/ldapDirectory", 3, "filter");
    dig.addCallParam("root/ldapDirectory", 4, "userUidAttribut");
    dig.addCallParam("root/ldapDirectory", 5, "maxResults");

    dig.addCallMethod("root/webdavServer", "configWebdavServer", 5);
    dig.addCallParam("root/webdavServer", 0, "url");
    dig.addCallParam("root/webdavServer", 1, "login");
    dig.addCallParam("root/webdavServer", 2, "password");
    dig.addCallParam("root/webdavServer", 3, "trustedPassword");
    dig.addCallParam("root/webdavServer", 4, "usersRole");
    
    // Both directory elements read the same rootDirectory attribute; only the element path decides
    // which setter receives it.
    dig.addCallMethod("root/usersDirectory", "configUserDirectory", 1);
    dig.addCallParam("root/usersDirectory", 0, "rootDirectory");

    dig.addCallMethod("root/rolesDirectory", "configRoleDirectory", 1);
    dig.addCallParam("root/rolesDirectory", 0, "rootDirectory");

    try {

      // The method calls fire during parsing, so the fields are filled once this returns; an
      // element that appears twice is applied twice and its last occurrence wins.
      dig.parse(new InputSource(resourceURL.toExternalForm()));

    } catch (SAXException saxException) {
      
      // Parse and read errors are logged and replaced by a ConfigException with empty fields, so
      // the cause survives only in the log.
      logger.info(
        new StringBuffer("UserCreationConfig::HomedirCreationConfig::").append(
	  saxException
	).toString()
      );
      throw new ConfigException();
    } catch (IOException ioException) {

      logger.info(
        new StringBuffer("UserCreationConfig::HomedirCreationConfig::").append(
	  ioException
	).toString()
      );
      
      throw new ConfigException();
    }
    
  }
  
  /**
   * Invoked by the Digester; parameter order must match the addCallParam indexes set in the
   * constructor.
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
    String webdavServerTrustedPassword,
    String webdavServerUsersRole
  ) {

    this.webdavServerUrl= webdavServerUrl;
    this.webdavServerLogin= webdavServerLogin;
    this.webdavServerPassword= webdavServerPassword;
    this.webdavServerTrustedPassword= webdavServerTrustedPassword;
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
  
  /**
   * Creates the instance on the first call and returns the same one afterwards; a load failure
   * propagates as ConfigException.
   */
  public static Config getInstance()
    throws ConfigException {
      
    if (singleton == null) {
      singleton= new Config();
    }
    return singleton;
  }

  /**
   * Never loads anything: returns null until getInstance has succeeded.
   */
  public static Config getSingleton() {
    return singleton;
  }
  
  public String getLdapBaseDn() {
    return ldapBaseDn;
  }

  /**
   * Port and result limit stay as raw attribute text; numeric conversion is left to callers.
   */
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
  public Logger getLogger() {
    return logger;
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

  public String getWebdavServerTrustedPassword() {
    return webdavServerTrustedPassword;
  }

  public String getWebdavServerUrl() {
    return webdavServerUrl;
  }

  public String getWebdavServerUsersRole() {
    return webdavServerUsersRole;
  }
}
