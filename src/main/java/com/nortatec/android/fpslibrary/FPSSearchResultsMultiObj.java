/*
 * Holds the outcome of one search run over several result types. It stores a reference id and a
 * type count, then per-type arrays of names, pending flags, hit counts, success flags and error
 * texts, then an overall success flag with its error text. Every array starts null and is stored
 * by reference, so writes made later through an array returned by a getter change this object too.
 */
package com.nortatec.android.fpslibrary;

public class FPSSearchResultsMultiObj {
	
	private String m_sReferenceId = "";
	private int m_iResultTypeNum = 0;
	private String[] m_sResultType;
	/**
	 * No check ties these array lengths to each other or to the count, so code that indexes them
	 * in step relies on whoever filled them to make them match.
	 */
	private boolean[] m_bSearchPending;
	private int[] m_iNumberOfHits;
	private boolean[] m_bResultTypeSuccess;
	private String[] m_sResultTypeErrorStr;
	private boolean m_bSuccess = false;
	private String m_sErrorStr = "";
	
	public String getReferenceId() {
		return m_sReferenceId;
	}
	public void setReferenceId(String value) {
		m_sReferenceId = value;
	}
	
	public int getResultTypeNum() {
		return m_iResultTypeNum;
	}
	public void setResultTypeNum(int value) {
		m_iResultTypeNum = value;
	}
	
	public String[] getResultType() {
		return m_sResultType;
	}
	public void setResultType(String[] value) {
		m_sResultType = value;
	}
	
	public boolean[] getSearchPending() {
		return m_bSearchPending;
	}
	public void setSearchPending(boolean[] value) {
		m_bSearchPending = value;
	}
	
	public int[] getNumberOfHits() {
		return m_iNumberOfHits;
	}
	public void setNumberOfHits(int[] value) {
		m_iNumberOfHits = value;
	}
	
	public boolean[] getResultTypeSuccess() {
		return m_bResultTypeSuccess;
	}
	public void setResultTypeSuccess(boolean[] value) {
		m_bResultTypeSuccess = value;
	}
	
	public String[] getResultTypeErrorStr() {
		return m_sResultTypeErrorStr;
	}
	public void setResultTypeErrorStr(String[] value) {
		m_sResultTypeErrorStr = value;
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
