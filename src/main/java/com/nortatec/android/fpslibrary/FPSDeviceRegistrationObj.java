package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of registration inputs (machine, machine type, user name, device id and device
 * type), a success flag and an error string, each with a plain getter and setter. Every string
 * starts empty and the flag false, so unset fields are "" rather than null. Nothing here validates
 * or links the fields; any rule about which must be filled, or in what form, lives wherever the
 * object is consumed.
 */
public class FPSDeviceRegistrationObj {

    private String m_sMachine = "";
    public String getMachine() {return m_sMachine;}
    public void setMachine(String value) {m_sMachine = value;}

    private String m_sMachineType = "";
    public String getMachineType() {return m_sMachineType;}
    public void setMachineType(String value) {m_sMachineType = value;}

    private String m_sUserName = "";
    public String getUserName() {return m_sUserName;}
    public void setUserName(String value) {m_sUserName = value;}

    private String m_sDeviceId = "";
    public String getDeviceId() {return m_sDeviceId;}
    public void setDeviceId(String value) {m_sDeviceId = value;}

    private String m_sDeviceType = "";
    public String getDeviceType() {return m_sDeviceType;}
    public void setDeviceType(String value) {m_sDeviceType = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}

    public FPSDeviceRegistrationObj() {
    }



}
