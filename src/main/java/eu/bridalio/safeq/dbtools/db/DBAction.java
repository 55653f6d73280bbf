/*
 * Actions DBBuilder can perform, chosen by the action= argument.
 */
package eu.bridalio.safeq.dbtools.db;

public enum DBAction {

	CREATE,
	TEST_EMPTY,
	TEST_SQ36,
	TEST_SQ4,
	TEST_DB,
	RUN_SQLFILE,
	RUN_SQLCMD;
}
