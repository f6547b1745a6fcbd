/*
 * Base for a tag that turns data rows into HTML. init loads the tag's entity through the subclass
 * and reads its sort setting. It then collects the entity's data sources and filters, and pushes
 * the static properties into each of them before each source's own init. Properties set before
 * init are static; later ones become dynamic unless the key is already static, and before passes
 * them on per run while after drops them. getHTMLContent chains the data sources so each receives
 * the previous one's rows, runs each filter over the result, sorts it and hands it to the
 * subclass's handler, gathering errors and warnings along the way.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.entity.TLDConfiguration;
import com.cyvolio.sendMail.entity.TldEntity;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CommonHTMLTLD extends ErrorMsg implements HTMLTLD {
	/**
	 * Label used in log messages and returned by getTldName, built from the runtime subclass name,
	 * for example "TLD[DIV]" for a DIV instance.
	 */
	protected final String HTMLTLDName = "TLD[" + this.getClass().getSimpleName() + "]";

	protected final List<DataSource> dataSources = new ArrayList<DataSource>();
	protected final List<Filter> filters = new ArrayList<Filter>();
	/**
	 * Decides in set whether a key is static or dynamic; it becomes true only when init runs to
	 * its end, so after a failed init later set calls still fill staticProps.
	 */
	private boolean isInited = false;

	/**
	 * 静态的配置属性
	 */
	protected final Map<String, Object> staticProps = new HashMap<String, Object>();

	/**
	 * 动态的配置属性
	 */
	protected final Map<String, Object> dynamicProps = new HashMap<String, Object>();

	private String file;

	/**
	 * Key looked up in each row's map when sorting; it stays null when the entity has no sortby,
	 * and sortList then does nothing.
	 */
	private String sortby;

	private int sortType;

	public void setFile(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	@Override
	public void init() throws HTMLInitError {
		initTldEntity();

		TldEntity tldEntity = getTldEntity();
		String sort = tldEntity.getSortby();
		if (Util.isNotEmpty(sort)) {
			// sortby is a field name, optionally followed by a space and a direction. For example,
			// "amount desc" gives sortby "amount" and the sort type for "desc". With no space the
			// type is ASC.
			int index = sort.indexOf(" ");
			// A leading space gives index 0, so the whole string, space included, becomes sortby
			// with ASC.
			if (index > 0) {
				sortby = sort.substring(0, index);
				sortType = TLDConfiguration.getSortType(sort.substring(index).trim());
			} else {
				sortby = sort;
				sortType = TLDConfiguration.ASC;
			}
		}

		// Entity-declared sources and filters are appended after any added through addDataSource
		// or addFilter before init.
		if (Util.isNotEmpty(tldEntity.getDataSources()))
			dataSources.addAll(tldEntity.getDataSources());

		if (Util.isNotEmpty(tldEntity.getFilters()))
			filters.addAll(tldEntity.getFilters());

		if (Util.isNotEmpty(dataSources)) {
			for (DataSource dataSource : dataSources) {
				// Null static values are skipped and the rest are passed as strings, because
				// DataSource.set takes a String. This happens before dataSource.init, so the
				// source stores them as its own static settings.
				for (String key : staticProps.keySet()) {
					Object value = staticProps.get(key);
					if (value != null)
						dataSource.set(key, Util.objectToString(value));
				}
				dataSource.init();
			}
		} else {
			LOG.warn("请注意：TLD标签" + HTMLTLDName + "不存在任何dataSource（数据源）！");
		}

		if (Util.isNotEmpty(filters)) {
			for (Filter filter : filters) {
				for (String key : staticProps.keySet()) {
					filter.set(key, staticProps.get(key));
				}
			}
		}
		isInited = true;
	}
	
	protected abstract void initTldEntity() throws HTMLInitError;
	
	public abstract TldEntity getTldEntity();

	@Override
	public void set(String key, Object value) {
		// Before init a key replaces any earlier static value; after init a key that is already
		// static is ignored, so static settings cannot be overridden for a single run.
		if (!isInited) {
			staticProps.put(key, value);
		} else if (!staticProps.containsKey(key))
			dynamicProps.put(key, value);
	}

	@Override
	public void addDataSource(DataSource dataSource) {
		dataSources.add(dataSource);
	}

	@Override
	public void addFilter(Filter filter) {
		filters.add(filter);
	}

	@Override
	public void before() {
		// Each dynamic property goes to every data source as a string, skipping empty values, and
		// to every filter as the raw object.
		if (dynamicProps.size() > 0) {
			for (String key : dynamicProps.keySet()) {
				for (DataSource dataSource : dataSources) {
					Object value = dynamicProps.get(key);
					if (Util.isNotEmpty(value))
						dataSource.set(key, Util.objectToString(value));
				}
				for (Filter filter : filters) {
					filter.set(key, dynamicProps.get(key));
				}
			}
		}
	}

	@Override
	public final String getHTMLContent() throws Exception {
		LOG.debug(HTMLTLDName + "进入HTMLContent获取阶段！");
		// One list is shared: each source gets it through setDatas, and its result replaces the
		// list's contents, so the next source starts from the previous source's rows.
		List<Tr> list = new ArrayList<Tr>();

		LOG.debug(HTMLTLDName + "开始执行所有的数据源！");
		if (Util.isNotEmpty(dataSources)) {
			for (DataSource dataSource : dataSources) {
				dataSource.setDatas(list);
				dataSource.before();
				List<Tr> result = dataSource.getAllDocuments();
				addErrors(dataSource.getErrors());
				addWarns(dataSource.getWarns());

				list.clear();
				list.addAll(result);
				if (LOG.isDebugEnabled())
					LOG.debug("dataSource<<" + dataSource.getDataSourceName() + ">>执行完成后的结果集为：" + list);

				// clear releases the connection that before opened for this run.
				dataSource.clear();
			}
		}
		LOG.debug(HTMLTLDName + "所有的数据源执行完毕！");

		LOG.debug(HTMLTLDName + "开始执行所有的过滤器！");
		if (Util.isNotEmpty(filters)) {
			for (Filter filter : filters) {
				// Cleared before filtering so only this run's messages are collected, and again
				// after they are copied.
				filter.clearErrorsAndWarns();
				list = filter.filter(list);
				if (LOG.isDebugEnabled())
					LOG.debug("filter<<" + filter.getFilterName() + ">>执行完成后的结果集为：" + list);
				addErrors(filter.getErrors());
				addWarns(filter.getWarns());
				filter.clearErrorsAndWarns();
			}
		}
		LOG.debug(HTMLTLDName + "所有的过滤器执行完毕！");

		if (Util.isNotEmpty(list))
			sortList(list);

		String htmlContent = handler(list);
		if (LOG.isDebugEnabled())
			LOG.debug(HTMLTLDName + "获取的TLD结果为：" + htmlContent);
		LOG.debug(HTMLTLDName + "执行完毕！");
		return htmlContent;
	}

	/**
	 * 排序
	 * 
	 * @param list
	 */
	protected void sortList(List<Tr> list) {
		if (Util.isEmpty(sortby))
			return;

		LOG.debug(HTMLTLDName + "进入排序，排序的字段名为：" + sortby);
		Collections.sort(list, new Comparator<Tr>() {
			@Override
			public int compare(Tr arg0, Tr arg1) {
				// A row without the sort key yields null, which compareTo places first.
				Object m1 = arg0.toMap().get(sortby);
				Object m2 = arg1.toMap().get(sortby);
				if (LOG.isDebugEnabled())
					LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>" + m1 + "," + m2);
				int result = 0;
				// ASC sorts ascending, and any other type reverses the comparison.
				if (sortType == TLDConfiguration.ASC) {
					result = compareTo(m1, m2);
				} else {
					result = compareTo(m2, m1);
				}
				if (LOG.isDebugEnabled())
					LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>sort result:" + result);
				return result;
			}
		});
		LOG.debug(HTMLTLDName + "完成排序！");
	}

	/**
	 * Orders nulls first, then non-numbers by string, then numbers (as judged by Util.isNumber) by
	 * float value. For example 10 vs 9 compares 10.0 > 9.0 and gives a positive result, while "10"
	 * vs "abc" gives 1 because only the first is numeric.
	 */
	protected int compareTo(Object m1, Object m2) {
		if (m1 == null && m2 == null)
			return 0;
		else if (m1 == null)
			return -1;
		else if (m2 == null)
			return 1;
		else if (Util.isNumber(m1) && Util.isNumber(m2)) {
			return Float.compare(Float.parseFloat(m1.toString()), Float.parseFloat(m2.toString()));
		} else if (Util.isNumber(m1)) {
			return 1;
		} else if (Util.isNumber(m2)) {
			return -1;
		} else {
			return m1.toString().compareTo(m2.toString());
		}
	}

	protected abstract String handler(List<Tr> list) throws Exception;

	@Override
	public void after() {
		// Dynamic properties last for one run; static ones persist.
		dynamicProps.clear();
	}

	@Override
	public String getTldName() {
		return HTMLTLDName;
	}

	@Override
	public Object getProperty(String key) {
		// A static value that Util.isNotEmpty rejects falls through to the dynamic map.
		Object value = staticProps.get(key);
		if (Util.isNotEmpty(value)) {
			return value;
		}
		return dynamicProps.get(key);
	}

}
