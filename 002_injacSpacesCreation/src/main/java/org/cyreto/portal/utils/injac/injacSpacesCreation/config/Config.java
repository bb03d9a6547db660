/*
 * Loads this tool's settings once from the classpath resource /properties/config.xml and serves
 * them through getters. getInstance builds the only instance on its first successful call. The
 * private constructor wires Digester rules so that each of five elements under root calls one
 * public config method, which stores that element's attributes. A missing file or a failed parse
 * ends in ConfigException, and no instance is stored.
 */
package org.cyreto.portal.utils.injac.injacSpacesCreation.config;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.cyreto.portal.utils.injac.injacSpacesCreation.exception.ConfigException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds settings read once from /properties/config.xml on the classpath, every value kept as a
 * String.
 */
public class Config {
  /**
   * Set from root/webdavServer. They stay null if that element is missing, since
   * configWebdavServer is then never called.
   */
  private String webdavServerUrl;
  private String webdavServerLogin;
  private String webdavServerPassword;
  private String webdavServerUsersRole;
  
  private String userDirectoryRootDirectory;
  
  private String roleDirectoryRootDirectory;

  /**
   * The three paths come from the path, editorSpacesPath and publicationSpacesPath attributes of
   * root/injac.
   */
  private String injacPath;
  private String editorSpacesPath;
  private String publicationSpacesPath;

  /**
   * Set from the authorsPrefix and editorsPrefix attributes of root/groups.
   */
  private String authorsGroupPrefix;
  private String editorsGroupPrefix;

  /**
   * Assigned only after the constructor returns, so a failed load leaves it null and the next
   * getInstance reads the file again.
   */
  private static Config singleton= null;

  private Logger logger= Logger.getLogger("InjacSpacesCreationConfig");
  
  private Config() throws ConfigException {

    // The leading slash resolves the name from the classpath root. A null result means no such
    // resource.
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
    // With this Config on top of the stack, every call-method rule below invokes its method on
    // this object.
    dig.push(this);

    dig.addCallMethod("root/webdavServer", "configWebdavServer", 4);
    dig.addCallParam("root/webdavServer", 0, "url");
    dig.addCallParam("root/webdavServer", 1, "login");
    dig.addCallParam("root/webdavServer", 2, "password");
    dig.addCallParam("root/webdavServer", 3, "usersRole");
    
    dig.addCallMethod("root/usersDirectory", "configUserDirectory", 1);
    dig.addCallParam("root/usersDirectory", 0, "rootDirectory");

    dig.addCallMethod("root/rolesDirectory", "configRoleDirectory", 1);
    dig.addCallParam("root/rolesDirectory", 0, "rootDirectory");

    // The injac element's three attributes are passed to configInjac in param index order 0, 1, 2,
    // so the indexes must follow the method's parameter order.
    dig.addCallMethod("root/injac", "configInjac", 3);
    dig.addCallParam("root/injac", 0, "path");
    dig.addCallParam("root/injac", 1, "editorSpacesPath");
    dig.addCallParam("root/injac", 2, "publicationSpacesPath");

    // If groups appears twice, configGroups runs twice and the later prefixes win.
    dig.addCallMethod("root/groups", "configGroups", 2);
    dig.addCallParam("root/groups", 0, "authorsPrefix");
    dig.addCallParam("root/groups", 1, "editorsPrefix");

    try {

      // The URL is handed over as a system ID, and the parser opens it itself.
      dig.parse(new InputSource(resourceURL.toExternalForm()));

    } catch (SAXException saxException) {
      
      logger.info(
        new StringBuffer("InjacSpacesCreationConfig::InjacSpacesCreationConfig::").append(
	  saxException
	).toString()
      );
      // The SAX error is only logged; the ConfigException thrown carries no message.
      throw new ConfigException();
    } catch (IOException ioException) {

      logger.info(
        new StringBuffer("InjacSpacesCreationConfig::InjacSpacesCreationConfig::").append(
	  ioException
	).toString()
      );
      
      throw new ConfigException();
    }
    
  }
  
  /**
   * Public so Digester can call it by name through reflection.
   */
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
  
  public void configInjac(
    String injacPath,
    String editorSpacesPath,
    String publicationSpacesPath
  ) {
    this.injacPath= injacPath;
    this.editorSpacesPath= editorSpacesPath;
    this.publicationSpacesPath= publicationSpacesPath;
  }
  
  public void configGroups(
    String authorsGroupPrefix,
    String editorsGroupPrefix
  ) {
    this.authorsGroupPrefix= authorsGroupPrefix;
    this.editorsGroupPrefix= editorsGroupPrefix;
  }
  
  public static Config getInstance()
    throws ConfigException {
      
    if (singleton == null) {
      singleton= new Config();
    }
    return singleton;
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

  public String getInjacPath() {
    return injacPath;
  }

  public String getEditorSpacesPath() {
    return editorSpacesPath;
  }

  public String getPublicationSpacesPath() {
    return publicationSpacesPath;
  }

  public String getAuthorsGroupPrefix() {
    return authorsGroupPrefix;
  }

  public String getEditorsGroupPrefix() {
    return editorsGroupPrefix;
  }
}
