/*
 * Holds the throwing class, method and a comment for configuration failures and renders them as
 * four lines of text in toString.
 */
package org.cyreto.portal.utils.injac.userCreation.exception;

public class ConfigException extends Exception {
  String throwingClass;
  String throwingMethod;
  String comment;
  
 /**
  * Constructor for the ConfigException object
  */
  public ConfigException() {
    // Empty strings instead of null make toString print blank values rather than the word null.
    this.comment= "";
    this.throwingClass= "";
    this.throwingMethod= "";
  }


 /**
  * Constructor for the ConfigException object
  */
  public ConfigException(
    String throwingClass,
    String throwingMethod,
    String comment
  ) {
    this.comment= comment;
    this.throwingClass= throwingClass;
    this.throwingMethod= throwingMethod;
  }

  /**
   * Example: ("Config", "init", "Configuration file not found") gives the header line, then
   * ">Class Config", ">Method init" and ">Comment Configuration file not found", each ending with
   * a newline.
   */
  public String toString() {
    String resultString= "ConfigException handled\n";
      
    resultString= new StringBuffer(resultString).append(">Class ").append(
      throwingClass
    ).append(
      "\n"
    ).toString();
    resultString= new StringBuffer(resultString).append(">Method ").append(
      throwingMethod
    ).append(
      "\n"
    ).toString();
    resultString= new StringBuffer(resultString).append(">Comment ").append(
      comment
    ).append(
      "\n"
    ).toString();
      
    return resultString;
  } // end toString
}
