package com.cyvolio.sendMail;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.common.JDBCUtil;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * SMTP on 127.0.0.1:25, the test copy of the home (target/home), and the data the tests write.
 */
public abstract class MailTestBase {
	public static final String HOME = System.getProperty("home", "target/home");

	@RegisterExtension
	protected static final GreenMailExtension SMTP = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("report", "report"));

	static {
		Configuration.HOMEPATH = HOME;
	}

	protected static void sql(String db, String sql, Object... params) throws Exception {
		try (Connection c = JDBCUtil.getConn(db); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	/** Empties the tables and adds the games 1 (神魔, server 3 一区) and 2 (仙侠, server 1 双线一服). */
	protected static void resetData() throws Exception {
		sql("default", "delete from paydetailok");
		sql("game", "delete from games");
		sql("game", "delete from gameservers");
		sql("jinzuan", "delete from jinzuan_membership");
		sql("game", "insert into games values (1,'神魔'),(2,'仙侠')");
		sql("game", "insert into gameservers values (1,3,'一区'),(2,1,'双线一服')");
	}

	protected static void pay(String uid, Date time, double amount, int game, int server, String status) throws Exception {
		sql("default", "insert into paydetailok values (?,?,?,?,?,?)", uid, new Timestamp(time.getTime() / 1000 * 1000), amount, game,
				server, status);
	}

	protected static Date ago(int minutes) {
		return new Date(System.currentTimeMillis() - minutes * 60000L);
	}

	/** Writes a file under the home's config folder (on the classpath). */
	protected static void config(String file, String... lines) throws Exception {
		File f = new File(HOME + "/config/" + file);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	/** Adds lines to a config file; a key given again replaces the earlier value. */
	protected static void append(String file, String... lines) throws Exception {
		Files.write(Paths.get(HOME + "/config/" + file), ("\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
	}

	/** Puts back the shipped version of a config file. */
	protected static void restore(String file) throws Exception {
		Files.copy(Paths.get("home/config/" + file), Paths.get(HOME + "/config/" + file),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	protected static String subject(Message m) throws Exception {
		return MimeUtility.decodeText(m.getHeader("Subject")[0]);
	}

	protected static String html(Part p) throws Exception {
		if (p.isMimeType("text/html")) {
			return p.getContent().toString();
		}
		if (p.getContent() instanceof Multipart) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String h = html(mp.getBodyPart(i));
				if (h != null) {
					return h;
				}
			}
		}
		return null;
	}

	/** The received mails whose subject contains the text. */
	protected static List<MimeMessage> mails(String subjectPart) throws Exception {
		List<MimeMessage> list = new ArrayList<MimeMessage>();
		for (MimeMessage m : SMTP.getReceivedMessages()) {
			if (subject(m).contains(subjectPart)) {
				list.add(m);
			}
		}
		return list;
	}

	/** Waits until count mails with the subject have arrived and gives the HTML of the last. */
	protected static String waitFor(String subjectPart, int count) throws Exception {
		for (int i = 0; i < 600 && mails(subjectPart).size() < count; i++) {
			Thread.sleep(100);
		}
		List<MimeMessage> list = mails(subjectPart);
		if (list.size() < count) {
			throw new AssertionError("没有收到邮件：" + subjectPart);
		}
		return html(list.get(list.size() - 1));
	}

	/** The cells of a SendMail table row. */
	protected static String row(String... cells) {
		StringBuilder s = new StringBuilder();
		for (String cell : cells) {
			s.append("<td height='40px'>").append(cell).append("</td>");
		}
		return s.toString();
	}

	/** Starts a program as its own process through stubs.Launch, its output in target/<main>.log. */
	protected static Process start(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("stubs.Launch");
		cmd.add(main);
		for (String arg : args) {
			cmd.add(arg);
		}
		File log = new File("target/" + main.substring(main.lastIndexOf('.') + 1) + ".log");
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}
}
