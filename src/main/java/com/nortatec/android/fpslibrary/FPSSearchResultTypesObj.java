/*
 * Plain holder for a lookup of result types: a count, an array of type names, a success flag and
 * an error text, defaulting to 0, null, false and empty. Nothing here keeps the count equal to the
 * array length.
 */
package com.nortatec.android.fpslibrary;

public class FPSSearchResultTypesObj {
	
	private int m_iResultTypeNum = 0;
	private String[] m_sResultType;
	private boolean m_bSuccess = false;
	private String m_sErrorStr = "";
	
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
