package com.nortatec.android.fiolibrary;

/**
 * Carries one file for FIO.FileRead and FileWrite: the name is sent by both, the data is sent by
 * FileWrite and filled by FileRead, and the error text is filled by both.
 */
public class FIOFileReadObj {
    private String m_sFileName = "";
    public String getFileName() {return m_sFileName;}
    public void setFileName(String value) {m_sFileName = value;}

    /**
     * Starts as null. FileRead leaves it unchanged when the reply has no content.
     */
    private byte[] m_oData;
    public byte[] getData() {return m_oData;}
    public void setData(byte[] value) {m_oData = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}

    public FIOFileReadObj() {
    }



}
