package lib.db.pool;

import java.sql.Connection;

/**
 * A connection handed out by lib.db.Database, which knows the class of its database: 1 PostgreSQL,
 * 2 SQL Server.
 */
public interface JDCConnection extends Connection {

	int getDbClass();
}
