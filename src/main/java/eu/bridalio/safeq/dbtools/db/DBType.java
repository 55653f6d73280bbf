/*
 * Database kinds that DBToolQueries switches on.
 */
package eu.bridalio.safeq.dbtools.db;

public enum DBType {
	PGSQL,
	MSSQL,
	ORACLE,
}
