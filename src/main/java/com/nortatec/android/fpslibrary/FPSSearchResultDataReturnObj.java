package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of a reference id, a hit id, a data-item count, parallel-looking arrays of
 * prompts and values, a success flag and an error string, with plain getters and setters.
 */
public class FPSSearchResultDataReturnObj {
    private String m_sReferenceId = "";
    public String getReferenceId() {return m_sReferenceId;}
    public void setReferenceId(String value) {m_sReferenceId = value;}

    private int m_iHitId = 0;
    public int getHitId() {return m_iHitId;}
    public void setHitId(int value) {m_iHitId = value;}

    /**
     * Starts at 0 and is set on its own. Nothing here keeps it equal to either array's length, so
     * readers should bound loops by the arrays themselves.
     */
    private int m_iNumDataItems = 0;
    public int getNumDataItems() {return m_iNumDataItems;}
    public void setNumDataItems(int value) {m_iNumDataItems = value;}

    /**
     * Starts as null, like m_sDataVals; the setters store whatever arrays are passed.
     */
    private String[] m_sDataPrompts;
    public String[] getDataPrompts() {return m_sDataPrompts;}
    public void setDataPrompts(String[] value) {m_sDataPrompts = value;}

    private String[] m_sDataVals;
    public String[] getDataVals() {return m_sDataVals;}
    public void setDataVals(String[] value) {m_sDataVals = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}

    public FPSSearchResultDataReturnObj() {
    }

}
