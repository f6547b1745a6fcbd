/*
 * Stand-in for the outside library com.yq.tool.util, which no registry serves: written from the
 * callers in this project, with only the members that they use.
 */
package com.yq.tool.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

/**
 * A properties file read as UTF-8, from the classpath or from a path.
 */
public abstract class ConfigFileUtil {
	private Properties props = new Properties();

	protected abstract String getFile();

	protected abstract boolean isFileInClasspath();

	/** (Re)reads the file; what was loaded before is replaced. */
	public void load() {
		Properties p = new Properties();
		try (InputStream in = getFile() == null ? null : isFileInClasspath()
				? ConfigFileUtil.class.getClassLoader().getResourceAsStream(getFile()) : new FileInputStream(getFile())) {
			if (in == null) {
				throw new RuntimeException("配置文件" + getFile() + "不存在！");
			}
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("读取配置文件" + getFile() + "失败！", e);
		}
		props = p;
	}

	public String get(String key) {
		return props.getProperty(key);
	}

	public String getString(String key) {
		return get(key);
	}

	public Set<Object> keySet() {
		return props.keySet();
	}

	/** The value converted to the default's type (Integer, Long, Boolean, String), or the default. */
	public Object getValue(String key, Object defaultValue) {
		String value = get(key);
		if (Util.isEmpty(value)) {
			return defaultValue;
		}
		value = value.trim();
		if (defaultValue instanceof Integer) {
			return Integer.valueOf(value);
		} else if (defaultValue instanceof Long) {
			return Long.valueOf(value);
		} else if (defaultValue instanceof Boolean) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	/** Milliseconds from a number with an optional unit d, h, m or s. */
	public long getInterval(String key) {
		return Util.propertyStringTimeToLong(get(key));
	}
}
