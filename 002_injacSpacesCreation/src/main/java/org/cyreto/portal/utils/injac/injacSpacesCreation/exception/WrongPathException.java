/*
 * Checked exception for a rejected path that holds the path and the names of the raising class and
 * method, and reports them through toString; getMessage stays null because no message reaches
 * Exception.
 */
package org.cyreto.portal.utils.injac.injacSpacesCreation.exception;

public class WrongPathException extends Exception {

    String throwingClass;
    String throwingMethod;
    String path;

       // ------------------------------------------
       // Constructor
       // ------------------------------------------
    public WrongPathException ()
    {this.path = "";
     this.throwingClass = "";
     this.throwingMethod = "";
    }

    public WrongPathException (String throwingClass, String throwingMethod, String path)
    { this.path = path;
      this.throwingClass = throwingClass;
      this.throwingMethod = throwingMethod;
    }


       // ------------------------------------------
       // toString
       // ------------------------------------------
      public String toString()
    { String resultString = "WrongPathException handled\n";
        resultString += ">Class "+this.throwingClass+"\n";
        resultString += ">Method "+this.throwingMethod+"\n";
        resultString += ">Path "+this.path+" wrong !\n";

        return resultString;
    }

}
