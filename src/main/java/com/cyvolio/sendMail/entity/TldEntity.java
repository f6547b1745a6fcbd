/*
 * Reads one TLD configuration file through MailFileUtil and turns its entries into resolved
 * settings: script and css paths, title, background colour, sort order, filters, data sources and
 * a set of free properties. The constructor only loads the file, so init() must be called before
 * the entity is used. init() runs the subclass's initBasicTld, merges the comma-separated parents
 * fetched from Configuration through addParent, then builds filters and data sources and pushes
 * each one's "name.key" entries into it. reload clears the collected state and repeats the load
 * and init.
 */
package com.cyvolio.sendMail.entity;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.common.MailFileUtil;
import com.cyvolio.sendMail.core.DataSource;
import com.cyvolio.sendMail.core.Filter;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * entity的基类：支持filter、DataSource、parent的转义
 */
public abstract class TldEntity {
	/**
	 * Built from the simple class name and the file, as in "X<<a.tld>>", and used only in log
	 * messages.
	 */
	protected final String TldEntityName;
	protected static final Logger LOG = LoggerUtil.getSystemLOG();
	/**
	 * Holds values passed to set() or copied from parents; values written in the file are read
	 * through mytld instead.
	 */
	private final Map<String, String> props = new HashMap<String, String>();;// 属性值
	/**
	 * Names of the non-structural properties; addParent uses it to decide which parent values this
	 * entity already overrides.
	 */
	private final Set<String> keys = new HashSet<String>();// 属性名称

	private String parent;// 继承父类的entity

	private List<Filter> filters;
	private String filterStr;

	private List<DataSource> dataSources;
	private String dataSourceStr;

	private String scriptFile;
	private String cssFile;
	private String title;
	private TLDConfiguration.ColorType backgroundColor;
	private String sortby;

	protected MailFileUtil mytld;
	protected String file;
	/**
	 * Parents in the order they are named; getCloneDataSources walks them recursively.
	 */
	private List<TldEntity> parents;

	public TldEntity(String file) {
		this.file = file;
		this.TldEntityName = this.getClass().getSimpleName() + "<<" + file
				+ ">>";
		parents = new ArrayList<TldEntity>();
		mytld = new MailFileUtil(file);
		mytld.init();
	}

	/**
	 * scriptFile, cssFile, title, backgroundColor and sortby are not cleared, so they keep their
	 * old values unless the reread file sets them, and parents only fill them when they are empty.
	 */
	public void reload() throws HTMLInitError {
		mytld = null;
		keys.clear();
		props.clear();
		parents.clear();
		filters = null;
		dataSources = null;
		mytld = new MailFileUtil(file);
		mytld.init();
		init();
	}

	/**
	 * Reads the given file, but this.file and TldEntityName stay unchanged, so a later reload()
	 * goes back to the constructor's file.
	 */
	public void reload(String file) throws HTMLInitError {
		mytld = null;
		keys.clear();
		props.clear();
		parents.clear();
		filters = null;
		dataSources = null;
		mytld = new MailFileUtil(file);
		mytld.init();
		init();
	}

	protected abstract void initBasicTld() throws HTMLInitError;

	/**
	 * 为entrity添加父类
	 */
	protected abstract void addBasicTld(TldEntity tldEntity);

	/**
	 * 判段属性是否与子类相同
	 * 
	 */
	protected abstract boolean equalsToBasicTld(String key);

	/**
	 * Joins HOMEPATH and the name with exactly one separator: with HOMEPATH "/home", both "a.js"
	 * and "/a.js" become "/home/a.js".
	 */
	private boolean isFileExist(String file) {
		String path = Configuration.HOMEPATH;
		if (file.indexOf(File.separator) == 0) {
			path += file;
		} else {
			path += File.separator + file;
		}
		return new File(path).exists();
	}

	public final void init() throws HTMLInitError {
		LOG.info("开始进行HTML TLD标签" + this.TldEntityName + "的配置文件读取！");
		// 进行子类的初始化
		initBasicTld();

		// A name not found under HOMEPATH is resolved by Configuration.getScriptFile; an empty
		// value is left as read.
		scriptFile = mytld.get("scriptFile");
		if (Util.isNotEmpty(scriptFile) && !isFileExist(scriptFile))
			scriptFile = Configuration.getScriptFile(scriptFile);

		cssFile = mytld.get("cssFile");
		if (Util.isNotEmpty(cssFile) && !isFileExist(cssFile))
			cssFile = Configuration.getCssFile(cssFile);

		// Parents are merged before title, colour and sortby are read, so this file's non-empty
		// values win. Script and css are read earlier, so parents only fill them when this file
		// gives none.
		this.parent = mytld.get("parent");
		if (Util.isNotEmpty(this.parent)) {
			String[] parents = this.parent.split(",");
			for (int j = 0; j < parents.length; j++) {
				// Names are looked up exactly as split, without trimming.
				TldEntity t = Configuration.getPublicTldEntity(parents[j]);
				addParent(t);
			}
		}

		// Title, background colour and sortby that this file omits keep the inherited ones.
		if (Util.isNotEmpty(mytld.get("title")))
			this.title = mytld.get("title");

		TLDConfiguration.ColorType color = TLDConfiguration.ColorType.getColorType(mytld
				.get("background-color"));
		if (color != null)
			backgroundColor = color;

		if (Util.isNotEmpty(mytld.get("sortby")))
			this.sortby = mytld.get("sortby");
		// Checked only when the trimmed value has a space after its first character. The text
		// after the first space must be asc or desc in any case: "date DESC" passes, "date" skips
		// the check, and "date up" throws. An inherited sortby is checked as well.
		if (Util.isNotEmpty(this.sortby) && this.sortby.trim().indexOf(" ") > 0) {
			this.sortby = this.sortby.trim();
			String sortType = this.sortby.substring(this.sortby.indexOf(" "))
					.trim().toLowerCase();
			if (!sortType.equals("asc") && !sortType.equals("desc"))
				throw new HTMLInitError("不能识别的排序方式：" + sortType);
		}

		LOG.info("开始初始化tldEntity " + this.TldEntityName + "的filter！");
		this.filterStr = mytld.get("filter");
		LOG.info("这里给出tldEntity " + TldEntityName + "的filter列表："
				+ filterStr);
		if (Util.isNotEmpty(this.filterStr)) {
			String[] filters = this.filterStr.split(",");
			List<Filter> fs = new ArrayList<Filter>();
			for (int i = 0; i < filters.length; i++) {
				Filter f = null;
				// A filter defined in this file takes precedence over a public filter of the same
				// name.
				if (TLDConfiguration.containsFilter(mytld, filters[i])) {
					// html中的定制filter
					f = TLDConfiguration.initFilter(mytld, filters[i]);
				} else {
					// 从配置文件中调取公共的filter
					f = Configuration.getPublicFilter(filters[i]);
				}

				// Each "name.key" entry is given to the filter with the prefix cut off: "f1.max=5"
				// becomes f.set("max", "5").
				String startsWith = filters[i] + ".";
				Map<String, String> map = this
						.getAllPropertiesStartWith(startsWith);// 获取数据项目的参数
				for (String key : map.keySet()) {
					f.set(key.substring(startsWith.length()), map.get(key));
				}
				fs.add(f);
			}
			// This file's filters are appended after those inherited from parents.
			if (Util.isEmpty(this.filters)) {
				this.filters = fs;
			} else {
				this.filters.addAll(fs);
			}
		}
		LOG.info("tldEntity " + this.TldEntityName
				+ "的filter初始化完毕，这里给出所有的filter:" + this.filters);

		LOG.info("开始初始化tldEntity " + this.TldEntityName + "的dataSource！");
		this.dataSourceStr = mytld.get("dataSource");
		LOG.info("这里给出tldEntity " + TldEntityName + "的dataSource列表："
				+ dataSourceStr);
		// Data sources are rebuilt from this file and appended after the inherited ones.
		List<DataSource> ds = initDataSource();
		if (Util.isNotEmpty(ds)) {
			if (Util.isEmpty(dataSources)) {
				dataSources = ds;
			} else {
				dataSources.addAll(ds);
			}
		}
		LOG.info("tldEntity " + this.TldEntityName
				+ "的dataSource初始化完毕，这里给出所有的dataSource:" + this.dataSources);

		// Runs last so that keys also picks up the parent properties that addParent copied into
		// props.
		initKeySet();
		LOG.info("配置文件读取完毕，TLDEntity " + TldEntityName + "初始化成功！");
	}

	/**
	 * 为entrity添加父类
	 */
	public void addParent(TldEntity tldEntity) throws HTMLInitError {
		// 判断父类与当前类是否相同
		if (tldEntity.getClass() == this.getClass()) {
			// Only parents of exactly the same class are passed to the subclass hook.
			this.addBasicTld(tldEntity);
		}
		this.parents.add(tldEntity);

		if (Util.isNotEmpty(tldEntity.getScriptFile())
				&& Util.isEmpty(this.scriptFile)) {
			this.scriptFile = tldEntity.getScriptFile();
		}
		if (Util.isNotEmpty(tldEntity.getCssFile())
				&& Util.isEmpty(this.cssFile)) {
			this.cssFile = tldEntity.getCssFile();
		}
		if (Util.isNotEmpty(tldEntity.getTitle()) && Util.isEmpty(this.title)) {
			this.title = tldEntity.getTitle();
		}

		if (tldEntity.getBackgroundColor() != null
				&& this.backgroundColor == null) {
			this.backgroundColor = tldEntity.getBackgroundColor();
		}

		if (Util.isNotEmpty(tldEntity.getSortby()) && Util.isEmpty(this.sortby)) {
			this.sortby = tldEntity.getSortby();
		}

		if (Util.isNotEmpty(tldEntity.getDataSources())) {
			if (Util.isEmpty(this.dataSources)) {
				// Data sources come from getCloneDataSources, which rebuilds the parent's own
				// entries and adds those of its ancestors.
				this.dataSources = tldEntity.getCloneDataSources();
			} else {
				this.dataSources.addAll(tldEntity.getCloneDataSources());
			}
		}

		if (Util.isNotEmpty(tldEntity.getFilters())) {
			if (Util.isEmpty(this.filters)) {
				// Only the list is copied; the Filter objects in it are the same references the
				// parent holds.
				this.filters = new ArrayList<Filter>(tldEntity.getFilters());
			} else {
				this.filters.addAll(tldEntity.getFilters());
			}
		}

		// 更新属性数据
		for (String key : tldEntity.keySet()) {
			// During init, keys holds only names passed to set() so far, but getProperties still
			// prefers this file's own value over the copied one.
			if (!this.containsKey(key)) {
				this.props.put(key, tldEntity.getProperties(key));
			}
		}
	}

	/*
	 * 获取filter
	 */
	public List<Filter> getFilters() {
		return filters;
	}

	/*
	 * 获取DataSource
	 */
	public List<DataSource> getDataSources() {
		return dataSources;
	}
	/*
	 * 复制DataSource，包括所有父类的DataSource
	 */
	protected List<DataSource> getCloneDataSources() throws HTMLInitError {
		// Returns an empty list instead of null: this entity's data sources first, then each
		// parent's, depth first.
		List<DataSource> ds = this.initDataSource();
		if (ds == null)
			ds = new ArrayList<DataSource>();
		if (Util.isNotEmpty(this.parents)) {
			for (TldEntity tldEntity : this.parents) {
				ds.addAll(tldEntity.getCloneDataSources());
			}
		}
		return ds;
	}
	/*
	 * 获取DataSource
	 */
	private List<DataSource> initDataSource() throws HTMLInitError {
		// Returns null when the file has no dataSource entry.
		if (Util.isNotEmpty(this.dataSourceStr)) {
			List<DataSource> ds = new ArrayList<DataSource>();
			String[] dataSources = this.dataSourceStr.split(",");
			for (int i = 0; i < dataSources.length; i++) {
				DataSource d = null;
				if (TLDConfiguration.containsDataSources(mytld, dataSources[i])) {
					// html中的定制DATASOURCE
					d = TLDConfiguration.initDataSources(mytld, dataSources[i]);
				} else {
					// 从配置文件中调取公共的DATASOURCE
					d = Configuration.getPublicDataSources(dataSources[i]);
				}
				String startsWith = dataSources[i] + ".";
				Map<String, String> map = this
						.getAllPropertiesStartWith(startsWith);// 获取数据项目的参数
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>properties"	+ this.props);
				for (String key : map.keySet()) {
					d.set(key.substring(startsWith.length()), map.get(key));
				}
				LOG.debug("dataSource:" + d.getClass().getName() + ",props:"
						+ d);
				ds.add(d);
			}
			return ds;
		}
		return null;
	}

	/**
	 * 是否是过滤属性,条件过滤、分组过滤等都不需要处理
	 */
	private boolean equalsToBasicKeys(String key) {
		// 判断子类中的过虑
		if (equalsToBasicTld(key))
			return true;
		// 判断基类中的过虑
		else if (key.equals("filter") || key.equals("dataSource")
				|| key.equals("parent") || key.indexOf("filter.") == 0
				|| key.indexOf("dataSource.") == 0 || key.equals("scriptFile")
				|| key.equals("cssFile") || key.equals("title")
				|| key.equals("background-color") || key.equals("sortby")) {
			return true;
		} else {
			if (Util.isNotEmpty(this.dataSourceStr)) {
				String[] dataSources = this.dataSourceStr.split(",");
				for (String str : dataSources) {
					if (key.indexOf(str + ".") == 0) {
						return true;
					}
				}
			}
			if (Util.isNotEmpty(this.filterStr)) {
				String[] filters = this.filterStr.split(",");
				for (String str : filters) {
					if (key.indexOf(str + ".") == 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

	// 设置属性值
	public void set(String key, String value) {
		if (Util.isEmpty(key))
			return;
		// A dotted key is cut down to its last segment before the check: "ds1.url" becomes "url",
		// so it is stored as a plain property. A key starting with a dot is kept whole.
		if (key.indexOf(".") > 0)
			key = key.substring(key.lastIndexOf(".") + 1);

		if (this.equalsToBasicKeys(key))
			return;
		this.props.put(key, value);
		this.keys.add(key);
	}

	// 获取属性值
	public String getProperties(String key) {
		// A non-empty value in the file wins; otherwise the value set or inherited in props is
		// used.
		String value = null;
		if (this.mytld != null)
			value = mytld.get(key);
		if (Util.isNotEmpty(value))
			return value;
		return this.props.get(key);
	}

	// 获取从startWith开始的所有数据项目的参数
	private Map<String, String> getAllPropertiesStartWith(String startWith) {
		Map<String, String> map = new HashMap<String, String>();
		// Scans the file's keys first and then the collected keys, resolving each value through
		// getProperties.
		for (Object k : this.mytld.keySet()) {
			if (k == null)
				continue;
			String key = k.toString();
			if (key.startsWith(startWith)) {
				map.put(key, this.getProperties(key));
			}
		}
		for (String key : keys) {
			if (key.startsWith(startWith)) {
				map.put(key, this.getProperties(key));
			}
		}
		return map;
	}

	// 更新属性键值
	private void initKeySet() {
		// Adds every key in props, then the file's non-structural keys.
		if (this.props.size() > 0)
			this.keys.addAll(this.props.keySet());
		if (this.mytld != null) {
			for (Object k : this.mytld.keySet()) {
				String key = k.toString();
				if (this.equalsToBasicKeys(key))
					continue;
				this.keys.add(key);
			}
		}
	}

	// 获取所有的属性
	public Set<String> keySet() {
		return this.keys;
	}

	// 判断是否包含key
	public boolean containsKey(String key) {
		return this.keys.contains(key);
	}

	public String getScriptFile() {
		return scriptFile;
	}

	public String getCssFile() {
		return cssFile;
	}

	public String getTitle() {
		return title;
	}

	public TLDConfiguration.ColorType getBackgroundColor() {
		return backgroundColor;
	}

	public String getSortby() {
		return sortby;
	}

}
