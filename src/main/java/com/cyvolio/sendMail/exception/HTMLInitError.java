/*
 * Checked exception for HTML initialization failures; it extends Exception rather than Error, so
 * callers must handle it.
 */
package com.cyvolio.sendMail.exception;

public class HTMLInitError extends Exception {


    public HTMLInitError() {}


    public HTMLInitError(String msg, Throwable e) {
	super(msg, e);
    }


    public HTMLInitError(String msg) {
	super(msg);
    }


    public HTMLInitError(Throwable e) {
	super(e);
    }
}
