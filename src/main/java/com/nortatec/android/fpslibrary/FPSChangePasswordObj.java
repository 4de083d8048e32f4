package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of a username, the current password, a new password, a success flag and an error
 * string, each with a plain getter and setter. All strings start empty and the flag starts false.
 * Nothing here checks or compares the password values, so any validation has to happen wherever
 * these values are used.
 */
public class FPSChangePasswordObj {
    private String m_sUsername = "";
    public String getUsername() {return m_sUsername;}
    public void setUsername(String value) {m_sUsername = value;}

    private String m_sPassword = "";
    public String getPassword() {return m_sPassword;}
    public void setPassword(String value) {m_sPassword = value;}

    private String m_sNewPassword = "";
    public String getNewPassword() {return m_sNewPassword;}
    public void setNewPassword(String value) {m_sNewPassword = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}


    public FPSChangePasswordObj() {
    }


}
