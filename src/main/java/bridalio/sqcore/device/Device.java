/*
 * Mutable bean describing one print device, serializable so it can cross the SafeQRemote RMI calls
 * such as saveDevice and getDevices. Its group field holds a whole DevicesGroup object, which is
 * serialized along with the device.
 */
package bridalio.sqcore.device;

import java.io.Serializable;

/**
 * A print device, or with status 4 a device template.
 */
public class Device implements Serializable {

	/**
	 * Fixed at 1: both ends of the RMI link must see the same value, or deserializing a Device
	 * fails.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 0 on a new bean until the server assigns an id.
	 */
	private long id;
	/**
	 * The id of the template this device was created from; 0 on a new bean.
	 */
	private long templateId;
	private String name;
	/**
	 * A complete DevicesGroup, not just its id; it is null on a new bean and toString then prints
	 * group=null.
	 */
	private DevicesGroup group;
	private String ip;
	/**
	 * The number of the owning organisational unit, the same kind of value as OrgUnit.getNumber.
	 */
	private long ouId;
	private String description;
	private String location;
	private String equipmentId;
	private String serviceAgreementId;
	private String contactPerson;
	/**
	 * Starts at 0; the class comment gives 4 its meaning.
	 */
	private int status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DevicesGroup getGroup() {
		return group;
	}

	public void setGroup(DevicesGroup group) {
		this.group = group;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public long getOuId() {
		return ouId;
	}

	public void setOuId(long ouId) {
		this.ouId = ouId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(String equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getServiceAgreementId() {
		return serviceAgreementId;
	}

	public void setServiceAgreementId(String serviceAgreementId) {
		this.serviceAgreementId = serviceAgreementId;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Leaves out description, location, equipmentId, serviceAgreementId and contactPerson; the
		// group is printed through DevicesGroup.toString.
		return "Device(id=" + id + ", name=" + name + ", templateId=" + templateId + ", ip=" + ip + ", group=" + group + ", ouId=" + ouId
				+ ", status=" + status + ")";
	}
}
