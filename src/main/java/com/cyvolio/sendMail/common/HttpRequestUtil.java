/*
 * Declares an empty class with no fields or methods.
 */
package com.cyvolio.sendMail.common;

public class HttpRequestUtil {
}
