package bridalio.sqcore.device;

import java.io.Serializable;

/**
 * A group of devices; status 2 means not active. Devices are found within a group by its rsGUID.
 */
public class DevicesGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String name;
	private final int status;
	private final String rsGUID;

	public DevicesGroup(long id, String name, int status, String rsGUID) {
		this.id = id;
		this.name = name;
		this.status = status;
		this.rsGUID = rsGUID;
	}

	public long getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getRsGUID() {
		return rsGUID;
	}

	@Override
	public String toString() {
		return "DevicesGroup(id=" + id + ", name=" + name + ", status=" + status + ", rsGUID=" + rsGUID + ")";
	}
}
