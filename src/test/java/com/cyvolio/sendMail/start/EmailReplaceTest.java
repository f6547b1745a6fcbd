/*
 * Runs EmailReplace as its own process with a mail class, a date, an optional time and HOME, then
 * reads the exit code and log to check which payments the resent mail covers and how bad input is
 * refused.
 */
package com.cyvolio.sendMail.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvolio.sendMail.MailTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class EmailReplaceTest extends MailTestBase {
	private static final String MAIL = "com.cyvolio.sendMail.core.SendPay1000Email";

	/** Runs EmailReplace as its own process and gives its exit code and output. */
	private static Object[] replace(String... args) throws Exception {
		// The text is read from target/EmailReplace.log only after the process has ended.
		Process p = start("com.cyvolio.sendMail.start.EmailReplace", args);
		int code = p.waitFor();
		return new Object[] { code, new String(Files.readAllBytes(Paths.get("target/EmailReplace.log")), StandardCharsets.UTF_8) };
	}

	@Test
	void resendsTheWindowOfTheGivenDate() throws Exception {
		resetData();
		// 70001 falls inside 10:00 to 10:10 on the given day, 70002 before it, 70003 on the day
		// before, and 70004 near now.
		pay("70001", Timestamp.valueOf("2026-12-01 10:05:00"), 1500, 1, 3, "S");
		pay("70002", Timestamp.valueOf("2026-12-01 09:30:00"), 2000, 1, 3, "S");
		pay("70003", Timestamp.valueOf("2026-11-30 23:55:00"), 1200, 2, 1, "S");
		pay("70004", ago(2), 3000, 1, 3, "S");

		// With 10:10 the window is the ten minutes ending then, so only 70001 (10:05) is listed.
		assertEquals(0, replace(MAIL, "2026-12-01", "10:10", HOME)[0]);
		String html = waitFor("大额充值用户 2026-12-01 10:10:00", 2);
		assertTrue(html.contains("2026-12-01 10:00:00</font> 至 <font color='red'>2026-12-01 10:10:00"));
		assertTrue(html.contains(">70001</th>"));
		assertFalse(html.contains("70002") || html.contains("70003") || html.contains("70004"));

		// Without a time the mail is dated 2026-12-01 00:00:00 and holds 70003 from 23:55 the day
		// before, but neither 70001 nor 70004.
		assertEquals(0, replace(MAIL, "2026-12-01", HOME)[0]);
		html = waitFor("大额充值用户 2026-12-01 00:00:00", 2);
		assertTrue(html.contains(">70003</th>"));
		assertFalse(html.contains("70001") || html.contains("70004"));
	}

	@Test
	void refusesBadInput() throws Exception {
		// As asserted, exit code 1 means a missing date, a wrong home path or a bad date format,
		// and 2 an unknown mail name.
		Object[] result = replace(MAIL, HOME);
		assertEquals(1, result[0]);
		assertTrue(result[1].toString().contains("没有输入要补发的邮件名或补发日期"));
		result = replace(MAIL, "2026-12-01", "pom.xml");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString().contains("系统Home路径错误"));
		result = replace(MAIL, "2026/12/01", HOME);
		assertEquals(1, result[0]);
		assertTrue(result[1].toString().contains("日期格式错误：2026/12/01"));
		result = replace("nope", "2026-12-01", HOME);
		assertEquals(2, result[0]);
		assertTrue(result[1].toString().contains("nope邮件补发失败"));
	}
}
