/*
 * Runs BootStart as its own process against HOME and checks, over one run, that mails go out, that
 * a changed config file is picked up after the config folder's time moves on, and that the mail
 * list is rebuilt from sets.properties.
 */
package com.cyvolio.sendMail.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvolio.sendMail.MailTestBase;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BootStartTest extends MailTestBase {
	private static final String MAILS = "mails=com.cyvolio.sendMail.core.SendPay1000Email,com.cyvolio.sendMail.core.SendPayFirstEmail";

	/**
	 * Restoring the two edited files after each run keeps the appended lines from reaching other
	 * tests.
	 */
	@AfterEach
	void restoreConfig() throws Exception {
		restore("sets.properties");
		restore("_firstPay.properties");
	}

	/**
	 * Moves the folder's time ahead of now; the later second touch (10000 against 5000) keeps it
	 * newer than the time the scan last saw.
	 */
	private static void touchConfig(long ahead) {
		new File(HOME + "/config").setLastModified(System.currentTimeMillis() + ahead);
	}

	@Test
	void sendsReloadsAndRebuildsTheMailList() throws Exception {
		resetData();
		pay("40002", ago(3), 1200, 2, 1, "S");
		append("sets.properties", MAILS);
		append("_firstPay.properties", "sendInterval=2s");
		Process boot = start("com.cyvolio.sendMail.start.BootStart", "2", "1", HOME);
		try {
			assertTrue(waitFor("大额充值用户", 2).contains("<td height='40px'>40002</td>"));
			waitFor("首次充值用户", 1);
			// SendPayEmail is not yet in the list, so none of its mails exist.
			assertTrue(mails("潜力付费用户").isEmpty());
			// The first scan, one interval after the start, only takes the folder's time as its baseline.
			Thread.sleep(2000);

			append("_firstPay.properties", "subject=首次充值用户（已重新加载）");
			touchConfig(5000);
			waitFor("（已重新加载）", 1);

			// The list gains SendPayEmail and a class that does not exist; the mail checked next
			// shows the unknown name does not stop the rebuild.
			append("sets.properties", MAILS + ",com.cyvolio.sendMail.core.SendPayEmail,com.cyvolio.sendMail.core.NoSuchEmail",
					"com.cyvolio.sendMail.core.NoSuchEmail.file=_allPay.properties");
			touchConfig(10000);
			assertTrue(waitFor("潜力付费用户", 2).contains("<td height='40px'>40002</td>"));
			// One more reloaded first-pay mail than already counted proves that mail keeps running
			// after the rebuild.
			waitFor("（已重新加载）", mails("（已重新加载）").size() + 1);
		} finally {
			// Done in finally so the process does not outlive a failed assertion.
			boot.destroy();
		}
	}
}
