/*
 * Turns a list of transactions into list rows. Each row has one status cell per result type, then
 * an optional name column and an optional capture-date column, with gray dividers between them and
 * alternating row backgrounds. The constructor and updateData copy the caller's list into a new
 * ArrayList, so later changes to the caller's list only show after updateData. The column count
 * comes from this adapter's setNumResultTypes, not from each transaction's own count, so each
 * shown transaction's arrays must be at least that long. Set the column options before the list
 * draws its rows, since getView reads them on every call.
 */
package com.nortatec.android.mobileidvmw;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TransactionAdapter extends BaseAdapter {
    private Context m_oContext;
    private ArrayList<Transaction> m_oTransactions;
    private int m_iNumResultTypes = 0;
    private String[] m_sResultTypes;
    private boolean m_bHideNameColumn = false;
    private boolean m_bShowDateColumn = false;

    public TransactionAdapter(Context context, ArrayList<Transaction> oTransactions) {
        m_oContext = context;
        m_oTransactions = new ArrayList<>(oTransactions);
    }

    public void updateData(ArrayList<Transaction> oTransactions) {
        // Only replaces the copy; it does not call notifyDataSetChanged itself.
        m_oTransactions = new ArrayList<>(oTransactions);
    }

    public void setNumResultTypes(int iNumResultTypes) {
        m_iNumResultTypes = iNumResultTypes;
    }

    public void setResultTypes(String[] sResultTypes) {
        m_sResultTypes = sResultTypes;
    }

    public void setHideNameColumn(boolean bHideNameColumn) {
        m_bHideNameColumn = bHideNameColumn;
    }

    public void setShowDateColumn(boolean bShowDateColumn) {
        m_bShowDateColumn = bShowDateColumn;
    }

    @Override
    public int getCount() {
        return m_oTransactions.size();
    }

    @Override
    public Object getItem(int iPosition) {
            return m_oTransactions.get(iPosition);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when updateData reorders the list.
        return position;
    }

    //Row views are cleared and rebuilt on every call, including for recycled views
    @Override
    public View getView(int iPosition, View oConvertView, ViewGroup oParent) {
        // Recycled views are reused as the container, but every child is rebuilt from the current
        // transaction and settings.
        Transaction oTransaction = m_oTransactions.get(iPosition);
        View oListItem;

        if (oConvertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            oListItem = inflater.inflate(R.layout.list_item_mobileid, oParent, false);
        } else {
            oListItem = oConvertView;
        }

        LinearLayout oLayoutRow = oListItem.findViewById(R.id.layoutRow);
        // A recycled row still holds the previous item's cells; without this, new cells would pile
        // up after the old ones.
        oLayoutRow.removeAllViews();
        oLayoutRow.invalidate();

        int iColWidth;
        int iNumColumns = m_iNumResultTypes;
        int iDividerWidth = 4;
        if (m_bShowDateColumn) {
            iNumColumns++;
        }
        if (!m_bHideNameColumn) {
            iNumColumns++;
        }
        iColWidth = 0; //Columns share the row width through their layout weight

        //region separator
        {
            View oView = new View(m_oContext);
            LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            oView.setLayoutParams(oLayoutParams);
            oView.setBackgroundColor(Color.LTGRAY);
            oLayoutRow.addView(oView);
        }
        //endregion

        //region Result type status columns
        for (int iIndex = 0; iIndex < m_iNumResultTypes; iIndex++) {
            TextView oTextView = new TextView(m_oContext);
            LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            oLayoutParams.weight = 1.0f;
            oTextView.setLayoutParams(oLayoutParams);
            // Checks run in order of precedence. Not sent shows Waiting to Send; a cleared success
            // flag shows Error, even if the type is still pending; an incomplete response with the
            // type pending shows Waiting for Response; zero hits shows No Hit. Otherwise the cell
            // shows Possible Hit when the possible count equals the hit count, and Hit when it
            // does not. For example, hits 3 and possible 3 give Possible Hit, while hits 3 and
            // possible 1 give Hit.
            if (!oTransaction.getSent()) {
                oTextView.setText(oTransaction.getStringForStatus(Transaction.TransactionStatus.WaitingToSend));
            } else if (!oTransaction.getResultTypeSuccess()[iIndex]) {
                oTextView.setText(oTransaction.getStringForStatus(Transaction.TransactionStatus.Error));
            } else if (!oTransaction.getResponseComplete() && oTransaction.getPending()[iIndex]) {
                oTextView.setText(oTransaction.getStringForStatus(Transaction.TransactionStatus.WaitingForResponse));
            } else if (oTransaction.getNumHits()[iIndex] == 0) {
                oTextView.setText(oTransaction.getStringForStatus(Transaction.TransactionStatus.NoHit));
            } else if (oTransaction.getNewHit()) {
                if(oTransaction.getNumPossibleHits()[iIndex] == oTransaction.getNumHits()[iIndex])
                {
                    oTextView.setText(" ! " + oTransaction.getStringForStatus(Transaction.TransactionStatus.PossibleHit));
                } else {
                    oTextView.setText(" ! " + oTransaction.getStringForStatus(Transaction.TransactionStatus.Hit));
                }
            } else if(oTransaction.getNumPossibleHits()[iIndex] == oTransaction.getNumHits()[iIndex])
            {
                oTextView.setText(oTransaction.getStringForStatus(Transaction.TransactionStatus.PossibleHit));
            } else {
                oTextView.setText(oTransaction.getStringForStatus(Transaction.TransactionStatus.Hit));
            }

            oLayoutRow.addView(oTextView);

            // Dividers go only between status cells; the outer dividers and those before the name
            // and date columns are added separately.
            if (iIndex < m_iNumResultTypes - 1) {
                View oView = new View(m_oContext);
                LinearLayout.LayoutParams oLayoutParams1 = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams1);
                oView.setBackgroundColor(Color.LTGRAY);
                oLayoutRow.addView(oView);
            }
        }
        //endregion

        //region Moniker
        if(!m_bHideNameColumn)
        {
            //region separator
            {
                View oView = new View(m_oContext);
                LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);
                oLayoutRow.addView(oView);
            }
            //endregion

            //region Moniker
            {
                TextView txtMoniker = new TextView(m_oContext);
                LinearLayout.LayoutParams oLayoutMonikerParams = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutMonikerParams.weight = 1.0f;
                txtMoniker.setLayoutParams(oLayoutMonikerParams);
                if (oTransaction == null) {
                    txtMoniker.setText("");
                } else {
                    txtMoniker.setText(oTransaction.getName());
                }

                oLayoutRow.addView(txtMoniker);
            }
            //endregion
        }
        //endregion

        //region Date/Time
        if(m_bShowDateColumn)
        {
            //region separator
            {
                View oView = new View(m_oContext);
                LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);
                oLayoutRow.addView(oView);
            }
            //endregion

            //region Date/Time
            {
                TextView txtDate = new TextView(m_oContext);
                LinearLayout.LayoutParams oLayoutDTParams = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutDTParams.weight = 1.0f;
                txtDate.setLayoutParams(oLayoutDTParams);
                if (oTransaction == null) {
                    txtDate.setText("");
                } else {
                    DateFormat oDTFormat = new DateFormat();
                    // The pattern gives, for example, 3/7 14:05; a capture time that was never set
                    // shows the epoch in local time, because the constructor zeroes it.
                    txtDate.setText(oDTFormat.format("M/d HH:mm", oTransaction.getDTCaptured()));
                }

                oLayoutRow.addView(txtDate);
            }
            //endregion
        }
        //endregion

        //region separator
        {
            View oView = new View(m_oContext);
            LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            oView.setLayoutParams(oLayoutParams);
            oView.setBackgroundColor(Color.LTGRAY);
            oLayoutRow.addView(oView);
        }
        //endregion

        if (iPosition % 2 == 1) {
            oListItem.setBackgroundColor(m_oContext.getResources().getColor(R.color.lightergray));
        } else {
            oListItem.setBackgroundColor(Color.WHITE);
        }

        return oListItem;
    }
}
