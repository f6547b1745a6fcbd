/*
 * Runs the configured SQL over a time window and turns each result row into a record keyed by its
 * first column, with every column stored under its label. initCheck rejects a source without sql,
 * and getDBName returns the db property. The statement and result set are closed after reading,
 * but closeSQL is given no connection.
 */
package com.cyvolio.sendMail.core;

import com.yq.tool.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通过jdbc执行配置的sql获取数据：db为JDBCUtil中的数据库名，sql中的?依次为邮件统计时间段的开始时间和结束时间
 */
public class JDBCDataSource extends DataSource {
	private static final String DB = "db";
	private static final String SQL = "sql";
	private static final String SENDINTERVAL = "sendInterval";

	@Override
	protected void initCheck() throws Exception {
		if (Util.isEmpty(getProperty(SQL))) {
			throw new Exception("数据源" + getDataSourceName() + "没有配置sql！");
		}
	}

	@Override
	public String getDBName() {
		return Util.objectToString(getProperty(DB));
	}

	/**
	 * 每行结果为一个Tr，以第一列的值为关键字段
	 */
	@Override
	protected List<Tr> getRecords() throws Exception {
		String sql = getProperty(SQL).toString();
		// The window ends at the startDate field, or at the current time when it is unset.
		Date end = startDate == null ? new Date() : startDate;
		Object interval = getProperty(SENDINTERVAL);
		// The window starts sendInterval milliseconds before its end, so sendInterval=600000 gives
		// the ten minutes before end; with no interval, start equals end.
		Date start = new Date(end.getTime() - (Util.isEmpty(interval) ? 0 : Long.parseLong(interval.toString())));
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Tr> list = new ArrayList<Tr>();
		try {
			ps = conn.prepareStatement(sql);
			// Counts the ? marks as the number of characters lost when they are removed.
			int params = sql.length() - sql.replace("?", "").length();
			for (int i = 0; i < params; i++) {
				// Parameters alternate start, end, start and so on, so two ? marks bound the
				// window.
				ps.setString(i + 1, Util.dateFormat(i % 2 == 0 ? start : end));
			}
			rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				// getColumnLabel follows SQL aliases, so an "as uid" column is stored as uid.
				Tr tr = new MapEntityTr(rs.getString(1));
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					tr.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				list.add(tr);
			}
		} finally {
			closeSQL(null, ps, rs);
		}
		return list;
	}

	@Override
	protected void close() {
	}
}
