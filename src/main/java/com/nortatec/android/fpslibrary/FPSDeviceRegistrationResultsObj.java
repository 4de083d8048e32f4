package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of a device id, a registration-pending flag, a success flag and an error string,
 * each with a plain getter and setter. The device id and error string start empty and both flags
 * false. The two flags are independent fields, so a result can be both successful and pending.
 */
public class FPSDeviceRegistrationResultsObj {
    private String m_sDeviceId = "";
    public String getDeviceId() {return m_sDeviceId;}
    public void setDeviceId(String value) {m_sDeviceId = value;}

    private boolean m_bRegistrationPending = false;
    public boolean getRegistrationPending() {return m_bRegistrationPending;}
    public void setRegistrationPending(boolean value) {m_bRegistrationPending = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}


    public FPSDeviceRegistrationResultsObj() {
    }



}
