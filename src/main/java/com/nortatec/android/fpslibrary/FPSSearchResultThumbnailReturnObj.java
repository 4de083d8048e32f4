package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of a reference id, a hit id, image bytes, a success flag and an error string,
 * each with a plain getter and setter. The reference id and error string start empty, the hit id 0
 * and the flag false.
 */
public class FPSSearchResultThumbnailReturnObj {
    private String m_sReferenceId = "";
    public String getReferenceId() {return m_sReferenceId;}
    public void setReferenceId(String value) {m_sReferenceId = value;}

    private int m_iHitId = 0;
    public int getHitId() {return m_iHitId;}
    public void setHitId(int value) {m_iHitId = value;}

    /**
     * Starts as null and is stored as passed, so the getter returns the same array the setter
     * received.
     */
    private byte[] m_oImage;
    public byte[] getImage() {return m_oImage;}
    public void setImage(byte[] value) {m_oImage = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}

    public FPSSearchResultThumbnailReturnObj() {
    }



}
