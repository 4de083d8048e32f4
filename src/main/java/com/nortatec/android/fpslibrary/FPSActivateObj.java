/*
 * Mutable holder of a reference id, a success flag and an error string, with plain getters and
 * setters. The strings start empty and the flag starts false, so an object no call has filled
 * reads as "not successful, no error".
 */
package com.nortatec.android.fpslibrary;

public class FPSActivateObj {

    public FPSActivateObj() {
    }

    private String m_sReferenceId = "";
    public String getReferenceId() {return m_sReferenceId;}
    public void setReferenceId(String value) {m_sReferenceId = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}

}
