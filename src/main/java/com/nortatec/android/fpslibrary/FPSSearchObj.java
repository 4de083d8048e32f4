package com.nortatec.android.fpslibrary;

import android.os.Build;

/**
 * Mutable holder of up to two fingers' byte data with their positions, plus machine, device, user
 * name and reference id strings, a success flag and an error string, each with a plain getter and
 * setter.
 */
public class FPSSearchObj {
    /**
     * Starts as null, as does m_oFinger2. The matching position fields start at 0 and are not tied
     * to whether data was set.
     */
    private byte[] m_oFinger1;
    public byte[] getFinger1() {return m_oFinger1;}
    public void setFinger1(byte[] value) {m_oFinger1 = value;}

    private byte[] m_oFinger2;
    public byte[] getFinger2() {return m_oFinger2;}
    public void setFinger2(byte[] value) {m_oFinger2 = value;}

    private int m_iFinger1Position = 0;
    public int getFinger1Position() {return m_iFinger1Position;}
    public void setFinger1Position(int value) {m_iFinger1Position = value;}

    private int m_iFinger2Position = 0;
    public int getFinger2Position() {return m_iFinger2Position;}
    public void setFinger2Position(int value) {m_iFinger2Position = value;}

    /**
     * Filled with the Android device's model name from Build.MODEL when each instance is built;
     * setMachine replaces it. This is the only field here with a platform-derived default. Every
     * other string starts empty.
     */
    private String m_sMachine = Build.MODEL;
    public String getMachine() {return m_sMachine;}
    public void setMachine(String value) {m_sMachine = value;}

    private String m_sDevice = "";
    public String getDevice() {return m_sDevice;}
    public void setDevice(String value) {m_sDevice = value;}

    private String m_sUserName = "";
    public String getUserName() {return m_sUserName;}
    public void setUserName(String value) {m_sUserName = value;}

    private String m_sReferenceId = "";
    public String getReferenceId() {return m_sReferenceId;}
    public void setReferenceId(String value) {m_sReferenceId = value;}

    /**
     * Starts false; like the error string, it is only changed through its setter.
     */
    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}

    public FPSSearchObj() {
    }



}
