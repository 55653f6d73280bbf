/*
 * Turns one parsed import row into a SafeQ device, plus an optional terminal and optional direct
 * queues. The constructor copies the row's values and works out an ip/hostname pair. initBuild
 * must run before asDevice, asTeminal or asDirectQueues return anything but null. It calls build,
 * which looks up the template, group, existing device and queues through DeviceReplicator's DAO,
 * lays the row's values over the device and matches queues. Remote failures are retried.
 */
package eu.bridalio.safeq.dbtools.devicereplicator;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;
import eu.bridalio.safeq.dbtools.devicereplicator.parsers.CSVParamHolder;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lib.YBoxUtils;

import bridalio.sqcore.device.Device;
import bridalio.sqcore.device.DeviceList;
import bridalio.sqcore.device.DevicesGroup;
import bridalio.sqcore.queue.NamedQueueInfo;

/**
 *
 * This class is an intermediate level of import device data from a source structure to an end SafeQ device.
 * In the class are every replication record validated. Validation contain search an exists template and group.
 * SafeQ service is called from the class and created an end device data.
 *
 */
public class ImportDevice {

	private final Log log = LogFactory.getLog(ImportDevice.class);

	/**
	 * Raw row values; empty description, location or contact person fall back to the template, and
	 * an empty terminal or queue field means none is built.
	 */
	private final String deviceName;
	private final String groupName;
	private final String templateName;
	private final String ipOrHostname;
	/**
	 * ip is the resolved address of ipOrHostname; hostname is either the reverse lookup of a
	 * literal IP or the given name itself.
	 */
	private final String ip;
	private final String hostname;
	private final String terminalSNOrIP;
	private final String directQueues;
	private final String accountingCenterNumber;
	private final String deviceDescription;
	private final String deviceLocation;
	private final String inventoryID;
	private final String serviceAgreementID;
	private final String contactPerson;

	/**
	 * Set by build; all three stay null until initBuild succeeds, and the terminal or queue list
	 * also stays null when its row field is empty.
	 */
	private Device device;
	private NamedQueueInfo hwTeminal;
	private List<NamedQueueInfo> directQueuesList;
	/**
	 * Locale used for the group lookup by name.
	 */
	private static final String locale = "en";

	/**
	 * Contructor of the object. Every parameter which you provide to the method is used later
	 *
	 *
	 * @param params
	 * @throws UnknownHostException
	 */
	public ImportDevice(CSVParamHolder params) throws UnknownHostException {
		super();
		deviceName = params.getDeviceName();
		groupName = params.getGroupName();
		templateName = params.getTemplateName();
		this.ipOrHostname = params.getIpOrHostname();
		ip = YBoxUtils.resolveHostEx(ipOrHostname);
		if (ipOrHostname.equals(ip)) {
			log.debug("Device IP stays the same IP -> IP " + ipOrHostname + " --> " + ip);
			hostname = YBoxUtils.resolveIp(ipOrHostname);
			log.debug("Device Hostname resolved from IP Host: " + hostname);
		} else {
			log.debug("Device IP resolved from hsotname IP -> Hostname " + ipOrHostname + " --> " + ip);
			hostname = ipOrHostname;
		}
		terminalSNOrIP = params.getTerminalSNOrIP();
		directQueues = params.getDirectQueues();
		accountingCenterNumber = params.getAccountingCenterNumber();
		deviceDescription = params.getDeviceDescription();
		deviceLocation = params.getDeviceLocation();
		inventoryID = params.getInventoryID();
		serviceAgreementID = params.getServiceAgreementID();
		contactPerson = params.getContactPerson();
		// The device is still null at this point, so the logged text shows device=null.
		log.trace("ImportDevice object created: " + toString());
	}

	/**
	 * Built SafeQ device
	 *
	 * @return
	 */
	public Device asDevice() {
		return device;
	}

	/**
	 * Built SafeQ terminal (SmartDevice)
	 *
	 * @return
	 */
	public NamedQueueInfo asTeminal() {
		return hwTeminal;
	}

	/**
	 *
	 * List of built direct queues
	 *
	 *
	 * @return
	 */
	public List<NamedQueueInfo> asDirectQueues() {
		return directQueuesList;
	}

	/**
	 * The method creating complex object to the SafeQ `device` with connected
	 * terminal or/and direct queues
	 *
	 * @throws IncorrectDeviceDataException
	 * @throws DeviceReplicationException
	 */
	public void initBuild() throws IncorrectDeviceDataException, DeviceReplicationException {
		// Makes MAX_REMOTE_ATTEMPTS attempts at most, waiting a MINUTE between them. Only
		// RemoteException is retried; IncorrectDeviceDataException propagates on the first
		// attempt.
		for (int i = 1; i <= DeviceReplicator.MAX_REMOTE_ATTEMPTS; i++) {
			try {
				build();
				// On success build has filled device, hwTeminal and directQueuesList, so the
				// retries end.
				return;
			} catch (RemoteException ex) {
				String logMsg = "An error occured while importing devices (attempt: " + i + "): ";
				// True only on the last attempt: if MAX_REMOTE_ATTEMPTS were 3, attempts 1 and 2
				// warn and sleep, and attempt 3 throws.
				if (i + 1 > DeviceReplicator.MAX_REMOTE_ATTEMPTS) {
					log.error(logMsg, ex);
					DeviceReplicator.printToErrorLog(logMsg, ex);
					throw new DeviceReplicationException("Device cannot be imported due to communication problem with SafeQ Server");
				}
				log.warn(logMsg, ex);
				DeviceReplicator.printToErrorLog(logMsg, ex);
				YBoxUtils.doSleep(DeviceReplicator.MINUTE);
			}

		}

	}

	/**
	 * Validation failures abort the row with IncorrectDeviceDataException, which initBuild does
	 * not retry, while DAO communication failures surface as RemoteException.
	 */
	private void build() throws RemoteException, IncorrectDeviceDataException {
		Device template = null;
		DevicesGroup group = null;

		DeviceList deviceList = DeviceReplicator.getDAO().getDevicesByExactName(4, templateName);

		// Exactly one template with the name is required: a null or empty result and more than one
		// match are both rejected.
		if (deviceList == null || deviceList.devs == null || deviceList.devs.length == 0) {
			throw new IncorrectDeviceDataException("Template does not exist '" + templateName + "'");

		} else if (deviceList.devs.length != 1) {
			throw new IncorrectDeviceDataException("Multiple templates with the same name exist '" + templateName + "'");
		}
		template = deviceList.devs[0];
		log.debug("Template found: " + template);

		group = DeviceReplicator.getDAO().getDevicesGroupByName(groupName, locale);
		if (group == null) {
			throw new IncorrectDeviceDataException("Device group does not exist '" + groupName + "'");
		} else if (group.getStatus() == 2) {
			throw new IncorrectDeviceDataException("Device group exists is not active '" + groupName + "'");
		}

		log.debug("Device group found '" + group + "'");

		// Searches by resolved ip and hostname within the group: no match means a new device, one
		// match means an update, and more than one rejects the row.
		Device[] foundDevices = DeviceReplicator.getDAO().getDevices(ip, hostname, group.getRsGUID());
		if (foundDevices == null || foundDevices.length == 0) {
			device = null;
		} else if (foundDevices.length == 1) {
			device = foundDevices[0];
		} else {
			throw new IncorrectDeviceDataException("Multiple devices with the same ip[" + ip + "] or hostname[" + hostname + "] exist");
		}

		if (device == null) {
			// if device does not exist, the template object is reused as a new device
			device = template;
			// The template id is read before the id is reset; id 0 marks the device as new, which
			// later skips the queue lookup.
			device.setTemplateId(template.getId());
			device.setId(0L);
		} else {
			log.debug("Device already exists in SafeQ (will be updated): " + device);
			device.setTemplateId(template.getId());
		}

		// setup device
		device.setName(deviceName);
		device.setGroup(group);
		// The address as given in the row is stored, not the resolved ip.
		device.setIp(ipOrHostname);

		// set accountingCenterNumber
		if (!accountingCenterNumber.isEmpty()) {
			long ouId = 0;
			try {
				ouId = Long.parseLong(accountingCenterNumber);
			} catch (NumberFormatException ex) {
				throw new IncorrectDeviceDataException("accountingCenterNumber is not a Number " + ex.getMessage());
			}
			device.setOuId(ouId);
		}

		// The inventory and service agreement ids below are copied as given even when empty,
		// unlike description, location and contact person.
		if (deviceDescription.isEmpty()) {
			device.setDescription(template.getDescription());
		} else {
			device.setDescription(deviceDescription);
		}

		if (deviceLocation.isEmpty()) {
			device.setLocation(template.getLocation());
		} else {
			device.setLocation(deviceLocation);
		}

		device.setEquipmentId(inventoryID);
		device.setServiceAgreementId(serviceAgreementID);

		if (contactPerson.isEmpty()) {
			device.setContactPerson(template.getContactPerson());
		} else {
			device.setContactPerson(contactPerson);
		}
		// Every imported device is set to status 1, whether new or updated.
		device.setStatus(1);

		// get existing queues
		NamedQueueInfo[] queues = device.getId() == 0L ? new NamedQueueInfo[0] : DeviceReplicator.getDAO().getNamedQueues(device.getId(), 0);

		hwTeminal = createTerminal(queues);
		directQueuesList = createQueues(queues);

		if (log.isTraceEnabled()) {
			log.trace("Built device: " + toString());
			log.trace("Built terminal: " + (hwTeminal != null ? hwTeminal.toString() : "NONE"));
			log.trace("Built queues: " + (directQueuesList != null ? directQueuesList.toString() : "NONE"));
		}
	}

	/**
	 * Returns null when terminalSNOrIP is empty; otherwise it reuses the first existing queue of
	 * type 2 or makes one, stores the value as the serial and clears the terminal IP.
	 */
	private NamedQueueInfo createTerminal(NamedQueueInfo[] queues) {
		NamedQueueInfo tempTerminal = null;
		if (!terminalSNOrIP.isEmpty()) {
			for (NamedQueueInfo queue : queues) {
				if (queue.getQueueType() == 2) {
					tempTerminal = queue;
					break;
				}
			}
			if (tempTerminal == null) {
				tempTerminal = new NamedQueueInfo();
			}
			tempTerminal.setQueueType(2);
			tempTerminal.setTerminalSN(terminalSNOrIP);
			tempTerminal.setTerminalIP("");
		}
		log.trace("Returning terminal: " + tempTerminal);
		return tempTerminal;
	}

	/**
	 * Returns null when directQueues is empty; otherwise each comma-separated name is matched by
	 * exact name, and names without a match become new type 1 queues. For example, A,B with an
	 * existing A gives [existing A, new B]; names are not trimmed, so A, B looks for " B".
	 */
	private List<NamedQueueInfo> createQueues(NamedQueueInfo[] queues) {
		List<NamedQueueInfo> tempDirectQueuesList = null;
		if (!directQueues.isEmpty()) {
			tempDirectQueuesList = new ArrayList<NamedQueueInfo>();
			for (String direct : directQueues.split(",")) {
				NamedQueueInfo directQueue = null;
				for (NamedQueueInfo queue : queues) {
					if (queue.getName().equals(direct)) {
						directQueue = queue;
						break;
					}
				}

				if (directQueue == null) {
					directQueue = new NamedQueueInfo();
					directQueue.setQueueType(1);
				}
				directQueue.setName(direct);
				tempDirectQueuesList.add(directQueue);
			}
		}
		return tempDirectQueuesList;
	}

	/**
	 * Equality and hash use only the resolved ip, so two rows that resolve to the same address
	 * count as the same device.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ip.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImportDevice other = (ImportDevice)obj;
		if (ip == null) {
			if (other.ip != null)
				return false;
		} else if (!ip.equals(other.ip))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ImportDevice[deviceName=");
		builder.append(deviceName).append("; groupName=");
		builder.append(groupName).append("; templateName=");
		builder.append(templateName).append("; ipOrHostname=");
		builder.append(ipOrHostname).append("; ip=");
		builder.append(ip).append("; hostname=");
		builder.append(hostname).append("; terminalSNOrIP=");
		builder.append(terminalSNOrIP).append("; directQueues=");
		builder.append(directQueues).append("; accountingCenterNumber=");
		builder.append(accountingCenterNumber).append("; deviceDescription=");
		builder.append(deviceDescription).append("; deviceLocation=");
		builder.append(deviceLocation).append("; inventoryID=");
		builder.append(inventoryID).append("; serviceAgreementID=");
		builder.append(serviceAgreementID).append("; contactPerson=");
		builder.append(contactPerson).append("; device=");
		builder.append(device);
		builder.append("]");
		return builder.toString();
	}
}
