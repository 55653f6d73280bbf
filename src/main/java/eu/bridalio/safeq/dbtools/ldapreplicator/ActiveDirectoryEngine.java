/*
 * Adapts LdapEngine to Active Directory for differential replication: it reads highestCommittedUSN
 * from the entry a fresh context is bound to, and narrows search filters to entries changed after
 * a stored USN.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import com.bridalio.replicator.ReplicationType;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import lib.StringUtils;

public class ActiveDirectoryEngine extends LdapEngine {

    public ActiveDirectoryEngine(ReplicationType type) {
        super(type);
    }

    @Override
    protected long getHighestCommittedUSN() throws NamingException {
        // Stays -1 when the lookup fails, because the NamingException is logged rather than
        // rethrown.
        long usn = -1L;

        InitialLdapContext ctx = null;
        try {
            ctx = createInitialContext();
            Attributes attributes = ctx.getAttributes(ctx.getNameInNamespace());
            Attribute attribute = attributes.get("highestCommittedUSN");

            usn = StringUtils.parseLong("" + attribute.get());
        } catch (NamingException ne) {
            log.error("Cannot get highest USN for differential replication!", ne);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }

        return usn;
    }

    @Override
    protected String addDifferentialFilter(String filter, long usn) {
        // Uses usn + 1 with >= so only later changes match; for example, filter (objectClass=user)
        // with usn 100 gives (&(objectClass=user)(uSNChanged>=101)).
        return "(&" + filter + "(uSNChanged>=" + (usn + 1L) + "))";
    }
}
