/*
 * Mutable, serializable description of one named queue of a device. Instances go to
 * SafeQRemote.saveDevice as the hardware terminal and the direct queues, and come back from
 * getNamedQueues.
 */
package bridalio.sqcore.queue;

import java.io.Serializable;

/**
 * A queue of a device: type 1 a direct queue, type 2 a terminal.
 */
public class NamedQueueInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	/**
	 * Holds 1 or 2 as the class comment defines; a new bean holds 0, which is neither type.
	 */
	private int queueType;
	private String terminalSN;
	/**
	 * Set for terminal queues together with terminalSN.
	 */
	private String terminalIP;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQueueType() {
		return queueType;
	}

	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}

	public String getTerminalSN() {
		return terminalSN;
	}

	public void setTerminalSN(String terminalSN) {
		this.terminalSN = terminalSN;
	}

	public String getTerminalIP() {
		return terminalIP;
	}

	public void setTerminalIP(String terminalIP) {
		this.terminalIP = terminalIP;
	}

	@Override
	public String toString() {
		// terminalIP is left out of the text.
		return "NamedQueueInfo(id=" + id + ", name=" + name + ", type=" + queueType + ", terminalSN=" + terminalSN + ")";
	}
}
