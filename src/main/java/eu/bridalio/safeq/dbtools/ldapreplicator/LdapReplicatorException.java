/*
 * Checked replication failure; as an IOException it passes through code declaring IOException, and
 * LdapEngine throws it once search retries run out.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import java.io.IOException;

public class LdapReplicatorException extends IOException {

	private static final long serialVersionUID = 3649396191766344416L;

	public LdapReplicatorException() {
        super();
    }

    public LdapReplicatorException(Throwable throwable) {
        super(throwable);
    }

    public LdapReplicatorException(String message) {
        super(message);
    }

    public LdapReplicatorException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
