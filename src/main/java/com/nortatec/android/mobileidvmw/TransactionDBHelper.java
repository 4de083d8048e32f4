/*
 * Creates and versions the SQLite database that holds the Transactions table. Column names and
 * column types are parallel arrays that must stay the same length and in matching order. onCreate
 * builds the CREATE TABLE statement from them, with the first column as an autoincrementing
 * integer primary key. Any version increase drops and recreates the table, discarding every stored
 * row, so raising m_iVersion is how schema changes take effect.
 */
package com.nortatec.android.mobileidvmw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransactionDBHelper extends SQLiteOpenHelper {
    /**
     * A higher value on an existing install triggers onUpgrade; a lower value makes
     * SQLiteOpenHelper's default onDowngrade throw, since that is not overridden here.
     */
    public final static int m_iVersion = 19;
    public static final String m_sDBName = "MobileID.db";
    public static final String m_sTableName = "Transactions";
    /**
     * Each name pairs by index with the entry in m_sAllColumnsTypes.
     */
    public static final String[] m_sAllColumns = {
            "PKID",
            "Key",
            "SearchKey",
            "Sent",
            "NewHit",
            "ResponseComplete",
            "DTCaptured",
            "Moniker",
            "Description",
            "AssociationFrontViewFileName",
            "Name",
            "Finger1",
            "Finger1FileNameBMP",
            "Finger1FileNameWSQ",
            "Finger2",
            "Finger2FileNameBMP",
            "Finger2FileNameWSQ",
            "DTSendStart",
            "DTSendComplete",
            "DTResponse",
            "DTResponseComplete",
            "ReviewStatusVal",
            "ReviewComment",
            "SendReviewToServer",
            "ErrorMsg",
            "ArrNumHits",
            "ArrNumPossibleHits",
            "ArrPending",
            "ArrResultTypeSuccess",
            "ArrResultTypeErrorStr",
    };
    public static final String[] m_sAllColumnsTypes = {
            "INTEGER",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER",
            "TEXT",
            "TEXT",
            "INTEGER",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "TEXT",
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT"
    };

    public TransactionDBHelper(Context context) {
        super(context, m_sDBName, null, m_iVersion);
    }

    //This method is called only if the database does not exist
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sColumn;
        String sType;

        String sSQL = "CREATE TABLE " + m_sTableName + " (";
        // The first column is written outside the loop with its key clause, so the loop starts at
        // index 1.
        sSQL += m_sAllColumns[0] + " " + m_sAllColumnsTypes[0] + " PRIMARY KEY AUTOINCREMENT, ";
        for (int iIndex = 1; iIndex < m_sAllColumns.length; iIndex++) {
            sColumn = m_sAllColumns[iIndex];
            sType = m_sAllColumnsTypes[iIndex];
            sSQL += sColumn + " " + sType + " ";
            if(iIndex == 0)
            {
                sSQL += "PRIMARY KEY ";
            }
            // Adds a comma only between columns, so no comma comes before the closing parenthesis.
            // For example, with only PKID and Key the statement would be "CREATE TABLE
            // Transactions (PKID INTEGER PRIMARY KEY AUTOINCREMENT, Key TEXT );".
            if(iIndex < m_sAllColumns.length - 1)
            {
                sSQL += ", ";
            }
        }
        sSQL += ");";

        db.execSQL(sSQL);
    }

    //This method is called only if the database version is bumped
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the table
        db.execSQL("DROP TABLE IF EXISTS " + m_sTableName);

        // And recreate it
        onCreate(db);
    }
}
