/*
 * Base for filter steps: a subclass's filter method takes a list of Tr rows and returns the
 * filtered list. Each filter inherits ErrorMsg's error and warning lists, has a name, and holds a
 * property map written by set and read by getProperty.
 */
package com.cyvolio.sendMail.core;

import com.yq.tool.util.LoggerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Filter extends ErrorMsg {

	protected static final Logger LOG = LoggerUtil.getSystemLOG();

	private String filterName;

	protected final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * 
	 * @param trs
	 * @return 过滤后的结果
	 * @throws Exception
	 */
	public abstract List<Tr> filter(List<Tr> trs) throws Exception;

	public final String getFilterName() {
		return filterName;
	}

	public final void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void set(String key, Object value) {
		this.properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}
}
