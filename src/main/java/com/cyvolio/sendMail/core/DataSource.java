/*
 * Base for a row source that the HTML tags run in order. set collects static settings before init
 * and dynamic ones after; init obtains and closes a connection when a database name is given, runs
 * the subclass check and fixes the source type. Each run calls setDatas with the incoming rows,
 * before to open a connection, getAllDocuments for the result and clear to release resources. With
 * dataCache enabled, getAllDocuments goes through a Cache held in a static map keyed by the static
 * settings and class name, while clearDataSourceCache starts a background task that periodically
 * empties caches not written for a configured time.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.common.JDBCUtil;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class DataSource extends ErrorMsg {
	public static enum DataSourceType {
		PUT("put"), UPDATE("update"), ADD("add");

		private String type;

		private DataSourceType(String type) {
			this.type = type;
		}

		public String toString() {
			return type;
		}

		/**
		 * Matching ignores case, so "PUT" and "put" both give PUT; any other text throws
		 * HTMLInitError, and a null type throws NullPointerException.
		 */
		public static DataSourceType getDataSourceType(String type) throws HTMLInitError {
			type = type.toLowerCase();
			if (type.equals(PUT.toString())) {
				return PUT;
			} else if (type.equals(UPDATE.toString())) {
				return UPDATE;
			} else if (type.equals(ADD.toString())) {
				return ADD;
			} else {
				throw new HTMLInitError("不能识别的数据源类型：" + type);
			}
		}
	}

	protected static final Logger LOG = LoggerUtil.getLOG();

	/**
	 * 说明数据源的配置属性为存活时间的字符串配置
	 */
	private static final String DATAEXPIRETIME = "dataExpireTime";

	/**
	 * 说明数据源的属性为是否根据dataExpireTime来自动清除缓存
	 */
	private static final String DATACACHED = "dataCache";
	/**
	 * 数据源的类型定义
	 */
	public static final String DATASOURCETYPE = "dataSourceType";

	/**
	 * 默认的数据源类型
	 */
	public static final DataSourceType DATASOURCETYPE_DEFAULT = DataSourceType.UPDATE;

	/**
	 * 数据库连接对象
	 */
	protected Connection conn;

	/**
	 * 结果集
	 */
	protected List<Tr> trs = null;

	/**
	 * 本轮邮件执行的开始时间
	 */
	protected Date startDate;

	/**
	 * Decides in set whether a key is static or dynamic; set true as the last step of init.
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

	/**
	 * Both are read only from static settings; if dataExpireTime is never set it stays 0, so a
	 * cache written in an earlier millisecond already counts as expired.
	 */
	private boolean dataCache = false;

	private long dataExpireTime;

	/**
	 * Maps each row's key columns to the row. lastCacheDate records the last put or overwrite and
	 * starts at 0, so a fresh cache normally reads as expired.
	 */
	public class Cache {
		private Map<String, Tr> cache = Collections.synchronizedMap(new HashMap<String, Tr>());

		private long lastCacheDate;

		public boolean isCacheAvailable(DataSource dataSource) {
			Date now = new Date();
			if (now.getTime() - lastCacheDate > dataSource.getDataExpireTime()) {
				return false;
			}
			return true;
		}

		public Map<String, Tr> getCache() {
			return cache;
		}

		/**
		 * 在原cache的基础上put
		 * 
		 * @param trs
		 */
		public void put(List<Tr> trs) {
			for (int i = 0; i < trs.size(); i++) {
				// Rows with equal key columns replace one another, the later one winning.
				cache.put(trs.get(i).getKeyCols(), trs.get(i));
			}
			lastCacheDate = new Date().getTime();
		}

		/**
		 * 覆盖原有的cache内容
		 * 
		 * @param trs
		 */
		public void overwrite(List<Tr> trs) {
			cache.clear();
			for (int i = 0; i < trs.size(); i++) {
				cache.put(trs.get(i).getKeyCols(), trs.get(i));
			}
			lastCacheDate = new Date().getTime();
		}

		public void clear() {
			Date now = new Date();
			// Tested against the global DEFAULT_DATASOURCE_CACHE_EXPIRETIME, not the source's
			// dataExpireTime; only the map is emptied and lastCacheDate is kept.
			if (now.getTime() - lastCacheDate > Configuration.DEFAULT_DATASOURCE_CACHE_EXPIRETIME) {
				cache.clear();
			}
		}
	}

	/**
	 * Shared by all instances, so two sources of the same class with identical static settings use
	 * one cache.
	 */
	private static final Map<String, Cache> caches = Collections.synchronizedMap(new HashMap<String, Cache>());

	/**
	 * 数据源的类型，未配置时在init中取默认的update
	 */
	private DataSourceType dataSourceType = null;

	/**
	 * 数据源类型的字符串表现，用来临时保存数据的字符表现
	 */
	private String dataSourceTypeName;

	/**
	 * 数据源的名称
	 */
	private String dataSourceName;

	public final String getDataSourceName() {
		return dataSourceName;
	}

	public final void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * 初始化
	 */
	public void init() throws HTMLInitError {
		if (Util.isNotEmpty(getDBName()))
			try {
				// The connection is closed again in finally, so init only fails here if it cannot
				// be obtained; before obtains a fresh one for each run.
				conn = JDBCUtil.getConn(getDBName());
			} catch (SQLException e) {
				throw new HTMLInitError("初始化" + getDBName() + "数据源出错！", e);
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
					}
			}
		try {
			initCheck();
		} catch (Exception e) {
			throw new HTMLInitError("初始化" + getDBName() + "数据源出错！", e);
		}
		// Only UPDATE gets an empty trs list here.
		if (Util.isEmpty(dataSourceTypeName)) {
			dataSourceType = DATASOURCETYPE_DEFAULT;
		} else {
			dataSourceType = DataSourceType.getDataSourceType(dataSourceTypeName);
		}
		if (dataSourceType == DataSourceType.UPDATE)
			trs = new ArrayList<Tr>();
		isInited = true;
	}

	public boolean isDataCache() {
		return dataCache;
	}

	public long getDataExpireTime() {
		return dataExpireTime;
	}

	/**
	 * 初始化数据检查，在数据源通过jdbc初始化完成后进入，例如在子类中dataSource可以在这里做标记，指示使用哪个dataSource
	 * 
	 * @throws Exception
	 */
	protected abstract void initCheck() throws Exception;

	/**
	 * 获取数据库名称，请在配置文件中配置
	 * 
	 * @return
	 */
	public abstract String getDBName();

	/**
	 * 设置属性，初始化前为静态属性，初始化后为动态属性
	 * 
	 * @param key
	 * @param value
	 */
	public void set(String key, String value) {
		// Handled before and after init alike and never stored; a value that cannot be parsed
		// falls back to the current time.
		if (key.equals("emailStartExecuteDate")) {
			try {
				startDate = Util.dateParseComplete(value);
			} catch (ParseException e) {
				LOG.warn("传递的执行时间格式错误！", e);
				startDate = new Date();
			}
			return;
		}

		// Before init the cache and type keys also set their fields, and every key is stored as
		// static. After init those three keys are ignored, as is any key already static.
		if (!isInited) {
			if (key.equals(DATACACHED))
				dataCache = Boolean.parseBoolean(value);
			else if (key.equals(DATAEXPIRETIME)) {
				dataExpireTime = Util.propertyStringTimeToLong(value);
			} else if (key.equals(DATASOURCETYPE)) {
				dataSourceTypeName = value;
			}
			staticProps.put(key, value);
		} else if (!(key.equals(DATACACHED) || key.equals(DATAEXPIRETIME) || key.equals(DATASOURCETYPE))
				&& !staticProps.containsKey(key))
			dynamicProps.put(key, value);
	}

	/**
	 * 获取属性值，优先取静态属性
	 * 
	 * @param key
	 * @return
	 */
	public Object getProperty(String key) {
		Object value = staticProps.get(key);
		if (Util.isEmpty(value)) {
			return dynamicProps.get(key);
		}
		return value;
	}

	public void setDatas(List<Tr> trs) {
		// The list held before, such as the one made in init, is cleared, and the caller's list is
		// then kept by reference.
		if (this.trs != null)
			this.trs.clear();
		this.trs = trs;
	}

	public void before() throws Exception {
		if (Util.isNotEmpty(getDBName()))
			conn = JDBCUtil.getConn(getDBName());
		clearErrorsAndWarns();
	}

	/**
	 * 执行方法
	 * 
	 * @return
	 * @throws Exception
	 */
	protected abstract List<Tr> getRecords() throws Exception;

	protected String getDataSourceId() {
		// For example, static settings {dataCache=true} on class a.B give
		// "{dataCache=true}<<a.B>>"; the text depends on the map's iteration order.
		return staticProps.toString() + "<<" + getClass().getName() + ">>";
	}

	/**
	 * 内部使用Cache对象，来动态和实时获取DataSource，以保证数据的时效性
	 * 
	 * @return
	 * @throws Exception
	 */
	public final List<Tr> getAllDocuments() throws Exception {
		String className = this.getClass().getSimpleName();
		if (!dataCache) {
			LOG.info("<<" + dataSourceType.toString() + ">>由于dataCache=false，下面开始重新获取数据源" + className + "的信息！");
			List<Tr> trs = getRecords();
			LOG.info("重新获取数据源" + className + "成功！");
			return trs;
		} else {
			String propString = getDataSourceId();
			LOG.info("数据源" + className + "的缓存ID为：" + propString);
			Cache cache = caches.get(propString);
			if (cache == null) {
				LOG.info("数据源缓存中不存在缓存ID为" + propString + "的缓存数据，现在开始初始化该缓存数据！");
				cache = new Cache();
				caches.put(propString, cache);
			}
			// UPDATE looks up each incoming row of trs by its key columns: hits come from the
			// cache, misses stay in trs for getRecords to fetch, and the combined result
			// overwrites the cache. For example, with incoming keys A, B, C and A, B cached, trs
			// shrinks to C, and the result is cached A, B plus what getRecords returns.
			switch (dataSourceType) {
			case UPDATE:
				List<Tr> result = new ArrayList<Tr>();
				List<Tr> puts = new ArrayList<Tr>();
				if (!cache.isCacheAvailable(this)) {
					LOG.info("<<PUT>>数据源" + className + "拥有的cache已经过期，现在重新获取数据源！");
				} else if (cache.getCache().size() > 0) {
					Map<String, Tr> map = cache.getCache();
					// 从旧的缓存中找，如果存在添加到结果中，不存在标记
					for (Tr tr : trs) {
						if (map.containsKey(tr.getKeyCols())) {
							result.add(map.get(tr.getKeyCols()));
						} else {
							// 不存在的情况，需要重新在数据库中获取
							puts.add(tr);
						}
					}

					LOG.info("<<UPDATE>>数据源" + className + "更新的数据量大小为" + puts.size());
					if (puts.size() == 0) {
						// 表明数据都是在缓存中找到的
						return result;
					}
					trs.clear();
					trs.addAll(puts);
				}

				// When the cache is expired or empty, trs is left whole and getRecords reads every
				// row.
				result.addAll(getRecords());
				puts.clear();
				cache.overwrite(result);
				return result;
			// PUT and ADD share this branch: a fresh, non-empty cache is returned as a copy of its
			// values in map order; otherwise getRecords runs and replaces the cache.
			default:
				if (!cache.isCacheAvailable(this)) {
					LOG.info("<<PUT>>数据源" + className + "拥有的cache已经过期，现在重新获取数据源！");
				} else {
					if (cache.getCache().size() > 0) {
						LOG.info("<<PUT>>由于数据源" + className + "拥有cache，且没有过期，现在直接返回缓存数据！");
						return new ArrayList<Tr>(cache.getCache().values());
					} else {
						// 缓存中还没有数据
						LOG.info("<<PUT>>数据源" + className + "拥有的cache不存在，现在为cache获取第一次的数据源！");
					}
				}
				List<Tr> list = getRecords();
				cache.overwrite(list);
				return list;
			}
		}
	}

	protected abstract void close();

	/**
	 * 清理
	 */
	public void clear() {
		clearErrorsAndWarns();
		startDate = null;
		// The subclass close runs first, then the connection from before is closed; errors on
		// close are ignored.
		close();
		if (conn != null)
			try {
				conn.close();
			} catch (SQLException e) {
			}
	}

	protected void closeSQL(Connection conn, Statement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
		if (ps != null)
			try {
				ps.close();
			} catch (SQLException e) {
			}
		// The source's own connection is left open here; clear closes it.
		if (conn != null && conn != this.conn)
			try {
				conn.close();
			} catch (SQLException e) {
			}
	}

	public static void clearDataSourceCache() {
		// Each call starts a new single-thread scheduler. The interval is divided by 1000 and used
		// as seconds, so 60000 gives a 60 s delay and period, and a value below 1000 makes the
		// period 0, which scheduleAtFixedRate rejects.
		ScheduledExecutorService clearCache = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("clearDataSourceCache");
				return t;
			}
		});

		clearCache.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				LOG.debug("开始清理各个数据源的缓存数据……");
				// Iterating a synchronizedMap's key set needs the map's lock, so puts from
				// getAllDocuments wait until the sweep ends.
				synchronized (caches) {
					for (String key : caches.keySet()) {
						Cache cache = caches.get(key);
						if (cache != null)
							cache.clear();
					}
				}
				LOG.debug("数据源的缓存数据清理完毕！");
			}
		}, Configuration.DEFAULT_DATASOURCE_CLEARCACHE_INTERVAL / 1000,
				Configuration.DEFAULT_DATASOURCE_CLEARCACHE_INTERVAL / 1000, TimeUnit.SECONDS);

	}
}
