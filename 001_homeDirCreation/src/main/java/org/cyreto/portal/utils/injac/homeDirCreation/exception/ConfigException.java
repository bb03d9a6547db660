/*
 * Checked exception that records the throwing class, the throwing method and a note, and reports
 * them through toString as four labelled lines; neither constructor passes a message, so
 * getMessage stays unset.
 */
package org.cyreto.portal.utils.injac.homeDirCreation.exception;

public class ConfigException extends Exception {
	String throwingClass;
	String throwingMethod;
	String comment;

	/**
	 * Fields start as empty strings rather than null, so toString then shows blank values instead
	 * of the word null.
	 */
	public ConfigException() {
		comment = "";
		throwingClass = "";
		throwingMethod = "";
	}

	public ConfigException(String throwingClass, String throwingMethod,
			String comment) {
		this.comment = comment;
		this.throwingClass = throwingClass;
		this.throwingMethod = throwingMethod;
	}

	/**
	 * Each line, the last included, ends with a newline.
	 */
	public String toString() {
		String resultString = "ConfigException handled\n";
		resultString += ">Class " + this.throwingClass + "\n";
		resultString += ">Method " + this.throwingMethod + "\n";
		resultString += ">>" + this.comment + "\n";
		return resultString;
	}

}
