package com.nortatec.android.fpslibrary;

/**
 * Mutable holder of a reference id, a comment, a success flag and an error string, with plain
 * getters and setters.
 */
public class FPSReviewCommentSetObj {
    private String m_sReferenceId = "";
    public String getReferenceId() {return m_sReferenceId;}
    public void setReferenceId(String value) {m_sReferenceId = value;}

    /**
     * Unlike the other strings here, this has no initializer, so getComment returns null until
     * setComment is called.
     */
    private String m_sComment;
    public String getComment() {return m_sComment;}
    public void setComment(String value) {m_sComment = value;}

    private boolean m_bSuccess = false;
    public boolean getSuccess() {return m_bSuccess;}
    public void setSuccess(boolean value) {m_bSuccess = value;}

    private String m_sErrorStr = "";
    public String getErrorStr() {return m_sErrorStr;}
    public void setErrorStr(String value) {m_sErrorStr = value;}


    public FPSReviewCommentSetObj() {
    }

}
