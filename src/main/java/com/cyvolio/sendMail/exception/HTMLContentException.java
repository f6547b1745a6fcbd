/*
 * Checked exception for HTML content errors; its four constructors pass message and cause straight
 * to Exception, so callers must catch or declare it.
 */
package com.cyvolio.sendMail.exception;

public class HTMLContentException extends Exception {
    private static final long serialVersionUID = -2133081643951986229L;


    public HTMLContentException() {}


    public HTMLContentException(String msg, Throwable e) {
	super(msg, e);
    }


    public HTMLContentException(String msg) {
	super(msg);
    }


    public HTMLContentException(Throwable e) {
	super(e);
    }

}
