/*
 * Creates stored procedures on a live database and runs them through the StoredProcedure wrapper,
 * checking result sets, OUT and INOUT values and the precision of temporal values. Connection
 * settings come from system properties, then environment variables, then built-in defaults. Each
 * test drops and recreates its procedure, so reruns start from the same definition.
 */
package com.draritra.commons.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job C9: stored procedures on MariaDB on loopback (.ci/run installs and starts it). The
 * connection comes from sptest.jdbc.url, sptest.jdbc.user and sptest.jdbc.password (system
 * properties, or the environment as SPTEST_JDBC_URL and so on).
 */
class JdbcJobsTest {

	private static String setting(String name, String dflt) {
		// The environment name is the property name upper-cased with dots turned to underscores,
		// so sptest.jdbc.url becomes SPTEST_JDBC_URL; a system property that is set wins over it.
		String v = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
		return v == null ? dflt : v;
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection(setting("sptest.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/sptest"),
				setting("sptest.jdbc.user", "sptest"), setting("sptest.jdbc.password", "sptest"));
	}

	@Test
	void c9ProcedureWithInOutInoutAndSeveralResultSets() throws Exception {
		try (Connection c = connect();
				Statement st = c.createStatement()) {
			st.execute("DROP PROCEDURE IF EXISTS c9_calc");
			// The procedure returns two result sets and sets three OUT or INOUT values: for a =
			// 21, doubled is 42, label hi becomes hi!, and ts_out repeats ts.
			st.execute("CREATE PROCEDURE c9_calc(IN a INT, OUT doubled INT, INOUT label VARCHAR(40), IN ts DATETIME(6), OUT ts_out DATETIME(6))"
					+ " BEGIN SET doubled = a * 2; SET label = CONCAT(label, '!'); SET ts_out = ts;"
					+ " SELECT a AS first_value; SELECT 'x' AS s UNION ALL SELECT 'y'; END");
			// Directions are given in mixed case, in and INOUT, so the wrapper is expected to
			// accept either.
			ArrayList<StoredProcedureParameter> params = new ArrayList<>(Arrays.asList(
					new StoredProcedureParameter("in", "integer", "a", "21"),
					new StoredProcedureParameter("out", "integer", "doubled", null),
					new StoredProcedureParameter("INOUT", "varchar", "label", "hi"),
					new StoredProcedureParameter("in", "timestamp", "ts", "2024-05-06 07:08:09.5"),
					new StoredProcedureParameter("out", "timestamp", "ts_out", null)));

			// The connection's current catalog is the schema the procedure was just created in.
			StoredProcedureExecutionResult r = new StoredProcedure(c, c.getCatalog(), "c9_calc", params).doExecute();
			ResultSet rs = r.getCurrentResultSet();
			assertTrue(rs.next());
			assertEquals(21, rs.getInt("first_value"));
			assertTrue(r.nextResult());
			List<String> rows = new ArrayList<>();
			for (rs = r.getCurrentResultSet(); rs.next();)
				rows.add(rs.getString(1));
			assertEquals(Arrays.asList("x", "y"), rows);
			// Moves past any remaining results, so outputs are read only after every result set
			// has been consumed.
			while (r.nextResult())
				;

			Map<String, StoredProcedureParameter> out = r.getOutputs(params);
			// Only OUT and INOUT parameters appear, keyed by name in declaration order.
			assertEquals(Arrays.asList("doubled", "label", "ts_out"), new ArrayList<>(out.keySet()));
			assertEquals("42", out.get("doubled").getValue());
			assertEquals("hi!", out.get("label").getValue());
			// The fraction .5 survives the round trip through DATETIME(6).
			assertEquals("2024-05-06 07:08:09.5", out.get("ts_out").getValue());
			assertTrue(out.get("label").getMetadata().isValid());
			r.close();
		}
	}

	@Test
	void c9TimeParameterKeepsItsFraction() throws Exception {
		try (Connection c = connect();
				Statement st = c.createStatement()) {
			st.execute("DROP PROCEDURE IF EXISTS c9_time");
			st.execute("CREATE PROCEDURE c9_time(IN t TIME(3), OUT t_out TIME(3)) BEGIN SET t_out = t; END");
			ArrayList<StoredProcedureParameter> params = new ArrayList<>(Arrays.asList(
					new StoredProcedureParameter("in", "time", "t", "07:08:09.05"),
					new StoredProcedureParameter("out", "time", "t_out", null)));
			StoredProcedureExecutionResult r = new StoredProcedure(c, c.getCatalog(), "c9_time", params).doExecute();
			// TIME(3) keeps milliseconds, so the input .05 comes back padded to three digits as
			// .050.
			assertEquals("07:08:09.050", r.getOutputs(params).get("t_out").getValue());
			r.close();
			// a null IN value is bound as SQL NULL
			params.get(0).setValue(null);
			// The same parameter list is reused; only the IN value has changed.
			r = new StoredProcedure(c, c.getCatalog(), "c9_time", params).doExecute();
			assertNull(r.getOutputs(params).get("t_out").getValue());
			r.close();
		}
	}
}
