/*
 * Stand-in for the server's device manager (SafeQRemote), which the device import calls over RMI.
 * Its state lives in the tables device_groups, devices (status 4: a template) and device_queues
 * (type 1: a direct queue, 2: a terminal) of the configured database, which createTables makes.
 * Served by ServerStandIn.
 */
package eu.bridalio.safeq.standin;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.db.Database;
import lib.db.SQLExecutor;

import bridalio.sqcore.device.Device;
import bridalio.sqcore.device.DeviceList;
import bridalio.sqcore.device.DevicesGroup;
import bridalio.sqcore.manager.SafeQRemote;
import bridalio.sqcore.queue.NamedQueueInfo;

/**
 * Each SafeQRemote call runs SQL on the configured database through SQLExecutor inside
 * UserManagerStandIn.call, and reads turn rows into Device, DevicesGroup and NamedQueueInfo
 * objects. A full replication needs this order: initFullReplication sets unsaved on every
 * non-template device and every queue, each saveDevice clears it on the rows it updates (new rows
 * start false), and finishFullReplication deletes the flagged queues, then the flagged devices.
 * saveDevice inserts a device whose id is 0 and otherwise updates by id, returning a message when
 * no row matches; a queue is updated by id and device, or inserted when that matches nothing.
 */
public class SafeQRemoteStandIn extends UnicastRemoteObject implements SafeQRemote {

	private static final long serialVersionUID = 1L;
	private static Log slog = LogFactory.getLog(SafeQRemoteStandIn.class);

	private static final String DEVICE_SELECT = "SELECT d.*, g.name AS group_name, g.status AS group_status, g.rs_guid FROM devices d"
			+ " LEFT JOIN device_groups g ON g.id = d.group_id WHERE ";

	public SafeQRemoteStandIn() throws RemoteException {
		super();
	}

	/** Creates the tables of the stand-in where they are missing. */
	public static void createTables() throws SQLException {
		Connection con = null;
		Statement st = null;
		try {
			con = Database.getDBConnection();
			st = con.createStatement();
			st.execute("CREATE TABLE IF NOT EXISTS device_groups (id bigserial PRIMARY KEY, name varchar(255) NOT NULL UNIQUE,"
					+ " status integer NOT NULL DEFAULT 1, rs_guid varchar(64) NOT NULL DEFAULT gen_random_uuid()::text)");
			st.execute("CREATE TABLE IF NOT EXISTS devices (id bigserial PRIMARY KEY, name varchar(255) NOT NULL, template_id bigint,"
					+ " group_id bigint REFERENCES device_groups (id), ip varchar(255), ou_id bigint NOT NULL DEFAULT 0, description varchar(1024),"
					+ " location varchar(1024), equipment_id varchar(255), service_agreement_id varchar(255), contact_person varchar(255),"
					+ " status integer NOT NULL DEFAULT 1, unsaved boolean NOT NULL DEFAULT false)");
			st.execute("CREATE TABLE IF NOT EXISTS device_queues (id bigserial PRIMARY KEY, device_id bigint NOT NULL REFERENCES devices (id)"
					+ " ON DELETE CASCADE, name varchar(255), queue_type integer NOT NULL, terminal_sn varchar(255), terminal_ip varchar(255),"
					+ " status integer NOT NULL DEFAULT 0, unsaved boolean NOT NULL DEFAULT false)");
		} finally {
			Database.closeStatement(st);
			Database.closeDBConnection(con);
		}
	}

	private static Device[] devices(String where, Object... params) throws SQLException {
		final List<Device> devices = new ArrayList<Device>();
		SQLExecutor.query(DEVICE_SELECT + where + " ORDER BY d.id", params, new SQLExecutor.RowHandler() {
			@Override
			public void handle(Map row, Object[] userdata) {
				Device d = new Device();
				d.setId((Long) row.get("id"));
				d.setName((String) row.get("name"));
				d.setTemplateId(row.get("template_id") != null ? (Long) row.get("template_id") : 0);
				if (row.get("group_id") != null) {
					d.setGroup(new DevicesGroup((Long) row.get("group_id"), (String) row.get("group_name"), (Integer) row.get("group_status"),
							(String) row.get("rs_guid")));
				}
				d.setIp((String) row.get("ip"));
				d.setOuId((Long) row.get("ou_id"));
				d.setDescription((String) row.get("description"));
				d.setLocation((String) row.get("location"));
				d.setEquipmentId((String) row.get("equipment_id"));
				d.setServiceAgreementId((String) row.get("service_agreement_id"));
				d.setContactPerson((String) row.get("contact_person"));
				d.setStatus((Integer) row.get("status"));
				devices.add(d);
			}
		});
		return devices.toArray(new Device[devices.size()]);
	}

	private static long insert(String sql, Object... params) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = Database.getDBConnection();
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return Database.insertAndGetLastId(Database.getDBClass(), ps, sql.contains("device_queues") ? "device_queues_id_seq" : "devices_id_seq");
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	/** A queue saved without a name gets the device's name. */
	private static void saveQueue(Device device, NamedQueueInfo queue) throws SQLException {
		long deviceId = device.getId();
		if (queue.getName() == null) {
			queue.setName(device.getName());
		}
		if (queue.getId() == 0 || SQLExecutor.execute("UPDATE device_queues SET name = ?, queue_type = ?, terminal_sn = ?, terminal_ip = ?, unsaved = false"
				+ " WHERE id = ? AND device_id = ?", new Object[] { queue.getName(), queue.getQueueType(), queue.getTerminalSN(), queue.getTerminalIP(),
						queue.getId(), deviceId }) == 0) {
			queue.setId(insert("INSERT INTO device_queues (device_id, name, queue_type, terminal_sn, terminal_ip) VALUES (?, ?, ?, ?, ?)", deviceId,
					queue.getName(), queue.getQueueType(), queue.getTerminalSN(), queue.getTerminalIP()));
		}
	}

	@Override
	public boolean isCML() {
		return true;
	}

	@Override
	public void deviceReplicationStatus(String info) {
		slog.info("Device replication: " + info);
	}

	/** Marks every device and queue as not saved; finishFullReplication deletes what stays so. */
	@Override
	public void initFullReplication() throws RemoteException {
		UserManagerStandIn.call(() -> SQLExecutor.execute("UPDATE devices SET unsaved = true WHERE status <> 4", null)
				+ SQLExecutor.execute("UPDATE device_queues SET unsaved = true", null));
	}

	@Override
	public void finishFullReplication() throws RemoteException {
		int queues = UserManagerStandIn.call(() -> SQLExecutor.execute("DELETE FROM device_queues WHERE unsaved", null));
		int devices = UserManagerStandIn.call(() -> SQLExecutor.execute("DELETE FROM devices WHERE unsaved", null));
		slog.info("Full replication finished: " + devices + " device(s) and " + queues + " queue(s) deleted");
	}

	/** Refuses a device without a group. */
	@Override
	public String saveDevice(final Device device, final NamedQueueInfo hwTerminal, final List<NamedQueueInfo> directQueues) throws RemoteException {
		return UserManagerStandIn.call(() -> {
			if (device.getGroup() == null) {
				return "Device " + device.getName() + " has no group";
			}
			Object[] values = { device.getName(), device.getTemplateId(), device.getGroup().getId(), device.getIp(), device.getOuId(),
					device.getDescription(), device.getLocation(), device.getEquipmentId(), device.getServiceAgreementId(), device.getContactPerson(),
					device.getStatus(), device.getId() };
			String columns = "name, template_id, group_id, ip, ou_id, description, location, equipment_id, service_agreement_id, contact_person, status";
			if (device.getId() == 0) {
				Object[] insert = new Object[values.length - 1];
				System.arraycopy(values, 0, insert, 0, insert.length);
				device.setId(insert("INSERT INTO devices (" + columns + ") VALUES (" + "?, ".repeat(insert.length - 1) + "?)", insert));
			} else if (SQLExecutor.execute("UPDATE devices SET " + columns.replace(",", " = ?,") + " = ?, unsaved = false WHERE id = ?", values) == 0) {
				return "Device " + device.getId() + " does not exist";
			}
			if (hwTerminal != null) {
				saveQueue(device, hwTerminal);
			}
			for (NamedQueueInfo queue : directQueues != null ? directQueues : new ArrayList<NamedQueueInfo>()) {
				saveQueue(device, queue);
			}
			return null;
		});
	}

	@Override
	public DeviceList getDevicesByExactName(final int status, final String name) throws RemoteException {
		return new DeviceList(UserManagerStandIn.call(() -> devices("d.status = ? AND d.name = ?", status, name)));
	}

	@Override
	public DevicesGroup getDevicesGroupByName(final String groupName, String locale) throws RemoteException {
		final List<DevicesGroup> groups = new ArrayList<DevicesGroup>();
		UserManagerStandIn.call(() -> {
			SQLExecutor.query("SELECT * FROM device_groups WHERE name = ?", new Object[] { groupName }, new SQLExecutor.RowHandler() {
				@Override
				public void handle(Map row, Object[] userdata) {
					groups.add(new DevicesGroup((Long) row.get("id"), (String) row.get("name"), (Integer) row.get("status"), (String) row.get("rs_guid")));
				}
			});
			return null;
		});
		return groups.isEmpty() ? null : groups.get(0);
	}

	@Override
	public Device[] getDevices(final String ip, final String hostname, final String rsGUID) throws RemoteException {
		return UserManagerStandIn.call(() -> devices("d.status <> 4 AND g.rs_guid = ? AND (d.ip = ? OR d.ip = ?)", rsGUID, ip, hostname));
	}

	@Override
	public NamedQueueInfo[] getNamedQueues(final long deviceId, final int status) throws RemoteException {
		final List<NamedQueueInfo> queues = new ArrayList<NamedQueueInfo>();
		UserManagerStandIn.call(() -> {
			SQLExecutor.query("SELECT * FROM device_queues WHERE device_id = ? AND status = ? ORDER BY id", new Object[] { deviceId, status },
					new SQLExecutor.RowHandler() {
						@Override
						public void handle(Map row, Object[] userdata) {
							NamedQueueInfo q = new NamedQueueInfo();
							q.setId((Long) row.get("id"));
							q.setName((String) row.get("name"));
							q.setQueueType((Integer) row.get("queue_type"));
							q.setTerminalSN((String) row.get("terminal_sn"));
							q.setTerminalIP((String) row.get("terminal_ip"));
							queues.add(q);
						}
					});
			return null;
		});
		return queues.toArray(new NamedQueueInfo[queues.size()]);
	}
}
