/*
 * Unchecked counterpart for HTML errors; it extends RuntimeException, so it can be thrown from
 * methods that declare nothing.
 */
package com.cyvolio.sendMail.exception;

public class HTMLException extends RuntimeException {
    private static final long serialVersionUID = -5300651634403512143L;


    public HTMLException() {}


    public HTMLException(String msg, Throwable e) {
	super(msg, e);
    }


    public HTMLException(String msg) {
	super(msg);
    }


    public HTMLException(Throwable e) {
	super(e);
    }

}
