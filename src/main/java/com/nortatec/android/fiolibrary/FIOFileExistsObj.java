/*
 * Holds the input and output of FIO.FileExists: the caller sets the file name, and the call fills
 * in the server's error text and the found flag.
 */
package com.nortatec.android.fiolibrary;

public class FIOFileExistsObj {
    private String m_sFileName = "";
    public String getFileName() {return m_sFileName;}
    public void setFileName(String value) {m_sFileName = value;}

    /**
     * Set only when the server reports no error, so it stays false after a failure unless an
     * earlier call set it.
     */
    private boolean m_bFound = false;
    public boolean getFound() {return m_bFound;}
    public void setFound(boolean value) {m_bFound = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}


    public FIOFileExistsObj() {
    }



}
