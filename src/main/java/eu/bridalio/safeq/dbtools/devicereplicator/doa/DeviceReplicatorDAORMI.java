/*
 * Implements server access for the replicator by looking up a SafeQRemote stub over RMI at a fixed
 * local address and passing each call to it unchanged. init must succeed before any other method
 * is used, because each of them calls through the static stub that init sets. Remote failures
 * reach the caller as RemoteException.
 */
package eu.bridalio.safeq.dbtools.devicereplicator.doa;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;
import eu.bridalio.safeq.dbtools.devicereplicator.DeviceReplicator;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.List;

import bridalio.sqcore.device.Device;
import bridalio.sqcore.device.DeviceList;
import bridalio.sqcore.device.DevicesGroup;
import bridalio.sqcore.manager.SafeQRemote;
import bridalio.sqcore.queue.NamedQueueInfo;

/**
 * DAO for Device Replicator (RMI communication).
 *
 */
public final class DeviceReplicatorDAORMI implements DeviceReplicatorDAO {

    private static final Log slog = LogFactory.getLog(DeviceReplicatorDAORMI.class);

    /**
     * Static, so all instances share one stub, and a later init call replaces or clears it for all
     * of them; any delegate called while it is null throws NullPointerException.
     */
    private static SafeQRemote rmiBind = null;

    @Override
    public boolean init() {
        // Connect to the SafeQ server over RMI
        String bindName = "//localhost:20222/SafeQRemote";
        // A failed lookup is logged to both the application log and the replicator error log,
        // and drops any stub that an earlier init left.
        try {
            // <IP>:<RMIPort>/<Name_of_service>
            rmiBind = (SafeQRemote) Naming.lookup(bindName);

        } catch (Exception ex) {
            slog.error("Cannot bind to SafeQ server RMI (" + bindName + "): ", ex);
            DeviceReplicator.printToErrorLog("Cannot bind to SafeQ server RMI (" + bindName + "): ", ex);
            rmiBind = null;
        }
        // False tells the caller not to use the other methods; the failure details are only in the
        // logs.
        if (rmiBind == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isCML() throws RemoteException {
        return rmiBind.isCML();
    }

    /**
     * The server method has a different name, deviceReplicationStatus; the text is passed through
     * as given.
     */
    @Override
    public void announceReplicationStatus(String info) throws RemoteException {
        rmiBind.deviceReplicationStatus(info);
    }

    /**
     * Forwards the call only; nothing here tracks whether a full replication was started, so
     * pairing it with finishFullReplication is left to the caller.
     */
    @Override
    public void initFullReplication() throws RemoteException {
        rmiBind.initFullReplication();
    }

    @Override
    public void finishFullReplication() throws RemoteException {
        rmiBind.finishFullReplication();
    }

    @Override
    public String saveDevice(Device device, NamedQueueInfo hwTeminal, List<NamedQueueInfo> directQueues) throws RemoteException {
        return rmiBind.saveDevice(device, hwTeminal, directQueues);
    }

    @Override
    public DeviceList getDevicesByExactName(int stTemplate, String templateName) throws RemoteException {
        return rmiBind.getDevicesByExactName(stTemplate, templateName);
    }

    @Override
    public DevicesGroup getDevicesGroupByName(String groupName, String locale) throws RemoteException {
        return rmiBind.getDevicesGroupByName(groupName, locale);
    }

    @Override
    public Device[] getDevices(String ip, String hostname, String rsGUID) throws RemoteException {
        return rmiBind.getDevices(ip, hostname, rsGUID);
    }

    /**
     * Arguments go to the server in the same order the interface declares them: device id first,
     * status second.
     */
    @Override
    public NamedQueueInfo[] getNamedQueues(long deviceId, int namedQueueStatus) throws RemoteException  {
        return rmiBind.getNamedQueues(deviceId, namedQueueStatus);
    }

}
