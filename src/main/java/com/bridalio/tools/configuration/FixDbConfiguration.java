/*
 * Resets a fixed list of configuration keys in the safeq_config table to their stored defaults,
 * run as a standalone command-line tool. main sets up log4j and requires exactly one argument, a
 * config directory. It loads cmldb.conf from that directory into the global configuration handler
 * and only then calls executeResetToDefault. A configuration failure ends the process with -5 and
 * an SQL failure with -1.
 */
package com.bridalio.tools.configuration;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class FixDbConfiguration {

	private static Log slog = LogFactory.getLog(FixDbConfiguration.class);

	/**
	 * The constructor is private and every member is static, so the class is only used through
	 * main.
	 */
	private FixDbConfiguration() {
	}

	/**
	 * All keys go into one batch. A key missing from the table updates no rows. An SQLException is
	 * logged and ends the process with -1.
	 */
	private static void executeResetToDefault() {
		// Both stay null if opening fails, and the finally block hands them to the close helpers
		// as they are.
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = lib.db.Database.getDBConnection();

			// reset the values to default
			ps = con.prepareStatement(
					"update safeq_config set conf_value = conf_def_val where conf_key = ?");

			// One prepared statement is reused for every key; each setString/addBatch pair queues
			// one update, so a new key needs another pair placed before executeBatch.
			ps.setString(1, "accountingSpooler");
			ps.addBatch();

			ps.setString(1, "sendingAccountingJobsDelay");
			ps.addBatch();

			ps.setString(1, "resendingAccountingJobsInterval");
			ps.addBatch();

			ps.setString(1, "LogLevel");
			ps.addBatch();

			ps.setString(1, "suppressJobHistoryPollingForSmallPanelDevice");
			ps.addBatch();

			ps.setString(1, "detectPasswordLocalizationError");
			ps.addBatch();

			ps.setString(1, "deviceCommunicationTimeout");
			ps.addBatch();

			ps.setString(1, "ors-far-roaming-max-jobs-batch-size");
			ps.addBatch();

			ps.setString(1, "ors-delete-jobs-max-batch-size");
			ps.addBatch();

			ps.setString(1, "mobile-print-url");
			ps.addBatch();

			ps.setString(1, "ParserPJLUser");
			ps.addBatch();

			ps.setString(1, "configurationXMLSchemaPath");
			ps.addBatch();
			
			ps.setString(1, "remove-puk-after-use");
			ps.addBatch();

			ps.setString(1, "application-title");
			ps.addBatch();

			ps.setString(1, "int_vat");
			ps.addBatch();
			
			ps.setString(1, "cdc-time-windows");
			ps.addBatch();
			
			ps.setString(1, "smartCardAuthSimpleMode");
			ps.addBatch();			
			
			ps.setString(1, "smartCardAssignmentWithoutKerberos");
			ps.addBatch();
			
			ps.setString(1, "printJobAgeForStats");
			ps.addBatch();
			
			ps.setString(1, "enableBothTerminalListeners");
			ps.addBatch();
			
			ps.setString(1, "printCentrePortOld");
			ps.addBatch();
			
			ps.setString(1, "cmlPrintCentrePortOld");
			ps.addBatch();
			
			ps.setString(1, "openApiShortcutsReferences");
			ps.addBatch();
			
			ps.setString(1, "currencyMaxFractionDigits");
			ps.addBatch();
			
			ps.setString(1, "currencyMinFractionDigits");
			ps.addBatch();
			
			ps.setString(1, "currencyMinIntegerDigits");
			ps.addBatch();			
			
			ps.setString(1, "ftpPassivePorts");
			ps.addBatch();
			
			// The per-key update counts returned by executeBatch are ignored.
			ps.executeBatch();

		} catch (SQLException e) {
			slog.error("Connection to database failed", e);
			// System.exit halts the JVM, so on this path the close calls in the finally block do
			// not run.
			java.lang.System.exit(-1);
		} finally {
			lib.db.Database.closePreparedStatement(ps);
			lib.db.Database.closeDBConnection(con);
		}

	}

	/**
	 * Entry point of the this part of app
	 */
	public static void main(String[] args) {
		org.apache.log4j.BasicConfigurator.configure();
		// With a wrong argument count main only logs and returns, so no exit code is set.
		if (args.length != 1) {
			slog.error("Missing config dir with startup.conf as arguments!");
			return;
		}

		// The handler must be installed first, because the next line reads it back through
		// getHandlerObject.
		lib.YBoxConfig.setHandlerObject(new lib.dbconf.ConfigurationImpl());
		try {
			// Only cmldb.conf is read, so args[0] = "/opt/conf" loads "/opt/conf/cmldb.conf".
			lib.YBoxConfig.getHandlerObject().populate(
					new lib.dbconf.FileConfigStorage(
							new String[] { args[0] + "/" + "cmldb.conf" }));

		} catch (lib.dbconf.ConfigurationException e) {

			slog.error(
					"Exception occured during loading configuration properties, system will exit.",
					e);
			java.lang.System.exit(-5);
		}

		slog.info("---- DB Configuration Fix successfully started ----");

		/**
		 * execute reset to default values
		 */
		executeResetToDefault();

	} // end main

}
