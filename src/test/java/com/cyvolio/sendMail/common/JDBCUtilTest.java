package com.cyvolio.sendMail.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class JDBCUtilTest {

	private static String database(Connection conn) throws Exception {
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

		JDBCUtil.reload();
		assertEquals("game", database(JDBCUtil.getConn("game")));
	}
}
