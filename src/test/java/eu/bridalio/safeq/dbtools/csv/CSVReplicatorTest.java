/*
 * Runs the CSV replicator mains (CSVReplicator and CSVReplicatorErste) in child JVMs against a
 * freshly reset schema, then checks the database rows they leave behind. Before each test, setUp
 * writes a configuration folder whose csv_dir points at a temporary folder and loads it into this
 * JVM. Each test writes CSV files into that folder, runs the main one or more times, and checks
 * users, aliases, departments, roles, memberships, cards and passwords through TestSupport.rows.
 * In the rows, columns are joined by '|' and SQL NULL shows as "null". The reporting test also
 * starts a local SMTP server to catch the result mail.
 */
package eu.bridalio.safeq.dbtools.csv;

import static eu.bridalio.safeq.dbtools.TestSupport.rows;
import static eu.bridalio.safeq.dbtools.TestSupport.sql;
import static eu.bridalio.safeq.dbtools.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import eu.bridalio.safeq.dbtools.TestSupport;
import eu.bridalio.safeq.dbtools.TestSupport.Result;

class CSVReplicatorTest {

	@TempDir
	Path tmp;
	Path csv;
	Path conf;

	@BeforeEach
	void setUp() throws Exception {
		// Each test starts from an empty schema, so ids and rows never carry over between tests;
		// startServer reloads the configuration every time but starts the server only once per
		// JVM.
		TestSupport.resetSchema();
		csv = Files.createDirectory(tmp.resolve("csv"));
		// The child JVM is given only this folder's path and reads the folder itself, so a test
		// can rewrite these files with confDir later and the next run picks up the change.
		conf = TestSupport.confDir(Files.createDirectory(tmp.resolve("conf")), "csv_dir=" + csv);
		TestSupport.startServer(conf);
	}

	/**
	 * The configuration path is the only argument; the child's combined output becomes the
	 * assertion message, so a non-zero exit shows what the main printed.
	 */
	private Result replicate(Class<?> main) throws Exception {
		Result r = TestSupport.runMain(main, conf.toString());
		assertEquals(0, r.code, r.output);
		return r;
	}

	/** Empties the csv folder and writes one file. */
	private void only(String name, String... lines) throws Exception {
		// Clearing the folder first means the next run sees only the new file, which lets a test
		// show what happens to rows a file no longer names.
		for (Path f : Files.newDirectoryStream(csv)) {
			Files.delete(f);
		}
		write(csv.resolve(name), lines);
	}

	/**
	 * Judging by the queries below, bit 16384 marks department rows, 32768 role rows and 65536 the
	 * deleted bit; "flag & 49152 = 0" (16384 + 32768) therefore keeps plain users only.
	 */
	private static final String USERS = "SELECT login, name, email, ou_id, flag & 65536, replicated FROM users WHERE flag & 49152 = 0 ORDER BY id";
	private static final String ALIASES = "SELECT u.login, a.alias FROM users_aliases a JOIN users u ON u.id = a.user_id ORDER BY a.alias";

	@Test
	void usersFileCreatesUsersAndSweepsWhatItDrops() throws Exception {
		// A user line reads 0;login,aliases;name;surname;email;ou;homedir; the result shows the
		// email and the aliases lowercased (JohnD becomes johnd) while the login keeps its case.
		only("users.csv", "0;jdoe,jd,JohnD;John;Doe;John.Doe@Example.com;120;/home/jdoe", "0;asmith;Anna;Smith;anna@example.com;130");
		replicate(CSVReplicator.class);
		assertEquals("[jdoe|John|john.doe@example.com|120|0|1, asmith|Anna|anna@example.com|130|0|1]", rows(USERS).toString());
		assertEquals("[jdoe|jd, jdoe|johnd]", rows(ALIASES).toString());

		// JDOE matches the existing jdoe row: the login takes the new case, email and name are
		// replaced, and the alias list shrinks to jd; asmith, now missing from the file, keeps its
		// row but gains bit 65536.
		only("users.csv", "0;JDOE,jd;Johnny;Doe;jdoe@example.com;120");
		replicate(CSVReplicator.class);
		assertEquals("[JDOE|Johnny|jdoe@example.com|120|0|1, asmith|Anna|anna@example.com|130|65536|1]", rows(USERS).toString());
		assertEquals("[JDOE|jd]", rows(ALIASES).toString());

		// a user that is back in the file loses the deleted bit; a user never replicated is not swept
		sql("INSERT INTO users (login, replicated) VALUES ('local', 0)");
		// The third run reverses the sweep: JDOE is flagged, asmith is cleared, and the manually
		// inserted 'local' row with replicated = 0 keeps flag 0.
		only("users.csv", "0;asmith;Anna;Smith;anna@example.com;130");
		replicate(CSVReplicator.class);
		assertEquals("[JDOE|65536, asmith|0, local|0]", rows("SELECT login, flag & 65536 FROM users WHERE flag & 49152 = 0 ORDER BY id").toString());
	}

	@Test
	void departmentsRolesAndRoleMapsAreCreatedAndSwept() throws Exception {
		// DEPT;x;Bad has a non-numeric id, and the first check shows it never becomes a department
		// row.
		write(csv.resolve("1-dept.csv"), "DEPT;120;Sales", "DEPT;130;Support", "DEPT;x;Bad");
		write(csv.resolve("2-role.csv"), "ROLE;Admins;Administrators", "ROLE;Printers;All who print");
		write(csv.resolve("3-users.csv"), "0;jdoe;John;Doe;jdoe@example.com;120", "0;asmith;Anna;Smith;anna@example.com;130");
		write(csv.resolve("4-rmap.csv"), "RMAP;jdoe;Admins", "RMAP;jdoe;Printers", "RMAP;asmith;Printers");
		replicate(CSVReplicator.class);
		assertEquals("[Sales|120|16384, Support|130|16384]", rows("SELECT name, ou_id, flag FROM users WHERE flag & 16384 <> 0 ORDER BY id").toString());
		assertEquals("[Admins|Administrators, Printers|All who print, everyone|null]", rows("SELECT login, descript FROM users WHERE flag & 32768 <> 0 ORDER BY login").toString());
		String members = "SELECT u.login, g.login FROM users_groups m JOIN users u ON u.id = m.user_id JOIN users g ON g.id = m.group_id ORDER BY 1, 2";
		assertEquals("[asmith|Printers, jdoe|Admins, jdoe|Printers]", rows(members).toString());

		sql("INSERT INTO users_groups (user_id, group_id) SELECT id, 1 FROM users WHERE login = 'jdoe'");
		only("1-dept.csv", "DEPT;120;Sales");
		replicate(CSVReplicator.class);
		// When Support leaves the file it is flagged deleted (130|65536) rather than removed,
		// while Sales stays active.
		assertEquals("[120|0, 130|65536]", rows("SELECT ou_id, flag & 65536 FROM users WHERE flag & 16384 <> 0 ORDER BY id").toString());
		only("2-role.csv", "ROLE;Admins;Administrators");
		replicate(CSVReplicator.class);
		// A role dropped from the file disappears from the role query entirely, and so do its
		// memberships; the everyone membership added by hand survives.
		assertEquals("[Admins, everyone]", rows("SELECT login FROM users WHERE flag & 32768 <> 0 ORDER BY login").toString());
		assertEquals("[jdoe|Admins, jdoe|everyone]", rows(members).toString());
		// a user named alone leaves every role but everyone
		only("4-rmap.csv", "RMAP;jdoe");
		replicate(CSVReplicator.class);
		assertEquals("[jdoe|everyone]", rows(members).toString());
	}

	@Test
	void cardsFileAssignsMovesConvertsAndRemovesCards() throws Exception {
		write(csv.resolve("1-users.csv"), "0;jdoe;John;Doe;jdoe@example.com;120", "0;asmith;Anna;Smith;anna@example.com;130");
		// A card line reads login;card.
		write(csv.resolve("2-cards.csv"), "asmith;CARD1", "asmith;CARD2", "jdoe;CARD3");
		replicate(CSVReplicator.class);
		String cards = "SELECT u.login, c.card FROM users_cards c JOIN users u ON u.id = c.user_id ORDER BY c.card";
		assertEquals("[asmith|CARD1, asmith|CARD2, jdoe|CARD3]", rows(cards).toString());

		// In order: CARD1 moves from asmith to jdoe; PIN1234 is stored as a 32-character hex
		// value, not as written; the md5@@ prefix is stripped and the rest stored; the lone "jdoe"
		// line removes every card jdoe holds at that point; CARD4 is added after that; and ghost
		// matches no user, so CARD5 is not stored.
		only("2-cards.csv", "jdoe;CARD1", "asmith;PIN1234", "asmith;md5@@0cc175b9c0f1b6a831c399e269772661", "jdoe", "jdoe;CARD4", "ghost;CARD5");
		replicate(CSVReplicator.class);
		// CARD1 moved to jdoe, then all of jdoe's cards removed; CARD2 and CARD3 are no longer in the file
		assertEquals("[asmith|0cc175b9c0f1b6a831c399e269772661, asmith|81dc9bdb52d04dc20036dbd8313ed055, jdoe|CARD4]", rows(cards).toString());
	}

	@Test
	void passwordFileSetsOnlyMissingPasswords() throws Exception {
		sql("INSERT INTO users (login, passwd) VALUES ('jdoe', NULL), ('asmith', 'kept')");
		// jdoe's NULL password is replaced by a hex value; asmith's existing 'kept' is left alone;
		// and "PASSWORD;bad", which has no password field, changes nothing and does not fail the
		// run.
		only("pw.csv", "PASSWORD;jdoe;secret", "PASSWORD;asmith;other", "PASSWORD;bad");
		replicate(CSVReplicator.class);
		assertEquals("[jdoe|5ebe2294ecd0e0f08eab7690d2a6ee69, asmith|kept]", rows("SELECT login, passwd FROM users WHERE id > 100 ORDER BY id").toString());
	}

	@Test
	void userUpdateAndDeleteFiles() throws Exception {
		only("users.csv", "0;jdoe,jd,old;John;Doe;jdoe@example.com;120", "0;asmith,as;Anna;Smith;anna@example.com;130");
		replicate(CSVReplicator.class);
		String id = rows("SELECT id FROM users WHERE login = 'jdoe'").get(0);
		// USERUPDATE;id;login,aliases;name;surname;email;ou;homedir finds jdoe by id. Empty fields
		// keep their old values (the surname stays Doe) and the email is lowercased. The second
		// line has no id and finds asmith by login. USERDELETE for an unknown login still ends
		// with exit code 0.
		only("update.csv", "USERUPDATE;" + id + ";johnd,jd,new;Johnny;;JD@EXAMPLE.COM;140;/home/johnd", "USERUPDATE;;asmith,anna;;Smythe", "USERDELETE;;nobody");
		replicate(CSVReplicator.class);
		assertEquals("[johnd|Johnny|Doe|jd@example.com|140|/home/johnd, asmith|Anna|Smythe|anna@example.com|130|null]",
				rows("SELECT login, name, surname, email, ou_id, homedir FROM users WHERE id > 100 ORDER BY id").toString());
		// johnd's aliases end up as exactly jd and new, so old is gone; for asmith, anna is added
		// and the earlier as stays.
		assertEquals("[asmith|anna, asmith|as, johnd|jd, johnd|new]", rows(ALIASES).toString());
		only("delete.csv", "USERDELETE;;asmith");
		replicate(CSVReplicator.class);
		// USERDELETE leaves asmith's row in place and sets its whole flag to 65536.
		assertEquals("[johnd|0, asmith|65536]", rows("SELECT login, flag FROM users WHERE id > 100 ORDER BY id").toString());
	}

	@Test
	void ersteFindsCardUsersByExtIdFirst() throws Exception {
		// The login '4711' and jdoe's ext_id '4711' are the same string. That lets the test tell
		// lookup by ext_id apart from lookup by login.
		sql("INSERT INTO users (login, ext_id) VALUES ('4711', NULL), ('jdoe', '4711'), ('asmith', '99')");
		sql("UPDATE users SET flag = 65536 WHERE login = 'asmith'");
		only("cards.csv", "4711;CARD1", "99;CARD2", "jdoe;CARD3");
		// CSVReplicatorErste resolves 4711 to jdoe through ext_id. 99 resolves to asmith through
		// ext_id, but asmith is flagged deleted, so CARD2 is not stored.
		replicate(CSVReplicatorErste.class);
		assertEquals("[jdoe|CARD1, jdoe|CARD3]", rows("SELECT u.login, c.card FROM users_cards c JOIN users u ON u.id = c.user_id ORDER BY c.card").toString());
		// The plain replicator resolves 4711 as a login, so CARD1 moves to the user named 4711; 99
		// matches no login, and CARD2 is still absent.
		replicate(CSVReplicator.class);
		assertEquals("[4711|CARD1, jdoe|CARD3]", rows("SELECT u.login, c.card FROM users_cards c JOIN users u ON u.id = c.user_id ORDER BY c.card").toString());
	}

	@Test
	void reportMailListsErrors() throws Exception {
		// The port here must match smtp_port below; the device test uses 3026, so the two mail
		// servers never collide.
		GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			// This rewrites the three files in the folder from setUp. The child JVM reads them on
			// the next run, even though this JVM loaded the earlier version.
			TestSupport.confDir(conf, "csv_dir=" + csv, "csv_users_emails=true", "smtp_host=127.0.0.1", "smtp_port=3025",
					"adminEmail=admin@localhost", "csv_users_email_address=ops@localhost");
			// The broken line has five fields, one fewer than a complete user line, and is
			// reported as wrong syntax, while jdoe is still imported.
			write(csv.resolve("1-users.csv"), "0;jdoe;John;Doe;jdoe@example.com;120", "0;broken;line;x;y");
			write(csv.resolve("2-cards.csv"), "ghost;CARD5");
			replicate(CSVReplicator.class);
			// GreenMail counts one received message per recipient, so a single report to two
			// addresses arrives as 2 messages.
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(2, received.length);
			assertEquals("BridaLio SafeQ: Result of replication from CSV", received[0].getSubject());
			assertEquals("[admin@localhost, ops@localhost]", java.util.Arrays.toString(received[0].getAllRecipients()));
			String body = GreenMailUtil.getBody(received[0]);
			assertTrue(body.contains("finished with ERRORS"), body);
			assertTrue(body.contains("User line has wrong syntax! (0;broken;line;x;y)"), body);
			assertTrue(body.contains("User not found (line syntax error)! (ghost;CARD5)"), body);

			only("1-users.csv", "0;jdoe;John;Doe;jdoe@example.com;120");
			replicate(CSVReplicator.class);
			assertTrue(mail.waitForIncomingEmail(5000, 4));
			// After the second run there are 4 messages in total, and index 3 belongs to the
			// second report.
			String second = GreenMailUtil.getBody(mail.getReceivedMessages()[3]);
			assertTrue(second.contains("successfully finished"), second);
		} finally {
			mail.stop();
		}
	}

	@Test
	void missingArgumentStops() throws Exception {
		// Without the configuration argument, the main prints its usage error and still exits with
		// 0, and the output carries no stack trace from reading a missing argument.
		Result r = TestSupport.runMain(CSVReplicator.class);
		assertEquals(0, r.code);
		assertTrue(r.output.contains("Incorrect start argument!"), r.output);
		assertTrue(!r.output.contains("ArrayIndexOutOfBoundsException"), r.output);
	}
}
