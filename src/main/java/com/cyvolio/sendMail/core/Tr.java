package com.cyvolio.sendMail.core;

import com.yq.tool.util.LoggerUtil;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A row handed to Table, which reads toMap by the table's column names.
 */
public interface Tr extends Serializable {
	Logger LOG = LoggerUtil.getSystemLOG();

	/**
	 * 返回 生成HTML关键字段。<br/>
	 * 不要返回 null 或空串
	 * 
	 * @return 多个key之间以英文逗号 , 隔开！
	 */
	String getKeyCols();

	/**
	 * 添加数据
	 * 
	 * @param key
	 * @param value
	 */
	void put(String key, Object value);

	/**
	 * 得到包含所有信息的
	 * 
	 * @return
	 */
	String toDocument();

	void setDocument(String document);

	/**
	 * 使用Map来封装记录的各个字段信息
	 * 
	 * @return
	 */
	Map<String, Object> toMap();

	/**
	 * An empty or "white" value makes Table use its configured row color.
	 */
	String getRecordColor();
}
