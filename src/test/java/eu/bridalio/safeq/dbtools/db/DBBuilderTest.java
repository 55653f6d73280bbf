/*
 * Runs DBBuilder in child JVMs against the test PostgreSQL and asserts its exit codes and output.
 * The tests cover the usage text, creating a database, probing an existing database and running
 * SQL files and commands. Most runs go through pg, which fills in the connection arguments;
 * errorExitCodes builds broken argument lists by hand. The scratch database dbbuilder_test is
 * dropped before and after the class, so the CREATE in createTestAndRunSql always starts from
 * nothing.
 */
package eu.bridalio.safeq.dbtools.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.bridalio.safeq.dbtools.TestSupport;
import eu.bridalio.safeq.dbtools.TestSupport.Result;

class DBBuilderTest {

	private static final String DB = "dbbuilder_test";

	@TempDir
	Path tmp;

	@BeforeAll
	@AfterAll
	static void dropDatabase() throws Exception {
		// This connects to the safeq database, because PostgreSQL cannot drop the database a
		// session is connected to.
		TestSupport.sql("DROP DATABASE IF EXISTS " + DB);
	}

	private static Result run(String... args) throws Exception {
		return TestSupport.runMain(DBBuilder.class, args);
	}

	private static Result pg(String database, String... more) throws Exception {
		// The arguments come out as type, user, pass, ip, port, then the extra arguments, then
		// database= last; pg(DB, "action=CREATE") therefore passes 7 arguments.
		String[] args = new String[5 + more.length];
		args[0] = "type=PGSQL";
		args[1] = "user=safeq";
		args[2] = "pass=safeq";
		args[3] = "ip=127.0.0.1";
		args[4] = "port=" + TestSupport.PORT;
		System.arraycopy(more, 0, args, 5, more.length);
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "database=" + database;
		return run(all);
	}

	@Test
	void usageWithoutArguments() throws Exception {
		Result r = run();
		assertEquals(0, r.code);
		assertTrue(r.output.startsWith("Usage: DBBuilder"), r.output);
		assertTrue(r.output.contains("11 -- the database seems to be other SafeQ"));
	}

	@Test
	void createTestAndRunSql() throws Exception {
		assertEquals(0, pg(DB, "action=CREATE").code);
		// no smartq_validator: TEST_EMPTY passes, the others report an empty database
		assertEquals(0, pg(DB, "action=TEST_EMPTY").code);
		assertEquals(8, pg(DB, "action=TEST_DB").code);
		assertEquals(8, pg(DB, "action=TEST_SQ4").code);

		// an empty SQL file runs nothing; an empty smartq_validator is an empty database too
		Path sqlFile = tmp.resolve("v.sql");
		Files.write(sqlFile, new byte[0]);
		assertEquals(0, pg(DB, "action=RUN_SQLFILE", sqlFile.toString()).code);
		assertEquals(0, pg(DB, "action=RUN_SQLCMD", "CREATE TABLE smartq_validator (id bigserial, version varchar(50))").code);
		// Having the table without rows still counts as empty: the code stays 8.
		assertEquals(8, pg(DB, "action=TEST_DB").code);

		Files.write(sqlFile, "INSERT INTO smartq_validator (version) VALUES ('3;6;12');\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, pg(DB, "action=RUN_SQLFILE", sqlFile.toString()).code);
		// With the row '3;6;12', TEST_DB gives 10, TEST_SQ36 passes, TEST_SQ4 gives 6 and
		// TEST_EMPTY gives 5, because the database is no longer empty.
		assertEquals(10, pg(DB, "action=TEST_DB").code);
		assertEquals(0, pg(DB, "action=TEST_SQ36").code);
		assertEquals(6, pg(DB, "action=TEST_SQ4").code);
		assertEquals(5, pg(DB, "action=TEST_EMPTY").code);

		assertEquals(0, pg(DB, "action=RUN_SQLCMD", "INSERT INTO smartq_validator (version) VALUES ('A;4;0')").code);
		// After 'A;4;0' is added, the results swap: TEST_DB gives 9, TEST_SQ4 passes and TEST_SQ36
		// gives 6. After 'B;1', TEST_DB gives 11.
		assertEquals(9, pg(DB, "action=TEST_DB").code);
		assertEquals(0, pg(DB, "action=TEST_SQ4").code);
		assertEquals(6, pg(DB, "action=TEST_SQ36").code);
		assertEquals(0, pg(DB, "action=RUN_SQLCMD", "INSERT INTO smartq_validator (version) VALUES ('B;1')").code);
		assertEquals(11, pg(DB, "action=TEST_DB").code);

		Path result = tmp.resolve("result.txt");
		// The resultFile argument goes before the SQL. The file then holds the first column of the
		// result with no trailing newline; id 2 is the 'A;4;0' row.
		assertEquals(0, pg(DB, "action=RUN_SQLCMD", "resultFile=" + result, "SELECT version FROM smartq_validator WHERE id = 2").code);
		assertEquals("A;4;0", new String(Files.readAllBytes(result), StandardCharsets.UTF_8));
		Path query = tmp.resolve("q.sql");
		Files.write(query, "SELECT count(*) FROM smartq_validator".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, pg(DB, "action=RUN_SQLFILE", "resultFile=" + result, query.toString()).code);
		// The count is 3, one for each row inserted above.
		assertEquals("3", new String(Files.readAllBytes(result), StandardCharsets.UTF_8));

		// the database exists now, so a second CREATE fails in SQL
		assertEquals(7, pg(DB, "action=CREATE").code);
	}

	@Test
	void errorExitCodes() throws Exception {
		// Leaving out user, ip or type each gives exit code 2.
		assertEquals(2, run("type=PGSQL", "pass=safeq", "ip=127.0.0.1", "database=safeq", "action=TEST_DB").code);
		assertEquals(2, run("type=PGSQL", "user=safeq", "pass=safeq", "database=safeq", "action=TEST_DB").code);
		assertEquals(2, run("user=safeq", "pass=safeq", "ip=127.0.0.1", "database=safeq", "action=TEST_DB").code);
		// A wrong password and an unknown database both give 4, whether the action is a test or a
		// command.
		assertEquals(4, run("type=PGSQL", "user=safeq", "pass=wrong", "ip=127.0.0.1", "port=" + TestSupport.PORT, "database=safeq", "action=RUN_SQLCMD", "SELECT 1").code);
		assertEquals(4, pg("no_such_database", "action=TEST_DB").code);
		assertEquals(4, pg("no_such_database", "action=RUN_SQLCMD", "SELECT 1").code);
		// nothing listens on port 1: the server itself cannot be reached
		assertEquals(2, run("type=PGSQL", "user=safeq", "pass=safeq", "ip=127.0.0.1", "port=1", "database=safeq", "action=TEST_DB").code);
		// A missing SQL file and a RUN_SQLFILE with no file argument both give 3; SQL that the
		// server rejects gives 7, the same code as the second CREATE.
		assertEquals(3, pg("safeq", "action=RUN_SQLFILE", tmp.resolve("missing.sql").toString()).code);
		assertEquals(3, pg("safeq", "action=RUN_SQLFILE").code);
		assertEquals(7, pg("safeq", "action=RUN_SQLCMD", "SELECT no_column FROM no_table").code);
	}

	@Test
	void mssqlGoesThroughJtds() throws Exception {
		// Nothing answers on port 1, so the run fails to connect with exit code 4; the printed URL
		// shows that MSSQL goes through the jTDS driver with appName and ssl=request appended.
		Result r = run("type=MSSQL", "user=sa", "pass=x", "ip=127.0.0.1", "port=1", "database=safeq", "action=RUN_SQLCMD", "SELECT 1");
		assertEquals(4, r.code);
		assertTrue(r.output.contains("jdbc:jtds:sqlserver://127.0.0.1:1/safeq;appName=SafeQ;ssl=request"), r.output);
	}
}
