/*
 * Runs the FixDbConfiguration main against the test schema. For listed keys in safeq_config the
 * value is reset to the third column, and other rows are kept. A missing argument leaves the table
 * unchanged, and a database that cannot be reached ends with exit code 255.
 */
package com.bridalio.tools.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.bridalio.safeq.dbtools.TestSupport;

class FixDbConfigurationTest {

	@TempDir
	Path tmp;

	@Test
	void resetsListedKeysToTheirDefaults() throws Exception {
		TestSupport.resetSchema();
		// The third column is each row's default; mine is not a listed key, so its value must stay
		// kept instead of becoming default.
		TestSupport.sql("INSERT INTO safeq_config VALUES ('LogLevel', '9', '3'), ('ftpPassivePorts', '1-2', '5000-5100'), "
				+ "('remove-puk-after-use', 'x', NULL), ('mine', 'kept', 'default')");
		FixDbConfiguration.main(new String[] { TestSupport.confDir(tmp).toString() });
		// A NULL default is copied too, so remove-puk-after-use ends as null.
		assertEquals("[LogLevel|3, ftpPassivePorts|5000-5100, mine|kept, remove-puk-after-use|null]",
				TestSupport.rows("SELECT conf_key, conf_value FROM safeq_config ORDER BY conf_key").toString());
	}

	@Test
	void missingArgumentChangesNothing() throws Exception {
		TestSupport.resetSchema();
		TestSupport.sql("INSERT INTO safeq_config VALUES ('LogLevel', '9', '3')");
		FixDbConfiguration.main(new String[0]);
		// The value is still 9, showing the default 3 was not applied.
		assertEquals("[9]", TestSupport.rows("SELECT conf_value FROM safeq_config").toString());
	}

	@Test
	void unreachableDatabaseEndsWithAnError() throws Exception {
		// Points at port 1 on the loopback address, so the connection attempt fails.
		TestSupport.write(tmp.resolve("cmldb.conf"), "db_url=jdbc:postgresql://127.0.0.1:1/safeq", "db_user=safeq", "db_password=safeq");
		assertEquals(255, TestSupport.runMain(FixDbConfiguration.class, tmp.toString()).code);
	}
}
