/*
 * Declares the operations the device replicator needs from the server: connecting, announcing
 * replication status, bracketing a full replication, saving a device with its terminal and direct
 * queues, and looking up devices, groups and named queues. Every method except init may throw
 * RemoteException.
 */
package eu.bridalio.safeq.dbtools.devicereplicator.doa;

import java.rmi.RemoteException;
import java.util.List;

import bridalio.sqcore.device.Device;
import bridalio.sqcore.device.DeviceList;
import bridalio.sqcore.device.DevicesGroup;
import bridalio.sqcore.queue.NamedQueueInfo;

/**
 * DAO for Device Replicator
 *
 */
public interface DeviceReplicatorDAO {

    /**
     * Reports whether a connection could be set up; the RMI implementation returns false when its
     * lookup fails.
     */
    boolean init();

    boolean isCML() throws RemoteException;

    void announceReplicationStatus(String info) throws RemoteException;

    void initFullReplication() throws RemoteException;

    void finishFullReplication() throws RemoteException;

    String saveDevice(Device device, NamedQueueInfo hwTeminal, List<NamedQueueInfo> directQueues) throws RemoteException;

    DeviceList getDevicesByExactName(int stTemplate, String templateName) throws RemoteException;

    DevicesGroup getDevicesGroupByName(String groupName, String locale) throws RemoteException;

    Device[] getDevices(String ip, String hostname, String rsGUID) throws RemoteException;

    NamedQueueInfo[] getNamedQueues(long deviceId, int namedQueueStatus) throws RemoteException;
}
