package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of an int array of values, a string array of descriptions, a success flag and an
 * error string, with plain getters and setters. Both arrays start null. The setters store the
 * passed arrays as they are, and nothing here makes the two arrays the same length or keeps them
 * in step.
 */
public class FPSReviewStatusListObj {
    private int[] m_iVals;
    public int[] getVals() {return m_iVals;}
    public void setVals(int[] value) {m_iVals = value;}

    private String[] m_sDesctiptions;
    public String[] getDescriptions() {return m_sDesctiptions;}
    public void setDescriptions(String[] value) {m_sDesctiptions = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}


    public FPSReviewStatusListObj() {
    }

}
