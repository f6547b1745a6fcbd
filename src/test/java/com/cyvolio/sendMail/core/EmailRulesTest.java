/*
 * Tests the rules an Email applies while sending: one mail per receiver, test and beta
 * environments, sendInterval parsing and required keys, merging and date lines, the data-source
 * cache, first-send alignment, and the error and warning sections of the page. Each test starts
 * from two successful payments made within the last few minutes. Each writes its own mail config
 * under t/ and reads the mails that MailTestBase's SMTP server received.
 */
package com.cyvolio.sendMail.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvolio.sendMail.MailTestBase;
import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.exception.HTMLContentException;
import com.cyvolio.sendMail.exception.HTMLInitError;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailRulesTest extends MailTestBase {

	@BeforeEach
	void data() throws Exception {
		resetData();
		pay("80001", ago(2), 1500, 1, 3, "S");
		pay("80002", ago(3), 300, 2, 1, "S");
	}

	/** A mail of the shipped payTable tag; later lines replace earlier keys. */
	private static Email mail(String... lines) throws Exception {
		// The defaults give a valid mail with two receivers, a ten-minute interval and one
		// payTable tag, so a test breaks a single rule by giving that key again.
		List<String> all = new ArrayList<String>(Arrays.asList("subject=规则", "receivers=a@localhost,b@localhost", "detailInfo=规则测试",
				"sendInterval=10m", "htmltld-classes=payTable"));
		all.addAll(Arrays.asList(lines));
		config("t/mail.properties", all.toArray(new String[0]));
		Email email = new Email();
		email.init("t/mail.properties");
		return email;
	}

	@Test
	void receiverForNewOneSendsOneMailPerReceiver() throws Exception {
		// With receiverForNewOne each of the two receivers gets its own mail addressed only to it;
		// without it, one mail lists both receivers.
		mail("receiverForNewOne=true").sendEmail();
		MimeMessage[] received = SMTP.getReceivedMessages();
		assertEquals(2, received.length);
		for (MimeMessage m : received) {
			assertEquals(1, m.getRecipients(Message.RecipientType.TO).length);
		}
		// The purge lets the second send be read on its own.
		SMTP.purgeEmailFromAllMailboxes();
		mail().sendEmail();
		assertEquals(2, SMTP.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO).length);
	}

	@Test
	void testAndBetaEnvironments() throws Exception {
		mail("environments=test").sendEmail();
		// A count of 2 is needed because one copy arrives per receiver; the test environment marks
		// the subject and adds a notice to the body.
		assertTrue(waitFor("（测试版）规则", 2).contains("测试邮件，如出现任何错误，请忽略"));
		Email beta = new Email();
		// The second init argument selects the environment, here beta, for the same config file.
		beta.init("t/mail.properties", "beta");
		beta.sendEmail();
		assertTrue(waitFor("（Beta版）规则", 2).contains("Beta版邮件，正在试运行"));
	}

	@Test
	void sendIntervalAndRequiredKeys() throws Exception {
		Email email = mail("sendInterval=/* 8h,14h,23h30m */");
		assertFalse(email.getIsSendInterval());
		assertEquals(Arrays.asList(8 * 3600000L, 14 * 3600000L, 23 * 3600000L + 30 * 60000L), email.getSendTimes());
		// A malformed list entry fails with HTMLInitError, while an empty receiver list and a 1m
		// interval are rejected with RuntimeException.
		assertThrows(HTMLInitError.class, () -> mail("sendInterval=/* 8h,h14 */"));
		assertThrows(RuntimeException.class, () -> mail("receivers="));
		assertThrows(RuntimeException.class, () -> mail("sendInterval=1m"));
	}

	@Test
	void mergeAndDateline() throws Exception {
		// isMerge joins the two payTable tags into one table holding the rows of both, so 80001
		// appears twice; isDateline keeps two tables and swaps the duration text for the cut-off
		// text.
		mail("htmltld-classes=payTable,payTable", "isMerge=true").sendEmail();
		String merged = waitFor("规则", 2);
		// split yields one more piece than there are matches, hence the -1.
		assertEquals(1, merged.split("<table").length - 1);
		assertEquals(2, merged.split(">80001</th>").length - 1);
		SMTP.purgeEmailFromAllMailboxes();
		mail("htmltld-classes=payTable,payTable", "isDateline=true").sendEmail();
		String html = waitFor("规则", 2);
		assertEquals(2, html.split("<table").length - 1);
		assertTrue(html.contains("截止到"));
		assertFalse(html.contains("统计时长"));
	}

	/**
	 * The trailing SQL comment makes the text differ for each type and expiry, and the 600000 ms
	 * sendInterval reads the last ten minutes.
	 */
	private static JDBCDataSource dataSource(String type, String expire) throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		ds.set("db", "default");
		ds.set("sql", "select ToInnerUserid, payMondey from paydetailok where SuccessTime>=? and SuccessTime<=? /* " + type + expire + " */");
		ds.set("dataCache", "true");
		ds.set("dataExpireTime", expire);
		ds.set("dataSourceType", type);
		ds.set("sendInterval", "600000");
		ds.init();
		return ds;
	}

	/**
	 * The given keys become input records. before() loads the data, each document is read as
	 * key=amount, clear() resets the source, and sorting removes any dependence on row order.
	 */
	private static List<String> fetch(DataSource ds, String... keys) throws Exception {
		List<Tr> input = new ArrayList<Tr>();
		for (String key : keys) {
			input.add(new MapEntityTr(key));
		}
		ds.setDatas(input);
		ds.before();
		List<String> rows = new ArrayList<String>();
		for (Tr tr : ds.getAllDocuments()) {
			rows.add(tr.getKeyCols() + "=" + tr.toMap().get("payMondey"));
		}
		ds.clear();
		rows.sort(null);
		return rows;
	}

	@Test
	void dataSourceCacheWithinAndAfterItsExpiry() throws Exception {
		JDBCDataSource put = dataSource("put", "2s");
		JDBCDataSource update = dataSource("update", "2s");
		assertEquals(Arrays.asList("80001=1500.00", "80002=300.00"), fetch(put));
		assertEquals(Arrays.asList("80001=1500.00", "80002=300.00"), fetch(update, "80001", "80002"));
		// Every amount rises by one in the table, but both sources keep answering from their 2s
		// cache until after the sleep.
		sql("default", "update paydetailok set payMondey=payMondey+1");
		assertEquals(Arrays.asList("80001=1500.00", "80002=300.00"), fetch(put));
		assertEquals(Arrays.asList("80001=1500.00", "80002=300.00"), fetch(update, "80001", "80002"));
		Thread.sleep(2100);
		assertEquals(Arrays.asList("80001=1501.00", "80002=301.00"), fetch(put));
		assertEquals(Arrays.asList("80001=1501.00", "80002=301.00"), fetch(update, "80001", "80002"));
	}

	@Test
	void clearDataSourceCacheEmptiesOldCaches() throws Exception {
		// These settings shorten the clearing to 1000 ms and the cache age to 500 ms. The 1h cache
		// is emptied within the 2.5 s wait and the third payment appears, while straight after the
		// call the cached two rows remain.
		append("sets.properties", "dataSourceCacheClearInterval=1000", "dataSourceCacheExpireTime=500");
		Configuration.reloadSystemConfiguration();
		try {
			JDBCDataSource put = dataSource("put", "1h");
			assertEquals(2, fetch(put).size());
			pay("80003", ago(1), 100, 1, 3, "S");
			DataSource.clearDataSourceCache();
			assertEquals(2, fetch(put).size());
			Thread.sleep(2500);
			assertEquals(3, fetch(put).size());
		} finally {
			// Restoring and reloading in finally gives later tests the shipped sets.properties.
			restore("sets.properties");
			Configuration.reloadSystemConfiguration();
		}
	}

	/**
	 * Expected first-send delay, where 1 means send at once. 15m waits for the next quarter hour.
	 * 1d waits for midnight unless the hour is 0 or 1, and 1h waits for the next hour unless the
	 * minute is 5 or less. Any other interval waits for the next half hour unless the minute is 0
	 * to 2 or 30 to 32. At 10:40 with 30m, for example, the minute is set to 60, giving 20
	 * minutes.
	 */
	private static long expectedDelay(long interval) {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (interval == 900000L) {
			// Unlike the other branches, this one ignores the seconds already passed: 10:07:40
			// gives (15-7)*60000 = 480000.
			return minute % 15 == 0 ? 1 : (15 - minute % 15) * 60000L;
		} else if (interval == 86400000L) {
			if (now.get(Calendar.HOUR_OF_DAY) <= 1) {
				return 1;
			}
			next.set(Calendar.HOUR_OF_DAY, 0);
			next.set(Calendar.MINUTE, 0);
			next.add(Calendar.DATE, 1);
		} else if (interval == 3600000L) {
			if (minute <= 5) {
				return 1;
			}
			next.set(Calendar.MINUTE, 0);
			next.add(Calendar.HOUR_OF_DAY, 1);
		} else {
			if (minute <= 2 || (minute >= 30 && minute <= 32)) {
				return 1;
			}
			next.set(Calendar.MINUTE, minute > 30 ? 60 : 30);
		}
		return next.getTimeInMillis() - now.getTimeInMillis();
	}

	@Test
	void delayTimeAlignsTheFirstSend() throws Exception {
		for (String interval : new String[] { "15m", "30m", "1h", "1d" }) {
			Email email = mail("sendInterval=" + interval);
			long expected = expectedDelay(email.sendInterval());
			long delay = email.delayTime();
			// The expected delay is computed before and after delayTime, so a minute boundary
			// crossed between the reads still passes, and 1000 ms absorbs timing.
			assertTrue(Math.abs(delay - expected) < 1000 || Math.abs(delay - expectedDelay(email.sendInterval())) < 1000,
					interval + ": " + delay + " / " + expected);
		}
	}

	/** A table whose rows cannot be rendered, so that it warns. */
	public static class WarningTable extends Table {
		@Override
		protected List<String> toList(Tr tr) throws Exception {
			// Every row fails with HTMLContentException, which the page reports in its warning
			// section, and the row's key still shows in a red row.
			throw new HTMLContentException("行数据不完整");
		}
	}

	@Test
	void errorAndWarningSections() throws Exception {
		// The SQL selects a missing column from a missing table, so this table ends up in the
		// error section.
		config("t/broken.properties", "tableTitle=UID", "columnName=uid", "dataSource=rows",
				"dataSource.rows=com.cyvolio.sendMail.core.JDBCDataSource", "rows.db=default", "rows.sql=select nope from nowhere where ?");
		config("t/warn.properties", "tableTitle=UID,金额", "columnName=ToInnerUserid,payMondey", "dataSource=rows",
				"dataSource.rows=com.cyvolio.sendMail.core.JDBCDataSource", "rows.db=default",
				"rows.sql=select ToInnerUserid, payMondey from paydetailok where SuccessTime>=? and SuccessTime<=?");
		HTML html = new HTML();
		for (Table table : new Table[] { new Table(), new WarningTable() }) {
			table.setFile(table instanceof WarningTable ? "t/warn.properties" : "t/broken.properties");
			// No Email runs here, so sendInterval is set directly; 600000 ms reads the last ten
			// minutes.
			table.set("sendInterval", 600000L);
			table.init();
			html.addHTMLContent(table);
		}
		html.set("emailStartExecuteDate", new Date());
		String page = html.getHTML();
		assertTrue(page.contains("<a href='#errorInfo' style='font-size:21px'>错误信息</a> 和 <a href='#warnInfo'"));
		assertTrue(page.contains("TLD[Table] HTML标签出错！"));
		assertTrue(page.contains("<p id='warnInfo'>"));
		assertTrue(page.contains("HTMLContentException: 行数据不完整"));
		assertTrue(page.contains("<tr style='background-color:red'><th height='40px' class='spec'>"));
		assertTrue(page.contains(">80001</th>"));
	}
}
