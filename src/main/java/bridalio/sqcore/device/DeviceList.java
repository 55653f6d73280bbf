/*
 * Serializable wrapper for the device array that SafeQRemote.getDevicesByExactName returns.
 */
package bridalio.sqcore.device;

import java.io.Serializable;

public class DeviceList implements Serializable {

	private static final long serialVersionUID = 1L;

	public Device[] devs;

	public DeviceList(Device[] devs) {
		this.devs = devs;
	}
}
