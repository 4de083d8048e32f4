/*
 * Holds the record of one capture: its keys, timestamps, up to two fingers with their BMP and WSQ
 * file paths, review data, and per-result-type arrays for pending state, hit counts, possible-hit
 * counts, success flags and error text. setNumResultTypes must run before the per-type methods,
 * because it allocates the arrays that those methods index. The per-type methods are
 * setResponseComplete(true), getCountPending, areAnyPending, areAnyNotPending, areAnyError,
 * getAllErrorStr and getTotalHitCount. With the default count of zero, their loops do nothing. The
 * array setters replace arrays without checking their length, so any array passed in must hold at
 * least m_iNumResultTypes entries.
 */
package com.nortatec.android.mobileidvmw;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class Transaction implements Serializable {

    /**
     * Only getStringForStatus turns these values into text; Unknown has no case of its own and
     * falls to the default label.
     */
    public enum TransactionStatus {
        WaitingToSend,
        WaitingForResponse,
        Hit,
        PossibleHit,
        NewHit,
        NoHit,
        NeedsReview,
        Sending,
        Error,
        Unknown
    }

    private String m_sKey = "";
    private String m_sSearchKey = "";
    private boolean m_bSent = false;
    private boolean m_bNewHit = false;
    private boolean m_bResponseComplete = false;

    private int m_iReviewStatusVal = 0;
    private String m_sReviewComment = "";

    private boolean m_bSendReviewToServer = false;

    private Date m_dDTCaptured = new Date();

    private String m_sMoniker = "";
    private String m_sDescription = "";
    private String m_sAssociationFrontViewFileName = "";
    private String m_sName = "";

    private int m_iFinger1 = 0;
    private String m_sFinger1FileNameBMP = "";
    private String m_sFinger1FileNameWSQ = "";

    private int m_iFinger2 = 0;
    private String m_sFinger2FileNameBMP = "";
    private String m_sFinger2FileNameWSQ = "";

    private Date m_dDTSendStart = new Date();
    private Date m_dDTSendComplete = new Date();
    private Date m_dDTResponse = new Date();
    private Date m_dDTResponseComplete = new Date();

    /**
     * The five per-type arrays below stay null until setNumResultTypes allocates them, each with
     * m_iNumResultTypes entries.
     */
    private int m_iNumResultTypes = 0;
    private boolean[] m_bPending = null;

    private boolean m_bError = false;
    private String m_sErrorMsg = "";

    private int[] m_iNumHits = null;
    private int[] m_iNumPossibleHits = null;
    private boolean[] m_bResultTypeSuccess = null;
    private String[] m_sResultTypeErrorStr = null;

    public Transaction()
    {
        // Each timestamp is reset to epoch 0 rather than keeping the construction time, so an
        // unset timestamp reads as 0 ms.
        m_dDTCaptured.setTime(0);
        m_dDTSendStart.setTime(0);
        m_dDTSendComplete.setTime(0);
        m_dDTResponse.setTime(0);
        m_dDTResponseComplete.setTime(0);
    }

    /**
     * Compares this file's absolute path, ignoring case, with the four stored finger paths; a
     * stored path only matches if it is itself absolute, and a path left empty never matches.
     */
    public boolean isFileInTransaction(File oFile)
    {
        return (oFile.getAbsolutePath().equalsIgnoreCase(m_sFinger1FileNameWSQ)
                || oFile.getAbsolutePath().equalsIgnoreCase(m_sFinger1FileNameBMP)
                || oFile.getAbsolutePath().equalsIgnoreCase(m_sFinger2FileNameWSQ)
                || oFile.getAbsolutePath().equalsIgnoreCase(m_sFinger2FileNameBMP)
        );
    }

    public String toString()
    {
        // List widgets that render items through toString show the search key.
        return m_sSearchKey;
    }

    public void setKey(String value)
    {
        m_sKey = value;
    }

    public String getKey()
    {
        return m_sKey;
    }

    public String getSearchKey()
    {
        return m_sSearchKey;
    }

    public void setSearchKey(String value)
    {
        m_sSearchKey = value;
    }

    public void setSent(boolean value)
    {
        m_bSent = value;
    }

    public boolean getSent()
    {
        return m_bSent;
    }

    public void setNewHit(boolean value)
    {
        m_bNewHit = value;
    }

    public boolean getNewHit()
    {
        return m_bNewHit;
    }

    public void setResponseComplete(boolean value)
    {
        // Setting true clears the first m_iNumResultTypes pending flags, which needs the arrays
        // allocated when the count is above zero; setting false leaves the pending flags as they
        // are.
        m_bResponseComplete = value;
        if(m_bResponseComplete)
        {
            for(int iIndex = 0; iIndex < m_iNumResultTypes; iIndex++)
            {
                m_bPending[iIndex] = false;
            }
        }
    }

    public boolean getResponseComplete()
    {
        return m_bResponseComplete;
    }

    /**
     * Uses no instance state; the default branch covers Unknown.
     */
    public String getStringForStatus(TransactionStatus oStatus)
    {
        String sStatusString = "";
        switch (oStatus)
        {
            case WaitingToSend:
                sStatusString = "Waiting to Send";
                break;
            case WaitingForResponse:
                sStatusString = "Waiting for Response";
                break;
            case Hit:
                sStatusString = "Hit";
                break;
            case PossibleHit:
                sStatusString = "Possible Hit";
                break;
            case NewHit:
                sStatusString = "New Hit";
                break;
            case NeedsReview:
                sStatusString = "Needs Review";
                break;
            case NoHit:
                sStatusString = "No Hit";
                break;
            case Sending:
                sStatusString = "Sending";
                break;
            case Error:
                sStatusString = "Error";
                break;
            default:
                sStatusString = "Unknown";
                break;
        }

        return sStatusString;
    }

    public void setNumResultTypes(int value)
    {
        // Reallocates all five arrays, discarding earlier values: pending and success start true,
        // hit counts start at 0, and error strings start empty. For example, 3 gives pending
        // {true,true,true}. A negative value throws NegativeArraySizeException.
        m_iNumResultTypes = value;
        m_bPending = new boolean[m_iNumResultTypes];
        Arrays.fill(m_bPending, true);
        m_iNumHits = new int[m_iNumResultTypes];
        Arrays.fill(m_iNumHits, 0);
        m_iNumPossibleHits = new int[m_iNumResultTypes];
        Arrays.fill(m_iNumPossibleHits, 0);
        m_bResultTypeSuccess = new boolean[m_iNumResultTypes];
        Arrays.fill(m_bResultTypeSuccess, true);  //Default to true and set to false as issues found
        m_sResultTypeErrorStr = new String[m_iNumResultTypes];
        Arrays.fill(m_sResultTypeErrorStr, "");
    }

    public int getNumResultTypes()
    {
        return m_iNumResultTypes;
    }

    public void setPending(boolean[] value)
    {
        // Stores the caller's array as the pending state, while the loops still run to
        // m_iNumResultTypes, so a shorter array throws ArrayIndexOutOfBoundsException.
        m_bPending = value;
    }

    public boolean[] getPending()
    {
        return m_bPending;
    }

    public Date getDTCaptured()
    {
        return m_dDTCaptured;
    }

    public void setDTCaptured(Date value)
    {
        m_dDTCaptured = value;
    }

    public String getMoniker()
    {
        return m_sMoniker;
    }

    public void setMoniker(String value)
    {
        m_sMoniker = value;
    }

    public String getName()
    {
        // Falls back to the moniker when no name is set: name "" with moniker "M1" returns "M1". A
        // null name throws, because isEmpty is called on it.
        return (m_sName.isEmpty() ? m_sMoniker : m_sName);
    }

    public void setName(String value)
    {
        m_sName = value;
    }

    public String getDescription()
    {
        return m_sDescription;
    }

    public void setDescription(String value)
    {
        m_sDescription = value;
    }

    public String getAssociationFrontViewFileName()
    {
        return m_sAssociationFrontViewFileName;
    }

    public void setAssociationFrontViewFileName(String value)
    {
        m_sAssociationFrontViewFileName = value;
    }

    public Date getDTSendStart()
    {
        return m_dDTSendStart;
    }

    public void setDTSendStart(Date value)
    {
        m_dDTSendStart = value;
    }

    public Date getDTSendComplete()
    {
        return m_dDTSendComplete;
    }

    public void setDTSendComplete(Date value)
    {
        m_dDTSendComplete = value;
    }

    public Date getDTResponse()
    {
        return m_dDTResponse;
    }

    public void setDTResponse(Date value)
    {
        m_dDTResponse = value;
    }

    public Date getDTResponseComplete()
    {
        return m_dDTResponseComplete;
    }

    public void setDTResponseComplete(Date value)
    {
        m_dDTResponseComplete = value;
    }

    public int getFinger1()
    {
        return m_iFinger1;
    }

    public void setFinger1(int value)
    {
        m_iFinger1 = value;
    }

    public String getFinger1FileNameBMP()
    {
        return m_sFinger1FileNameBMP;
    }

    public void setFinger1FileNameBMP(String value)
    {
        m_sFinger1FileNameBMP = value;
    }

    public String getFinger1FileNameWSQ()
    {
        return m_sFinger1FileNameWSQ;
    }

    public void setFinger1FileNameWSQ(String value)
    {
        m_sFinger1FileNameWSQ = value;
    }

    public int getFinger2()
    {
        return m_iFinger2;
    }

    public void setFinger2(int value)
    {
        m_iFinger2 = value;
    }

    public String getFinger2FileNameBMP()
    {
        return m_sFinger2FileNameBMP;
    }

    public void setFinger2FileNameBMP(String value)
    {
        m_sFinger2FileNameBMP = value;
    }

    public String getFinger2FileNameWSQ()
    {
        return m_sFinger2FileNameWSQ;
    }

    public void setFinger2FileNameWSQ(String value)
    {
        m_sFinger2FileNameWSQ = value;
    }

    public boolean getError()
    {
        return m_bError;
    }

    public void setError(boolean value)
    {
        m_bError = value;
    }

    public String getErrorMsg()
    {
        return m_sErrorMsg;
    }

    public void setErrorMsg(String value)
    {
        m_sErrorMsg = value;
    }

    public int[] getNumHits()
    {
        return m_iNumHits;
    }

    public void setNumHits(int[] value)
    {
        m_iNumHits = value;
    }

    public int[] getNumPossibleHits()
    {
        return m_iNumPossibleHits;
    }

    public void setNumPossibleHits(int[] value)
    {
        m_iNumPossibleHits = value;
    }

    public void setResultTypeSuccess(boolean[] value)
    {
        m_bResultTypeSuccess = value;
    }

    public boolean[] getResultTypeSuccess()
    {
        return m_bResultTypeSuccess;
    }

    public void setResultTypeErrorStr(String[] value)
    {
        m_sResultTypeErrorStr = value;
    }

    public String[] getResultTypeErrorStr()
    {
        return m_sResultTypeErrorStr;
    }

    public String getStringForFinger(int iFinger)
    {
        return Common.getFingerLabel(iFinger);
    }

    public void setReviewStatusVal(int value)
    {
        m_iReviewStatusVal = value;
    }

    public int getReviewStatusVal()
    {
        return m_iReviewStatusVal;
    }

    public void setReviewComment(String value)
    {
        m_sReviewComment = value;
    }

    public String getReviewComment()
    {
        return m_sReviewComment;
    }

    public void setSendReviewToServer(boolean value)
    {
        m_bSendReviewToServer = value;
    }

    public boolean getSendReviewToServer()
    {
        return m_bSendReviewToServer;
    }

    public int getCountPending()
    {
        // Counts the true flags among the first m_iNumResultTypes entries; for example,
        // {true,false,true} gives 2.
        int iCount = 0;
        for(int iIndex = 0; iIndex < m_iNumResultTypes; iIndex++)
        {
            if(m_bPending[iIndex])
            {
                iCount++;
            }
        }
        return iCount;
    }

    public boolean areAnyPending()
    {
        // Once a true flag is seen, the result stays true and the loop runs to the end; for
        // example, {false,true,false} gives true, and a count of zero gives false.
        boolean bAnyPending = false;
        for(int iIndex = 0; iIndex < m_iNumResultTypes; iIndex++)
        {
            if(bAnyPending || m_bPending[iIndex])
            {
                bAnyPending = true;
            }
        }
        return bAnyPending;
    }

    public boolean areAnyNotPending()
    {
        // Mirror of areAnyPending: true once any of the first m_iNumResultTypes flags is false;
        // for example, {true,true} gives false.
        boolean bAnyNotPending = false;
        for(int iIndex = 0; iIndex < m_iNumResultTypes; iIndex++)
        {
            if(bAnyNotPending || !m_bPending[iIndex])
            {
                bAnyNotPending = true;
            }
        }
        return bAnyNotPending;
    }

    public boolean areAnyError()
    {
        // A result type counts as an error when its success flag is false; the flags start true,
        // so this stays false until one is cleared.
        boolean bAnyError = false;
        for(int iIndex = 0; iIndex < m_iNumResultTypes; iIndex++)
        {
            if(bAnyError || !m_bResultTypeSuccess[iIndex])
            {
                bAnyError = true;
            }
        }
        return bAnyError;
    }

    public String getAllErrorStr()
    {
        String sErrorStr = "";
        int iCount = 0;
        // iCount always equals iIndex, so a separator goes before every entry except the first.
        // Empty strings are kept, so {"", "timeout", ""} with "\n" gives "\ntimeout\n".
        for(int iIndex=0; iIndex<m_iNumResultTypes; iIndex++)
        {
            if(iCount > 0)
            {
                sErrorStr = sErrorStr + System.getProperty("line.separator");
            }
            sErrorStr = sErrorStr + m_sResultTypeErrorStr[iIndex];
            iCount++;
        }

        return sErrorStr;
    }

    public int getTotalHitCount()
    {
        int iNumHits = 0;
        for(int iIndex = 0; iIndex<m_iNumResultTypes; iIndex++)
        {
            // Sums only the hit counts; possible hits are a separate array and are not added in.
            iNumHits = iNumHits + m_iNumHits[iIndex];
        }
        return iNumHits;
    }
}
