/*
 * Keeps only the records whose field named by the column property equals the value property, both
 * compared as strings; a missing field or missing value drops the record, and input order is kept.
 */
package com.cyvolio.sendMail.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 只保留字段column的值等于value的记录，column和value均为该过滤器的配置
 */
public class EqualsFilter extends Filter {

	@Override
	public List<Tr> filter(List<Tr> trs) throws Exception {
		Object column = getProperty("column");
		Object value = getProperty("value");
		List<Tr> result = new ArrayList<Tr>();
		for (Tr tr : trs) {
			Object field = tr.toMap().get(column);
			if (field != null && value != null && field.toString().equals(value.toString())) {
				result.add(tr);
			}
		}
		return result;
	}
}
