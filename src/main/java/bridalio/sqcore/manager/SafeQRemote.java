package bridalio.sqcore.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import bridalio.sqcore.device.Device;
import bridalio.sqcore.device.DeviceList;
import bridalio.sqcore.device.DevicesGroup;
import bridalio.sqcore.queue.NamedQueueInfo;

/**
 * The server's device manager, bound in RMI as SafeQRemote.
 */
public interface SafeQRemote extends Remote {

	boolean isCML() throws RemoteException;

	void deviceReplicationStatus(String info) throws RemoteException;

	void initFullReplication() throws RemoteException;

	/** Deletes the devices, terminals and queues that the run since initFullReplication did not save. */
	void finishFullReplication() throws RemoteException;

	/** Returns null on success, the reason otherwise. */
	String saveDevice(Device device, NamedQueueInfo hwTerminal, List<NamedQueueInfo> directQueues) throws RemoteException;

	/** The devices of the status whose name is exactly the given one. */
	DeviceList getDevicesByExactName(int status, String name) throws RemoteException;

	DevicesGroup getDevicesGroupByName(String groupName, String locale) throws RemoteException;

	/** The devices of the group rsGUID with the given ip or hostname. */
	Device[] getDevices(String ip, String hostname, String rsGUID) throws RemoteException;

	NamedQueueInfo[] getNamedQueues(long deviceId, int status) throws RemoteException;
}
