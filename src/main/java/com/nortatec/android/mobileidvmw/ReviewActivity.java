/*
 * Fills a spinner with the status descriptions, whose positions match the ReviewStatusVals array,
 * and preselects the transaction's current status. On OK the chosen position is mapped back to its
 * value, the comment is copied in, and the transaction is returned.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Lets the user set a transaction's review status and comment.
 * Extras: Transaction, ReviewStatusVals, ReviewStatusDescriptions, NumReviewStatusValues.
 * Result extra "Transaction" with ReviewStatusVal and ReviewComment set.
 */

public class ReviewActivity extends Activity {
	private Transaction m_oTransaction;
	private int[] m_iReviewStatusVals;

	private Spinner m_spinReviewStatus;
	private EditText m_txtComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_oTransaction = (Transaction) oIntent.getSerializableExtra("Transaction");
		int iNumReviewStatusValues = oIntent.getIntExtra("NumReviewStatusValues", 0);
		m_iReviewStatusVals = oIntent.getIntArrayExtra("ReviewStatusVals");
		// The descriptions are sized to NumReviewStatusValues so the spinner has one entry for
		// each status value looked up below.
		String[] sDescriptions = Arrays.copyOf(oIntent.getStringArrayExtra("ReviewStatusDescriptions"), iNumReviewStatusValues);

		getActionBar().setSubtitle(m_oTransaction.getName());

		m_spinReviewStatus = findViewById(R.id.spinReviewStatus);
		m_txtComment = findViewById(R.id.txtComment);

		ArrayAdapter<String> oAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sDescriptions);
		oAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinReviewStatus.setAdapter(oAdapter);

		// Example: with values {10, 20, 30} and a transaction status of 20, position 1 is
		// selected. If no value matches, the spinner keeps its default first entry.
		for (int i = 0; i < iNumReviewStatusValues; i++) {
			if (m_iReviewStatusVals[i] == m_oTransaction.getReviewStatusVal()) {
				m_spinReviewStatus.setSelection(i);
				break;
			}
		}

		m_txtComment.setText(m_oTransaction.getReviewComment());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void btnCancel_Click(View view) {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public void btnOK_Click(View view) {
		int iSelected = m_spinReviewStatus.getSelectedItemPosition();
		// An empty spinner gives INVALID_POSITION (-1). The status is then left as it was, and
		// only the comment changes.
		if (iSelected >= 0) {
			m_oTransaction.setReviewStatusVal(m_iReviewStatusVals[iSelected]);
		}
		m_oTransaction.setReviewComment(m_txtComment.getText().toString());

		Intent oIntent = new Intent();
		// The edited transaction goes back under the same key it arrived with, and the caller
		// reads the changes from this result.
		oIntent.putExtra("Transaction", m_oTransaction);
		setResult(RESULT_OK, oIntent);
		finish();
	}
}
