package lib.user;

/**
 * An organisational unit. Its number is stored in ou_id, so it is the same value as getOu().
 */
public class OrgUnit extends UserInfo {

	private static final long serialVersionUID = 1L;

	public long getNumber() {
		return getOu();
	}

	public void setNumber(long number) {
		setOu(number);
	}
}
