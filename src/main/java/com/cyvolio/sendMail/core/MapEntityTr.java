/*
 * A record that keeps its fields in the inherited map, with a key fixed at construction and an
 * optional colour read from the recordColor field.
 */
package com.cyvolio.sendMail.core;

/**
 * 以Map保存字段的记录，字段名即查询结果的列名
 */
public class MapEntityTr extends EntityTr {
	private final String key;

	public MapEntityTr(String key) {
		this.key = key;
	}

	@Override
	public String getKeyCols() {
		return key;
	}

	/**
	 * 查询结果中有recordColor列时，使用该列的值作为记录的颜色
	 */
	@Override
	public String getRecordColor() {
		Object color = toMap().get("recordColor");
		return color == null ? null : color.toString();
	}
}
