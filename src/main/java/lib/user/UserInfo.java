package lib.user;

import java.io.Serializable;

/**
 * A row of the users table: a user, or with the flags 0x8000 a group and 0x4000 an organisational
 * unit.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Not replicated: sweeps never touch the row. */
	public static final int REPL_NONE = 0;
	/** Replicated and confirmed by the last run. */
	public static final int REPL_YES = 1;
	/** Marked by a running replication; swept unless confirmed. */
	public static final int REPL_EDIT = 2;
	/** Id of the group that every user belongs to. */
	public static final long ROLE_EVERYONE = 1;
	/** ext_id of the users that registered themselves. */
	public static final String AUTO_EXT_ID = "AUTO";

	private long id;
	private String login;
	private String name;
	private String surname;
	private String email;
	private String homedir;
	private long ou;
	private int flag;
	private String extId;
	private String extName;
	private String sign;
	private int replicated;
	private String passwd;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomedir() {
		return homedir;
	}

	public void setHomedir(String homedir) {
		this.homedir = homedir;
	}

	public long getOu() {
		return ou;
	}

	public void setOu(long ou) {
		this.ou = ou;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getReplicated() {
		return replicated;
	}

	public void setReplicated(int replicated) {
		this.replicated = replicated;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public boolean isAutomaticallyGeneratedUser() {
		return AUTO_EXT_ID.equals(extId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(id=" + id + ", login=" + login + ", name=" + name + ", surname=" + surname + ", email=" + email
				+ ", ou=" + ou + ", flag=" + flag + ", extId=" + extId + ", sign=" + sign + ")";
	}
}
