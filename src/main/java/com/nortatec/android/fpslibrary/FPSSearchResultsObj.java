/*
 * Holds the status of a single search: its reference id, whether it is still pending, the number
 * of hits, and a success flag with error text. The defaults are an empty id, not pending, zero
 * hits and failure, so an unfilled object reads as an unsuccessful search.
 */
package com.nortatec.android.fpslibrary;

public class FPSSearchResultsObj {
	
	private String m_sReferenceId = "";
	private boolean m_bSearchPending = false;
	private int m_iNumberOfHits = 0;
	private boolean m_bSuccess = false;
	private String m_sErrorStr = "";
	
	public String getReferenceId() {
		return m_sReferenceId;
	}
	public void setReferenceId(String value) {
		m_sReferenceId = value;
	}
	
	public boolean getSearchPending() {
		return m_bSearchPending;
	}
	public void setSearchPending(boolean value) {
		m_bSearchPending = value;
	}
	
	public int getNumberOfHits() {
		return m_iNumberOfHits;
	}
	public void setNumberOfHits(int value) {
		m_iNumberOfHits = value;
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
