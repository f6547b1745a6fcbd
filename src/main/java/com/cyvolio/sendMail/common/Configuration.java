/*
 * Loads sets.properties from the classpath once, in the static initializer, and turns it into
 * static defaults plus lookup tables that the rest of the mail code reads. Mail names map to file
 * paths, tag-entity kinds map to constructors taking a file path, and common-tag kinds map to
 * classes. Tag entities are built on first request and cached, while plain and common tags get a
 * new instance on each lookup. Every getter reads the shared systemConfiguration store, and
 * reloadSystemConfiguration replaces that store and rebuilds all tables.
 */
package com.cyvolio.sendMail.common;

import com.cyvolio.sendMail.core.CommonHTMLTLD;
import com.cyvolio.sendMail.core.DataSource;
import com.cyvolio.sendMail.core.Filter;
import com.cyvolio.sendMail.core.HTMLTLD;
import com.cyvolio.sendMail.entity.TLDConfiguration;
import com.cyvolio.sendMail.entity.TldEntity;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Configuration {
	public static String HOMEPATH;
	private static final String DEFAULT_SET_FILE = "sets.properties";
	public static final String CALLERCACHEFILE = "cache/callServiceCache.txt";

	/** 默认编码 */
	private static final String CHARSET = "charset";
	public static String DEFAULT_CHARSET;

	/** 发送邮件的主机名 */
	private static final String SENDER_HOSTNAME = "senderHostname";
	public static String DEFAULT_SENDER_HOSTNAME;

	/** 服务器支持的用户名 */
	private static final String SERVER_USERNAME = "serverUsername";
	public static String DEFAULT_SERVER_USERNAME;
	
	/** 服务器支持的密碼 */
	private static final String SERVER_PASSWORD = "serverPassword";
	public static String DEFAULT_SERVER_PASSWORD;

	/** 默认的发送邮件的用户 */
	private static final String SENDER = "sender";
	public static String DEFAULT_SENDER;

	/** 技术支持的邮箱 */
	private static final String SUPPORTER = "supporter";
	public static String DEFAULT_SUPPORTER;

	/** 邮件类（以逗号分隔，每个邮件类的文件由“邮件类.file”指定） */
	private static final String MAILS = "mails";
	private static final String MAILS_FILE_FORMAT = ".file";
	/**
	 * Mail name to file path, filled from the comma-separated mails list; getAllEmailFiles returns
	 * a copy of its values.
	 */
	private static Map<String, String> mails;
	public static String DEFAULT_MAILCLASSES;

	/** 错误时使用的颜色 */
	private static final String ERROR_COLOR = "errorColor";
	public static String DEFAULT_ERROR_COLOR;

	private static final String WARN_COLOR = "warnColor";
	public static String DEFAULT_WARN_COLOR;

	/** 公共的html标签 */
	private static final String PUBLIC_TLD_ENTITY = "tldEntity";

	/** 各标签的prefix */
	private static final String PUBLIC_TLD_ENTITY_FORMAT = "tldEntity.";
	/**
	 * Suffix added to a tag-entity name to find the property that lists its parents by name,
	 * separated by commas.
	 */
	public static final String TLD_ENTITY_PARENT_FORMAT = ".parent";

	/** 初始化标签实体的构造函数 */
	private static Map<String, Constructor<TldEntity>> publicTldEntityClasses;

	/** 加载公共标签实体的实例 */
	private static Map<String, TldEntity> publicTldEntitys;

	/** 已经初始化好的数据源定时清空缓存的时间间隔。单位为毫秒 */
	private static final String DATASOURCE_CLEARCACHE_INTERVAL = "dataSourceCacheClearInterval";
	public static long DEFAULT_DATASOURCE_CLEARCACHE_INTERVAL;

	/** 已经初始化好的数据源缓存的生存时间。单位为毫秒 */
	private static final String DATASOURCE_CACHE_EXPIRETIME = "dataSourceCacheExpireTime";
	public static long DEFAULT_DATASOURCE_CACHE_EXPIRETIME;

	/** 系统默认的HTML标签。HTML标签必须实现HTMLTLD。 */
	private static final String PUBLIC_TLD_FORMAT = "tld.";

	/**
	 * 系统默认的common HTML标签。
	 */
	private static final String PUBLIC_COMMON_TLD_FORMAT = "commontld.";
	
	/** 系统默认的HTML标签*/
	private static Map<String, Class<? extends CommonHTMLTLD>> publicCommonTldClasses;

	/** 可以被系统使用的JavaScript脚本文件。 */
	private static final String PUBLIC_SCRIPTFILE_FORMAT = "scriptFile.";
	private static Map<String, String> publicScriptFiles;

	/** 所有使用的css样式文件列表 */
	private static final String PUBLIC_CSSFILE_FORMAT = "cssFile.";
	private static Map<String, String> publicCssFiles;

	/**
	 * Shared properties store; init creates it only when it is null, which is how
	 * reloadSystemConfiguration forces a fresh load.
	 */
	private static MailFileUtil systemConfiguration;

	static {
		// Runs when the class loads, so a mail without a .file entry or a class that cannot be
		// loaded fails here and shows up as ExceptionInInitializerError on first use of
		// Configuration.
		init();
	}

	private static void init() {
		if (systemConfiguration == null) {
			systemConfiguration = new MailFileUtil(DEFAULT_SET_FILE);
			systemConfiguration.init();
		}
		DEFAULT_ERROR_COLOR = (String) systemConfiguration.getValue(ERROR_COLOR, "red");
		DEFAULT_WARN_COLOR = (String) systemConfiguration.getValue(WARN_COLOR, "orange");
		DEFAULT_CHARSET = systemConfiguration.get(CHARSET);
		DEFAULT_SENDER_HOSTNAME = systemConfiguration.get(SENDER_HOSTNAME);
		DEFAULT_SERVER_USERNAME = systemConfiguration.get(SERVER_USERNAME);
		DEFAULT_SERVER_PASSWORD = systemConfiguration.get(SERVER_PASSWORD);
		DEFAULT_SENDER = systemConfiguration.get(SENDER);
		DEFAULT_SUPPORTER = systemConfiguration.get(SUPPORTER);
		// Defaults are 60000 ms (one minute) and 300000 ms (five minutes); the result is cast to
		// Integer and widened to long.
		DEFAULT_DATASOURCE_CLEARCACHE_INTERVAL = (Integer) systemConfiguration.getValue(DATASOURCE_CLEARCACHE_INTERVAL, 60000);
		DEFAULT_DATASOURCE_CACHE_EXPIRETIME = (Integer) systemConfiguration.getValue(DATASOURCE_CACHE_EXPIRETIME, 300000);
		// New maps on every init call, so a reload drops all cached tag entities and earlier
		// entries.
		publicTldEntityClasses = new HashMap<String, Constructor<TldEntity>>();
		publicTldEntitys = new HashMap<String, TldEntity>();
		mails = new HashMap<String, String>();
		publicScriptFiles = new HashMap<String, String>();
		publicCssFiles = new HashMap<String, String>();

		// 加载所有邮件类
		DEFAULT_MAILCLASSES = systemConfiguration.get(MAILS);
		// Example: mails=welcome,,report skips the empty middle item and requires welcome.file and
		// report.file; if either is missing, init fails.
		String[] mail = DEFAULT_MAILCLASSES.split(",");
		for (String str : mail) {
			if (Util.isEmpty(str)) {
				continue;
			}
			String fileProperties = str + MAILS_FILE_FORMAT;
			String fileName = systemConfiguration.get(fileProperties);
			if (Util.isEmpty(fileName)) {
				throw new RuntimeException("系统中不存在邮件名为" + str + "配置文件信息，初始化失败！");
			}
			mails.put(str, fileName);
		}

		// 加载所有html标签
		String publicTldEntity = systemConfiguration.get(PUBLIC_TLD_ENTITY);
		// Each listed kind k needs a tldEntity.k property naming a class with a public constructor
		// taking a String; that constructor is kept so instances can be made later for each file.
		String[] tldEntitys = publicTldEntity.split(",");
		for (String str : tldEntitys) {
			if (Util.isEmpty(str)) {
				continue;
			}
			String clazz = systemConfiguration.get(PUBLIC_TLD_ENTITY_FORMAT + str);
			Class<TldEntity> c = null;
			try {
				c = (Class<TldEntity>) Class.forName(clazz);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("找不到标签实体:" + str, e);
			}
			Constructor<TldEntity> con = null;
			try {
				con = c.getConstructor(String.class);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException("标签实体" + str + "不存在系统指定的构造函数public ${className}(String file)！", e);
			}
			publicTldEntityClasses.put(str, con);
		}
		
		// 加载所有common html标签
		publicCommonTldClasses = new HashMap<String, Class<? extends CommonHTMLTLD>>();
		// Takes every property whose key starts with commontld. and cuts off that prefix to get
		// the kind, so commontld.table stores its class under the key table.
		Map<String, String> publicCommonTlds = TLDConfiguration.getAllPropertiesStartWith(systemConfiguration, PUBLIC_COMMON_TLD_FORMAT);
		for (String key : publicCommonTlds.keySet()) {
			String tld = key.substring(PUBLIC_COMMON_TLD_FORMAT.length());
			Class<? extends CommonHTMLTLD> clazz = null;
			try {
				clazz = (Class<? extends CommonHTMLTLD>) Class.forName(publicCommonTlds.get(key));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			publicCommonTldClasses.put(tld, clazz);
		}
	}

	/**
	 * 根据名字获取邮件文件路径
	 */
	public static String getEmailFile(String mailName) {
		// Returns null for a mail name that was not listed.
		return mails.get(mailName);
	}

	/**
	 * 获取所有邮件文件
	 */
	public static List<String> getAllEmailFiles() {
		return new ArrayList<String>(mails.values());
	}

	/**
	 * 获取指定的标签实体
	 * 
	 * @param tldEntityName
	 *            在配置文件中所指定的标签实体的名字（不是类名，类名为配置文件中tldEntity标签实体的值）
	 */
	public static TldEntity getPublicTldEntity(String tldEntityName) throws HTMLInitError {
		// A miss builds the entity and caches it. initTldEntity resolves parents through this same
		// method, so each parent is created once and shared. The child is cached only after its
		// parents and its own init have finished.
		TldEntity t = publicTldEntitys.get(tldEntityName);
		if (t == null) {
			t = initTldEntity(tldEntityName);
			publicTldEntitys.put(tldEntityName, t);
		}
		return t;
	}
	
	private static TldEntity initTldEntity(String tldEntityName) throws HTMLInitError {
		// 获取tldEntity的文件路径
		String file = null;
		Constructor<TldEntity> con = null;
		// Tries each registered kind k and reads the property k.<name>; the first kind with a
		// non-empty value supplies both the file path and the constructor. HashMap order decides
		// which kind is used when several match.
		for (String key : publicTldEntityClasses.keySet()) {
			file = systemConfiguration.get(key + "." + tldEntityName);
			if (Util.isNotEmpty(file)) {
				con = publicTldEntityClasses.get(key);
				break;
			}
		}
		if (Util.isEmpty(file) || con == null) {
			throw new HTMLInitError("指定的HTML标签不存在！");
		}
		// 加载标签实体
		TldEntity tld = null;
		try {
			// Calls the String constructor reflectively with the file path; any failure, including
			// one thrown inside the constructor, becomes HTMLInitError.
			tld = con.newInstance(file);
		} catch (Exception e) {
			throw new HTMLInitError("初始化HTML标签" + tldEntityName + "失败！", e);
		}
		// 设置此标签的父标签
		String parent = systemConfiguration.get(tldEntityName + TLD_ENTITY_PARENT_FORMAT);
		if (Util.isNotEmpty(parent)) {
			// 获取父标签实体实例
			String[] parents = parent.split(",");
			for (int i = 0; i < parents.length; i++) {
				TldEntity t1 = getPublicTldEntity(parents[i]);
				tld.addParent(t1);
			}
		}
		// init runs only after all parents have been added.
		tld.init();
		return tld;
	}

	/**
	 * 根据html标签名称获取html标签类实体（不是标签实体）
	 */
	public static HTMLTLD getPublicTld(String tldName) throws HTMLInitError {
		// Tries a tld.<name> class first, then the common tag kinds; each call returns a new
		// instance, with no caching.
		HTMLTLD t = initTld(tldName);
		if (t == null) {
			t = initCommonTld(tldName);
			if (t == null) {
				throw new HTMLInitError("不存在tld标签" + tldName);
			}
		}
		return t;
	}
	
	private static CommonHTMLTLD initCommonTld(String tldName) throws HTMLInitError {
		// For each common kind k, the property k.<name> gives the file. The first kind that has
		// one returns a new instance of its class with that file set, and later kinds are not
		// tried. Returns null when no kind matches.
		for (String key : publicCommonTldClasses.keySet()) {
			String k = key + "." + tldName;
			String file = systemConfiguration.get(k);
			if (Util.isEmpty(file)) {
				continue;
			}
			Class<? extends CommonHTMLTLD> tldClass = publicCommonTldClasses.get(key);
			CommonHTMLTLD tld = null;
			try {
				// newInstance needs a public constructor with no arguments.
				tld = tldClass.newInstance();
				tld.setFile(file);
			} catch (Exception e) {
				throw new HTMLInitError("初始化common tld[" + key + "]失败！", e);
			}
			return tld;
		}
		return null;
	}
	
	private static HTMLTLD initTld(String tldName) throws HTMLInitError {
		String tld = systemConfiguration.get(PUBLIC_TLD_FORMAT + tldName);
		// Only a null property means there is no plain tag, which sends getPublicTld on to the
		// common tags; an empty string goes on to Class.forName and fails there.
		if (tld == null) {
			return null;
		}
		Class<HTMLTLD> clazz;
		try {
			clazz = (Class<HTMLTLD>) Class.forName(tld);
		} catch (ClassNotFoundException e1) {
			throw new HTMLInitError("获取HTML标签" + tldName + "的实例失败！", e1);
		}
		try {
			HTMLTLD t = clazz.newInstance();
			return t;
		} catch (Exception e) {
			throw new HTMLInitError(e);
		}
	}
	
	public static DataSource getPublicDataSources(String dataSourceName) throws HTMLInitError {
		// Passes the shared store so data sources and filters are read from the same loaded
		// properties.
		return TLDConfiguration.initDataSources(systemConfiguration, dataSourceName);
	}
	
	public static Filter getPublicFilter(String filterName) throws HTMLInitError {
		return TLDConfiguration.initFilter(systemConfiguration, filterName);
	}

	public static String getScriptFile(String scriptName) throws HTMLInitError {
		// Checks the map first, then the scriptFile.<name> property; a value found in the
		// properties is returned without being stored in the map.
		String file = publicScriptFiles.get(scriptName);
		if (Util.isNotEmpty(file)) {
			return file;
		}
		String f = systemConfiguration.get(PUBLIC_SCRIPTFILE_FORMAT + scriptName);
		if (Util.isEmpty(f)) {
			throw new HTMLInitError("script文件" + scriptName + "不存在！");
		}
		return f;
	}

	public static String getCssFile(String cssName) throws HTMLInitError {
		// Same lookup order as getScriptFile, using cssFile.<name>.
		String file = publicCssFiles.get(cssName);
		if (Util.isNotEmpty(file)) {
			return file;
		}
		String f = systemConfiguration.get(PUBLIC_CSSFILE_FORMAT + cssName);
		if (Util.isEmpty(f)) {
			throw new HTMLInitError("css文件" + cssName + "不存在！");
		}
		return f;
	}

	/**
	 * Clearing the store first makes init read the file again instead of reusing the old store.
	 */
	public static void reloadSystemConfiguration() {
		systemConfiguration = null;
		init();
	}
	
	public static <T> T getValue(String key, T defaultValue) {
		// The cast is unchecked, so a value of another type fails with ClassCastException only
		// where the caller uses it.
		return (T) systemConfiguration.getValue(key, defaultValue);
	}

}
