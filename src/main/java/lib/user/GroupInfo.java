/*
 * A group row of UserInfo that also carries a free-text description.
 */
package lib.user;

public class GroupInfo extends UserInfo {

	private static final long serialVersionUID = 1L;

	private String descript;

	public String getDescript() {
		return descript;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}
}
