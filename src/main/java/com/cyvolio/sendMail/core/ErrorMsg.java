/*
 * Collects a filter's error and warning messages in two ordered lists, dropping exact duplicates,
 * and renders them as HTML list items. Throwables are turned into HTML text, with their stack
 * trace and causes, before they are stored.
 */
package com.cyvolio.sendMail.core;

import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Filter的错误管理用户
 */
public class ErrorMsg implements Error {
	/** 错误消息 */
	private final List<String> errors = new ArrayList<String>();

	/** 提示消息 */
	private final List<String> warns = new ArrayList<String>();

	/**
	 * 
	 * 增加一个错误
	 * 
	 * @param error
	 */
	public void addError(String error) {
		// Deduplication uses String.equals, so the same text added twice is kept once.
		if (!errors.contains(error))
			errors.add(error);
	}

	/**
	 * 
	 * 增加一组错误
	 * 
	 * @param errors
	 */
	public void addErrors(List<String> errors) {
		if (Util.isEmpty(errors))
			return;
		for (String error : errors) {
			addError(error);
		}
	}

	/**
	 * Produces 'ClassName: message<BR>', then one indented line per stack frame, then 'caused by:
	 * ' and the cause in the same format, recursing down the cause chain; a null throwable gives
	 * an empty string.
	 */
	private String getError(Throwable e) {
		if (e == null)
			return "";
		StringBuffer error = new StringBuffer(e.getClass().getName());
		error.append(": ").append(e.getMessage()).append("<BR>");
		StackTraceElement[] traces = e.getStackTrace();
		for (StackTraceElement traceElement : traces)
			error.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ").append(traceElement).append("<BR>");
		Throwable ourCause = e.getCause();
		if (ourCause != null) {
			error.append("&nbsp;&nbsp;&nbsp;caused by: ").append(getError(ourCause));
		}
		return error.toString();
	}

	public void addError(Throwable e) {
		String error = getError(e);
		if (!errors.contains(error))
			errors.add(error);
	}

	public void addError(List<Throwable> es) {
		if (Util.isEmpty(es))
			return;
		for (Throwable t : es) {
			addError(t);
		}
	}

	/****
	 * 增加异常错误
	 * 
	 * @param error
	 * @param e
	 */
	public void addError(String error, Throwable e) {
		StringBuffer msg = new StringBuffer(error);
		// The text and the formatted throwable are joined by <BR>; a null throwable leaves the
		// text followed by <BR>.
		msg.append("<BR>").append(getError(e));
		if (!errors.contains(msg.toString()))
			errors.add(msg.toString());
	}

	/**
	 * 
	 * 清除错误信息
	 */
	public void clearErrors() {
		errors.clear();
	}

	/**
	 * 
	 * 增加一个提示
	 * 
	 * @param warn
	 */
	public void addWarn(String warn) {
		if (!warns.contains(warn))
			warns.add(warn);
	}

	/**
	 * 
	 * 增加一组提示
	 * 
	 * @param warns
	 */
	public void addWarns(List<String> warns) {
		if (Util.isEmpty(warns))
			return;
		for (String warn : warns) {
			addWarn(warn);
		}
	}

	public void addWarn(Throwable e) {
		String warn = getError(e);
		if (!warns.contains(warn))
			warns.add(warn);
	}

	public void addWarn(List<Throwable> es) {
		if (Util.isEmpty(es))
			return;
		for (Throwable t : es) {
			addWarn(t);
		}
	}

	/****
	 * 增加异常提示
	 * 
	 * @param warn
	 * @param e
	 */
	public void addWarn(String warn, Throwable e) {
		StringBuffer msg = new StringBuffer(warn);
		msg.append("<BR>").append(getError(e));
		if (!warns.contains(msg.toString()))
			warns.add(msg.toString());
	}

	/**
	 * 
	 * 清除提示信息
	 */
	public void clearWarns() {
		warns.clear();
	}

	/**
	 * Each entry becomes an <li> item with no enclosing list tag; an empty list gives an empty
	 * string.
	 */
	public String getErrorOLs() {
		StringBuffer errorOls = new StringBuffer();
		for (int i = 0; i < errors.size(); i++)
			errorOls.append("<li>").append(errors.get(i)).append("</li>");
		return errorOls.toString();
	}

	public String getWarnOLs() {
		StringBuffer warnOls = new StringBuffer();
		for (int i = 0; i < warns.size(); i++)
			warnOls.append("<li>").append(warns.get(i)).append("</li>");
		return warnOls.toString();
	}

	/**
	 * Returns the live list, so changes a caller makes to it affect this object.
	 */
	public List<String> getErrors() {
		return errors;
	}

	public List<String> getWarns() {
		return warns;
	}

	public void clearErrorsAndWarns() {
		errors.clear();
		warns.clear();
	}
}
