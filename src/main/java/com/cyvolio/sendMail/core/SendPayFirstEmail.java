/*
 * Selects pay records whose user is paying for the first time and adds them as rows of the
 * first-pay mail table. handler fetches pay records with getUIDs(1) and fills in game info with
 * setGames. It then opens the HBase table user_copy once, tests each record with isNewPayUID, and
 * closes the table. If either database step fails, it logs an error and returns before touching
 * HBase, so no rows are added. isNewPayUID also writes the first-login time into the record it
 * checks.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.HbaseUtil;
import com.yq.tool.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

@Deprecated
public class SendPayFirstEmail extends SendPay1000Email {

	@Override
	protected void handler() throws SQLException {
		List<PayEntityTr> pays = null;
		try {
			pays = this.getUIDs(1);
		} catch (SQLException e) {
			addError(
					"实时获取金钻订单信息失败，可能原因：连接不上db-order.example的数据库！",
					e);
			return;
		}
		try {
			setGames(pays);
		} catch (SQLException e) {
			addError(
					"获取金钻会员的游戏区服信息失败，可能原因：连接不上db-game.example的数据库！",
					e);
			return;
		}

		HTableInterface table = HbaseUtil.getTable("user_copy");

		for (PayEntityTr pay : pays) {
			if (isNewPayUID(table, pay)) {
				addRecord(pay);
			}
		}
		try {
			table.close();
		} catch (IOException e) {
			LOG.error(e);
		}
	}

	protected boolean isNewPayUID(HTableInterface table, PayEntityTr pay) {
		byte[] rowKey = HbaseUtil.getRowKey(pay.getUid());
		Get get = new Get(rowKey);
		get.addFamily(HbaseUtil.hFamily);
		get.addColumn(HbaseUtil.hFamily, HbaseUtil.hTagFirstLoginColumn);
		get.addColumn(HbaseUtil.hFamily, HbaseUtil.hFirstPayColumn);
		Result result;
		try {
			result = table.get(get);
		} catch (IOException e) {
			LOG.error(e);
			// A failed HBase read counts as not new, so that pay is left out rather than ending
			// the loop.
			return false;
		}

		byte[] firstPay = result.getValue(HbaseUtil.hFamily,
				HbaseUtil.hFirstPayColumn);

		byte[] firstLogin = result.getValue(HbaseUtil.hFamily,
				HbaseUtil.hTagFirstLoginColumn);

		if (firstLogin == null) {
			pay.setFirstLogin(pay.getPtime());
			return true;
		} else {
			// The stored value is epoch seconds as a decimal string, so 1500000000 becomes
			// 1500000000000 ms; the long literal keeps that product from overflowing int.
			Date firstLoginDate = new Date(Integer.parseInt(Bytes
					.toString(firstLogin)) * 1000l);
			pay.setFirstLogin(Util.dateFormat(firstLoginDate));

			if (firstPay == null) {
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				return true;
			} else {
				Date firstPayDate = new Date(Integer.parseInt(Bytes
						.toString(firstPay)) * 1000l);
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>hbase:"
						+ firstPayDate + ",pay:" + pay.getPtime());
				Date payDate = null;
				try {
					payDate = Util.dateParse(pay.getPtime(), "yyyy-MM-dd HH:mm:ss");
				} catch (ParseException e) {
					LOG.error("日期转换失败:" + pay.getPtime(), e);
					return false;
				}
				// A pay counts as first only when its time equals the stored first-pay time to the
				// millisecond, so a later pay by the same user returns false.
				if (payDate.getTime() == firstPayDate.getTime()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected String getFile() {
		return "_firstPay.properties";
	}
}
