package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of a reference id, one int value, a success flag and an error string, each with a
 * plain getter and setter. The reference id and error string start empty and the flag false.
 */
public class FPSReviewStatusSetObj {
    private String m_sReferenceId = "";
    public String getReferenceId() {return m_sReferenceId;}
    public void setReferenceId(String value) {m_sReferenceId = value;}

    /**
     * Has no initializer, so it reads as 0 until setVal is called.
     */
    private int m_iVal;
    public int getVal() {return m_iVal;}
    public void setVal(int value) {m_iVal = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}


    public FPSReviewStatusSetObj() {
    }

}
