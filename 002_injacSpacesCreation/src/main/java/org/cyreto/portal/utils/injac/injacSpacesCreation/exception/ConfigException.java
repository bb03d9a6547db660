/*
 * Checked exception that records the raising class, the raising method and a free-text remark, and
 * reports them only through toString as four lines; neither constructor passes a message to
 * Exception, so getMessage returns null.
 */
package org.cyreto.portal.utils.injac.injacSpacesCreation.exception;

public class ConfigException extends Exception {

    String throwingClass;
    String throwingMethod;
    String comment;

       // ------------------------------------------
       // Constructor
       // ------------------------------------------
    public ConfigException ()
    {this.comment = "";
     this.throwingClass = "";
     this.throwingMethod = "";
    }

    /**
     * Arguments are stored as given, so a null one prints as the word null in toString.
     */
    public ConfigException (String throwingClass, String throwingMethod, String comment)
    { this.comment = comment;
      this.throwingClass = throwingClass;
      this.throwingMethod = throwingMethod;
    }


       // ------------------------------------------
       // toString
       // ------------------------------------------
      public String toString()
    { String resultString = "ConfigException handled\n";
        resultString += ">Class "+this.throwingClass+"\n";
        resultString += ">Method "+this.throwingMethod+"\n";
        resultString += ">>"+this.comment+"\n";
        return resultString;
    }

}
