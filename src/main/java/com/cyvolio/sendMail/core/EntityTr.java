package com.cyvolio.sendMail.core;

import com.yq.tool.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class EntityTr implements Tr {

	private final Map<String, Object> map;

	/**
	 * Static cache keyed by class name; each value maps a field name to its accessors.
	 */
	private static final Map<String, Map<String, Col>> entityTrColumns = new HashMap<String, Map<String, Col>>();

	private final String className = this.getClass().getName();

	/**
	 * 按类缓存本类及父类字段的get/set方法
	 */
	public EntityTr() {
		Map<String, Col> columns = entityTrColumns.get(className);
		if (columns == null) {
			columns = new HashMap<String, Col>();
			Field[] fields = this.getClass().getDeclaredFields();
			if (Util.isNotEmpty(fields)) {
				initFields(fields, columns);
			}
			Class<?> clazz = this.getClass().getSuperclass();
			// Superclass fields are scanned after the class's own fields, up to but excluding
			// Object, and a same-named field found later replaces the earlier entry.
			while (clazz != null && clazz != Object.class) {
				fields = clazz.getDeclaredFields();
				if (Util.isNotEmpty(fields)) {
					initFields(fields, columns);
				}
				clazz = clazz.getSuperclass();
			}
			entityTrColumns.put(className, columns);
		}
		this.map = new HashMap<String, Object>();
	}

	private void initFields(Field[] fields, Map<String, Col> columns) {

		for (Field field : fields) {
			String fieldName = field.getName();
			String setMethod = null;
			String getMethod = null;
			String firstUpperChar = fieldName.substring(0, 1).toUpperCase();
			Class<?> fieldType = field.getType();
			// Only wrapper Boolean fields get is-style names: 'isOpen' maps to setOpen and isOpen,
			// 'open' maps to setOpen and isOpen. Primitive boolean and all other types use setX
			// and getX.
			if (fieldType == Boolean.class) {
				String thirdChar = fieldName.substring(2, 3);
				if (fieldName.startsWith("is") && thirdChar.equals(thirdChar.toUpperCase()))
					setMethod = "set" + fieldName.substring(2);
				else
					setMethod = "set" + firstUpperChar + fieldName.substring(1);
			} else
				setMethod = "set" + firstUpperChar + fieldName.substring(1);
			Method setter = null;
			try {
				// getMethod finds only public methods, and a missing one is left null.
				setter = this.getClass().getMethod(setMethod, fieldType);
			} catch (Exception e) {
			}

			if (fieldType == Boolean.class) {
				String thirdChar = fieldName.substring(2, 3);
				if (fieldName.startsWith("is") && thirdChar.equals(thirdChar.toUpperCase()))
					getMethod = fieldName;
				else
					getMethod = "is" + firstUpperChar + fieldName.substring(1);
			} else
				getMethod = "get" + firstUpperChar + fieldName.substring(1);
			Method getter = null;
			try {
				getter = this.getClass().getMethod(getMethod);
				// A getter whose return type is not exactly the field type is discarded.
				if (getter.getReturnType() != fieldType)
					getter = null;
			} catch (Exception e) {
			}
			if (getter != null || setter != null) {
				Col col = new Col();
				col.setFieldName(fieldName);
				col.setFieldType(fieldType);
				col.setGetterMethod(getter);
				col.setSetterMethod(setter);
				columns.put(fieldName, col);
			}
		}
	}

	class Col {
		private String fieldName;

		private Class<?> fieldType;

		private Method setterMethod;

		private Method getterMethod;

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public Class<?> getFieldType() {
			return fieldType;
		}

		public void setFieldType(Class<?> fieldType) {
			this.fieldType = fieldType;
		}

		public Method getSetterMethod() {
			return setterMethod;
		}

		public void setSetterMethod(Method setterMethod) {
			this.setterMethod = setterMethod;
		}

		public Method getGetterMethod() {
			return getterMethod;
		}

		public void setGetterMethod(Method getterMethod) {
			this.getterMethod = getterMethod;
		}

		public boolean containsGetters() {
			return getterMethod != null;
		}

		public boolean containsSetters() {
			return setterMethod != null;
		}
	}

	@Override
	public void put(String key, Object value) {
		// The raw value always goes into the map, even for keys with no field; then any setter is
		// invoked, and a failing setter is only logged.
		Col col = entityTrColumns.get(className).get(key);
		map.put(key, value);
		if (col == null || !col.containsSetters()) {
			return;
		} else if (col.containsSetters()) {
			Method setter = col.getSetterMethod();
			try {
				setter.invoke(this, value);
			} catch (Exception e) {
				LOG.error(e);
			}
		}

	}

	/**
	 * 调用get方法获取相关字段以覆盖map里的值
	 */
	@Override
	public Map<String, Object> toMap() {
		for (String fieldName : entityTrColumns.get(className).keySet()) {
			Col col = entityTrColumns.get(className).get(fieldName);
			if (col.containsGetters()) {
				Method getter = col.getGetterMethod();
				try {
					map.put(fieldName, getter.invoke(this));
				} catch (Exception e) {
					LOG.error(e);
				}
			}
		}
		// Returns the instance's own map, not a copy; keys with no getter keep whatever put last
		// stored.
		return map;
	}

	/**
	 * 本方法应该调用toMap方法 以保证状态都是最新的
	 */
	@Override
	public String toDocument() {
		toMap();
		StringBuffer document = new StringBuffer("{");
		// Only cached fields are written, so map keys with no field are left out; values are
		// written by toString without quotes, e.g. {name:abc,count:3}.
		for (String fieldName : entityTrColumns.get(className).keySet()) {
			Col col = entityTrColumns.get(className).get(fieldName);
			if (col.containsGetters()) {
				Method getter = col.getGetterMethod();
				document.append(fieldName).append(":");
				try {
					document.append(getter.invoke(this)).append(",");
				} catch (Exception e) {
					LOG.error(e);
				}
			} else if (map.containsKey(fieldName)) {
				document.append(fieldName).append(":").append(map.get(fieldName)).append(",");
			}
		}
		// Drops the trailing comma; with nothing written the result is {}.
		if (document.length() > 1)
			document.setLength(document.length() - 1);
		document.append("}");
		return document.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setDocument(String document) {
		// Util.stringToObject must yield a map; each entry goes through put so that setters run.
		Map<String, Object> map = (Map<String, Object>) Util.stringToObject(document);
		for (String key : map.keySet()) {
			this.put(key, map.get(key));
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EntityTr other = (EntityTr) obj;
		// The same reference, including both null, counts as equal; otherwise a null key on this
		// side is unequal.
		if (this.getKeyCols() == other.getKeyCols())
			return true;
		if (this.getKeyCols() == null)
			return false;
		return this.getKeyCols().equals(other.getKeyCols());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getKeyCols() == null) ? 0 : getKeyCols().hashCode());
		return result;
	}
}
