package eu.bridalio.safeq.dbtools.devicereplicator;

import com.bridalio.SubsysId;
import com.bridalio.safeq.license.LicenseProviderImpl;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;
import eu.bridalio.safeq.cml.DatabaseManagerFactory;
import eu.bridalio.safeq.core.ManagerFacade;
import eu.bridalio.safeq.core.Node;
import eu.bridalio.safeq.core.NodeConfiguration;
import eu.bridalio.safeq.dbtools.devicereplicator.doa.DeviceReplicatorDAO;
import eu.bridalio.safeq.dbtools.devicereplicator.doa.DeviceReplicatorDAORMI;
import eu.bridalio.safeq.dbtools.devicereplicator.parsers.AbstractParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import lib.YBoxConfig;
import lib.YBoxUtils;
import lib.dbconf.Configuration;
import lib.dbconf.ConfigurationException;
import lib.dbconf.ConfigurationImpl;
import lib.dbconf.DatabaseConfigStorage;
import lib.dbconf.FileConfigStorage;
import lib.message.MessageSystem;

import org.apache.log4j.BasicConfigurator;

import bridalio.R;

/**
 * DeviceReplicator import printer devices and terminals from CSV files into BridaLio SafeQ CML:
 * <ul>
 * <li>1.) Finds CSV import files in the configured folder (csv_device_dir)
 * <li>2.) Parse these files using relevant parser: {@link ImportDeviceFileTypeFactory}
 * <li>3.) Initializes parsed peripherals as {@link ImportDevice}: {@link ImportDevice#initBuild()}
 * <li>4.) Using RMI calls to export this data to remote CML server using {@link #saveDevice(ImportDevice)}
 * <li>5.) In case of FULL mode - ends the process by {@link #finishFullReplication()}
 * <li>6.) If configured, sends a report of import progress and errors to adminEmail address
 * </ul>
 */
public class DeviceReplicator {
	private final Log log = LogFactory.getLog(DeviceReplicator.class);
	/**
	 * Static logger for main, which runs before any instance exists.
	 */
	private static final Log slog = LogFactory.getLog(DeviceReplicator.class);
	// delay between repeated RMI calls
	public static final int MINUTE = 1000 * 60;
	// maximum number of attempts of a single RMI call (calls towards CML) in case of connection problem
	public static final int MAX_REMOTE_ATTEMPTS = 2;
	/** 
	 * Remote DAO (used to export data to CML server). The focus of this DAO is to export devices,
	 * terminals and directQueue to the remote CML server 
	 */
	private static DeviceReplicatorDAO dao;
	/** file encoding of imported CSV files, default UTF-8, configuration property: csv_charset */
	private Charset charset = null;
	/** full path to a folder containing CSV files to be imported */
	private File deviceDir;
	private enum ReplicationMode {
		FULL, INCREMENTAL
	};

	/** replication mode, configuration property: csv_device_incremental, possible values: FULL or INCREMENTAL */
	private ReplicationMode replicationMode = null;
	/** if set to true, report about successful or failed import will be sent to configured eMail address(es),
	 * configuration property: csv_device_emails
	 */
	private boolean csvDeviceEmails;
	/** email address used to send Device Import report to,
	 * configuration property: csv_device_email_address
	 */
	private String csvDeviceEmailAddress;

	/** this string builder will contain all errors occurred during replication, 
	 * will be appended into eMail report */
	private static final StringBuilder REPLICATION_ERROR_LOGGER = new StringBuilder();

	/**
	 * Prints exception message in addition to selected message into error log
	 * 
	 * @param msg
	 *            initial message
	 * @param ex
	 *            exception, message will be appended to initial message
	 */
	public static void printToErrorLog(final String msg, final Exception ex) {
		// Any entry here makes report() call the whole run failed, including duplicate warnings
		// and calls that later succeeded on retry.
		REPLICATION_ERROR_LOGGER.append(msg + ex.getMessage() + "\n");
	}

	/**
	 * Appends message into error log
	 * 
	 * @param msg
	 *            message printed to REPLICATION_ERROR_LOGGER (mail report)
	 */
	private static void printToErrorLog(final String msg) {
		REPLICATION_ERROR_LOGGER.append(msg + "\n");
	}
	
	/**
	 * @return dao remote DAO (used to export data to CML server).
	 *  The focus of this DAO is to export devices, terminals and directQueue to the remote CML server 
	 */
	public static DeviceReplicatorDAO getDAO() {
		return dao;
	}

	/**
	 * Constructor sets DeviceReplicatorDAO, performs preparation: charset, replication mode,eMail setting.
	 * In case of exception - calls System.exit
	 * 
	 * @param daoInstance
	 *            initialized DeviceReplicatorDAO (local or remote - {@link DeviceReplicatorDAORMI})
	 */
	public DeviceReplicator(final DeviceReplicatorDAO daoInstance) {
		log.info("Starting Device Replicator...");
		// Kept static so getDAO() can hand it out; each new instance replaces it.
		DeviceReplicator.dao = daoInstance;

		if (dao == null) {
			log.error("Device Replicator cannot connect to local BridaLio SafeQ CML server!");
			DeviceReplicator.printToErrorLog("Device Replicator cannot connect to local BridaLio SafeQ CML server!");
			// Exit codes: -1 no DAO, -2 preparation failed, -5 configuration load, -6 node init,
			// -8 RMI failure while building devices.
			System.exit(-1);
		}
		try {
			// prepare() checks every setting before returning false, so one run logs all
			// configuration problems at once.
			if (!prepare()) {
				log.error("Device Replicator cannot be initialized!");
				DeviceReplicator.printToErrorLog("Device Replicator cannot be initialized!");
				System.exit(-2);
			}
			String status = "New replication started in " + this.replicationMode + " mode ...";
			log.info(status);
			dao.announceReplicationStatus(status);
		} catch (RemoteException ex) {
			log.error("Critical error occurred while running Device Replication: " + ex);
			DeviceReplicator.printToErrorLog("Critical error occurred while running Device Replication: ", ex);
			System.exit(-2);
		}
	}

	/**
	 * This method represents importing itself. <br>
	 * 1.) Parsing files from import folder <br>
	 * 2.) Initialization of ImportDevices : {@link #buildDevices(HashSet)} <br>
	 * 2.) Replication of {@link #replicateDevices(HashSet)} to CML <br>
	 * 3.) Printing report by method {@link #report()}:
	 */
	public void runImport() {
		try {
			// Building must come before replicating: buildDevices removes invalid devices from
			// this set, so only valid ones are saved.
			HashSet<ImportDevice> parsedDevices = parseFiles();
			// This count is taken before invalid devices are dropped.
			dao.announceReplicationStatus(parsedDevices.size() + " device(s) parsed from CSV import files");
			buildDevices(parsedDevices);
			replicateDevices(parsedDevices);
			report();
			log.info("CSV Replicator shut down...");
			dao.announceReplicationStatus("Replication finished");
		} catch (DeviceReplicationException ex) {
			log.error("Critical error occurred while running Device Replication: " + ex);
			DeviceReplicator.printToErrorLog("Critical error occurred while running Device Replication: ", ex);
		} catch (RemoteException rex) {
			log.error("Cannot communicate with SafeQ Core service: " + rex);
		}
	}

	/**
	 * Initialize every ImportDevice:
	 * <ul>
	 * <li> Initialization requires DAO {@link ImportDevice#initBuild()}
	 * <li> In case of invalid ImportDevice, IncorrectDeviceDataException is thrown
	 * <li> In such case, this ImportDevice is skipped and so not imported.
	 * <li> In case of DeviceReplicationException (RMI failure), System.exit(-8) is called.
	 * </ul>
	 * 
	 * @param parsedDevices
	 *            Parsed devices from CSV files.
	 */
	private void buildDevices(final HashSet<ImportDevice> parsedDevices) {
		// An explicit iterator allows removing invalid devices during the loop without a
		// ConcurrentModificationException.
		Iterator<ImportDevice> iter = parsedDevices.iterator();
		while (iter.hasNext()) {
			ImportDevice device = iter.next();
			try {
				device.initBuild();
			} catch (DeviceReplicationException ex) {
				log.error("Unable to import device due to RMI failure " + device + ": ", ex);
				DeviceReplicator.printToErrorLog("Unable to import device due to RMI failure " + device + ": ", ex);
				// Saving starts only after all devices are built, so exiting here leaves the
				// database unchanged.
				System.exit(-8);
			} catch (IncorrectDeviceDataException ex) {
				log.error("Unable to import device " + device + ": ", ex);
				DeviceReplicator.printToErrorLog("Unable to import device " + device + ": ", ex);
				iter.remove();
			}
		}
	}

	/**
	 * Prepare Device Replicator, this method is called always as the first method of this class. First the method
	 * checks, if the replication should be started on the server side (isCML). Secondly, the CSV charset is tested -
	 * the DeviceReplicator uses this charset while parsing CSV files. Next the import folder is read - all
	 * files from import folder are parsed and then imported. As next, email settings
	 * are read - if eMail reporting is enabled, report will be sent at the end of import ({@link #report()}).
	 * Last but not least ReplicationMode is read, possible values: FULL or INCREMENTAL
	 * 
	 * @return true, if preparation was successful, otherwise false.
	 * @throws RemoteException
	 */
	private boolean prepare() throws RemoteException {
		boolean output = true;
		// On a non-CML node no field is set; charset, deviceDir and replicationMode stay null.
		if (dao.isCML()) {
			String charsetProperty = YBoxConfig.getProperty("csv_charset", "UTF-8").trim();
			if (charsetProperty == null || charsetProperty.isEmpty()) {
				log.error("Configuration option csv_charset not found or not set correctly, current value: "
						+ charsetProperty + ". Terminating replication (no change in database made)!");
				DeviceReplicator.printToErrorLog("Configuration option csv_charset not found or not set correctly, current value: "
						+ charsetProperty + ". Terminating replication (no change in database made)!");
				output = false;
			} else {
				try {
					this.charset = Charset.forName(charsetProperty);
				} catch (UnsupportedCharsetException ex) {
					log.error("Unsupported charset! (check 'csv_charset' configuration property).", ex);
					DeviceReplicator.printToErrorLog("Unsupported charset! (check 'csv_charset' configuration property).", ex);
					output = false;
				}
			}
			// A missing value only marks failure; whether the folder exists is checked later in
			// parseFiles.
			String deviceDirProperty = YBoxConfig.getProperty("csv_device_dir", "").trim();
			if (deviceDirProperty == null || deviceDirProperty.isEmpty()) {
				log.error("Configuration option csv_device_dir not found or not set correctly, current value: "
						+ deviceDirProperty + ". Terminating replication (no change in database made)!");
				DeviceReplicator.printToErrorLog("Configuration option csv_device_dir not found or not set correctly, current value: "
						+ deviceDirProperty + ". Terminating replication (no change in database made)!");
				output = false;
			}
			this.deviceDir = new File(deviceDirProperty);
			this.csvDeviceEmails = YBoxConfig.isPropertyEnabled("csv_device_emails", false);
			if (csvDeviceEmails) {
				this.csvDeviceEmailAddress = YBoxConfig.getProperty("csv_device_email_address", "").trim();
			}
			// FULL is the default when the property is absent, and FULL deletes devices not
			// present in the CSV files.
			this.replicationMode = YBoxConfig.isPropertyEnabled("csv_device_incremental", false) ? ReplicationMode.INCREMENTAL
					: ReplicationMode.FULL;

		} else {
			log.error("Device Replicator can be executed on SafeQ CML server only. Terminating replication (no change in database made)!");
			DeviceReplicator.printToErrorLog("Device Replicator can be executed on SafeQ CML server only. Terminating replication (no change in database made)!");
			output = false;
		}
		return output;
	}

	/**
	 * This method searches for CSV files in the predefined folder (deviceDir). For every single file correct parser is
	 * requested ({@link ImportDeviceFileTypeFactory#createFileParser(File, Charset)}) and the file is parsed. All
	 * successfully parsed peripherals are stored in device set for further processing. Duplicate entries are skipped
	 * and reported. In case of parsing problem, DeviceReplicationException is thrown and such file is skipped. In case
	 * of IOException, folder plus file name is printed to report (email) and such file is skipped.
	 * 
	 * @return HashSet containing imported devices successfully parsed from import folder.
	 */
	public HashSet<ImportDevice> parseFiles() {
		HashSet<ImportDevice> output = new HashSet<ImportDevice>();

		// An unusable folder yields an empty set, which replicateDevices skips, so FULL mode
		// cannot delete every device from a missing import.
		if (this.deviceDir == null || !this.deviceDir.isDirectory()) {
			String path = this.deviceDir == null ? null : this.deviceDir.getAbsolutePath();
			log.error("Folder with input files for replication not found or cannot be opened (path: "
					+ path
					+ "). Terminating replication (no change in database made)!");
			DeviceReplicator.printToErrorLog("Folder with input files for replication not found or cannot be opened (path: "
					+ path
					+ "). Terminating replication (no change in database made)!");
			return output;
		}
		log.info("Import file directory: " + this.deviceDir);
		File[] files = this.deviceDir.listFiles();
		// Every entry in the folder is handed to the parser factory; a failure skips only that
		// file.
		for (int i = 0; i < files.length; i++) {
			File currentFile = files[i];
			// DeviceReplicationException is an IOException, so its handler must stay before the
			// IOException one.
			try {
				log.info("Parsing file [" + (i+1) + "/" + files.length + "]: " + currentFile.getName());
				AbstractParser parser = ImportDeviceFileTypeFactory.createFileParser(currentFile, this.charset);
				List<ImportDevice> parsedList = parser.parse();
				for (ImportDevice importDevice : parsedList) {
					// Duplicates are decided by ImportDevice equality; the first one seen is kept,
					// and listFiles gives no guaranteed order.
					if (!output.add(importDevice)) {
						log.warn("Duplicate device found in input file for replication. This device is skipped. File: "
								+ currentFile.getAbsolutePath() + ", Device: " + importDevice);
						DeviceReplicator.printToErrorLog("Duplicate device found in input file for replication. This device is skipped. File: "
								+ currentFile.getAbsolutePath() + ", Device: " + importDevice);
					}
				}
			} catch (DeviceReplicationException ex) {
				log.error("File import unsuccesfull, file is skipped: ", ex);
				DeviceReplicator.printToErrorLog("File import unsuccesfull, file is skipped: ", ex);
			} catch (IOException ex) {
				log.error("Input file for replication cannot be found or opened for reading. This file is skipped: "
						+ currentFile.getAbsolutePath(), ex);
				DeviceReplicator.printToErrorLog("Input file for replication cannot be found or opened for reading. This file is skipped: "
						+ currentFile.getAbsolutePath(), ex);
			}
		}
		return output;
	}

	/**
	 * Replicating devices to CML. If the list with devices is empty, replication is skipped. If FULL replication mode
	 * is selected, replication is started/prepared through {@link #initFullReplication()}. After that
	 * {@link #saveDevice(ImportDevice)} is called for every device, which performs replication itself
	 * through {@link DeviceReplicatorDAO}. In FULL mode, replication of devices is finished by calling
	 * {@link #finishFullReplication()}.
	 * 
	 * @param parsedDevices
	 */
	private void replicateDevices(HashSet<ImportDevice> parsedDevices) throws DeviceReplicationException {

		// Returning here before initFullReplication keeps an empty import from starting a FULL
		// replication that would delete existing devices.
		if (parsedDevices.size() == 0) {
			log.warn("List containig devices for replication is empty, replication will be skipped."); 
			DeviceReplicator.printToErrorLog("List containig devices for replication is empty, replication will be skipped.");
			return;
		}

		if (this.replicationMode == ReplicationMode.FULL) {
			initFullReplication();
		}
		for (ImportDevice device : parsedDevices) {
			log.debug("Replicating device: " + device.asDevice());
			log.debug("\twith Terminal: " + device.asTeminal());
			log.debug("\twith DirectQueues: " + device.asDirectQueues());
			try {
				// A failed save is recorded and the loop continues with the next device.
				saveDevice(device);
			} catch (DeviceReplicationException dre) {
				log.error("Unable to save this device/terminal/directqueues: ", dre);
				DeviceReplicator.printToErrorLog("Unable to save this device/terminal/directqueues: ", dre);
			}
		}
		if (this.replicationMode == ReplicationMode.FULL) {
			// Reached only if initFullReplication succeeded, since it throws when all attempts
			// fail.
			finishFullReplication();
		}
	}

	/**
	 * Starts full replication on the CML server, retrying on communication failure.
	 * 
	 * @throws DeviceReplicationException
	 */
	private void initFullReplication() throws DeviceReplicationException {

		log.debug("Initializing Full Replication ...");

		// With MAX_REMOTE_ATTEMPTS = 2, a failure waits one minute and retries once; a second
		// failure throws.
		int attempt = 1;
		while (attempt <= MAX_REMOTE_ATTEMPTS) {
			try {
				dao.initFullReplication();
				return;
			} catch (RemoteException ex) {
				String logMsg = "An error occured while importing devices (attempt: " + attempt + "): ";

				// Pre-increment: after attempt 1 fails the counter is 2 (retry); after attempt 2
				// fails it is 3 (throw).
				if (++attempt <= MAX_REMOTE_ATTEMPTS) {
					log.warn(logMsg, ex);
					DeviceReplicator.printToErrorLog(logMsg, ex);
					YBoxUtils.doSleep(MINUTE);
				} else {
					log.error(logMsg, ex);
					throw new DeviceReplicationException(
							"Full replication could not be initiated due to communication problem with SafeQ Server");
				}
			}
		}
		log.debug("Full Replication initialized.");
	}

	private void finishFullReplication() throws DeviceReplicationException {

		log.info("Finishing Full Replication - devices,terminals and queues not present in CSV import files will be deleted from database (see cml.log)");

		int attempt = 1;
		while (attempt <= MAX_REMOTE_ATTEMPTS) {
			try {
				dao.finishFullReplication();
				return;
			} catch (RemoteException ex) {
				String logMsg = "An error occured while importing devices (attempt: " + attempt + "): ";

				if (++attempt <= MAX_REMOTE_ATTEMPTS) {
					log.warn(logMsg, ex);
					DeviceReplicator.printToErrorLog(logMsg, ex);
					YBoxUtils.doSleep(MINUTE);
				} else {
					log.error(logMsg, ex);
					DeviceReplicator.printToErrorLog(logMsg, ex);
					throw new DeviceReplicationException(
							"Full replication could not be finished due to communication problem with SafeQ Server");
				}
			}
		}
		log.info("Full Replication finished.");
	}

	/**
	 * Saves the device with its terminal and direct queues on the CML server, retrying on communication failure.
	 * 
	 * @param device
	 * @throws DeviceReplicationException
	 */
	private void saveDevice(ImportDevice device) throws DeviceReplicationException {

		log.debug("Trying to save " + device);

		int attempt = 1;
		while (attempt <= MAX_REMOTE_ATTEMPTS) {

			try {
				String result = dao.saveDevice(device.asDevice(), device.asTeminal(), device.asDirectQueues());
				// An empty or null result means success; any other text is the server's error
				// message.
				if (result == null || result.isEmpty())
					break;

				// Not a RemoteException, so a server-side refusal is never retried; it goes
				// straight to the caller.
				throw new DeviceReplicationException("Unable to save device into database: " + result);

			} catch (RemoteException ex) {
				String logMsg = "An error occured while importing devices (attempt: " + attempt + "): ";
				if (++attempt <= MAX_REMOTE_ATTEMPTS) {
					log.warn(logMsg, ex);
					DeviceReplicator.printToErrorLog(logMsg, ex);
					YBoxUtils.doSleep(MINUTE);
				} else {
					log.error(logMsg, ex);
					DeviceReplicator.printToErrorLog(logMsg, ex);
					throw new DeviceReplicationException(
							"Device could not be saved due to communication problem with SafeQ Server");
				}
			}
		}
	}

	/**
	 * If csvDeviceEmails (eMail reporting enabled) sends report with info about the replication to given eMail address.
	 * Email is sent to: adminEmail and in case of csvDeviceEmailAddress not empty also to csvDeviceEmailAddress
	 */
	private void report() {
		if (csvDeviceEmails) {
			// adminEmail always receives the report; csvDeviceEmailAddress is added after a comma
			// only when set.
			String address = YBoxConfig.getProperty("adminEmail", "");
			if (csvDeviceEmailAddress != null && !csvDeviceEmailAddress.isEmpty()) {
				address = address + "," + csvDeviceEmailAddress;
			}

			String message;
			// The error log also holds warnings and retried-call entries, so these make the report
			// say ERRORS too.
			if (REPLICATION_ERROR_LOGGER.length() == 0) {
				message = "Replication of devices from CSV files has been successfully finished.";
			} else {
				message = "Replication of devices from CSV files has finished with ERRORS. See devices not imported and log bellow:\n\r\n\r"
						+ REPLICATION_ERROR_LOGGER.toString();
			}
			try {
				MessageSystem.sendAlertMessage(address,
						"BridaLio SafeQ: Result of device replication from CSV\n" + message, new String[][] {});
			} catch (MessagingException e) {
				log.error("Unable to sent report message: ", e);
				DeviceReplicator.printToErrorLog("Unable to sent report message: ", e);
			}
		}
	}

	/**
	 * Main method used as the main method on the CML Server
	 * 
	 * @param args
	 *            {@code String[] args}: configDir (path to SafeQ configuration folder)
	 */
	public static void main(String[] args) {
		// Exactly one argument, the configuration folder, is accepted.
		if (args.length != 1) {
			slog.error("Missing argument: configDir (path to SafeQ configuration folder)!");
			DeviceReplicator.printToErrorLog("Missing argument: configDir (path to SafeQ configuration folder)!");
			return;
		}

		slog.info("Starting Device Replicator, configuration folder set: " + args[0]);

		String configDir = args[0];

		// necessary for setting up logging
		BasicConfigurator.configure();

		/* build configuration */
		Configuration configuration = new ConfigurationImpl();
		// Must be set before populate, which is called through getHandlerObject.
		YBoxConfig.setHandlerObject(configuration);

		NodeConfiguration.NodeConfigurationBuilder nodeConfBuilder = new NodeConfiguration.NodeConfigurationBuilder();
		nodeConfBuilder.subsysId(SubsysId.CSV_DEVICE_REPLICATOR);
		nodeConfBuilder.configPath(configDir);

		String cmldbConf = configDir + "/" + "cmldb.conf";
		String startupConf = configDir + "/" + "startup.conf";

		slog.info("Reading configuration files:");
		slog.info("\t" + cmldbConf);
		slog.info("\t" + startupConf);

		try {
			YBoxConfig.getHandlerObject().populate(new FileConfigStorage(new String[] {
					cmldbConf, startupConf }));
			YBoxConfig.getHandlerObject().populate(new DatabaseConfigStorage());
		} catch (ConfigurationException ex) {
			slog.error("Exception occured during loading configuration properties, system will exit.", ex);
			DeviceReplicator.printToErrorLog("Exception occured during loading configuration properties, system will exit.", ex);
			System.exit(-5);
		}

		// Read only after both configuration sources are loaded.
		nodeConfBuilder.safeQDir(YBoxConfig.getProperty("safeQDir"));

		try {
			Node.init(nodeConfBuilder.build());
		} catch (IllegalStateException e) {
			slog.error("Initializing nodeConfirBuilder", e);
			DeviceReplicator.printToErrorLog("Initializing nodeConfirBuilder", e);
			System.exit(-6);
		}

		// late initialize R class
		R.init();

		LicenseProviderImpl lp = new LicenseProviderImpl();

		// initialization of manager - needed for further cml function
		ManagerFacade.init(new DatabaseManagerFactory(lp, configuration));

		// initial dao
		DeviceReplicatorDAO daoInstance = new DeviceReplicatorDAORMI();
		// An init failure is only logged; main returns normally and no report email is sent.
		if (!daoInstance.init()) {
			slog.error("Cannot initialize DeviceRelicator. Terminating replication (no change in database made)! ");
			DeviceReplicator.printToErrorLog("Cannot initialize DeviceRelicator. Terminating replication (no change in database made)! ");
		} else {
			DeviceReplicator dr = new DeviceReplicator(daoInstance);
			dr.runImport();
		}
	}
}
