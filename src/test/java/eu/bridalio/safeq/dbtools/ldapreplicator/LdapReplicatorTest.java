/*
 * Runs LdapReplicator in this JVM against an in-memory UnboundID directory loaded from the sample
 * LDIF, writing to a freshly reset schema. setUp extends the standard schema with the attributes
 * the sample entries use and listens on a free loopback port. configure then copies the
 * ldap-replicator- keys of the sample startup.conf, pointed at that port, into a configuration
 * folder and loads it. Each run collects listener changes and errors into two lists, and run
 * requires the error list to stay empty. The tests cover FULL, DIFFERENTIAL, SYNC and TEST runs,
 * USN bookkeeping, exclusions, duplicate logins, OU mappings and direct attribute changes through
 * LdapEngine.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import static eu.bridalio.safeq.dbtools.TestSupport.rows;
import static eu.bridalio.safeq.dbtools.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bridalio.replicator.ReplicationType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;

import eu.bridalio.safeq.dbtools.TestSupport;
import lib.user.UserInfo;

/**
 * LDAP replication against UnboundID's in-memory directory, loaded with the sample LDIF.
 */
class LdapReplicatorTest {

	static final String BASE = "dc=example,dc=com";

	@TempDir
	Path conf;
	InMemoryDirectoryServer directory;
	final List<String> changes = new ArrayList<String>();
	final List<String> errors = new ArrayList<String>();

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.resetSchema();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// The admin bind lets ldapModifyReplacesAndRemovesAttributes write to the directory.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("cn=schema", new Attribute("attributeTypes",
				"( 1.2.840.113556.1.2.120 NAME 'uSNChanged' EQUALITY integerMatch ORDERING integerOrderingMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 )",
				"( 1.2.840.113556.1.2.102 NAME 'memberOf' SYNTAX 1.3.6.1.4.1.1466.115.121.1.12 )",
				"( 1.3.6.1.1.1.1.3 NAME 'homeDirectory' EQUALITY caseExactIA5Match SYNTAX 1.3.6.1.4.1.1466.115.121.1.26 )",
				"( 1.3.6.1.4.1.32473.1 NAME 'cardNumber' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
				"( 1.3.6.1.4.1.32473.2 NAME 'alias' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
				"( 1.3.6.1.4.1.32473.3 NAME 'department' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )")))));
		// Port 0 lets the system pick a free port; configure reads it back through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// For ldap-type=AD, usnFileIsWrittenPerEngine expects this root DSE value, 4711, in
		// replicator.usn.
		config.setCustomRootDSEAttributes(Arrays.asList(new Attribute("highestCommittedUSN", "4711")));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "sample-conf/ldap/directory.ldif");
		directory.startListening();
		configure();
	}

	@AfterEach
	void tearDown() {
		directory.shutDown(true);
	}

	/** The sample configuration's LDAP keys, pointed at the in-memory directory, then the given lines. */
	void configure(String... more) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(Path.of("sample-conf/startup.conf"))) {
			if (line.startsWith("ldap-replicator-")) {
				// The sample configuration names port 10389; each such line is rewritten to the
				// port actually in use.
				lines.add(line.replace("127.0.0.1:10389", "127.0.0.1:" + directory.getListenPort()));
			}
		}
		lines.addAll(Arrays.asList(more));
		// confDir overwrites the same folder on each call, so a later configure in the same test
		// replaces the earlier settings rather than adding to them.
		TestSupport.loadConfig(TestSupport.confDir(conf, lines.toArray(new String[lines.size()])));
	}

	LdapReplicator replicator(ReplicationType type) {
		// The listener records each change as "change entity", which the FULL test searches for,
		// and collects every error message for run and the DIFFERENTIAL test.
		return new LdapReplicator(type, conf.toString(), new ReplicationListener() {
			public void onStart() {
			}

			public void onChange(String change, String entity, String info) {
				changes.add(change + " " + entity);
			}

			public void onEnd() {
			}

			public void onError(String message) {
				errors.add(message);
			}
		});
	}

	void run(ReplicationType type) {
		replicator(type).run();
		assertEquals("[]", errors.toString());
	}

	String uuid(String dn) throws Exception {
		// entryUUID is an operational attribute the in-memory server generates, so it has to be
		// asked for by name.
		return directory.getEntry(dn, "entryUUID").getAttributeValue("entryUUID");
	}

	/**
	 * Judging by these queries, bit 16384 marks OUs and 32768 groups; id > 1 leaves out row 1, the
	 * everyone group that shows up in MEMBERS.
	 */
	static final String USERS = "SELECT login, name, surname, email, homedir, ou_id, flag, sign, ext_name FROM users WHERE flag & 49152 = 0 AND id > 1 ORDER BY login";
	static final String GROUPS = "SELECT login, descript, flag, sign FROM users WHERE flag & 32768 <> 0 AND id > 1 ORDER BY login";
	static final String OUS = "SELECT name, ou_id = id, flag, sign FROM users WHERE flag & 16384 <> 0 ORDER BY name";
	/**
	 * Only memberships with creator 123 and source 'srv1' are counted, so memberships that the
	 * schema script itself creates stay out.
	 */
	static final String MEMBERS = "SELECT u.login, g.login FROM users_groups m JOIN users u ON u.id = m.user_id JOIN users g ON g.id = m.group_id"
			+ " WHERE m.creator = 123 AND m.replicated_users_goups_from = 'srv1' ORDER BY 1, 2";

	@Test
	void fullReplicationInsertsAndRemoves() throws Exception {
		directory.add("dn: ou=Old," + BASE, "objectClass: organizationalUnit", "ou: Old");
		run(ReplicationType.FULL);
		// Replicated users get flag 17, sign srv1 and their DN as ext_name. Each user's ou_id is
		// the id of the OU row for the entry's parent: People for asmith, Sales for jdoe.
		assertEquals("[asmith|Anna|Smith|anna@example.com|null|" + rows("SELECT id FROM users WHERE name = 'People'").get(0) + "|17|srv1|uid=asmith,ou=People," + BASE
				+ ", jdoe|John|Doe|john.doe@example.com|/home/jdoe|" + rows("SELECT id FROM users WHERE name = 'Sales'").get(0) + "|17|srv1|uid=jdoe,ou=Sales,ou=People," + BASE + "]",
				rows(USERS).toString());
		assertEquals("[Admins|null|32769|srv1, Staff|null|32769|srv1]", rows(GROUPS).toString());
		assertEquals("[Groups|t|16385|srv1, Old|t|16385|srv1, People|t|16385|srv1, Sales|t|16385|srv1]", rows(OUS).toString());
		assertEquals("[" + uuid("uid=jdoe,ou=Sales,ou=People," + BASE) + "]", rows("SELECT ext_id FROM users WHERE login = 'jdoe'").toString());
		assertEquals("[" + uuid("cn=Admins,ou=Groups," + BASE) + "]", rows("SELECT ext_id FROM users WHERE login = 'Admins'").toString());
		// jdoe is in Admins and, through Admins, in Staff
		assertEquals("[asmith|Staff, asmith|everyone, jdoe|Admins, jdoe|Staff, jdoe|everyone]", rows(MEMBERS).toString());
		assertEquals("[jdoe|CARD1, jdoe|CARD2, asmith|CARD3]", rows("SELECT u.login, c.card FROM users_cards c JOIN users u ON u.id = c.user_id ORDER BY c.card").toString());
		// The alias row records its source srv1 with alias flag 10.
		assertEquals("[jdoe|johnd|srv1|10]", rows("SELECT u.login, a.alias, a.replicated_alias_from, a.replicated_alias_flag FROM users_aliases a JOIN users u ON u.id = a.user_id").toString());
		assertTrue(changes.contains("ADD USER"), changes.toString());

		directory.delete("uid=asmith,ou=People," + BASE);
		directory.delete("cn=Admins,ou=Groups," + BASE);
		directory.delete("ou=Old," + BASE);
		directory.modify("dn: uid=jdoe,ou=Sales,ou=People," + BASE, "changetype: modify", "replace: cardNumber", "cardNumber: CARD2", "-", "delete: alias");
		run(ReplicationType.FULL);
		// Removed entries are flagged, not deleted: 65553 is 17 + 65536, 98305 is 32769 + 65536,
		// and Old gains bit 65536.
		assertEquals("[asmith|65553, jdoe|17]", rows("SELECT login, flag FROM users WHERE flag & 49152 = 0 AND id > 1 ORDER BY login").toString());
		assertEquals("[Admins|98305, Staff|32769]", rows("SELECT login, flag FROM users WHERE flag & 32768 <> 0 AND id > 1 ORDER BY login").toString());
		assertEquals("[Old|65536]", rows("SELECT name, flag & 65536 FROM users WHERE flag & 65536 <> 0 AND flag & 16384 <> 0").toString());
		// With asmith and Admins gone, only jdoe's everyone membership is left; the Staff
		// membership jdoe had through Admins goes too.
		assertEquals("[jdoe|everyone]", rows(MEMBERS).toString());
		assertEquals("[jdoe|CARD2]", rows("SELECT u.login, c.card FROM users_cards c JOIN users u ON u.id = c.user_id").toString());
		assertEquals("[]", rows("SELECT alias FROM users_aliases").toString());
	}

	@Test
	void usnFileIsWrittenPerEngine() throws Exception {
		configure("ldap-replicator-ldap-type=AD");
		run(ReplicationType.FULL);
		assertEquals("4711", usn());
		configure("ldap-replicator-ldap-type=NDS");
		run(ReplicationType.FULL);
		assertTrue(usn().matches("20\\d{12}"), usn());
		configure("ldap-replicator-ldap-type=OPEN");
		run(ReplicationType.FULL);
		// NDS stores a 14-digit value starting with 20, OPEN stores -1, and each value sits under
		// the source key srv1.
		assertEquals("-1", usn());
	}

	String usn() throws Exception {
		java.util.Properties p = new java.util.Properties();
		try (java.io.InputStream in = Files.newInputStream(conf.resolve("replicator.usn"))) {
			p.load(in);
		}
		return p.getProperty("srv1");
	}

	@Test
	void excludedEntriesAreLeftOut() throws Exception {
		// The OU exclusion lists two DNs separated by '|'; Old is not added in this test, so only
		// People is left.
		configure("ldap-replicator-srv1-excludes-user=uid=asmith,ou=People," + BASE, "ldap-replicator-srv1-excludes-group=cn=Admins,ou=Groups," + BASE,
				"ldap-replicator-srv1-excludes-ou=ou=Groups," + BASE + "|ou=Sales,ou=People," + BASE);
		run(ReplicationType.FULL);
		assertEquals("[jdoe]", rows("SELECT login FROM users WHERE flag & 49152 = 0 AND id > 1").toString());
		assertEquals("[Staff]", rows("SELECT login FROM users WHERE flag & 32768 <> 0 AND id > 1").toString());
		assertEquals("[People]", rows("SELECT name FROM users WHERE flag & 16384 <> 0").toString());
	}

	/** Runs a FULL replication over a local user jdoe with the given flag and returns jdoe's rows. */
	List<String> duplicate(int flag, String... settings) throws Exception {
		// Each call starts from an empty schema with one local jdoe, so the five cases do not see
		// each other's rows.
		TestSupport.resetSchema();
		sql("INSERT INTO users (login, name, flag) VALUES ('jdoe', 'Local', " + flag + ")");
		configure(settings);
		run(ReplicationType.FULL);
		return rows("SELECT name, flag, ext_id IS NOT NULL FROM users WHERE login = 'jdoe' ORDER BY id");
	}

	@Test
	void duplicateLoginsFollowTheSourceSettings() throws Exception {
		// By default the local jdoe is left as is and the directory's jdoe is not added. Overwrite
		// or merge makes the local row take the directory data. A local jdoe that is flagged
		// deleted is taken over anyway. Turning off the uniqueness check adds a second jdoe row.
		assertEquals("[Local|0|f]", duplicate(0).toString());
		assertEquals("[John|17|t]", duplicate(0, "ldap-replicator-srv1-overwrite-duplicate-user=true").toString());
		assertEquals("[John|17|t]", duplicate(0, "ldap-replicator-srv1-mergeDuplicateUsers=true").toString());
		assertEquals("[John|17|t]", duplicate(65536).toString());
		assertEquals("[Local|0|f, John|17|t]", duplicate(0, "ldap-replicator-srv1-check-login-unique=false").toString());
	}

	@Test
	void ouMappingsFromUserAttributes() throws Exception {
		configure("ldap-replicator-*-ou-mapping=NUMBER:departmentNumber");
		run(ReplicationType.FULL);
		// With an OU mapping, the directory's ou entries are not replicated: the only OU row is
		// built from jdoe's departmentNumber 120, which becomes its ou_id, its ext_id and the
		// number in the name OU-120.
		assertEquals("[OU-120|120|16385|120]", rows("SELECT name, ou_id, flag, ext_id FROM users WHERE flag & 16384 <> 0").toString());
		assertEquals("[120]", rows("SELECT ou_id FROM users WHERE login = 'jdoe'").toString());

		// NN1 takes the number from departmentNumber and the name from department, giving "Sales
		// (120)". NN2 splits department with the regex into the name Sales and the number 120.
		for (String mapping : new String[] { "NN1:departmentNumber:department", "NN2:department:name,number:(\\\\w+) \\\\((\\\\d+)\\\\)" }) {
			TestSupport.resetSchema();
			configure("ldap-replicator-*-ou-mapping=" + mapping);
			run(ReplicationType.FULL);
			assertEquals("[" + (mapping.startsWith("NN1") ? "Sales (120)" : "Sales") + "|120|120]",
					rows("SELECT name, ou_id, ext_id FROM users WHERE flag & 16384 <> 0").toString(), mapping);
			assertEquals("[120]", rows("SELECT ou_id FROM users WHERE login = 'jdoe'").toString(), mapping);
		}

		TestSupport.resetSchema();
		configure("ldap-replicator-*-ou-mapping=NAME:department");
		run(ReplicationType.FULL);
		List<String> ou = rows("SELECT id, ou_id, name, ext_id FROM users WHERE flag & 16384 <> 0");
		String id = ou.get(0).split("\\|")[0];
		// NAME mapping gives the OU row no number of its own: its ou_id is its own id, and jdoe
		// points at that id.
		assertEquals("[" + id + "|" + id + "|Sales (120)|Sales (120)]", ou.toString());
		assertEquals("[" + id + "]", rows("SELECT ou_id FROM users WHERE login = 'jdoe'").toString());
	}

	@Test
	void testReturnsFivePerSearchAndChangesNothing() throws Exception {
		for (int i = 0; i < 7; i++) {
			directory.add("dn: uid=u" + i + ",ou=People," + BASE, "objectClass: inetOrgPerson", "uid: u" + i, "cn: U" + i, "sn: S" + i);
		}
		// TEST only reads: with 7 extra users, it returns 5 plain users next to the 2 groups and 3
		// OUs, and the users table still holds only its one seeded row.
		Map<String, List<UserInfo>> result = replicator(ReplicationType.TEST).test();
		List<UserInfo> read = result.get("srv1");
		assertEquals(2, read.stream().filter(u -> u instanceof lib.user.GroupInfo).count());
		assertEquals(3, read.stream().filter(u -> u instanceof lib.user.OrgUnit).count());
		assertEquals(5, read.stream().filter(u -> u.getClass() == UserInfo.class).count());
		assertEquals("[1]", rows("SELECT count(*) FROM users").toString());
	}

	static final String NAMES = "SELECT login, name, flag FROM users WHERE flag & 49152 = 0 AND id > 1 ORDER BY login";

	@Test
	void differentialTakesOnlyUsersChangedSinceTheUsn() throws Exception {
		configure("ldap-replicator-ldap-type=AD");
		// This FULL run stores 4711 as the USN, which the DIFFERENTIAL run then compares against.
		run(ReplicationType.FULL);
		sql("UPDATE users SET name = 'X' WHERE login IN ('jdoe', 'asmith')");
		// 999 is below the USN 4711 as a number, above it as text
		directory.modify("dn: uid=jdoe,ou=Sales,ou=People," + BASE, "changetype: modify", "replace: uSNChanged", "uSNChanged: 5000");
		directory.modify("dn: uid=asmith,ou=People," + BASE, "changetype: modify", "replace: uSNChanged", "uSNChanged: 999");
		run(ReplicationType.DIFFERENTIAL);
		// asmith keeps the name X, so the comparison with 4711 is numeric: 999 is skipped and 5000
		// is taken.
		assertEquals("[asmith|X|17, jdoe|John|17]", rows(NAMES).toString());

		configure("ldap-replicator-ldap-type=NDS");
		run(ReplicationType.FULL);
		sql("UPDATE users SET name = 'X'");
		// The two-second pause separates the FULL run from the changes made after it.
		Thread.sleep(2000);
		directory.modify("dn: uid=jdoe,ou=Sales,ou=People," + BASE, "changetype: modify", "replace: sn", "sn: Doe");
		directory.delete("uid=asmith,ou=People," + BASE);
		run(ReplicationType.DIFFERENTIAL);
		// asmith left the directory, but a differential run removes nobody
		assertEquals("[asmith|X|17, jdoe|John|17]", rows(NAMES).toString());
	}

	@Test
	void differentialRefusesWithoutUsn() throws Exception {
		// A fresh configuration folder has no replicator.usn, so the run stops with this error
		// before reading the directory.
		replicator(ReplicationType.DIFFERENTIAL).run();
		assertEquals("[Differential replication cannot be started, as the USN value of each source is not known. Execute FULL replication first.]", errors.toString());
		errors.clear();
		configure("ldap-replicator-ldap-type=OPEN");
		run(ReplicationType.FULL);
		// OPEN has no USN: -1 is kept
		replicator(ReplicationType.DIFFERENTIAL).run();
		assertEquals(1, errors.size());
	}

	void sync(boolean isLogin, String key) {
		LdapReplicator replicator = replicator(ReplicationType.SYNC);
		// isLogin true searches by login or alias, false by a comma-separated list of card
		// numbers.
		replicator.setFilter(isLogin, key);
		replicator.run();
		assertEquals("[]", errors.toString());
	}

	@Test
	void syncReplicatesTheOneUserFoundByLoginAliasOrCard() throws Exception {
		sync(true, "johnd");
		assertEquals("[jdoe|John|17]", rows(NAMES).toString());
		// the key is escaped: no login is "a*"
		sync(true, "a*");
		// Neither the alias johnd nor the wildcard-looking key "a*" adds asmith; CARD3 is what
		// finally brings her in.
		sync(false, "CARD1,CARD2");
		assertEquals("[jdoe|John|17]", rows(NAMES).toString());
		sync(false, "CARD3");
		assertEquals("[asmith|Anna|17, jdoe|John|17]", rows(NAMES).toString());
		directory.delete("uid=asmith,ou=People," + BASE);
		sync(true, "jdoe");
		// SYNC leaves asmith's row unchanged (flag 17) even though she is no longer in the
		// directory.
		assertEquals("[asmith|Anna|17, jdoe|John|17]", rows(NAMES).toString());

		TestSupport.resetSchema();
		// With no card attributes configured, a card key matches nobody.
		configure("ldap-replicator-*-card-attributes=");
		sync(false, "CARD1,CARD2");
		// not even groups and OUs are synchronised
		assertEquals("[1]", rows("SELECT count(*) FROM users").toString());
	}

	@Test
	void ldapModifyReplacesAndRemovesAttributes() throws Exception {
		LdapEngine engine = new LdapEngine(ReplicationType.FULL);
		engine.setServer("ldap://127.0.0.1:" + directory.getListenPort(), "cn=admin", "secret", BASE);
		LdapName jdoe = new LdapName("uid=jdoe,ou=Sales,ou=People," + BASE);
		// A single value replaces the attribute, an array sets all its values, and both an empty
		// list and a null list remove the attribute.
		engine.ldapModify(jdoe, "mail", "new@example.com");
		engine.ldapModify(jdoe, "cardNumber", new Object[] { "C1", "C2" });
		engine.ldapModify(jdoe, "alias", new ArrayList<Object>());
		engine.ldapModify(jdoe, "department", (List<Object>) null);
		Entry entry = directory.getEntry(jdoe.toString());
		assertEquals("new@example.com", entry.getAttributeValue("mail"));
		assertEquals("[C1, C2]", Arrays.toString(entry.getAttributeValues("cardNumber")));
		assertEquals(null, entry.getAttribute("alias"));
		assertEquals(null, entry.getAttribute("department"));
	}
}
