/*
 * Contract for collecting error and warning messages given as text, throwables or lists of either,
 * for clearing them, and for reading them back as lists or as rendered text.
 */
package com.cyvolio.sendMail.core;

import java.util.List;

/**
 * 定义list错误和日志错误的接口
 */
interface Error {
	public void addError(String error);

	public void addErrors(List<String> errors);

	public void addError(Throwable e);

	public void addError(List<Throwable> e);

	public void addError(String error, Throwable e);

	public void clearErrors();

	public void addWarn(String warn);

	public void addWarns(List<String> warns);

	public void addWarn(Throwable e);

	public void addWarn(List<Throwable> e);

	public void addWarn(String warn, Throwable e);

	public void clearWarns();

	public String getErrorOLs();

	public String getWarnOLs();

	public List<String> getErrors();

	public List<String> getWarns();

	public void clearErrorsAndWarns();
}
