/*
 * Builds the rows of an email listing large recharge orders from the sending interval that ends at
 * now. handler runs four stages in order over one shared list of PayEntityTr. getUIDs reads
 * successful orders from the default JDBC database, and setGames and setExpireDate fill in game
 * and membership data from two named databases. setInformation then reads the HBase table
 * user_copy for first login, first and last pay dates and an average amount per recharge. A SQL
 * failure in the first three stages records an error, closes the table and ends the run, while an
 * HBase failure only flags that one user.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.HbaseUtil;
import com.cyvolio.sendMail.common.JDBCUtil;
import com.yq.tool.util.Util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.QualifierFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 发送大笔充值用户信息
 * 
 */
@Deprecated
public class SendPay1000Email extends SendMail {

	/**
	 * Database names passed to JDBCUtil.getConn by setExpireDate and setGames.
	 */
	private static final String JINZUAN_DB = "jinzuan";
	private static final String GAME_DB = "game";
	
	/**
	 * Property key holding a comma-separated list of user ids that getUIDs leaves out of the
	 * query.
	 */
	private static final String TESTUID = "testUID";

	@Override
	protected void handler() throws Exception {
		// The table is opened before the SQL stages, so each early return below has to close it
		// itself.
		HTableInterface table = HbaseUtil.getTable("user_copy");
		List<PayEntityTr> pays = null;
		try {
			/*1.获取充值情况*/
			pays = getUIDs(1000);
		} catch (SQLException e) {
			addError("实时获取金钻订单信息失败，可能原因：连接不上db1.example的数据库！", e);
			table.close();
			return;
		}

		try {
			/*2.获取充值用户的游戏连服信息*/
			setGames(pays);
		} catch (SQLException e) {
			addError("获取金钻会员的游戏区服信息失败，可能原因：连接不上db2.example的数据库！", e);
			table.close();
			return;
		}

		try {
			/*3.设置金钻过期时间*/
			setExpireDate(pays);
		} catch (SQLException e) {
			addError("获取金钻会员的会员过期时间失败，可能原因：连接不上db3.example的数据库！", e);
			table.close();
			return;
		}

		// Per-user failures do not stop the loop, and addRecord still runs after setInformation
		// throws, so the row is sent with whatever fields were set, such as 不存在 from setBasicInfo.
		for (PayEntityTr pay : pays) {
			try {
				/*4.获取充值用户的首次登陆时间、充值汇总、首次充值时间、上次充值时间*/
				setInformation(pay, table);
			} catch (IOException e) {
				LOG.error("获取HBase的数据出错！", e);
				addError("获取HBase中UID为"
						+ pay.getUid() + "的数据出错！", e);
			} catch (RuntimeException e) {
				// Any RuntimeException is reported as a missing first-pay time, which is the case
				// setBasicInfo signals by throwing one.
				LOG.warn(e);
				addError("警告：HBase中没有查询到UID为"
						+ pay.getUid() + "的首次充值时间，可能原因：该UID为新支付用户！");
			}
			/*5.添加记录*/
			addRecord(pay);
		}
		table.close();
	}

	/**
	 * Returns orders with status 'S' whose SuccessTime lies in [now - sendInterval(), now] and
	 * whose amount is at least money. The fourth column is built as "0<GameId>-<Serverid>" so that
	 * setGames can split it on '-'.
	 */
	protected List<PayEntityTr> getUIDs(int money) throws SQLException {
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		String format = "yyyy-MM-dd HH:mm:ss";
		StringBuffer sqlBuffer = new StringBuffer("select ToInnerUserid,SuccessTime,payMondey,CONCAT('0', GameId,'-',Serverid) from paydetailok where OrderIdStatus='S' and SuccessTime >=? and SuccessTime <=? and paymondey>=?");
		
		// Excluded ids become bind parameters: testUID "a,b" appends " and ToInnerUserid not in
		// (?,?)", and setLength drops the trailing comma. When the property is empty, uids stays
		// empty, so the loop further down binds nothing.
		String uid = getProperties(TESTUID);
		String[] uids = new String[0];
		if(Util.isNotEmpty(uid)){
			sqlBuffer.append(" and ToInnerUserid not in (");
			uids = uid.split(",");
			for (int i = 0; i < uids.length; i++) {
				sqlBuffer.append("?,");
			}
			sqlBuffer.setLength(sqlBuffer.length()-1);
			sqlBuffer.append(")");
		}
		String sql = sqlBuffer.toString();
		List<PayEntityTr> pays = new ArrayList<PayEntityTr>();
		// Both bounds are yyyy-MM-dd HH:mm:ss text, so the database compares them with
		// SuccessTime, and both ends are inclusive.
		String to = Util.dateFormat(now.getTime(),format);
		String from = Util.dateFormat(now.getTime()-sendInterval(),format);
		LOG.debug(sql);
		try {
			conn = JDBCUtil.get();
			pstm = conn.prepareStatement(sql);
			pstm.setString(1, from);
			pstm.setString(2, to);
			pstm.setDouble(3, money);
			for (int i = 0; i < uids.length; i++) {
				// Exclusion parameters start at index 4, after the two time bounds and the amount.
				pstm.setString(4 + i, uids[i]);
			}
			rs = pstm.executeQuery();
			while (rs.next()) {
				PayEntityTr pay = new PayEntityTr();
				pay.setUid(rs.getString(1));
				pay.setPtime(rs.getString(2));
				// The amount is kept as double text, such as "1000.0", and SendPayEmail parses it
				// back with Double.parseDouble.
				pay.setAmount(String.valueOf(rs.getDouble(3)));
				pay.setGame(rs.getString(4));
				pays.add(pay);
			}
		} catch (SQLException e) {
			LOG.error(e);
			throw e;
		} finally {
			close(conn, pstm, rs);
		}
		return pays;
	}

	/**
	 * 设置游戏区服信息。<br/>
	 * 当连接不上游戏数据库时，会抛出SQLException。
	 */
	protected void setGames(List<PayEntityTr> pays) throws SQLException {
		// One connection serves the whole list, and each order gets its own statement and result
		// set, which are closed per iteration.
		Connection conn = null;
		try {
			conn = JDBCUtil.getConn(GAME_DB);
			for (PayEntityTr pay : pays) {
				// With one part, the query matches on the game only; with two parts, it matches on
				// game and server; with any other count, no query runs and the order is marked.
				String[] gamesInfo = pay.getGame().split("-");
				String sql = null;
				if (gamesInfo.length == 1) {
					sql = "select g.gameName, s.fenQuName from games g join gameservers s on s.gameId=g.gameId where g.gameId=?";
				} else if (gamesInfo.length == 2) {
					sql = "select g.gameName, s.fenQuName from games g join gameservers s on s.gameId=g.gameId where g.gameId=? and s.serverId=?";
				} else {
					pay.setGame("订单没有提供");
					continue;
				}
				PreparedStatement pstm = null;
				ResultSet rs = null;
				try {
					pstm = conn.prepareStatement(sql);
					for (int i = 0; i < gamesInfo.length; i++) {
						pstm.setString(i + 1, gamesInfo[i]);
					}
					rs = pstm.executeQuery();
					// Only the first matching row is used, so a game-only match across several
					// servers reports the first server name returned.
					if (rs.first()) {
						pay.setGame(rs.getString(1) + "-" + rs.getString(2));
					} else {
						pay.setGame("不存在");
					}
				} catch (SQLException e) {
					LOG.warn(e);
					pay.setGame("查询出错");
				} finally {
					close(null, pstm, rs);
				}
			}
		} catch (SQLException e) {
			LOG.error(e);
			throw e;
		} finally {
			close(conn, null, null);
		}
	}

	/**
	 * 设置金钻的会员过期时间<br/>
	 * 当连接不上金钻数据库时，会抛出SQLException
	 */
	protected void setExpireDate(List<PayEntityTr> pays) throws SQLException {
		// One prepared statement is rebound with each uid, and its result set is closed per user.
		// The statement and connection are closed once at the end.
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = JDBCUtil.getConn(JINZUAN_DB);
			ps = conn.prepareStatement("select memberExpireDate from jinzuan_membership where userId=?");
			for (PayEntityTr pay : pays) {
				ResultSet rs = null;
				try {
					ps.setString(1, pay.getUid());
					rs = ps.executeQuery();
					if (rs.first()) {
						pay.setJinzuanExpireDate(rs.getString(1));
					} else {
						pay.setJinzuanExpireDate("不存在");
					}
				} catch (SQLException e) {
					LOG.warn(e);
					pay.setJinzuanExpireDate("查询出错");
				} finally {
					close(null, null, rs);
				}
			}
		} catch (SQLException e) {
			LOG.error(e);
			throw e;
		} finally {
			close(conn, ps, null);
		}
	}

	/**
	 * The order matters here. setBasicInfo must first put yyMMdd text into firstPay and lastPay,
	 * and from and to capture that raw text for the HBase qualifier range before firstPay is
	 * rewritten for display.
	 */
	private void setInformation(PayEntityTr pay, HTableInterface table)
			throws IOException {
		String uid = pay.getUid();
		/* 设置首次登陆时间、首次充值时间、上次充值时间 */
		try {
			setBasicInfo(table, pay);
		} catch (IOException e) {
			LOG.error(e);
			throw e;
		}
		String from = pay.getFirstPay();
		String to = pay.getLastPay();
		// 格式化时间
		try {
			// Turns the yyMMdd first-pay text into yyyy-MM-dd for the email. If parsing fails, the
			// yyMMdd value is left in place.
			pay.setFirstPay(Util.dateFormat(
					Util.dateParse(from, "yyMMdd"),
					"yyyy-MM-dd"));
		} catch (ParseException e1) {
		}
		double amount = 0;// 总金额
		double count = 0;// 次数
		try {
			amount = getPayAmount(from, to, table, uid);
		} catch (IOException e) {
			LOG.error(e);
			throw e;
		}
		try {
			count = getPayCount(from, to, table, uid);
		} catch (IOException e) {
			LOG.error(e);
			throw e;
		}
		
		LOG.debug("amount:"+amount+",count:"+count);
		// The average is amount/count rounded to 2 places. For example, amount 3000 and count 4
		// give 750. A count of 0 yields "0" instead of a division by zero.
		pay.setAmount_count(count==0.0?"0":String.valueOf(Util.getRoundOfDouble(amount/count, 2)));
	}

	/**
	 * 获取from-to时间段内的充值总额
	 */
	private double getPayAmount(String from, String to, HTableInterface table,
			String uid) throws IOException {
		// Scans rows whose keys begin with uid + "$". The stop row appends '~', which sorts after
		// the letters and digits, so keys like uid$ followed by such characters fall inside the
		// range.
		String startRow = uid + "$";
		String stopRow = startRow + "~";
		Scan scan = new Scan();
		scan.addFamily(HbaseUtil.hFamily);
		scan.setCaching(100);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));
		String fromStr = "pay_d_amt_" + from;
		String toStr = "pay_d_amt_" + to;
		FilterList flist = new FilterList(
				FilterList.Operator.MUST_PASS_ALL);
		// The two filters keep qualifiers between pay_d_amt_<from> and pay_d_amt_<to>, inclusive,
		// in byte order. Because yyMMdd is fixed width, byte order matches day order.
		QualifierFilter filter1 = new QualifierFilter(
				CompareFilter.CompareOp.GREATER_OR_EQUAL,
				new BinaryComparator(Bytes.toBytes(fromStr)));
		QualifierFilter filter2 = new QualifierFilter(
				CompareFilter.CompareOp.LESS_OR_EQUAL,
				new BinaryComparator(Bytes.toBytes(toStr)));
		flist.addFilter(filter1);
		flist.addFilter(filter2);
		scan.setFilter(flist);
		ResultScanner resultScanner = table.getScanner(scan);
		double amount = 0;
		if (resultScanner != null) {
			for (Result result : resultScanner) {
				List<KeyValue> keyValues = result.list();
				if (keyValues != null) {
					for (KeyValue tmp : keyValues) {
						// Each matching cell holds decimal text, and all of them are summed into
						// the total amount.
						amount += Double.parseDouble(Bytes
								.toString(tmp.getValue()));
					}
				}
			}
			resultScanner.close();
		}
		return amount;
	}

	/**
	 * 获取充值笔数
	 */
	private double getPayCount(String from, String to, HTableInterface table,
			String uid) throws IOException {
		String startRow = uid + "$";
		String stopRow = startRow + "~";
		Scan scan = new Scan();
		scan.addFamily(HbaseUtil.hFamily);
		scan.setCaching(100);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));
		// Qualifiers starting with pay_d_amt_ fall outside this range, because 'a' sorts after
		// every digit that follows pay_d_ in the bounds.
		String fromStr = "pay_d_" + from;
		String toStr = "pay_d_" + to;
		FilterList flist = new FilterList(
				FilterList.Operator.MUST_PASS_ALL);
		QualifierFilter filter1 = new QualifierFilter(
				CompareFilter.CompareOp.GREATER_OR_EQUAL,
				new BinaryComparator(Bytes.toBytes(fromStr)));
		QualifierFilter filter2 = new QualifierFilter(
				CompareFilter.CompareOp.LESS_OR_EQUAL,
				new BinaryComparator(Bytes.toBytes(toStr)));
		flist.addFilter(filter1);
		flist.addFilter(filter2);
		scan.setFilter(flist);
		ResultScanner resultScanner = table.getScanner(scan);
		double count = 0;
		if (resultScanner != null) {
			for (Result result : resultScanner) {
				List<KeyValue> keyValues = result.list();
				if (keyValues != null) {
					for (KeyValue tmp : keyValues) {
						// The values of the per-day cells are summed as the number of recharges,
						// so a day cell holding 3 adds 3.
						count += Double.parseDouble(Bytes
								.toString(tmp.getValue()));
					}
				}
			}
			resultScanner.close();
		}
		return count;
	}

	/**
	 * 设置首次登陆时间、首次充值时间、上次充值时间；
	 * 没有首次充值时间时抛出RuntimeException
	 */
	protected void setBasicInfo(HTableInterface table, PayEntityTr pay)
			throws IOException {
		// Reads the first-login, first-pay and last-pay cells from the user's row, using the key
		// built by HbaseUtil.getRowKey.
		byte[] rowKey = HbaseUtil.getRowKey(pay.getUid());
		Get get = new Get(rowKey);
		get.addFamily(HbaseUtil.hFamily);
		get.addColumn(HbaseUtil.hFamily, HbaseUtil.hTagFirstLoginColumn);
		get.addColumn(HbaseUtil.hFamily, HbaseUtil.hFirstPayColumn);
		get.addColumn(HbaseUtil.hFamily, HbaseUtil.hLastPayColumn);
		Result result = table.get(get);

		byte[] firstLogin = result.getValue(HbaseUtil.hFamily,
				HbaseUtil.hTagFirstLoginColumn);
		byte[] firstPay = result
				.getValue(HbaseUtil.hFamily, HbaseUtil.hFirstPayColumn);
		byte[] lastPay = result
				.getValue(HbaseUtil.hFamily, HbaseUtil.hLastPayColumn);

		// Cells hold epoch seconds as decimal text. The 1000L keeps the product in long;
		// 1500000000 * 1000 would overflow int.
		// A missing first-login cell leaves firstLogin unset, shown as 不存在.
		if (firstLogin != null) {
			Date firstLoginDate = new Date(
					Integer.parseInt(Bytes.toString(firstLogin)) * 1000L);
			pay.setFirstLogin(Util.dateFormat(firstLoginDate));
		}
		// A missing first-pay cell sets both display fields to 不存在 and throws. handler reports
		// this as a new paying user but still adds the row.
		if (firstPay == null) {
			pay.setFirstPay("不存在");
			pay.setAmount_count("不存在");
			throw new RuntimeException();
		}
		Date firstDate = new Date(
				Integer.parseInt(Bytes.toString(firstPay)) * 1000L);
		Date lastDate = new Date(Integer.parseInt(Bytes.toString(lastPay)) * 1000L);
		
		// The dates are stored as yyMMdd so that setInformation can build the pay_d_ and
		// pay_d_amt_ qualifier names from them.
		pay.setFirstPay(Util.dateFormat(firstDate,"yyMMdd"));
		pay.setLastPay(Util.dateFormat(lastDate,"yyMMdd"));
	}
	
	@Override
	protected String getFile() {
		// Name of the properties file this email uses, read through getProperties for keys such as
		// testUID.
		return "_1000pay.properties";
	}

	@Override
	protected void after() {
	}
	
	/**
	 * Closes in the order result set, statement, connection. Each argument may be null, and close
	 * errors are swallowed so that one failure does not skip the others.
	 */
	private static void close(Connection conn, Statement ps, ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {
			}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void main(String[] args) {
	}
}
