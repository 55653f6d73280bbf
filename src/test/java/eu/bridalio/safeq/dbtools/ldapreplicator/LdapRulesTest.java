/*
 * Unit tests that pin down rules of LDAP replication by asserting on small hand-built inputs. They
 * check how an OU mapping string turns into a list of user attributes and how exclude DNs cut off
 * an entry and everything below it. They also check how a user's groups are gathered through
 * memberOf links that loop, and how each directory engine extends a search filter for a
 * differential run. Each test builds its own Source, replicator or engine, so no state passes
 * between tests.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.naming.ldap.LdapName;

import org.junit.jupiter.api.Test;

import com.bridalio.replicator.ReplicationType;

class LdapRulesTest {

	/**
	 * Parses the mapping through a throwaway Source named "s" and returns the attribute names it
	 * yields.
	 */
	private static List<String> ouAttributes(String mapping) {
		Source source = new Source("s");
		source.setOuMapping(mapping);
		return source.parseOuMapping();
	}

	@Test
	void ouMappingNamesTheUserAttributes() {
		assertEquals("[ouCode]", ouAttributes("NUMBER:ouCode").toString());
		assertEquals("[dept]", ouAttributes("NAME:dept").toString());
		// NN1 needs exactly two attribute names. NN2 needs three parts, but only the first is
		// returned. An empty or extra part, too few parts, a lower-case type or the type DN must
		// throw.
		assertEquals("[num, name]", ouAttributes("NN1:num:name").toString());
		assertEquals("[ouNum]", ouAttributes("NN2:ouNum:x:y").toString());
		assertThrows(RuntimeException.class, () -> ouAttributes("NN1:num:"));
		assertThrows(RuntimeException.class, () -> ouAttributes("NN1:a:b:c"));
		assertThrows(RuntimeException.class, () -> ouAttributes("NN2:ouNum"));
		assertThrows(RuntimeException.class, () -> ouAttributes("number:ouCode"));
		assertThrows(RuntimeException.class, () -> ouAttributes("DN:GUID"));
	}

	@Test
	void excludesMatchTheEntryAndEverythingBelowIt() throws Exception {
		// A null listener and the current folder as configuration folder are enough for the rule
		// methods used in these tests.
		LdapReplicator replicator = new LdapReplicator(ReplicationType.FULL, ".", null);
		List<LdapName> excludes = replicator.convertStringArrayToLdapNameList(new String[] { "ou=Old,dc=example,dc=com" });
		assertTrue(replicator.isExcluded(new LdapName("ou=Old,dc=example,dc=com"), excludes));
		// Matching goes by DN components, so a case difference such as OU=old still counts. A
		// longer value such as Older, or another domain suffix, does not.
		assertTrue(replicator.isExcluded(new LdapName("uid=a,OU=old,dc=example,dc=com"), excludes));
		assertFalse(replicator.isExcluded(new LdapName("ou=Older,dc=example,dc=com"), excludes));
		assertFalse(replicator.isExcluded(new LdapName("ou=Old,dc=other,dc=com"), excludes));
	}

	private static LdapGroup group(String dn, String... memberOfs) throws Exception {
		LdapGroup group = new LdapGroup();
		group.ldapName = new LdapName(dn);
		group.setLogin(dn);
		group.setMemberOfs(Arrays.asList(memberOfs));
		return group;
	}

	@Test
	void ancestorGroupsFollowMemberOfWithoutLooping() throws Exception {
		Map<String, LdapGroup> groups = new HashMap<String, LdapGroup>();
		// The links loop from a to b to c and back to A. Keys are upper-cased DNs, so the
		// mixed-case "CN=A" and the user's "cn=A" both find group a. The link to cn=unknown has no
		// entry in the map.
		for (LdapGroup g : new LdapGroup[] { group("cn=a", "cn=b"), group("cn=b", "cn=c", "cn=unknown"), group("cn=c", "CN=A") }) {
			groups.put(g.ldapName.toString().toUpperCase(), g);
		}
		LdapUser user = new LdapUser();
		user.ldapMemberOf = Arrays.asList("cn=A");
		LdapReplicator replicator = new LdapReplicator(ReplicationType.FULL, ".", null);
		// With ancestors, the walk must list a, b and c once each and stop at the loop. Without
		// ancestors, only the direct group a remains.
		assertEquals("[cn=a, cn=b, cn=c]", replicator.getGroupsForUser(user, groups, true).stream().map(LdapGroup::getLogin).collect(Collectors.toList()).toString());
		assertEquals("[cn=a]", replicator.getGroupsForUser(user, groups, false).stream().map(LdapGroup::getLogin).collect(Collectors.toList()).toString());
	}

	@Test
	void differentialFiltersPerEngine() {
		// Active Directory asks for entries whose uSNChanged lies above the stored value, so 1000
		// becomes >=1001.
		assertEquals("(&(objectClass=user)(uSNChanged>=1001))", new ActiveDirectoryEngine(ReplicationType.DIFFERENTIAL).addDifferentialFilter("(objectClass=user)", 1000));
		NovellDirectoryServicesEngine nds = new NovellDirectoryServicesEngine(ReplicationType.DIFFERENTIAL);
		// The NDS engine writes the stored number as a timestamp with a Z suffix, and -1 falls
		// back to the epoch.
		assertEquals("(&(cn=*)(modifyTimeStamp>=20261217103000Z))", nds.addDifferentialFilter("(cn=*)", 20261217103000L));
		assertEquals("(&(cn=*)(modifyTimeStamp>=19700101000000Z))", nds.addDifferentialFilter("(cn=*)", -1));
		// the USN kept after a run in the midnight hour stays below the next hour's
		SimpleDateFormat usn = new SimpleDateFormat(NovellDirectoryServicesEngine.TIMESTAMP_FORMAT);
		// GMT is set so the formatted value lines up with the Z timestamps in the filters,
		// whatever the local time zone.
		usn.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals("20261217003000", usn.format(new Date(1797467400000L)));
		// The generic engine returns the filter unchanged for a differential run.
		assertEquals("(cn=*)", new LdapEngine(ReplicationType.DIFFERENTIAL).addDifferentialFilter("(cn=*)", 5));
	}
}
