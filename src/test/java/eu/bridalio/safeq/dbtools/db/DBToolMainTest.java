/*
 * Unit tests for DBToolMain's argument parsing, URL building and buildDriver checks, all without a
 * database. tool prepends fixed user, password, ip and database arguments to the ones each test
 * gives.
 */
package eu.bridalio.safeq.dbtools.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DBToolMainTest {

	private static final String[] BASE = { "user=u", "pass=p", "ip=10.1.1.1", "database=db" };

	private static DBToolMain tool(String... more) {
		String[] args = new String[BASE.length + more.length];
		System.arraycopy(BASE, 0, args, 0, BASE.length);
		System.arraycopy(more, 0, args, BASE.length, more.length);
		return new DBToolMain(args);
	}

	@Test
	void parsesKeysCaseInsensitivelyAndKeepsOtherArgumentsAsSql() {
		// The ACTION key is matched case-insensitively, but the resultFile value keeps its case.
		// "select x=1" has no known key before '=', so it is kept as the SQL text.
		DBToolMain t = tool("type=PGSQL", "ACTION=RUN_SQLCMD", "resultFile=Out.txt", "select x=1");
		assertEquals(DBAction.RUN_SQLCMD, t.getAction());
		assertEquals("Out.txt", t.getResultFile());
		assertEquals("select x=1", t.getSqlFileOrCmd());
		// When no action is given, the default is TEST_EMPTY; the type value is case-sensitive, so
		// "pgsql" is rejected.
		assertEquals(DBAction.TEST_EMPTY, tool("type=PGSQL").getAction());
		assertThrows(IllegalArgumentException.class, () -> tool("type=pgsql"));
	}

	@Test
	void buildsUrls() {
		DBToolMain pg = tool("type=PGSQL", "port=5433");
		assertEquals("jdbc:postgresql://10.1.1.1:5433/db", pg.getURL(true));
		// Passing false swaps the target database for postgres, the database used before the real
		// one exists.
		assertEquals("jdbc:postgresql://10.1.1.1:5433/postgres", pg.getURL(false));
		DBToolMain ms = tool("type=MSSQL", "instance=SQLEXPRESS", "pipe", "domain=CORP");
		// With no port argument, the MSSQL URL carries none. instance and domain are appended as
		// given, and the bare "pipe" argument turns into namedPipe=true.
		assertEquals("jdbc:jtds:sqlserver://10.1.1.1/db;appName=SafeQ;ssl=request;instance=SQLEXPRESS;namedPipe=true;domain=CORP", ms.getURL(true));
		assertEquals("jdbc:jtds:sqlserver://10.1.1.1/;appName=SafeQ;ssl=request;instance=SQLEXPRESS;namedPipe=true;domain=CORP", ms.getURL(false));
		DBToolMain ora = tool("type=ORACLE");
		ora.buildDriver();
		// For ORACLE, buildDriver succeeds, but URL building then throws.
		assertThrows(IllegalStateException.class, () -> ora.getURL(true));
	}

	@Test
	void buildDriverChecksRequiredSettings() {
		assertEquals("Database NAME must not be empty!", assertThrows(IllegalStateException.class,
				() -> new DBToolMain(new String[] { "type=PGSQL", "user=u", "pass=p", "ip=i" }).buildDriver()).getMessage());
		assertEquals("Database PASSWORD must not be empty!", assertThrows(IllegalStateException.class,
				() -> new DBToolMain(new String[] { "type=PGSQL", "user=u", "ip=i", "database=d" }).buildDriver()).getMessage());
		assertEquals("Database TYPE must not be empty!", assertThrows(IllegalStateException.class, () -> tool().buildDriver()).getMessage());
		// the PGSQL option checks are replaced by the generic message
		assertEquals("Unable to load JDBC driver", assertThrows(IllegalStateException.class,
				() -> tool("type=PGSQL", "domain=CORP").buildDriver()).getMessage());
		tool("type=MSSQL", "domain=CORP").buildDriver();
		assertNull(tool("type=PGSQL").getSqlFileOrCmd());
	}
}
