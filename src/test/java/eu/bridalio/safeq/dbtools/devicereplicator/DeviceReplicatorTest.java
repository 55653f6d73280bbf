/*
 * Runs DeviceReplicator in child JVMs on device CSV files and checks the device, group and queue
 * rows it writes. setUp resets the schema and creates an active group Office and a group Closed
 * with status 2. It also creates a template device Tpl with status 4, the status the queries use
 * to tell templates from devices. The tests cover import, updates in place, FULL versus
 * INCREMENTAL deletion, device matching, and the errors reported by mail. The last test shows the
 * exit code when csv_device_dir is missing.
 */
package eu.bridalio.safeq.dbtools.devicereplicator;

import static eu.bridalio.safeq.dbtools.TestSupport.rows;
import static eu.bridalio.safeq.dbtools.TestSupport.sql;
import static eu.bridalio.safeq.dbtools.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import eu.bridalio.safeq.dbtools.TestSupport;
import eu.bridalio.safeq.dbtools.TestSupport.Result;
import eu.bridalio.safeq.standin.SafeQRemoteStandIn;

class DeviceReplicatorTest {

	/**
	 * This lists non-template devices with their group name. The column "d.template_id = t.id"
	 * prints t or f, showing whether the device points at Tpl.
	 */
	private static final String DEVICES = "SELECT d.name, d.ip, d.template_id = t.id, g.name, d.ou_id, d.description, d.location, d.equipment_id,"
			+ " d.service_agreement_id, d.contact_person FROM devices d JOIN devices t ON t.name = 'Tpl' AND t.status = 4"
			+ " JOIN device_groups g ON g.id = d.group_id WHERE d.status <> 4 ORDER BY d.name";
	/**
	 * Each row is device name, queue type, queue name and terminal serial, sorted so the output
	 * order is fixed.
	 */
	private static final String QUEUES = "SELECT d.name, q.queue_type, q.name, q.terminal_sn FROM device_queues q JOIN devices d ON d.id = q.device_id ORDER BY 1, 2, 3";

	@TempDir
	Path tmp;
	Path dir;
	Path conf;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.resetSchema();
		dir = Files.createDirectory(tmp.resolve("devices"));
		conf = TestSupport.confDir(Files.createDirectory(tmp.resolve("conf")), "csv_device_dir=" + dir);
		TestSupport.startServer(conf);
		SafeQRemoteStandIn.createTables();
		sql("INSERT INTO device_groups (name) VALUES ('Office'); INSERT INTO device_groups (name, status) VALUES ('Closed', 2);"
				+ "INSERT INTO devices (name, status, description, location, contact_person) VALUES ('Tpl', 4, 'Tpl desc', 'Tpl loc', 'Tpl person')");
	}

	private Result replicate() throws Exception {
		Result r = TestSupport.runMain(DeviceReplicator.class, conf.toString());
		assertEquals(0, r.code, r.output);
		return r;
	}

	@Test
	void importsDevicesWithTerminalAndQueues() throws Exception {
		// The columns are
		// name;group;template;ip;terminal;queues;ou;description;location;equipment;service
		// agreement;contact. P1 leaves the optional columns out, so it takes description, location
		// and contact from Tpl, gets empty equipment and agreement, and ou 0.
		write(dir.resolve("devices.csv"), "P1;Office;Tpl;127.0.0.2;TERM-1", "P2;Office;Tpl;127.0.0.3;;Q1,Q2;120;Desc;Loc;INV;SA;Jane");
		replicate();
		assertEquals("[P1|127.0.0.2|t|Office|0|Tpl desc|Tpl loc|||Tpl person, P2|127.0.0.3|t|Office|120|Desc|Loc|INV|SA|Jane]", rows(DEVICES).toString());
		// A terminal serial becomes a type-2 queue named after the device. Each comma-separated
		// direct queue becomes a type-1 queue with a null serial, and P2's empty terminal column
		// creates no type-2 queue.
		assertEquals("[P1|2|P1|TERM-1, P2|1|Q1|null, P2|1|Q2|null]", rows(QUEUES).toString());
		assertEquals("[Tpl]", rows("SELECT name FROM devices WHERE status = 4").toString());
	}

	@Test
	void secondRunUpdatesInPlaceAndFullModeDeletesWhatTheFileDrops() throws Exception {
		write(dir.resolve("devices.csv"), "P1;Office;Tpl;127.0.0.2;TERM-1", "P2;Office;Tpl;127.0.0.3;TERM-3;Q1,Q2");
		replicate();
		String ids = rows("SELECT id, name FROM devices ORDER BY id").toString();
		String queueIds = rows("SELECT id FROM device_queues ORDER BY id").toString();

		// The ip is unchanged, so the renamed P1 keeps its id. Its type-2 queue keeps the name P1
		// but takes the new serial TERM-2, and no queue row is added or replaced.
		write(dir.resolve("devices.csv"), "P1-renamed;Office;Tpl;127.0.0.2;TERM-2;;;;Hall", "P2;Office;Tpl;127.0.0.3;TERM-3;Q1,Q2");
		replicate();
		assertEquals(ids.replace("P1", "P1-renamed"), rows("SELECT id, name FROM devices ORDER BY id").toString());
		assertEquals(queueIds, rows("SELECT id FROM device_queues ORDER BY id").toString());
		assertEquals("[P1-renamed|2|P1|TERM-2, P2|1|Q1|null, P2|1|Q2|null, P2|2|P2|TERM-3]", rows(QUEUES).toString());
		assertEquals("[Hall, Tpl loc]", rows("SELECT location FROM devices WHERE status <> 4 ORDER BY location").toString());

		// a device moved to another group stands in it after FULL
		sql("INSERT INTO device_groups (name) VALUES ('Lab')");
		write(dir.resolve("devices.csv"), "P1-renamed;Office;Tpl;127.0.0.2;TERM-2", "P2;Lab;Tpl;127.0.0.3;TERM-3;Q1,Q2");
		replicate();
		assertEquals("[P1-renamed|Office, P2|Lab]", rows("SELECT d.name, g.name FROM devices d JOIN device_groups g ON g.id = d.group_id ORDER BY 1").toString());

		// INCREMENTAL keeps what the file drops, FULL deletes it with its queues
		write(dir.resolve("devices.csv"), "P1-renamed;Office;Tpl;127.0.0.2;TERM-2");
		// INCREMENTAL mode comes from the configuration file, which is rewritten before each run;
		// the next run drops the key again, so it uses FULL.
		TestSupport.confDir(conf, "csv_device_dir=" + dir, "csv_device_incremental=true");
		replicate();
		assertEquals("[P1-renamed, P2, Tpl]", rows("SELECT name FROM devices ORDER BY name").toString());
		TestSupport.confDir(conf, "csv_device_dir=" + dir);
		replicate();
		assertEquals("[P1-renamed, Tpl]", rows("SELECT name FROM devices ORDER BY name").toString());
		assertEquals("[P1-renamed|2|P1|TERM-2]", rows(QUEUES).toString());
	}

	@Test
	void devicesAreMatchedByIpOrHostnameAndTemplatesMustBeUnique() throws Exception {
		// Two templates named Dup make that template ambiguous, so the P2 row referring to it is
		// reported.
		sql("INSERT INTO devices (name, status) VALUES ('Dup', 4), ('Dup', 4)");
		write(dir.resolve("devices.csv"), "P1;Office;Tpl;localhost", "P1-again;Office;Tpl;127.0.0.1", "P2;Office;Dup;127.0.0.2");
		Result r = replicate();
		assertTrue(r.output.contains("Multiple templates with the same name exist 'Dup'"), r.output);
		assertTrue(r.output.contains("Duplicate device found"), r.output);
		String id = rows("SELECT id FROM devices WHERE name = 'P1' AND ip = 'localhost'").get(0);
		write(dir.resolve("devices.csv"), "P1;Office;Tpl;127.0.0.1");
		replicate();
		assertEquals("[" + id + "|127.0.0.1]", rows("SELECT id, ip FROM devices WHERE status <> 4").toString());
	}

	@Test
	void badRowsAndFilesAreReportedAndSkipped() throws Exception {
		// Port 3026 must match smtp_port below and differs from the CSV test's 3026-minus-one port
		// so the two servers do not clash.
		GreenMail mail = new GreenMail(new ServerSetup(3026, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			TestSupport.confDir(conf, "csv_device_dir=" + dir, "csv_device_emails=true", "smtp_host=127.0.0.1", "smtp_port=3026",
					"adminEmail=admin@localhost", "csv_device_email_address=ops@localhost");
			// Only P1 is valid. The other rows have, in turn, an unknown template, an inactive
			// group, 3 fields, a non-numeric ou, and an unknown group; devices.txt is skipped
			// because of its extension.
			write(dir.resolve("devices.csv"), "P1;Office;Tpl;127.0.0.2", "P2;Office;NoSuchTemplate;127.0.0.3", "P3;Closed;Tpl;127.0.0.4",
					"P4;Office;Tpl", "P5;Office;Tpl;127.0.0.5;;;12x", "P6;Missing;Tpl;127.0.0.6");
			write(dir.resolve("devices.txt"), "P7;Office;Tpl;127.0.0.7");
			replicate();
			assertEquals("[P1, Tpl]", rows("SELECT name FROM devices ORDER BY name").toString());
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			assertEquals("[admin@localhost, ops@localhost]", java.util.Arrays.toString(mail.getReceivedMessages()[0].getAllRecipients()));
			String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
			assertTrue(body.contains("finished with ERRORS"), body);
			for (String error : new String[] { "Template does not exist 'NoSuchTemplate'", "Device group exists is not active 'Closed'",
					"There are less than 4 parameters", "accountingCenterNumber is not a Number", "Device group does not exist 'Missing'",
					"Input file is not supported" }) {
				assertTrue(body.contains(error), error + " in " + body);
			}
		} finally {
			mail.stop();
		}

		// without csv_device_dir the run stops before it changes anything
		TestSupport.confDir(conf);
		Result r = TestSupport.runMain(DeviceReplicator.class, conf.toString());
		// When the configuration has no csv_device_dir, the main exits with 254 before it reads
		// any device file.
		assertEquals(254, r.code, r.output);
		assertTrue(r.output.contains("csv_device_dir not found"), r.output);
	}
}
