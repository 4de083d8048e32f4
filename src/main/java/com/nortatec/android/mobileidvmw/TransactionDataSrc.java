/*
 * Persists Transaction objects in the SQLite table "Transactions" through a TransactionDBHelper,
 * mapping each field to a column and back. Open must succeed before any other database call, since
 * only Open assigns the shared handle that retrieval, insert, update, delete and truncate all use.
 * Writes go through setToCVData, which flattens booleans to 1/0, dates to epoch milliseconds and
 * the per-result-type arrays to "!~!"-joined strings; RetrieveAll reverses this row by row through
 * CursorToItem. Public methods return 0 on success and 1 on failure, and each path that returns 1
 * also stores a message readable through getLastError instead of throwing.
 */
package com.nortatec.android.mobileidvmw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TransactionDataSrc {

    // Declare member variables
    private TransactionDBHelper m_oDBHelper;
    /**
     * Null until Open succeeds; a data method called earlier hits a NullPointerException, which
     * its catch turns into return value 1.
     */
    private SQLiteDatabase m_oDB;
    /**
     * Length of the per-result-type arrays built when reading rows; at the default 0 every decoded
     * array is empty, so callers set it before RetrieveAll.
     */
    private int m_iNumResultTypes = 0;
    /**
     * Message from the most recent failure; successful calls do not clear it, so it is only
     * meaningful right after a call returned 1.
     */
    private String m_sLastError = "";

    // Constructors
    public TransactionDataSrc(Context oContext) {
        m_oDBHelper = new TransactionDBHelper(oContext);
    }

    public void setNumResultTypes(int value) {
        m_iNumResultTypes = value;
    }

    public String getLastError() {
        return m_sLastError;
    }

    // Database - Open/Close
    public int Open() throws SQLException {
        int iRet = 0;
        try {
            // Ensure config data is the same
            if (TransactionDBHelper.m_sAllColumns.length != TransactionDBHelper.m_sAllColumnsTypes.length) {
                // Column names and types must pair up index by index; a length mismatch fails here
                // and leaves m_oDB unset.
                iRet = 1;
                m_sLastError = "Incorrect DBHelper configuration (Columns/Types count mismatch).";
            } else {
                // getWritableDatabase lets the helper create or upgrade the database first if
                // needed, and the returned handle serves every later call until Close.
                m_oDB = m_oDBHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.Open): " + e.getMessage();
        }
        return iRet;
    }

    public int Close() {
        int iRet;
        try {
            // Closing the helper closes the database it opened; m_oDB still refers to it, so data
            // calls after Close fail and return 1 until Open runs again.
            m_oDBHelper.close();
            iRet = 0;
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.Close): " + e.getMessage();
        }
        return iRet;
    }

    // Database - Retrieve/Set
    public int RetrieveAll(ArrayList<Transaction> oTransactions) {
        int iRet;
        try {
            // The list is cleared first and filled as rows decode, so after a failure it can hold
            // the rows read before the bad one.
            oTransactions.clear();
            // Newest captures come first because rows are sorted descending by DTCaptured, the
            // stored epoch milliseconds.
            Cursor oCursor = m_oDB.query("Transactions", TransactionDBHelper.m_sAllColumns, null, null, null, null, "DTCaptured DESC");
            oCursor.moveToFirst();
            while (!oCursor.isAfterLast()) {
                Transaction oTransaction = new Transaction();
                // Each Transaction receives the same result-type count that CursorToItem uses to
                // size its decoded arrays.
                oTransaction.setNumResultTypes(m_iNumResultTypes);
                iRet = CursorToItem(oCursor, oTransaction);
                // The first row that fails to decode stops the loop; the cursor is closed and
                // CursorToItem's return code and message are passed on.
                if (iRet != 0) {
                    oCursor.close();
                    return iRet;
                }
                oTransactions.add(oTransaction);
                oCursor.moveToNext();
            }

            oCursor.close();
            iRet = 0;
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.RetrieveAll): " + e.getMessage();
        }
        return iRet;
    }

    /**
     * Fills cvData with one entry per column for both Insert and Update, so a column added to the
     * table must be added here and in CursorToItem under the same name. Returns 0, or 1 with
     * m_sLastError set if any getter or conversion throws.
     */
    private int setToCVData(ContentValues cvData, Transaction oTransaction) {
        int iRet;

        try {
            iRet = 0;
            cvData.put("Key", oTransaction.getKey());
            cvData.put("SearchKey", oTransaction.getSearchKey());
            // Booleans are stored as 1 and 0; CursorToItem reads any nonzero value back as true.
            if (oTransaction.getSent()) {
                cvData.put("Sent", 1);
            } else {
                cvData.put("Sent", 0);
            }
            if (oTransaction.getNewHit()) {
                cvData.put("NewHit", 1);
            } else {
                cvData.put("NewHit", 0);
            }
            if (oTransaction.getResponseComplete()) {
                cvData.put("ResponseComplete", 1);
            } else {
                cvData.put("ResponseComplete", 0);
            }
            // Dates are stored as epoch milliseconds from getTime(), and CursorToItem rebuilds
            // them with setTime.
            cvData.put("DTCaptured", oTransaction.getDTCaptured().getTime());
            cvData.put("Moniker", oTransaction.getMoniker());
            cvData.put("Description", oTransaction.getDescription());
            cvData.put("AssociationFrontViewFileName", oTransaction.getAssociationFrontViewFileName());
            cvData.put("Name", oTransaction.getName());
            cvData.put("Finger1", oTransaction.getFinger1());
            cvData.put("Finger1FileNameBMP", oTransaction.getFinger1FileNameBMP());
            cvData.put("Finger1FileNameWSQ", oTransaction.getFinger1FileNameWSQ());
            cvData.put("Finger2", oTransaction.getFinger2());
            cvData.put("Finger2FileNameBMP", oTransaction.getFinger2FileNameBMP());
            cvData.put("Finger2FileNameWSQ", oTransaction.getFinger2FileNameWSQ());
            cvData.put("DTSendStart", oTransaction.getDTSendStart().getTime());
            cvData.put("DTSendComplete", oTransaction.getDTSendComplete().getTime());
            cvData.put("DTResponse", oTransaction.getDTResponse().getTime());
            cvData.put("DTResponseComplete", oTransaction.getDTResponseComplete().getTime());
            cvData.put("ReviewStatusVal", oTransaction.getReviewStatusVal());
            cvData.put("ReviewComment", oTransaction.getReviewComment());
            if (oTransaction.getSendReviewToServer()) {
                cvData.put("SendReviewToServer", 1);
            } else {
                cvData.put("SendReviewToServer", 0);
            }
            cvData.put("ErrorMsg", oTransaction.getErrorMsg());

            // Each array is joined into one text column with "!~!" between elements; for example
            // hits {3, 0, 5} become "3!~!0!~!5".
            String sArrNumHits = "";
            String sArrNumPossibleHits = "";
            String sArrPending = "";
            String sArrResultTypeSuccess = "";
            String sArrResultTypeErrorStr = "";

            for (int i = 0; i < oTransaction.getNumHits().length; i++) {
                if (i > 0) {
                    sArrNumHits = sArrNumHits + "!~!";
                }
                sArrNumHits = sArrNumHits + String.valueOf(oTransaction.getNumHits()[i]);
            }
            // An empty array is stored as one default element ("0" for counts, "true" for flags)
            // rather than an empty string, matching the defaults CursorToItem fills in.
            if (sArrNumHits.length() == 0) {
                sArrNumHits = "0";
            }
            for (int i = 0; i < oTransaction.getNumPossibleHits().length; i++) {
                if (i > 0) {
                    sArrNumPossibleHits = sArrNumPossibleHits + "!~!";
                }
                sArrNumPossibleHits = sArrNumPossibleHits + String.valueOf(oTransaction.getNumPossibleHits()[i]);
            }
            if (sArrNumPossibleHits.length() == 0) {
                sArrNumPossibleHits = "0";
            }
            for (int i = 0; i < oTransaction.getPending().length; i++) {
                if (i > 0) {
                    sArrPending = sArrPending + "!~!";
                }
                sArrPending = sArrPending + String.valueOf(oTransaction.getPending()[i]);
            }
            if (sArrPending.length() == 0) {
                sArrPending = "true";
            }
            for (int i = 0; i < oTransaction.getResultTypeSuccess().length; i++) {
                if (i > 0) {
                    sArrResultTypeSuccess = sArrResultTypeSuccess + "!~!";
                }
                sArrResultTypeSuccess = sArrResultTypeSuccess + String.valueOf(oTransaction.getResultTypeSuccess()[i]);
            }
            if (sArrResultTypeSuccess.length() == 0) {
                sArrResultTypeSuccess = "true";
            }
            for (int i = 0; i < oTransaction.getResultTypeErrorStr().length; i++) {
                if (i > 0) {
                    sArrResultTypeErrorStr = sArrResultTypeErrorStr + "!~!";
                }
                // Error strings are appended unchanged, so they must not contain "!~!" to come
                // back as the same elements after CursorToItem splits them; a null element is
                // written as the text "null".
                sArrResultTypeErrorStr = sArrResultTypeErrorStr + oTransaction.getResultTypeErrorStr()[i];
            }
            if (sArrResultTypeErrorStr.length() == 0) {
                sArrResultTypeErrorStr = "";
            }

            cvData.put("ArrNumHits", sArrNumHits);
            cvData.put("ArrNumPossibleHits", sArrNumPossibleHits);
            cvData.put("ArrPending", sArrPending);
            cvData.put("ArrResultTypeSuccess", sArrResultTypeSuccess);
            cvData.put("ArrResultTypeErrorStr", sArrResultTypeErrorStr);

        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.setToCVData): " + e.getMessage();
        }

        return iRet;
    }

    /**
     * Adds a new row built by setToCVData; SQLiteDatabase.insert reports failure as row id -1,
     * which becomes return 1 with that value in the message.
     */
    public int Insert(Transaction oTransaction) {
        int iRet;
        try {
            ContentValues cvData = new ContentValues();
            iRet = setToCVData(cvData, oTransaction);

            if (iRet != 0) {
                return iRet;
            }
            long lRowId = m_oDB.insert("Transactions", null, cvData);
            if (lRowId == -1) {
                iRet = 1;
                m_sLastError = "Unknown error (" + String.valueOf(lRowId) + ").";
            } else {
                iRet = 0;
            }
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.Insert): " + e.getMessage();
        }
        return iRet;
    }

    /**
     * Rewrites every column of the row whose Key equals the transaction's key. The number of
     * changed rows is not checked, so a key with no row still returns 0 and nothing is inserted.
     */
    public int Update(Transaction oTransaction) {
        int iRet;
        try {
            ContentValues cvData = new ContentValues();
            iRet = setToCVData(cvData, oTransaction);
            if (iRet != 0) {
                return iRet;
            }

            String[] sCriteria = new String[1];
            sCriteria[0] = oTransaction.getKey();
            m_oDB.update("Transactions", cvData, "key = ?", sCriteria);
            iRet = 0;
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.Update): " + e.getMessage();
        }

        return iRet;
    }

    public int Delete(Transaction oTransaction) {
        int iRet;
        try {
            // Removes the row with the transaction's key; like Update, it returns 0 whether or not
            // a row matched.
            m_oDB.delete("Transactions", "Key = ?", new String[]{String.valueOf(oTransaction.getKey())});
            iRet = 0;
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.Delete): " + e.getMessage();
        }
        return iRet;
    }

    public int Truncate() {
        int iRet;
        try {
            // A null where-clause deletes every row but keeps the table itself.
            m_oDB.delete("Transactions", null, null);
            iRet = 0;
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.Truncate): " + e.getMessage();
        }
        return iRet;
    }

    /**
     * Copies the cursor's current row into oTransaction, reversing the encoding of setToCVData;
     * the cursor must already be positioned on a row. Returns 0, or 1 with a message tagged by
     * sNotes.
     */
    private int CursorToItem(Cursor oCursor, Transaction oTransaction) {
        int iRet;
        // Records the last stage reached so the error message shows where decoding stopped; for
        // example a NULL ArrPending column makes length() throw and the message carries stage 2.
        String sNotes = "begin";
        try {
            oTransaction.setKey(oCursor.getString(oCursor.getColumnIndex("Key")));
            oTransaction.setSearchKey(oCursor.getString(oCursor.getColumnIndex("SearchKey")));
            if (oCursor.getInt(oCursor.getColumnIndex("Sent")) == 0) {
                oTransaction.setSent(false);
            } else {
                oTransaction.setSent(true);
            }
            if (oCursor.getInt(oCursor.getColumnIndex("NewHit")) == 0) {
                oTransaction.setNewHit(false);
            } else {
                oTransaction.setNewHit(true);
            }
            if (oCursor.getInt(oCursor.getColumnIndex("ResponseComplete")) == 0) {
                oTransaction.setResponseComplete(false);
            } else {
                oTransaction.setResponseComplete(true);
            }
            // Each date gets a fresh Date so the transaction's date fields never share one
            // instance.
            Date oDate = new Date();
            oDate.setTime(oCursor.getLong(oCursor.getColumnIndex("DTCaptured")));
            oTransaction.setDTCaptured(oDate);
            oTransaction.setMoniker(oCursor.getString(oCursor.getColumnIndex("Moniker")));
            oTransaction.setDescription(oCursor.getString(oCursor.getColumnIndex("Description")));
            oTransaction.setAssociationFrontViewFileName(oCursor.getString(oCursor.getColumnIndex("AssociationFrontViewFileName")));
            oTransaction.setName(oCursor.getString(oCursor.getColumnIndex("Name")));
            oTransaction.setFinger1(oCursor.getInt(oCursor.getColumnIndex("Finger1")));
            oTransaction.setFinger1FileNameBMP(oCursor.getString(oCursor.getColumnIndex("Finger1FileNameBMP")));
            oTransaction.setFinger1FileNameWSQ(oCursor.getString(oCursor.getColumnIndex("Finger1FileNameWSQ")));
            oTransaction.setFinger2(oCursor.getInt(oCursor.getColumnIndex("Finger2")));
            oTransaction.setFinger2FileNameBMP(oCursor.getString(oCursor.getColumnIndex("Finger2FileNameBMP")));
            oTransaction.setFinger2FileNameWSQ(oCursor.getString(oCursor.getColumnIndex("Finger2FileNameWSQ")));

            Date oDate1 = new Date();
            oDate1.setTime(oCursor.getLong(oCursor.getColumnIndex("DTSendStart")));
            oTransaction.setDTSendStart(oDate1);

            Date oDate2 = new Date();
            oDate2.setTime(oCursor.getLong(oCursor.getColumnIndex("DTSendComplete")));
            oTransaction.setDTSendComplete(oDate2);

            Date oDate3 = new Date();
            oDate3.setTime(oCursor.getLong(oCursor.getColumnIndex("DTResponse")));
            oTransaction.setDTResponse(oDate3);

            Date oDate4 = new Date();
            oDate4.setTime(oCursor.getLong(oCursor.getColumnIndex("DTResponseComplete")));
            oTransaction.setDTResponseComplete(oDate4);

            oTransaction.setReviewStatusVal(oCursor.getInt(oCursor.getColumnIndex("ReviewStatusVal")));
            oTransaction.setReviewComment(oCursor.getString(oCursor.getColumnIndex("ReviewComment")));

            if (oCursor.getInt(oCursor.getColumnIndex("SendReviewToServer")) == 0) {
                oTransaction.setSendReviewToServer(false);
            } else {
                oTransaction.setSendReviewToServer(true);
            }
            oTransaction.setErrorMsg(oCursor.getString(oCursor.getColumnIndex("ErrorMsg")));

            sNotes = "1";
            String sArrNumHits = oCursor.getString(oCursor.getColumnIndex("ArrNumHits"));
            String sArrNumPossibleHits = oCursor.getString(oCursor.getColumnIndex("ArrNumPossibleHits"));
            String sArrPending = oCursor.getString(oCursor.getColumnIndex("ArrPending"));
            String sArrResultTypeSuccess = oCursor.getString(oCursor.getColumnIndex("ArrResultTypeSuccess"));
            String sArrResultTypeErrorStr = oCursor.getString(oCursor.getColumnIndex("ArrResultTypeErrorStr"));

            sNotes = "2";
            // Empty columns take the same single default that setToCVData writes for empty arrays;
            // error strings default to "err" here rather than staying empty.
            if (sArrNumHits.length() == 0) {
                sArrNumHits = "0";
            }
            if (sArrNumPossibleHits.length() == 0) {
                sArrNumPossibleHits = "0";
            }
            if (sArrPending.length() == 0) {
                sArrPending = "true";
            }
            if (sArrResultTypeSuccess.length() == 0) {
                sArrResultTypeSuccess = "true";
            }
            if (sArrResultTypeErrorStr.length() == 0) {
                sArrResultTypeErrorStr = "err";
            }

            sNotes = "3";
            // split takes a regular expression, but "!~!" has no special characters and matches
            // literally; trailing empty elements are dropped, so "x!~!" yields one element.
            String[] aArrNumHits = sArrNumHits.split("!~!");
            String[] aArrNumPossibleHits = sArrNumPossibleHits.split("!~!");
            String[] aArrPending = sArrPending.split("!~!");
            String[] aArrResultTypeSuccess = sArrResultTypeSuccess.split("!~!");
            String[] aArrResultTypeErrorStr = sArrResultTypeErrorStr.split("!~!");
            sNotes = "4";
            // Arrays are sized from m_iNumResultTypes, not from the stored data, and prefilled
            // with defaults (0, true, "err") for positions the stored strings do not cover.
            int[] iNumHits = new int[m_iNumResultTypes];
            Arrays.fill(iNumHits, 0);
            int[] iNumPossibleHits = new int[m_iNumResultTypes];
            Arrays.fill(iNumPossibleHits, 0);
            boolean[] bPending = new boolean[m_iNumResultTypes];
            Arrays.fill(bPending, true);
            boolean[] bResultTypeSuccess = new boolean[m_iNumResultTypes];
            Arrays.fill(bResultTypeSuccess, true);
            String[] sResultTypeErrorStr = new String[m_iNumResultTypes];
            Arrays.fill(sResultTypeErrorStr, "err");
            sNotes = "5";
            // All five copy loops stop at the smaller of m_iNumResultTypes and the number of
            // stored hit counts. Example: with 4 result types and ArrNumHits "3!~!0", only indexes
            // 0 and 1 are copied, so iNumHits becomes {3, 0, 0, 0}; stored values past index 3 are
            // ignored.
            int iNumItems = m_iNumResultTypes;
            if (aArrNumHits.length < iNumItems) {
                iNumItems = aArrNumHits.length;
            }
            for (int i = 0; i < iNumItems; i++) {
                if (i < aArrNumHits.length) {
                    // Integer.valueOf throws NumberFormatException on a non-numeric element, which
                    // fails the whole row at stage 5.
                    iNumHits[i] = Integer.valueOf(aArrNumHits[i]);
                }
            }
            sNotes = "6";
            for (int i = 0; i < iNumItems; i++) {
                if (i < aArrNumPossibleHits.length) {
                    iNumPossibleHits[i] = Integer.valueOf(aArrNumPossibleHits[i]);
                }
            }
            sNotes = "6a";
            for (int i = 0; i < iNumItems; i++) {
                if (i < aArrPending.length) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text decodes as false.
                    bPending[i] = Boolean.valueOf(aArrPending[i]);
                }
            }
            sNotes = "7";
            for (int i = 0; i < iNumItems; i++) {
                if (i < aArrResultTypeSuccess.length) {
                    bResultTypeSuccess[i] = Boolean.valueOf(aArrResultTypeSuccess[i]);
                }
            }
            sNotes = "8";
            for (int i = 0; i < iNumItems; i++) {
                if (i < aArrResultTypeErrorStr.length) {
                    sResultTypeErrorStr[i] = aArrResultTypeErrorStr[i];
                }
            }
            sNotes = "9";
            // The arrays are handed over only after every element has parsed, so a row that fails
            // leaves these fields of oTransaction unchanged.
            oTransaction.setNumHits(iNumHits);
            oTransaction.setNumPossibleHits(iNumPossibleHits);
            oTransaction.setPending(bPending);
            oTransaction.setResultTypeSuccess(bResultTypeSuccess);
            oTransaction.setResultTypeErrorStr(sResultTypeErrorStr);
            iRet = 0;
        } catch (Exception e) {
            iRet = 1;
            e.printStackTrace();
            m_sLastError = "Error (TransactionDataSrc.CursorToItem) - " + sNotes + ": " + e.getMessage();
        }
        return iRet;
    }
}
