/*
 * Checks that JDBCUtil hands out the connections named in jdbc.properties, that an unknown name
 * fails with a message naming it, and that reload picks up a name appended to the file. The
 * shipped file is written back and reloaded in finally, so later tests see the original settings.
 */
package com.cyvolio.sendMail.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class JDBCUtilTest {

	private static String database(Connection conn) throws Exception {
		// The connection passed in is closed together with the query, so each call uses up its
		// argument.
		try (Connection c = conn; ResultSet rs = c.createStatement().executeQuery("select database()")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void namedConnectionsFromJdbcProperties() throws Exception {
		assertEquals("pay", database(JDBCUtil.get()));
		assertEquals("game", database(JDBCUtil.getConn("game")));
		assertEquals("jinzuan", database(JDBCUtil.getConn("jinzuan")));
		RuntimeException e = assertThrows(RuntimeException.class, () -> JDBCUtil.getConn("nope"));
		assertTrue(e.getMessage().contains("nope"));

		Path file = Paths.get(System.getProperty("home", "target/home"), "config/jdbc.properties");
		byte[] shipped = Files.readAllBytes(file);
		try {
			// A name is declared by url_, user_ and password_ keys that share its suffix.
			Files.write(file, "\nurl_copy=jdbc:mariadb://localhost:3306/game\nuser_copy=sendmail\npassword_copy=sendmail\n".getBytes(),
					StandardOpenOption.APPEND);
			JDBCUtil.reload();
			assertEquals("game", database(JDBCUtil.getConn("copy")));
		} finally {
			Files.write(file, shipped);
			JDBCUtil.reload();
		}
	}
}
