/*
 * Checked exception naming a rejected path together with the class and method that threw it;
 * toString builds a four-line report whose last line holds the path.
 */
package org.cyreto.portal.utils.injac.homeDirCreation.exception;

public class WrongPathException extends Exception {
	String throwingClass;
	String throwingMethod;
	String path;

	/**
	 * Empty strings here keep toString from printing null for any field.
	 */
	public WrongPathException() {
		this.path = "";
		throwingClass = "";
		throwingMethod = "";
	}

	/**
	 * The arguments are stored as given; a null argument appears as null in the report.
	 */
	public WrongPathException(String throwingClass, String throwingMethod,
			String path) {
		this.path = path;
		this.throwingClass = throwingClass;
		this.throwingMethod = throwingMethod;
	}

	public String toString() {
		String resultString = "WrongPathException handled\n";
		resultString += ">Class " + this.throwingClass + "\n";
		resultString += ">Method " + this.throwingMethod + "\n";
		resultString += ">Path " + this.path + " wrong !\n";
		return resultString;
	}

}
