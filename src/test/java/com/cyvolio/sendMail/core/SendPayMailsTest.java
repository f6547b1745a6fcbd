/*
 * Runs the three pay mails end to end against the SQL tables, the HBase user table and a stub CRM
 * HTTP server, then checks their rows, warnings and summary. Before each test, six payments of
 * known shape, the HBase rows of those UIDs and one membership are rebuilt, so each expected cell
 * traces back to the fixtures. Single tests also cover new-payer detection, test-UID exclusion,
 * game naming and an unreachable table.
 */
package com.cyvolio.sendMail.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvolio.sendMail.MailTestBase;
import com.cyvolio.sendMail.common.HbaseUtil;
import com.sun.net.httpserver.HttpServer;
import com.yq.tool.util.Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.CrmServer;

class SendPayMailsTest extends MailTestBase {
	/**
	 * 10000 is listed so that its HBase rows are cleared as well; as a test UID it stays out of
	 * every mail.
	 */
	private static final String[] UIDS = { "30001", "30002", "30003", "30004", "30005", "10000" };
	/**
	 * Fixed instants in epoch milliseconds; HBase gets them as seconds, and the mails print them
	 * back as date text.
	 */
	private static final long FIRST_LOGIN = java.sql.Timestamp.valueOf("2026-01-01 08:00:00").getTime();
	private static final long FIRST_PAY = java.sql.Timestamp.valueOf("2026-03-01 10:00:00").getTime();
	private static final long LAST_PAY = java.sql.Timestamp.valueOf("2026-03-05 10:00:00").getTime();
	private static HttpServer crm;
	private static HTableInterface table;
	/**
	 * Each payment time is a few minutes before the test starts, and t3 is used for two orders.
	 */
	private final Date t1 = ago(2), t2 = ago(3), t3 = ago(4), t5 = ago(5);

	@BeforeAll
	static void startCrm() throws Exception {
		// The CRM file gives 30001 a call today and 30002 an older call, so only one UID counts as
		// reached today; 30003 has no entry.
		String today = Util.dateFormat(new Date(), "yyyy-MM-dd");
		Files.write(Paths.get("target/customers.json"), ("{\"30001\":{\"lastCaller\":\"张三\",\"lastCallTime\":\"" + today
				+ " 09:30:00\",\"vipGrade\":3,\"customerService\":\"李四\"},\"30002\":{\"lastCaller\":\"王五\",\"lastCallTime\":\"2020-01-01 09:00:00\","
				+ "\"vipGrade\":1,\"customerService\":\"赵六\"}}").getBytes(StandardCharsets.UTF_8));
		// The server and the shared HBase table are both closed in stopCrm.
		crm = CrmServer.start(8090, "target/customers.json");
		table = HbaseUtil.getTable(HbaseUtil.USER_TABLE_NAME);
	}

	@AfterAll
	static void stopCrm() throws Exception {
		crm.stop(0);
		table.close();
	}

	private static void hbase(String row, String column, String value) throws Exception {
		Put put = new Put(Bytes.toBytes(row));
		put.add(HbaseUtil.hFamily, Bytes.toBytes(column), Bytes.toBytes(value));
		table.put(put);
	}

	/**
	 * 30001: 1500, an old payer with HBase history; 30002: 2000, nothing in HBase; 30003: 500, a
	 * first login and no first pay; 30004: 3000 not successful; 30005: 100, its first pay is this
	 * order; 10000: 5000, a test UID.
	 */
	@BeforeEach
	void data() throws Exception {
		resetData();
		for (String uid : UIDS) {
			table.delete(new Delete(Bytes.toBytes(uid)));
			// Both the user row and the game-server row uid$01_3 are deleted, so counters from
			// earlier runs cannot leak into sums.
			table.delete(new Delete(Bytes.toBytes(uid + "$01_3")));
		}
		pay("30001", t1, 1500, 1, 3, "S");
		pay("30002", t2, 2000, 2, 1, "S");
		pay("30003", t3, 500, 1, 3, "S");
		pay("30004", t3, 3000, 1, 3, "F");
		pay("30005", t5, 100, 2, 1, "S");
		pay("10000", t1, 5000, 1, 3, "S");
		sql("jinzuan", "insert into jinzuan_membership values ('30001','2027-06-30')");
		hbase("30001", "lg_ft", String.valueOf(FIRST_LOGIN / 1000));
		hbase("30001", "pay_ft", String.valueOf(FIRST_PAY / 1000));
		hbase("30001", "pay_lt", String.valueOf(LAST_PAY / 1000));
		// The expected 750.0 equals (1000+2000)/(1+3), so the 9000 column dated after pay_lt is
		// not counted.
		hbase("30001$01_3", "pay_d_amt_260301", "1000");
		hbase("30001$01_3", "pay_d_amt_260305", "2000");
		hbase("30001$01_3", "pay_d_amt_260306", "9000");
		hbase("30001$01_3", "pay_d_260301", "1");
		hbase("30001$01_3", "pay_d_260305", "3");
		hbase("30003", "lg_ft", String.valueOf(FIRST_LOGIN / 1000));
		hbase("30005", "lg_ft", String.valueOf(FIRST_LOGIN / 1000));
		// 30005's first pay equals this order's time, which makes the order its first payment.
		hbase("30005", "pay_ft", String.valueOf(t5.getTime() / 1000));
	}

	/** Client connections to the port that are still open, from /proc/net/tcp and tcp6. */
	private static long openConnectionsTo(int port) throws Exception {
		// In the kernel's TCP tables, the third field is the remote address:port in hex and the
		// fourth is the state, where 01 means established.
		List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("/proc/net/tcp")));
		lines.addAll(Files.readAllLines(Paths.get("/proc/net/tcp6")));
		// Port 8090 becomes :1F9A.
		String remote = String.format(":%04X", port);
		return lines.stream().map(l -> l.trim().split("\\s+")).filter(c -> c[2].endsWith(remote) && c[3].equals("01")).count();
	}

	private static String time(Date d) {
		return Util.dateFormat(d);
	}

	@Test
	void pay1000Mail() throws Exception {
		new SendPay1000Email().sendEmail();
		String html = waitFor("大额充值用户", 2);
		// 10000, a test UID, and the failed 30004 both exceed 1000 yet are absent, leaving two
		// <tr> tags.
		assertEquals(2, html.split("<tr").length - 1);
		assertTrue(html.contains(row("30001", time(t1), "1500.0", "神魔-一区", "2027-06-30", "2026-01-01 08:00:00", "2026-03-01", "260305", "750.0")));
		// Without HBase data, each history cell shows the missing-value text and a warning names
		// the UID.
		assertTrue(html.contains(row("30002", time(t2), "2000.0", "仙侠-双线一服", "不存在", "不存在", "不存在", "不存在", "不存在")));
		assertTrue(html.contains("警告：HBase中没有查询到UID为30002的首次充值时间"));
	}

	@Test
	void firstPayMail() throws Exception {
		new SendPayFirstEmail().sendEmail();
		String html = waitFor("首次充值用户", 1);
		// Each first payer takes a different path: 30002 has no HBase login, so its order time
		// stands in; 30003 logged in but never paid; 30005's stored first pay is this order.
		assertEquals(3, html.split("<tr").length - 1);
		assertTrue(html.contains(row("30002", time(t2), "2000.0", "仙侠-双线一服", time(t2))));
		assertTrue(html.contains(row("30003", time(t3), "500.0", "神魔-一区", "2026-01-01 08:00:00")));
		assertTrue(html.contains(row("30005", time(t5), "100.0", "仙侠-双线一服", "2026-01-01 08:00:00")));
	}

	@Test
	void allPayMailWithCrmAndSummaryRow() throws Exception {
		new SendPayEmail().sendEmail();
		String html = waitFor("潜力付费用户", 2);
		assertEquals(4, html.split("<tr").length - 1);
		String today = Util.dateFormat(new Date(), "yyyy-MM-dd");
		// Row colours separate the old payer (white) from the new one (light green), and the time
		// cell is tagged as a large or first payment.
		assertTrue(html.contains("<tr style='background-color:white'>" + row("30001", time(t1) + "（大笔充值）", "1500.0", "神魔-一区",
				"2027-06-30", "2026-01-01 08:00:00", "3", "李四", "张三", today + " 09:30:00") + "</tr>"));
		assertTrue(html.contains("<tr style='background-color:#C1FFC1'>" + row("30002", time(t2) + "（首次充值）", "2000.0", "仙侠-双线一服",
				"不存在", time(t2), "1", "赵六", "王五", "2020-01-01 09:00:00") + "</tr>"));
		assertTrue(html.contains(row("30003", time(t3) + "（首次充值）", "500.0", "神魔-一区", "不存在", "2026-01-01 08:00:00", "不存在",
				"不存在", "不存在", "不存在")));
		// 30003 has no CRM entry, so its call cells show the missing-value text and the page notes
		// the empty response.
		assertTrue(html.contains("获取UID为30003的外呼信息为NULL"));
		// The summary counts the three listed UIDs, the two of them marked as first payments, and
		// the one CRM call made today.
		assertTrue(html.contains("<tr>" + row("潜力付费用户", "3", "新增付费用户", "2", "今日触达个数", "1", "") + "</tr></table>"));
		// No connection to the CRM port may remain open once the mail is sent.
		assertEquals(0, openConnectionsTo(8090));
	}

	@Test
	void newPayUID() throws Exception {
		SendPayFirstEmail mail = new SendPayFirstEmail();
		PayEntityTr noLogin = new PayEntityTr();
		noLogin.setUid("30002");
		noLogin.setPtime(time(t2));
		// isNewPayUID also fills firstLogin: with the order time when HBase has no login,
		// otherwise with the stored login.
		assertTrue(mail.isNewPayUID(table, noLogin));
		assertEquals(time(t2), noLogin.getFirstLogin());

		PayEntityTr noFirstPay = new PayEntityTr();
		noFirstPay.setUid("30003");
		noFirstPay.setPtime(time(t3));
		assertTrue(mail.isNewPayUID(table, noFirstPay));
		assertEquals("2026-01-01 08:00:00", noFirstPay.getFirstLogin());

		PayEntityTr sameTime = new PayEntityTr();
		sameTime.setUid("30005");
		sameTime.setPtime(time(t5));
		assertTrue(mail.isNewPayUID(table, sameTime));
		// Once the order time differs from the stored first pay, 30005 no longer counts as new.
		sameTime.setPtime(time(t3));
		assertFalse(mail.isNewPayUID(table, sameTime));
	}

	@Test
	void testUIDsAreLeftOut() throws Exception {
		SendPay1000Email mail = new SendPay1000Email();
		// The four remaining UIDs come back regardless of amount, while the test UID 10000 and the
		// failed 30004 do not.
		mail.setNow(new Date());
		List<String> uids = new ArrayList<String>();
		for (PayEntityTr pay : mail.getUIDs(1)) {
			uids.add(pay.getUid());
		}
		uids.sort(null);
		assertEquals(Arrays.asList("30001", "30002", "30003", "30005"), uids);
	}

	@Test
	void gamesByOneOrTwoParts() throws Exception {
		List<PayEntityTr> pays = new ArrayList<PayEntityTr>();
		// 01 and 02-1 resolve to game and server names, 01-9 finds no server, and a three-part
		// code yields the not-provided text.
		for (String game : new String[] { "01", "02-1", "01-9", "0-1-3" }) {
			PayEntityTr pay = new PayEntityTr();
			pay.setGame(game);
			pays.add(pay);
		}
		new SendPay1000Email().setGames(pays);
		assertEquals("神魔-一区", pays.get(0).getGame());
		assertEquals("仙侠-双线一服", pays.get(1).getGame());
		assertEquals("不存在", pays.get(2).getGame());
		assertEquals("订单没有提供", pays.get(3).getGame());
	}

	@Test
	void databaseThatCannotBeReachedShowsInErrors() throws Exception {
		// Renaming the table makes the order query fail; finally renames it back before the
		// assertions, so later tests keep the table.
		sql("default", "rename table paydetailok to paydetailok_off");
		try {
			new SendPay1000Email().sendEmail();
		} finally {
			sql("default", "rename table paydetailok_off to paydetailok");
		}
		String html = waitFor("大额充值用户", 2);
		assertTrue(html.contains("<p id='errorInfo'>"));
		assertTrue(html.contains("实时获取金钻订单信息失败"));
		// The mail is still sent, carrying the error and no table.
		assertFalse(html.contains("<table"));
	}
}
