/*
 * Calls the Test program in this JVM with answers fed through System.in, then checks which mails
 * it sends and their content, for all mails and for chosen mails in the test environment.
 */
package com.cyvolio.sendMail.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvolio.sendMail.MailTestBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;

class TestProgramTest extends MailTestBase {

	/**
	 * 50003 has status F, unlike the other two, and the checks below expect it in no mail.
	 */
	@BeforeEach
	void data() throws Exception {
		resetData();
		pay("50001", ago(2), 1500, 1, 3, "S");
		pay("50002", ago(3), 300, 2, 1, "S");
		pay("50003", ago(4), 800, 1, 3, "F");
	}

	/**
	 * System.in is put back in finally so later tests do not read the fed answers.
	 */
	private static void run(String answers) throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
		try {
			Test.main(new String[] { HOME });
		} finally {
			System.setIn(in);
		}
	}

	/**
	 * Fully qualified because the simple name Test is the program called in run.
	 */
	@org.junit.jupiter.api.Test
	void sendsAllMails() throws Exception {
		// With n first, no subject carries the test-version mark.
		run("n\n1\n");
		String table = waitFor("大额充值用户", 2);
		assertTrue(table.indexOf(">50001</th>") < table.indexOf(">50002</th>"));
		assertFalse(table.contains("50003"));
		// Two users and 1800.00 come from 50001 (1500) plus 50002 (300); 50003 is not counted.
		assertTrue(waitFor("首次充值用户", 1).contains("本时段共有 2 位用户充值成功，合计 1800.00 元"));
		String groups = waitFor("潜力付费用户", 2);
		assertTrue(groups.indexOf("神魔的充值订单") < groups.indexOf("仙侠的充值订单"));
		assertTrue(groups.indexOf("仙侠的充值订单") < groups.indexOf(">50002</th>"));
		assertTrue(mails("测试版").isEmpty());
	}

	@org.junit.jupiter.api.Test
	void sendsChosenMailsInTheTestEnvironment() throws Exception {
		// With y the chosen two classes send mails marked as the test version, and the big-payer
		// mail, not chosen, is not sent.
		run("y\n1\n2\ncom.cyvolio.sendMail.core.SendPayFirstEmail,com.cyvolio.sendMail.core.SendPayEmail\n");
		waitFor("潜力付费用户", 2);
		assertEquals(1, mails("（测试版）首次充值用户").size());
		assertEquals(2, mails("（测试版）潜力付费用户").size());
		assertTrue(mails("大额充值用户").isEmpty());
	}
}
