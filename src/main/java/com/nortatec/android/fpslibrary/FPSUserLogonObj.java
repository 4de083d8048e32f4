/*
 * Holds a logon request and its outcome. The username and password go in; a success flag with
 * error text and a separate warning flag with message come back. The warning fields are
 * independent of success, so a warning can be present on a successful logon as well as on a failed
 * one.
 */
package com.nortatec.android.fpslibrary;

public class FPSUserLogonObj {
	
	private String m_sUsername = "";
	private String m_sPassword = "";
	private boolean m_bWarning = false;
	private String m_sWarningMsg = "";
	private boolean m_bSuccess = false;
	private String m_sErrorStr = "";

	public String getUsername() {
		return m_sUsername;
	}
	public void setUsername(String value) {
		m_sUsername = value;
	}

	public String getPassword() {
		return m_sPassword;
	}
	public void setPassword(String value) {
		m_sPassword = value;
	}
	
	public boolean getWarning() {
		return m_bWarning;
	}
	public void setWarning(boolean value) {
		m_bWarning = value;
	}
	
	public String getWarningMsg() {
		return m_sWarningMsg;
	}
	public void setWarningMsg(String value) {
		m_sWarningMsg = value;
	}
	
	public boolean getSuccess() {
		return m_bSuccess;
	}
	public void setSuccess(boolean value) {
		m_bSuccess = value;
	}

	public String getErrorStr() {
		return m_sErrorStr;
	}
	public void setErrorStr(String value) {
		m_sErrorStr = value;
	}

}
