/*
 * Loads a classpath properties file whose name is given to the constructor; call init to load it
 * before reading values.
 */
package com.cyvolio.sendMail.common;

import com.yq.tool.util.ConfigFileUtil;

public class MailFileUtil extends ConfigFileUtil {
	
	private String fileName;
	
	public MailFileUtil(String fileName) {
		this.fileName = fileName;
	}
	
	public void init() {
		load();
	}

	@Override
	protected String getFile() {
		return fileName;
	}

	@Override
	protected boolean isFileInClasspath() {
		return true;
	}
}
