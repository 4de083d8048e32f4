/*
 * Carries one enrollment request and its outcome: username, finger position, the finger data
 * bytes, a success flag and an error text.
 */
package com.nortatec.android.fpslibrary;

public class FPSUserEnrollObj {

	private String m_sUsername = "";
	private int m_iFingerPosition = 0;
	private byte[] m_oFinger;
	private boolean m_bSuccess = false;
	private String m_sErrorStr = "";

	public String getUsername() {
		return m_sUsername;
	}
	public void setUsername(String value) {
		m_sUsername = value;
	}
	
	public int getFingerPosition() {
		return m_iFingerPosition;
	}
	public void setFingerPosition(int value) {
		m_iFingerPosition = value;
	}

	public byte[] getFinger() {
		return m_oFinger;
	}
	
	/**
	 * Keeps the caller's array itself, not a copy, so changing that array afterwards changes what
	 * this object holds; until set it is null.
	 */
	public void setFinger(byte[] value) {
		m_oFinger = value;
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
